/*
 * A group of connections; the concurrent set lets broadcasts iterate while other threads add or
 * remove members.
 */
package core.threading;

import core.net.PlayerConnection;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Session {

    public final Set<PlayerConnection> connections = ConcurrentHashMap.newKeySet();

    public void add(PlayerConnection connection) {
        connections.add(connection);
    }

    public void remove(PlayerConnection connection) {
        connections.remove(connection);
    }
}
