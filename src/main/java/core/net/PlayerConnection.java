/*
 * Owns one client socket. run reads packets in a loop on the connection's own thread and passes
 * each to the handler registered under its id. send may be called from any thread to write a
 * packet back. When the stream ends or fails, the connection leaves every session and closes its
 * socket.
 */
package core.net;

import core.net.events.BaseEventHandler;
import core.net.packets.BytePacket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * A client's socket: reads its packets and hands each to the handler registered for its id.
 */
public class PlayerConnection implements Runnable {

    private static Logger log = Logger.getLogger(PlayerConnection.class.getName());

    /**
     * Set outside this class and matched by SessionManager.getPlayer. It stays 0 until it is set.
     */
    public int connectionId;
    public String login;

    private final Socket socket;
    private final DataOutputStream out;
    private final Server server;

    public PlayerConnection(Socket socket, Server server) throws IOException {
        this.socket = socket;
        this.server = server;
        // Buffered, so nothing reaches the client until BytePacket.write flushes.
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    @Override
    public void run() {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
            while (true) {
                BytePacket packet = BytePacket.read(in);
                // One handler instance serves all connections, so the lock below also serializes
                // packets from different clients to the same handler.
                BaseEventHandler handler = server.handlers.get(packet.id);
                if (handler == null) {
                    log.warn("no handler for packet " + packet.id);
                    // The unknown packet was already read whole, so the stream stays aligned for
                    // the next one.
                    continue;
                }
                // one packet at a time per handler
                synchronized (handler) {
                    // An exception from the handler is only logged, so one bad packet does not end
                    // the connection.
                    try {
                        handler.handle(packet, this);
                    } catch (Exception e) {
                        log.error("packet " + packet.id + " from " + connectionId + " failed", e);
                    }
                }
            }
        } catch (IOException e) {
            // End of stream, a socket closed by close() or an unknown value tag all end the loop
            // here.
            log.debug("connection " + connectionId + " closed: " + e);
        } finally {
            // Runs on every exit, so a closed connection does not stay in any session.
            server.sessionManager.leaveAll(this);
            close();
        }
    }

    /**
     * Synchronized so that packets written from several threads never interleave on the stream.
     */
    public synchronized void send(BytePacket packet) {
        try {
            packet.write(out);
        } catch (IOException e) {
            log.debug("send failed: " + e);
        }
    }

    public void close() {
        try {
            // The blocking read in run then fails, and that thread removes the connection from its
            // sessions.
            socket.close();
        } catch (IOException e) {
            log.debug("close failed: " + e);
        }
    }
}
