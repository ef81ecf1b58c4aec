/*
 * Finds the receiver by uid among the connections of all sessions. An offline receiver gets
 * nothing here.
 */
package monopoly.net.commands;

import core.net.PlayerConnection;
import core.net.packets.BytePacket;
import core.threading.SessionManager;

/**
 * Tells the receiver of a present, when online, who sent which present (packet 106).
 */
public class SendPresentsCommand {

    private SessionManager sessionManager;

    public void sendPresentData(int senderId, int receiverId, int presentId) {
        PlayerConnection receiver = sessionManager.getPlayer(receiverId);
        if (receiver == null)
            return;
        BytePacket packet = new BytePacket(106);
        // The receiver id is left out because the packet goes to the receiver; the order is
        // sender, then present.
        packet.input.add(senderId);
        packet.input.add(presentId);
        receiver.send(packet);
    }

    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }
}
