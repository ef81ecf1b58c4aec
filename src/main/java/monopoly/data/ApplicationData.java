package monopoly.data;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the server holds in memory: the users online by uid and the presents by id.
 */
public class ApplicationData {

    /**
     * Concurrent because connection threads add and read users at the same time.
     */
    private final Map<Integer, UserData> users = new ConcurrentHashMap<Integer, UserData>();

    /**
     * A plain map, filled once by Main before the server listens.
     */
    public Map<Integer, PresentData> presentsTable = new HashMap<Integer, PresentData>();

    public int loginRequestInSession;
    public int registerUsersInSession;

    public UserData getUserById(int uid) {
        return users.get(uid);
    }

    public void putUser(UserData userData) {
        // Keyed by uid. A later put for the same uid replaces the earlier copy.
        users.put(userData.uid, userData);
    }
}
