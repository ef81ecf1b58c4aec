/*
 * Lets a user buy a present for another user. The packet holds the recipient id and then the
 * present id. The buyer is looked up in ApplicationData by connection id, and the present's price
 * is taken from money_real both in memory and in the user table. Then a users_presents row is
 * inserted and SendPresentsCommand delivers the present.
 */
package monopoly.net.events;

import core.db.DBManager;
import core.db.DBQueryData;
import core.net.PlayerConnection;
import core.net.events.BaseEventHandler;
import core.net.packets.BytePacket;

import monopoly.data.ApplicationData;
import monopoly.data.PresentData;
import monopoly.data.UserData;
import monopoly.net.commands.CommandsManager;
import monopoly.net.commands.SendPresentsCommand;

import org.apache.log4j.Logger;

/**
 * Listener on event for buy present to other user
 */
public class PresentBuyEventListener extends BaseEventHandler {

    private static Logger log = Logger.getLogger(PresentBuyEventListener.class.getName());
    private DBManager dbManager;
    private DBQueryData dbQueryData = new DBQueryData();
    private ApplicationData applicationData;


    @Override
    public void handle(BytePacket packet, PlayerConnection from) {

        Integer presentId = (Integer) packet.output.get(1);
        Integer buyToUserId = (Integer) packet.output.get(0);

        PresentData presentData = applicationData.presentsTable.get(presentId);
        UserData buyer = applicationData.getUserById(from.connectionId);

        // When money_real is below the price, the request is dropped with only a debug log and no
        // reply. An equal balance is enough and leaves zero.
        if (buyer.money_real < presentData.price) {
            log.debug("try to buy present but not enough money " + buyer);
            return;
        }
        buyer.money_real -= presentData.price;
        // The absolute balance computed in memory is written, so the database row ends up matching
        // the in-memory value rather than being decremented relative to its own stored value.
        dbQueryData.clear().addArgument("UPDATE")
                .addArgument("user")
                .addArgument("SET")
                .addData("money_real", buyer.money_real)
                .addArgument("WHERE")
                .addData("uid", buyer.uid);

        dbManager.insert(dbQueryData.getData());

        // The sender column takes the buyer's connection id, the receiver column the first packet
        // value, and the present column the second.
        String query="INSERT INTO `users_presents` (`senderId`, `receiverId`, `presentId`) VALUES ('"+from.connectionId+"', '"+buyToUserId+"', '"+presentId+"');";

        dbManager.insert(query);

        SendPresentsCommand sendPresentsCommand=(SendPresentsCommand)CommandsManager.getInstance().getCommand(SendPresentsCommand.class);
        sendPresentsCommand.sendPresentData(from.connectionId,buyToUserId,presentId);

    }

    public void setDBManager(DBManager dbManager) {
        this.dbManager = dbManager;
    }

    public void setApplicationData(ApplicationData applicationData) {
        this.applicationData = applicationData;
    }
}
