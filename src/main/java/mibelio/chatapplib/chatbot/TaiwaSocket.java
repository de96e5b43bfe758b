package mibelio.chatapplib.chatbot;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A conversation with the chatbot server, one line a message: the socket first sends
 * &lt;init:lang:appName&gt;, then each user's text; the server answers each text with tag lines,
 * the last being &lt;state:vide&gt;.
 */
public class TaiwaSocket {

    /** Where the chatbot server listens. */
    public static String host = "localhost";
    public static int port = 7500;

    private final Socket socket;
    private final PrintWriter out;
    private final Receiver receiver;
    private final ExecutorService sender = Executors.newSingleThreadExecutor();

    private TaiwaSocket(Socket socket, Receiver receiver) throws IOException {
        this.socket = socket;
        this.out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
        this.receiver = receiver;
    }

    /** Connects in the background, then hands the socket to receiver.init. */
    public static void createTaiwaSocket(String lang, String appName, Receiver receiver) {
        new Thread(() -> {
            try {
                TaiwaSocket taiwaSocket = new TaiwaSocket(new Socket(host, port), receiver);
                taiwaSocket.sendAsync("<init:" + lang + ":" + appName + ">");
                receiver.init(taiwaSocket);
            } catch (IOException e) {
                Log.w("TaiwaSocket", "no chatbot server at " + host + ":" + port, e);
            }
        }).start();
    }

    public void sendAsync(String message) {
        sender.execute(() -> out.println(message));
    }

    /** Reads the server's lines in the background until the socket is stopped. */
    public void readAsync() {
        new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.startsWith("<")) {
                        receiver.receiveMessage(line);
                    } else {
                        receiver.receiveData(line);
                    }
                }
            } catch (IOException e) {
                Log.d("TaiwaSocket", "closed", e);
            }
        }).start();
    }

    public void stop() {
        sender.shutdown();
        try {
            socket.close();
        } catch (IOException e) {
            Log.d("TaiwaSocket", "close", e);
        }
    }
}
