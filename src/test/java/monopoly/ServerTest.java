/*
 * Starts the real server once per test class on a daemon thread and drives it over plain sockets
 * with two clients per test. Each test sends request packets, checks the reply ids and values,
 * reads rows through its own DBManager, and inspects Main's static session and user state. State
 * that no reply confirms is polled with await, because the server works on its own threads.
 */
package monopoly;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import core.db.DBManager;
import core.net.packets.BytePacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import monopoly.data.OfflineMessage;
import monopoly.data.UserData;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Main's server in this JVM, with the Graph API stand-in's accounts. */
class ServerTest {

    /**
     * Its own DBManager on the same database, used to set up rows and check results.
     */
    private static final DBManager db = new DBManager();

    static {
        // Runs once when the class loads. main blocks in listen, so it gets its own thread, and
        // the daemon flag lets the JVM exit after the tests.
        Thread server = new Thread(() -> {
            try {
                Main.main(new String[0]);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        server.setDaemon(true);
        server.start();
    }

    static class Client {

        private Socket socket;
        private DataInputStream in;

        Client() throws Exception {
            // The server may not be listening yet, so connecting is retried every 50 ms for up to
            // 10 seconds.
            await(() -> {
                try {
                    socket = new Socket("localhost", 8090);
                    return true;
                } catch (IOException e) {
                    return false;
                }
            });
            in = new DataInputStream(socket.getInputStream());
        }

        void send(int id, Object... values) throws IOException {
            BytePacket packet = new BytePacket(id);
            packet.input.addAll(Arrays.asList(values));
            packet.write(new DataOutputStream(socket.getOutputStream()));
        }

        List<Object> receive(int id) throws IOException {
            // Id 0 is never a real reply. assertSilent uses it with a 700 ms wait, while real
            // replies get 10 seconds.
            socket.setSoTimeout(id == 0 ? 700 : 10000);
            BytePacket packet = BytePacket.read(in);
            assertEquals(id, packet.id, "packet " + packet.output);
            return packet.output;
        }

        void assertSilent() {
            // A packet arriving within 700 ms fails the id check with an assertion error instead
            // of the expected timeout.
            assertThrows(SocketTimeoutException.class, () -> receive(0));
        }

        /** Logs in through the Graph API stand-in: the uid, once the player is in the lobby. */
        int login(String facebookId, String token) throws Exception {
            send(1, facebookId, token);
            int uid = (Integer) receive(101).get(0);
            // The 101 reply is not taken as proof that getPlayer already finds the uid, so this
            // polls for it.
            await(() -> Main.sessionManager.getPlayer(uid) != null);
            return uid;
        }
    }

    private static int rows(String sql, Object... params) {
        // Object declares no fields, so select makes one bare Object per row and the size is the
        // row count.
        return db.select(Object.class, sql, params).size();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }

    /**
     * JUnit makes a new instance per test, and field initializers run before the constructor body.
     * Both clients therefore connect before the accounts below are deleted.
     */
    private final Client ayse = new Client();
    private final Client mehmet = new Client();

    ServerTest() throws Exception {
        // Each test starts without accounts 1001 to 1003, so the first login of 1001 or 1002
        // registers it anew.
        db.insert("DELETE FROM user WHERE login IN ('1001', '1002', '1003')");
    }

    @AfterEach
    void closeClients() throws IOException {
        ayse.socket.close();
        mehmet.socket.close();
    }

    @Test
    void firstLoginRegistersAndSecondUpdates() throws Exception {
        // The first login must create the row, store the token in the password column and answer
        // 101 with the uid and name.
        ayse.send(1, "1001", "token-ayse");
        List<Object> answer = ayse.receive(101);
        int uid = (Integer) answer.get(0);
        UserData row = db.getUserDataByLogin("1001");
        assertEquals(List.of(uid, "Ayşe Yılmaz", "graph.facebook.com/pictures/1001.jpg", "female"), List.of(row.uid, answer.get(1), row.photo_url, row.gender));
        assertEquals(1, rows("SELECT * FROM user WHERE login='1001' AND password='token-ayse'"));
        await(() -> Main.sessionManager.getPlayer(uid) != null);
        // Once logged in, the connection sits in the lobby, session -2.
        assertTrue(Main.sessionManager.getSession(-2).connections.contains(Main.sessionManager.getPlayer(uid)));
        assertEquals(List.of("1002"), Main.applicationData.getUserById(uid).friendsThatInstallApp);

        // Renames the stored user, then logs the second client into the same account. The uid is
        // the same, the name is written back asynchronously, and no second row appears.
        db.insert("UPDATE user SET name='old' WHERE uid=?", uid);
        assertEquals(uid, mehmet.login("1001", "token-ayse"));
        await(() -> "Ayşe Yılmaz".equals(db.getUserData(uid).name));
        assertEquals(1, rows("SELECT * FROM user WHERE login='1001'"));
    }

    @Test
    void unknownTokenAndBannedUserAreRefused() throws Exception {
        // Account 1003 is banned for an hour from now. Both a wrong token and the banned account
        // get 102, and no row is created for 1002.
        db.insert("INSERT INTO user (login, ban_time) VALUES ('1003', ?)", System.currentTimeMillis() + 3600000);
        ayse.send(1, "1002", "not-a-token");
        ayse.receive(102);
        ayse.send(1, "1003", "token-zeynep");
        ayse.receive(102);
        assertEquals(0, rows("SELECT * FROM user WHERE login='1002'"));
    }

    /** Ayşe bans Mehmet with that packet: his uid, once both had the lobby's message. */
    private int ban(int packetId, double seconds, String message) throws Exception {
        ayse.login("1001", "token-ayse");
        int uid = mehmet.login("1002", "token-mehmet");
        ayse.send(packetId, uid, seconds);
        // Both clients are in the lobby, so each gets the message from sender -1 to receiver -2,
        // naming the banned player.
        assertEquals(List.of(-1, -2, "Mehmet Demir " + message), ayse.receive(103));
        assertEquals(List.of(-1, -2, "Mehmet Demir " + message), mehmet.receive(103));
        return uid;
    }

    @Test
    void chatBanTellsTheLobby() throws Exception {
        long before = System.currentTimeMillis();
        int uid = ban(2, 60.0, "Konuşman yasaklandı (geçmiş olsun)...");
        long chatBanTime = Main.applicationData.getUserById(uid).chat_ban_time;
        // The 60 seconds become 60000 ms added to a time between before and now.
        assertTrue(chatBanTime >= before + 60000 && chatBanTime <= System.currentTimeMillis() + 60000);
        await(() -> db.getUserData(uid).chat_ban_time == chatBanTime);
        // No user has uid -5, so no lobby message may follow.
        ayse.send(2, -5, 60.0);
        ayse.assertSilent();
    }

    @Test
    void banClosesTheConnectionAndRefusesTheNextLogin() throws Exception {
        long before = System.currentTimeMillis();
        int uid = ban(3, 3600.0, "Banlandı. (Geçmiş olsun)");
        // After the lobby message the server closes the banned client's socket, so the next read
        // hits end of stream.
        assertThrows(EOFException.class, () -> mehmet.receive(103));
        assertTrue(db.getUserData(uid).ban_time >= before + 3600000);
        ayse.send(1, "1002", "token-mehmet");
        ayse.receive(102);
    }

    private static String purchase(String orderId) {
        return "{\"orderId\":\"" + orderId + "\",\"packageName\":\"p\",\"productId\":\"100gold\",\"purchaseTime\":17,\"purchaseState\":0,\"purchaseToken\":\"t\"}";
    }

    @Test
    void unverifiedPurchaseIsRecordedAndConsumedOrderRejected() throws Exception {
        String orderId = "GPA." + System.nanoTime();
        int uid = ayse.login("1001", "token-ayse");
        ayse.send(4, purchase(orderId), "c2ln");
        // No reply arrives and no money is added, yet the receipt is stored with each parsed field
        // and isConsume=0.
        ayse.assertSilent();
        assertEquals(1, rows("SELECT * FROM googleplaypurchases WHERE orderId=? AND rawData=? AND packageName='p' AND productId='100gold'"
                + " AND purchaseTime=17 AND purchaseToken='t' AND signature='c2ln' AND isConsume=0 AND buyerId=?", orderId, purchase(orderId), uid));
        assertEquals(0, db.getUserData(uid).money_real);

        // An order already recorded as consumed gets a 104 answer with its id and 0, and no second
        // row is written.
        db.insert("INSERT INTO googleplaypurchases (orderId, isConsume) VALUES (?, 1)", orderId + "c");
        ayse.send(4, purchase(orderId + "c"), "c2ln");
        assertEquals(List.of(orderId + "c", 0), ayse.receive(104));
        assertEquals(1, rows("SELECT * FROM googleplaypurchases WHERE orderId=?", orderId + "c"));
    }

    /** Ayşe, with that money, buys Mehmet the present: her uid. */
    private int buyPresent(int money, int presentId) throws Exception {
        // The row exists before login, so its preset money survives the login.
        db.insert("INSERT INTO user (login, money_real) VALUES ('1001', ?)", money);
        int uid = ayse.login("1001", "token-ayse");
        ayse.send(5, mehmet.login("1002", "token-mehmet"), presentId);
        return uid;
    }

    @Test
    void presentIsPaidRecordedAndAnnounced() throws Exception {
        int uid = buyPresent(30, 3);
        assertEquals(List.of(uid, 3), mehmet.receive(106));
        // 30 minus the expected 5 means present 3 costs 25. The change shows both in memory and in
        // the database.
        assertEquals(5, Main.applicationData.getUserById(uid).money_real);
        assertEquals(5, db.getUserData(uid).money_real);
        assertEquals(1, rows("SELECT * FROM users_presents WHERE senderId=? AND receiverId=? AND presentId=3", uid, db.getUserDataByLogin("1002").uid));
    }

    @Test
    void tooLittleMoneyBuysNothing() throws Exception {
        int uid = buyPresent(9, 2);
        mehmet.assertSilent();
        assertEquals(9, db.getUserData(uid).money_real);
        assertEquals(0, rows("SELECT * FROM users_presents WHERE senderId=?", uid));
    }

    private static List<Object> message(int senderId, int receiverId, long date) {
        db.insert("INSERT INTO offline_messages (senderId, receiverId, date, message) VALUES (?, ?, ?, 'selam')", senderId, receiverId, date);
        // The alias names the column uid, so select can fill OfflineMessage.uid with the new row's
        // id.
        int uid = db.select(OfflineMessage.class, "SELECT MAX(uid) AS uid FROM offline_messages").get(0).uid;
        // The expected wire form: the date becomes a Double since BytePacket has no long tag, and
        // readed starts at 0.
        return List.of(uid, senderId, receiverId, 0, (double) date, "selam");
    }

    /** Asks for messages: the name and level of each 107 packet, then the 108 packet. */
    private List<Object> requestMessages(int group, int from, int to, int users) throws Exception {
        ayse.send(6, group, from, to);
        List<Object> answers = new ArrayList<Object>();
        for (int i = 0; i < users; i++) {
            List<Object> user = ayse.receive(107);
            assertEquals(23, user.size());
            answers.add(user.get(1) + " " + user.get(4));
        }
        answers.add(ayse.receive(108));
        return answers;
    }

    @Test
    void offlineMessagesNewestFirstWithTheirUsers() throws Exception {
        db.insert("INSERT INTO user (login, name, level) VALUES ('1003', 'Zeynep', 7)");
        int zeynep = db.getUserDataByLogin("1003").uid;
        int uid = ayse.login("1001", "token-ayse");
        int friend = mehmet.login("1002", "token-mehmet");
        // Changed only in memory; the expected level 4 below relies on the reply carrying this
        // value.
        Main.applicationData.getUserById(friend).level = 4;
        List<Object> first = message(friend, uid, 1000);
        List<Object> inbox = new ArrayList<Object>(message(zeynep, uid, 3000));
        inbox.addAll(first);
        List<Object> sent = message(uid, zeynep, 4000);

        // Group 0 is the inbox. The 108 packet holds the group, then one flat list of each
        // message's six values, newest first.
        List<Object> answers = requestMessages(0, 0, 10, 2);
        assertEquals(List.of(0, inbox), answers.get(2));
        // The two 107 packets may arrive in either order, so they are sorted before comparing.
        assertEquals(List.of("Mehmet Demir 4", "Zeynep 7"), answers.subList(0, 2).stream().sorted().toList());
        assertEquals(List.of("Zeynep 7", List.of(1, sent)), requestMessages(1, 0, 10, 1));
        // from=1 and to=2 ask for the second newest inbox message, the one dated 1000.
        assertEquals(List.of("Mehmet Demir 4", List.of(0, first)), requestMessages(0, 1, 2, 1));
        // An offset past the last row brings no reply at all.
        ayse.send(6, 0, 5, 10);
        ayse.assertSilent();
    }

    @Test
    void failedOrUnknownPacketKeepsTheConnectionAndClosingLeavesTheSessions() throws Exception {
        // Packet 5 before any login and the unknown id 99 must not end the connection, as the
        // later login shows.
        ayse.send(5, 1, 1);
        ayse.send(99, "unknown");
        int uid = ayse.login("1001", "token-ayse");
        ayse.socket.close();
        // The server's reading thread then fails and removes the connection from every session, so
        // the lobby is left empty.
        await(() -> Main.sessionManager.getPlayer(uid) == null && Main.sessionManager.getSession(-2).connections.isEmpty());
    }
}
