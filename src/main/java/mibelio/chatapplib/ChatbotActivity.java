/*
 * Runs a chat with the chatbot server through a TaiwaSocket. onCreate starts the connection; once
 * connected, the socket calls init on its own thread, which stores it and starts reading. Each
 * reply line comes back through receiveMessage and is shown on the UI thread. Sends are refused
 * until init has run.
 */
package mibelio.chatapplib;

import mibelio.chatapplib.chatbot.Receiver;
import mibelio.chatapplib.chatbot.TagConverter;
import mibelio.chatapplib.chatbot.TaiwaSocket;
import mibelio.chatapplib.data.Message;
import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.tool.MessageRecyclerViewAdapter;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Date;

/**
 * A conversation with the chatbot: what the user writes and the chatbot's replies.
 */
public class ChatbotActivity extends AppCompatActivity implements Receiver {

    private MessageRecyclerViewAdapter adapter;
    /**
     * Volatile because init writes it from the socket's thread while the click listener reads it
     * on the main thread.
     */
    private volatile TaiwaSocket socket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);
        setTitle(R.string.chatbot_name);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MessageRecyclerViewAdapter(this);
        recyclerView.setAdapter(adapter);

        EditText text = findViewById(R.id.conversationText);
        findViewById(R.id.conversationSend).setOnClickListener(v -> {
            String message = text.getText().toString().trim();
            if (message.isEmpty()) {
                return;
            }
            // Null until the connection completes, or for good if it fails; the typed text is kept
            // so the user can retry.
            if (socket == null) {
                Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
                return;
            }
            text.setText("");
            add(Preferences.id, Preferences.userName, message);
            socket.sendAsync(message);
        });

        TaiwaSocket.createTaiwaSocket(getString(R.string.default_lang), Preferences.APPBASENAME, this);
    }

    private void add(String user, String name, String text) {
        // The id is the item count, giving 0, 1, 2 and so on, distinct while items are only added,
        // which matters because Message equality compares ids.
        adapter.addItemAnimated(new Message(String.valueOf(adapter.getItemCount()), user, name, true, text, new Date()));
    }

    @Override
    public void init(TaiwaSocket taiwaSocket) {
        socket = taiwaSocket;
        socket.readAsync();
    }

    @Override
    public void receiveMessage(String reading) {
        String text = TagConverter.convertToText(reading);
        // State tags such as the closing <state:vide> convert to null and add nothing to the list.
        if (text != null) {
            runOnUiThread(() -> add("robot", getString(R.string.chatbot_name), text));
        }
    }

    @Override
    public void receiveData(String data) {
    }

    @Override
    protected void onDestroy() {
        if (socket != null) {
            socket.stop();
        }
        super.onDestroy();
    }
}
