/*
 * Keeps sessions by number, creating each on first request and never removing one.
 */
package core.threading;

import core.net.PlayerConnection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Session -1 holds connections that have not logged in, session -2 the lobby.
 */
public class SessionManager {

    private final Map<Integer, Session> sessions = new ConcurrentHashMap<Integer, Session>();

    public Session getSession(int id) {
        // computeIfAbsent hands every caller the same Session for an id, even when two threads ask
        // first at the same time.
        return sessions.computeIfAbsent(id, key -> new Session());
    }

    public PlayerConnection getPlayer(int connectionId) {
        // A linear scan of all sessions. Callers pass a uid, so a connection is found only once
        // its connectionId holds that uid.
        for (Session session : sessions.values()) {
            for (PlayerConnection connection : session.connections) {
                if (connection.connectionId == connectionId)
                    return connection;
            }
        }
        return null;
    }

    public void leaveAll(PlayerConnection connection) {
        for (Session session : sessions.values()) {
            // The sessions themselves stay, even when they become empty.
            session.remove(connection);
        }
    }
}
