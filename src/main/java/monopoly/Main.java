/*
 * Starts the server. It reads the settings and loads the presents table into ApplicationData. It
 * registers the commands and gives each packet handler the shared ApplicationData, DBManager and
 * SessionManager. It then maps handlers to incoming ids 1 to 6 and blocks in listen. All wiring
 * happens before listen, so no connection thread sees a half-built handler or an empty presents
 * table.
 */
package monopoly;

import core.db.DBManager;
import core.net.Server;
import core.net.events.BaseEventHandler;
import core.net.packets.BytePacket;
import core.threading.SessionManager;

import facebook.FacebookManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import monopoly.data.ApplicationData;
import monopoly.data.PresentData;
import monopoly.net.commands.BanCommand;
import monopoly.net.commands.CommandsManager;
import monopoly.net.commands.SendChatMessageCommand;
import monopoly.net.commands.SendPresentsCommand;
import monopoly.net.events.BanChatEventListener;
import monopoly.net.events.BanEventListener;
import monopoly.net.events.FaceBookLoginEventHandler;
import monopoly.net.events.GooglePlayBuyEventListener;
import monopoly.net.events.PresentBuyEventListener;
import monopoly.net.events.RequestOfflineMessagesEventListener;

/**
 * The start: wires the game's data, commands and packet handlers, then listens on the port.
 */
public class Main {

    public static SessionManager sessionManager;
    public static ApplicationData applicationData;

    public static void main(String[] args) throws IOException {
        // A separate copy of the settings; DBManager reads the file again for itself.
        Properties settings = DBManager.loadSettings();
        DBManager dbManager = new DBManager();
        sessionManager = new SessionManager();
        applicationData = new ApplicationData();
        // The presents table is filled only here, at start, before any connection thread exists.
        for (PresentData presentData : dbManager.select(PresentData.class, "SELECT * FROM presents")) {
            applicationData.presentsTable.put(presentData.id, presentData);
        }

        // BanCommand fetches SendChatMessageCommand from this registry by class when it bans, so
        // that command must be registered for ban messages to go out.
        CommandsManager commandsManager = CommandsManager.getInstance();
        commandsManager.registerCommand(new SendChatMessageCommand());
        SendPresentsCommand sendPresentsCommand = new SendPresentsCommand();
        sendPresentsCommand.setSessionManager(sessionManager);
        commandsManager.registerCommand(sendPresentsCommand);
        BanCommand banCommand = new BanCommand();
        banCommand.setApplicationData(applicationData);
        banCommand.setSessionManager(sessionManager);
        banCommand.setDbManager(dbManager);
        commandsManager.registerCommand(banCommand);

        // Set statically before the handler is built, so every FaceBookLoginEventHandler uses this
        // one Graph API client.
        FaceBookLoginEventHandler.setFacebookManager(new FacebookManager(settings.getProperty("facebook.appId"), settings.getProperty("facebook.appSecret")));
        FaceBookLoginEventHandler faceBookLogin = new FaceBookLoginEventHandler();
        faceBookLogin.setApplicationData(applicationData);
        faceBookLogin.setDbManager(dbManager);
        faceBookLogin.setSessionManager(sessionManager);

        BanChatEventListener banChat = new BanChatEventListener();
        banChat.setApplicationData(applicationData);
        banChat.setDbManager(dbManager);
        banChat.setSessionManager(sessionManager);

        GooglePlayBuyEventListener googlePlayBuy = new GooglePlayBuyEventListener();
        googlePlayBuy.setApplicationData(applicationData);
        googlePlayBuy.setDbManager(dbManager);
        googlePlayBuy.setSessionManager(sessionManager);
        // The handler is given its answer packet and payment packet, ids 104 and 105, here rather
        // than creating them.
        googlePlayBuy.setGooglePlayAnswerPacket(new BytePacket(104));
        googlePlayBuy.setPaymentAcceptPacket(new BytePacket(105));

        PresentBuyEventListener presentBuy = new PresentBuyEventListener();
        presentBuy.setApplicationData(applicationData);
        presentBuy.setDBManager(dbManager);

        RequestOfflineMessagesEventListener offlineMessages = new RequestOfflineMessagesEventListener();
        offlineMessages.setApplicationData(applicationData);
        offlineMessages.setDbManager(dbManager);
        // Packet 107 carries one user's data and packet 108 the message list.
        offlineMessages.setUserDataPacket(new BytePacket(107));
        offlineMessages.setSendMessagesDataListPacket(new BytePacket(108));

        // One handler instance per id serves every connection. PlayerConnection logs and drops any
        // id missing here.
        Map<Integer, BaseEventHandler> handlers = new HashMap<Integer, BaseEventHandler>();
        handlers.put(1, faceBookLogin);
        handlers.put(2, banChat);
        // This handler receives no dependencies here.
        handlers.put(3, new BanEventListener());
        handlers.put(4, googlePlayBuy);
        handlers.put(5, presentBuy);
        handlers.put(6, offlineMessages);

        // A missing or non-numeric port setting makes parseInt throw before anything listens.
        // listen does not return normally.
        new Server(handlers, sessionManager).listen(Integer.parseInt(settings.getProperty("port")));
    }
}
