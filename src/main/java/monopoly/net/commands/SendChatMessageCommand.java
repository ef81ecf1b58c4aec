/*
 * Builds one packet holding sender id, receiver id and text, in that order, and writes that same
 * packet to every member.
 */
package monopoly.net.commands;

import core.ChatMessage;
import core.net.PlayerConnection;
import core.net.packets.BytePacket;
import core.threading.Session;

/**
 * Sends a chat message (packet 103) to every connection of a session.
 */
public class SendChatMessageCommand {

    public void broadcastForAll(ChatMessage chatMessage, Session session) {
        BytePacket packet = new BytePacket(103);
        packet.input.add(chatMessage.senderId);
        packet.input.add(chatMessage.receiverId);
        packet.input.add(chatMessage.message);
        for (PlayerConnection connection : session.connections) {
            // A failed send is only logged inside send, so the loop reaches every connection.
            connection.send(packet);
        }
    }
}
