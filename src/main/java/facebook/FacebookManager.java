package facebook;

import java.util.List;

import org.springframework.social.facebook.api.impl.FacebookTemplate;

/**
 * Asks Facebook's Graph API with the app's own token.
 */
public class FacebookManager {

    private final FacebookTemplate appTemplate;

    public FacebookManager(String appId, String appSecret) {
        // A Facebook app access token has the form appId|appSecret.
        appTemplate = new FacebookTemplate(appId + "|" + appSecret);
    }

    /**
     * @return the Facebook ids of that user's friends that installed the app
     */
    public List<String> getFriendsThatInstallApp(String facebookId) {
        // Reads the friends of another user with the app's token instead of that user's.
        return appTemplate.friendOperations().getFriendIds(facebookId);
    }
}
