/*
 * Base for login handlers. handle remembers the requesting connection, doLogin is left to
 * subclasses, and the helpers load the user and answer with 101 or 102. from and userData are
 * fields of the one shared instance, so they describe the current request only while
 * PlayerConnection holds the handler's lock.
 */
package monopoly.net.events;

import core.db.DBManager;
import core.net.PlayerConnection;
import core.net.events.BaseEventHandler;
import core.net.packets.BytePacket;
import core.threading.SessionManager;

import monopoly.data.ApplicationData;
import monopoly.data.UserData;

public abstract class LoginEventHandler extends BaseEventHandler {

    protected PlayerConnection from;
    protected UserData userData;
    protected ApplicationData applicationData;
    protected DBManager dbManager;
    protected SessionManager sessionManager;

    @Override
    public void handle(BytePacket packet, PlayerConnection from) {
        // Subclasses call this first; otherwise the send helpers would answer the previous
        // request's connection.
        this.from = from;
    }

    protected abstract void doLogin(String login);

    /** Loads the user of that login into userData: whether it exists. */
    protected boolean checkLogin(String login) {
        UserData found = dbManager.getUserDataByLogin(login);
        // On a miss userData keeps its previous value, so callers read it only after true.
        if (found == null)
            return false;
        userData = found;
        return true;
    }

    protected void sendLogginInSucces() {
        BytePacket packet = new BytePacket(101);
        packet.input.add(userData.uid);
        packet.input.add(userData.name);
        from.send(packet);
    }

    protected void sendLoginInFail() {
        from.send(new BytePacket(102));
    }

    public void setApplicationData(ApplicationData applicationData) {
        this.applicationData = applicationData;
    }

    public void setDbManager(DBManager dbManager) {
        this.dbManager = dbManager;
    }

    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }
}
