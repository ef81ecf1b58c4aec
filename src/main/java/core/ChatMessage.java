/*
 * Public, mutable holder of one chat line: who sends it, to whom, and its text.
 */
package core;

public class ChatMessage {

    public int senderId;
    public int receiverId;
    public String message;

    public ChatMessage(int senderId, int receiverId, String message) {
        this.senderId = senderId;
        this.receiverId = receiverId;
        this.message = message;
    }
}
