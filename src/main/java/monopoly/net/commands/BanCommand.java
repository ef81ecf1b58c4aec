/*
 * Looks the user up in memory first and falls back to the database, so offline users can be banned
 * too. An unknown uid does nothing.
 */
package monopoly.net.commands;

import core.ChatMessage;
import core.db.DBManager;
import core.net.PlayerConnection;
import core.threading.SessionManager;

import monopoly.data.ApplicationData;
import monopoly.data.UserData;

/**
 * Bans a user for a time, tells the lobby and closes the banned player's connection.
 */
public class BanCommand {

    private ApplicationData applicationData;
    private SessionManager sessionManager;
    private DBManager dbManager;

    public void execute(int uid, long time, String message) {
        UserData user = applicationData.getUserById(uid);
        if (user == null)
            user = dbManager.getUserData(uid);
        if (user == null)
            return;

        // The cap keeps the sum from overflowing. With time = Long.MAX_VALUE, only
        // Long.MAX_VALUE/2 is added, which is far above any current millisecond count and still
        // fits in a long.
        user.ban_time = System.currentTimeMillis() + Math.min(time, Long.MAX_VALUE / 2);
        dbManager.insert("UPDATE user SET ban_time=? WHERE uid=?", user.ban_time, uid);

        SendChatMessageCommand chatMessageCommand = (SendChatMessageCommand) CommandsManager.getInstance().getCommand(SendChatMessageCommand.class);
        // Sent before the connection is closed, so the banned player receives the lobby message
        // too.
        chatMessageCommand.broadcastForAll(new ChatMessage(-1, -2, user.name + " " + message), sessionManager.getSession(-2));

        PlayerConnection connection = sessionManager.getPlayer(uid);
        // Closing makes that connection's reading thread leave all sessions.
        if (connection != null)
            connection.close();
    }

    public void setApplicationData(ApplicationData applicationData) {
        this.applicationData = applicationData;
    }

    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    public void setDbManager(DBManager dbManager) {
        this.dbManager = dbManager;
    }
}
