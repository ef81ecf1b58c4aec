/*
 * One offline_messages row; field names match columns for DBManager.select.
 */
package monopoly.data;

public class OfflineMessage {

    public int uid;
    public int senderId;
    public int receiverId;
    public int readed;
    /** ms */
    public long date;
    public String message;
}
