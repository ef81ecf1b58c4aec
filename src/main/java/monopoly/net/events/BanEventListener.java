/*
 * Reads a user id and a duration in seconds from the packet and converts the duration to
 * milliseconds, so 2.0 becomes 2000. It then hands both, with a fixed message text, to the shared
 * BanCommand, which does the banning.
 */
package monopoly.net.events;

import core.net.PlayerConnection;
import core.net.events.BaseEventHandler;
import core.net.packets.BytePacket;

import monopoly.net.commands.BanCommand;
import monopoly.net.commands.CommandsManager;

public class BanEventListener extends BaseEventHandler {

    @Override
    public void handle(BytePacket packet, PlayerConnection from) {
        int userId = (Integer) packet.output.get(0);
        Double timeAsDouble = ((Double) packet.output.get(1)) * 1000.0;
        long timeValue = timeAsDouble.longValue();
        BanCommand banCommand = (BanCommand) CommandsManager.getInstance().getCommand(BanCommand.class);
        banCommand.execute(userId, timeValue, "Banlandı. (Geçmiş olsun)");
    }
}
