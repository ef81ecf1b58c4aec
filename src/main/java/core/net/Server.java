/*
 * Accept loop: each accepted socket becomes a PlayerConnection, joins session -1 and then runs on
 * its own thread. All connections share the handler map and the session manager given here.
 */
package core.net;

import core.net.events.BaseEventHandler;
import core.threading.SessionManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Accepts connections on the port and puts each in session -1 until it logs in.
 */
public class Server {

    private static Logger log = Logger.getLogger(Server.class.getName());

    final Map<Integer, BaseEventHandler> handlers;
    final SessionManager sessionManager;

    public Server(Map<Integer, BaseEventHandler> handlers, SessionManager sessionManager) {
        this.handlers = handlers;
        this.sessionManager = sessionManager;
    }

    public void listen(int port) throws IOException {
        try (ServerSocket serverSocket = new ServerSocket(port)) {
            log.info("server listens on " + port);
            while (true) {
                Socket socket = serverSocket.accept();
                PlayerConnection connection = new PlayerConnection(socket, this);
                // Added before its thread starts, so the connection is in a session before its
                // first packet is handled.
                sessionManager.getSession(-1).add(connection);
                new Thread(connection, "connection-" + socket.getPort()).start();
            }
        }
    }
}
