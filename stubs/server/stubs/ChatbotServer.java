/*
 * Stand-in for the chatbot server, which can't be reached from here: a plain server on loopback
 * for TaiwaSocket's line protocol. It skips the <init:...> line and answers every other line with
 * <say:...> made from that line, then <state:vide>.
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class ChatbotServer {

    private final ServerSocket server;

    public ChatbotServer() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    Thread talk = new Thread(() -> talk(client));
                    talk.setDaemon(true);
                    talk.start();
                }
            } catch (IOException e) {
                // stopped
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    private static void talk(Socket client) {
        try (Socket socket = client;
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true)) {
            String line;
            while ((line = in.readLine()) != null) {
                if (!line.startsWith("<init:")) {
                    out.println("<say:You said \"" + line + "\".>");
                    out.println("<state:vide>");
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    public String host() {
        return server.getInetAddress().getHostAddress();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }
}
