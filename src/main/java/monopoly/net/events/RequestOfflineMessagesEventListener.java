/*
 * Answers a client request for a page of stored offline messages. The packet gives a group and
 * from and to bounds, which go with the connection's user id into an OfflineMessages query. Group
 * 0 sets isInbox, which makes the sender the correspondent; any other group makes the receiver the
 * correspondent. One user-data packet goes out for each distinct correspondent, and then a single
 * packet carries the group and a flat list of the messages. When the query finds no messages,
 * nothing is sent.
 */
package monopoly.net.events;

import core.db.DBManager;
import core.net.PlayerConnection;
import core.net.events.BaseEventHandler;
import core.net.packets.BytePacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import monopoly.data.ApplicationData;
import monopoly.data.OfflineMessage;
import monopoly.data.UserData;
import monopoly.database.OfflineMessages;
import monopoly.periodicServices.EnergyService;

import org.apache.log4j.Logger;

public class RequestOfflineMessagesEventListener extends BaseEventHandler {

    private static Logger log = Logger.getLogger(RequestOfflineMessagesEventListener.class.getName());

    private ApplicationData applicationData;
    private DBManager dbManager;
    private BytePacket sendMessagesDataListPacket;
    private OfflineMessages offlineMessages;
    private BytePacket userDataPacket;


    public void initialize() {
    }

    /**
     * The in-memory user from ApplicationData is preferred. When the user is not in memory, the
     * record is loaded from the database by uid.
     */
    protected UserData getUserFromBase(int uid) {
        //получить данные из сессии
        UserData userData = applicationData.getUserById(uid);
        if (userData == null)
            //если таки нет, попробовать получить из базы
            userData = dbManager.getUserData(uid);

        return userData;
    }

    /**
     * Refills the shared userDataPacket with 23 values in a fixed order, which the client must
     * read in that same order. The three bonus flags are sent as 1 or 0.
     */
    private void fillUserDataPacket(UserData userData) {
        userDataPacket.input = new ArrayList<Object>();
        userDataPacket.input.add(userData.uid);
        userDataPacket.input.add(userData.name);
        userDataPacket.input.add(userData.money_real);
        userDataPacket.input.add(userData.getMoney_game());
        userDataPacket.input.add(userData.level);
        userDataPacket.input.add(userData.currentExp);
        userDataPacket.input.add(userData.expToLevel);
        userDataPacket.input.add(userData.energy);
        userDataPacket.input.add(userData.energyMax);
        userDataPacket.input.add(userData.gamesPlayed);
        userDataPacket.input.add(userData.winCount);
        userDataPacket.input.add(userData.loseCount);
        userDataPacket.input.add(userData.drawCount);
        userDataPacket.input.add(userData.money_earn);
        userDataPacket.input.add(userData.rankWinRate);
        userDataPacket.input.add(userData.rankMoneyGame);
        userDataPacket.input.add(userData.rankWeeklyWinRate);
        userDataPacket.input.add(userData.vipBonusActive ? 1 : 0);
        userDataPacket.input.add(userData.mafiaBonusActive ? 1 : 0);
        userDataPacket.input.add(userData.bonusBonusActive ? 1 : 0);
        // This value is the time of the next energy regeneration: the last regeneration time plus
        // EnergyService.energyRegenerationRate, sent as a Double.
        userDataPacket.input.add(Double.valueOf(userData.lastEnergyRegenTime + EnergyService.energyRegenerationRate));
        userDataPacket.input.add(userData.photo_url);
        userDataPacket.input.add(userData.rightsLevel);


    }

    @Override
    public void handle(BytePacket packet, PlayerConnection from) {

        int group = (Integer) packet.output.get(0);
        int fromMessage = (Integer) packet.output.get(1);
        int toMessage = (Integer) packet.output.get(2);

        // Each request builds its own OfflineMessages and stores it in the field, so the query
        // result comes from this call's bounds and user id.
        offlineMessages = new OfflineMessages(dbManager);
        offlineMessages.from = fromMessage;
        offlineMessages.to = toMessage;
        offlineMessages.uerId = from.connectionId;

        offlineMessages.isInbox = group == 0;

        offlineMessages.query();

        if (offlineMessages.messageses.size() == 0)
            return;

        //подготавливаем пакет с сообщениями

        ArrayList<Object> input = new ArrayList<Object>();
        // The same list object is added to the packet here and filled in the loop, so the packet
        // holds the group followed by that list.
        sendMessagesDataListPacket.input = new ArrayList<Object>();
        sendMessagesDataListPacket.input.add(group);
        sendMessagesDataListPacket.input.add(input);
        HashMap<Integer, UserData> usersMap = new HashMap<Integer, UserData>();
        //подготавливаем пакет с данными об учасниках переписки

        for (OfflineMessage message : offlineMessages.messageses) {

            // The map check keeps each correspondent to a single lookup, however many messages
            // involve them.
            int userId = offlineMessages.isInbox ? message.senderId : message.receiverId;
            if (!usersMap.containsKey(userId))
                usersMap.put(userId, getUserFromBase(userId));

            // Each message adds six values: id, sender, receiver, read flag, date as a Double, and
            // text. Two messages therefore give twelve entries.
            input.add(message.uid);
            input.add(message.senderId);
            input.add(message.receiverId);
            input.add(message.readed);
            input.add(Double.valueOf(message.date));
            input.add(message.message);

        }

        // The user-data packets are sent before the message list, and each one reuses the same
        // packet object after it is refilled.
        for (Map.Entry<Integer, UserData> entry : usersMap.entrySet()) {
            fillUserDataPacket(entry.getValue());
            from.send(userDataPacket);
        }

        if (input.size() < 5)
            return;

        from.send(sendMessagesDataListPacket);

    }


    public void setUserDataPacket(BytePacket userDataPacket) {
        this.userDataPacket = userDataPacket;
    }

    public void setDbManager(DBManager dbManager) {
        this.dbManager = dbManager;
    }

    public void setSendMessagesDataListPacket(BytePacket sendMessagesDataListPacket) {
        this.sendMessagesDataListPacket = sendMessagesDataListPacket;
    }

    public void setApplicationData(ApplicationData applicationData) {
        this.applicationData = applicationData;
    }


}
