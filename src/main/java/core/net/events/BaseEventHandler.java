/*
 * Contract for packet handlers; PlayerConnection calls handle while holding the handler's lock.
 */
package core.net.events;

import core.net.PlayerConnection;
import core.net.packets.BytePacket;

public abstract class BaseEventHandler {

    public abstract void handle(BytePacket packet, PlayerConnection from);
}
