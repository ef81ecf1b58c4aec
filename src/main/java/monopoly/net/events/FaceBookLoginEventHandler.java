/*
 * Logs a user in with a Facebook login id and access token, using the connection, session and user
 * fields inherited from LoginEventHandler. doLogin removes the connection from session -1, then
 * fetches the profile and an 80x80 picture URL from the Graph API. A known user who is not banned
 * is finalized, and the user row is updated with the token, photo, name and gender. An unknown
 * user is inserted, reloaded by login and then finalized. An unauthorized token or any error in
 * the Graph calls sends a login failure.
 */
package monopoly.net.events;

import com.fasterxml.jackson.databind.JsonNode;

import core.db.DBQueryData;
import core.net.PlayerConnection;
import core.net.packets.BytePacket;

import facebook.FacebookManager;

import java.net.URI;

import monopoly.data.UserData;

import org.apache.log4j.Logger;
import org.springframework.social.facebook.api.FacebookProfile;
import org.springframework.social.facebook.api.ImageType;
import org.springframework.social.facebook.api.impl.FacebookTemplate;
import org.springframework.social.support.URIBuilder;

public class FaceBookLoginEventHandler extends LoginEventHandler {

    private static Logger log = Logger.getLogger(FaceBookLoginEventHandler.class.getName());

    /**
     * This field is static, so one FacebookManager set through setFacebookManager serves every
     * handler instance and must be set before finalizeLogin runs.
     */
    private static FacebookManager facebookManager;
    private DBQueryData dbQueryData=new DBQueryData();

    private String login;
    private String token;
    private FacebookTemplate facebookTemplate;
    private FacebookProfile facebookProfile;
    private String photoUrl;

    @Override
    public void handle(BytePacket packet, PlayerConnection from) {
        super.handle(packet, from);
        userData = new UserData();
        userData.uid = 0;

        login = (String) packet.output.get(0);
        token = (String) packet.output.get(1);
        doLogin(login);
    }

    protected void checkFacebookLoginStatus() {
        facebookTemplate = new FacebookTemplate(token);
        if (facebookTemplate.isAuthorized()) {
            try {
                facebookProfile = facebookTemplate.userOperations().getUserProfile();
                photoUrl = fetchPictureUrl(login, ImageType.NORMAL, facebookTemplate);

                if(photoUrl.indexOf("http://")!=-1){
                    photoUrl = photoUrl.substring(7);
                }
                else if(photoUrl.indexOf("https://")!=-1){
                    photoUrl = photoUrl.substring(8);
                }

                checkUserData();


            }
            catch (Exception e) {
                log.debug("facebook authorize fail " + e+"/n"+login);
                sendLoginInFail();
            }


        }
        else {
            sendLoginInFail();
        }
    }


    private void checkUserData() {
        Boolean isInBase = checkLogin(login);
        if (isInBase) {
            // A ban_time later than the current time rejects the login before any session change
            // or database write.
            if (userData.ban_time > System.currentTimeMillis()) {
                log.debug("Login rejected user is bannded " + (userData.ban_time - System.currentTimeMillis()));
                sendLoginInFail();
                return;
            }
            // finalizeLogin runs first so that userData.photo_url and name already hold the fresh
            // Facebook values written by the update below.
            finalizeLogin();

            dbQueryData.clear()
                    .addArgument("UPDATE")
                    .addArgument("user")
                    .addArgument("SET")
                    .addData("password", escapeSqlString(token))
                    .addData("photoUrl", escapeSqlString(userData.photo_url))
                    .addData("name", escapeSqlString(userData.name))
                    .addData("gender", escapeSqlString(facebookProfile.getGender()))
                    .addArgument("WHERE")
                    .addData("uid", userData.uid);

            dbManager.insert(dbQueryData.getData());

        }
        else {
            register();
        }

    }

    public String fetchPictureUrl(String userId, ImageType imageType, FacebookTemplate facebookTemplate) {
        // redirect=false makes the API return JSON rather than the image, and data.url is read
        // from that reply. The image type is lowercased, so NORMAL becomes "normal".
        URI uri = URIBuilder.fromUri("https://graph.facebook.com/v2.0/" + userId + "/picture" + "?type=" + imageType.toString().toLowerCase() + "&redirect=false&width=80&height=80").build();
        JsonNode response = facebookTemplate.getRestTemplate().getForObject(uri, JsonNode.class);
        return response.get("data").get("url").textValue();
    }


    /**
     * Binds the connection to userData.uid and the login, registers the user in ApplicationData,
     * reports success and joins session -2. It relies on uid already being loaded.
     */
    private void finalizeLogin() {
        userData.name = facebookProfile.getName();
        userData.gender = facebookProfile.getGender();
        from.connectionId = userData.uid;
        from.login = login;
        userData.photo_url=photoUrl;
        userData.friendsThatInstallApp=facebookManager.getFriendsThatInstallApp(login);
        applicationData.putUser(userData);
        sendLogginInSucces();
        sessionManager.getSession(-2).add(from);
        applicationData.loginRequestInSession++;
    }

    private void register() {

        String query = "INSERT INTO `user` (`login`, `password`, `name`, `photoUrl`, `gender`) VALUES ('" + escapeSqlString(login) + "', '" + escapeSqlString(token) + "', '" + escapeSqlString(facebookProfile.getName()) + "', '" + escapeSqlString(photoUrl) + "', '" + escapeSqlString(facebookProfile.getGender()) + "');";
        log.debug("register " + login);
        applicationData.registerUsersInSession++;
        dbManager.insert(query);

        // Reloading by login after the insert gives userData the uid of the new row, which
        // finalizeLogin needs.
        checkLogin(login);

        finalizeLogin();


    }

    @Override
    protected void doLogin(String login) {
        sessionManager.getSession(-1).remove(from);
        checkFacebookLoginStatus();
    }


    /**
     * Doubles backslashes and single quotes for use inside quoted SQL literals, so O'Neil becomes
     * O''Neil. A null input is returned as null.
     */
    private static String escapeSqlString(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    public static void setFacebookManager(FacebookManager facebookManager) {
        FaceBookLoginEventHandler.facebookManager = facebookManager;
    }
}
