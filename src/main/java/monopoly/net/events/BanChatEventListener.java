/*
 * Applies a chat ban to a user. The packet holds a user id and a duration in seconds, which is
 * converted to milliseconds. The user's chat_ban_time is set to now plus that span, a notice is
 * broadcast to session -2, and the new time is written to the user table. ApplicationData and
 * SessionManager must be injected through setters before handle runs; the constructor creates a
 * DBManager, which setDbManager can replace.
 */
package monopoly.net.events;

import core.ChatMessage;
import core.db.DBManager;
import core.net.PlayerConnection;
import core.net.events.BaseEventHandler;
import core.net.packets.BytePacket;
import core.threading.SessionManager;

import monopoly.data.ApplicationData;
import monopoly.data.UserData;
import monopoly.net.commands.CommandsManager;
import monopoly.net.commands.SendChatMessageCommand;

import org.apache.log4j.Logger;

public class BanChatEventListener extends BaseEventHandler {

    private static Logger log = Logger.getLogger(BanChatEventListener.class.getName());
    private ApplicationData applicationData;
    private SessionManager sessionManager;
    private DBManager dbManager;

    public BanChatEventListener() {
        dbManager=new DBManager();
    }

    @Override
    public void handle(BytePacket packet, PlayerConnection from) {

        int userId = (Integer) packet.output.get(0);
        log.debug(packet.output.get(1));
        // The duration arrives as a Double of seconds, so 1.5 becomes 1500.0 and then 1500
        // milliseconds once longValue truncates it.
        Double timeAsDouble = ((Double) packet.output.get(1)) * 1000.0;
        long timeValue = timeAsDouble.longValue();

        UserData user = applicationData.getUserById(userId);

        // A negative duration is used by its magnitude, so -60 seconds also bans for 60 seconds.
        if (timeValue < 0) {
            timeValue *= -1;
        }
        // Capping at half of Long.MAX_VALUE keeps the later addition of currentTimeMillis from
        // overflowing into a negative timestamp.
        if (timeValue > Long.MAX_VALUE / 2) {
            timeValue = Long.MAX_VALUE / 2;
        }

        log.debug("ban chat " + user + " " + timeValue);


        // For an unknown user id the handler stops after the debug log, so nothing is broadcast or
        // stored.
        if (user==null)
            return;

        user.chat_ban_time = System.currentTimeMillis() + timeValue;



        String sql = "UPDATE user SET chat_ban_time=" + user.chat_ban_time + " WHERE uid=" + userId;

        //фейковое сообщении в чат
        SendChatMessageCommand chatMessageCommand = (SendChatMessageCommand) CommandsManager.getInstance().getCommand(SendChatMessageCommand.class);
        ChatMessage chatMessage = new ChatMessage(-1, -2, user.name + " Konuşman yasaklandı (geçmiş olsun)...");
        chatMessageCommand.broadcastForAll(chatMessage, sessionManager.getSession(-2));

        dbManager.insert(sql);
    }


    public void setDbManager(DBManager dbManager) {
        this.dbManager = dbManager;
    }

    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    public void setApplicationData(ApplicationData applicationData) {
        this.applicationData = applicationData;
    }
}
