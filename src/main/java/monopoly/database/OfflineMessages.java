/*
 * Loads one page of a user's messages with DBManager.select, replacing messageses on each query.
 */
package monopoly.database;

import core.db.DBManager;

import java.util.ArrayList;
import java.util.List;

import monopoly.data.OfflineMessage;

/**
 * A user's inbox or outbox, newest first, rows from up to to.
 */
public class OfflineMessages {

    public int from;
    public int to;
    public int uerId;
    public boolean isInbox;
    public List<OfflineMessage> messageses = new ArrayList<OfflineMessage>();

    private DBManager dbManager;

    public OfflineMessages(DBManager dbManager) {
        this.dbManager = dbManager;
    }

    public void query() {
        // LIMIT takes an offset and a count. For example, from=1 and to=2 give LIMIT 1, 1, the
        // second newest row. Rows with equal dates are ordered by uid.
        messageses = dbManager.select(OfflineMessage.class, "SELECT * FROM offline_messages WHERE "
                + (isInbox ? "receiverId" : "senderId") + "=? ORDER BY date DESC, uid DESC LIMIT ?, ?", uerId, from, to - from);
    }
}
