/*
 * Lists the latest posts of one category from the Realtime Database and lets the user add to it.
 * onCreate subscribes a ChildEventListener to a date-ordered window of the last 35 posts. Each
 * added child passes the blocked and signaled filters before toMessage turns it into a Message for
 * the adapter, and removed children leave the adapter by id. The send button hands the trimmed
 * text to sendMessage, which runs three checks and pushes a new map under the same node, so the
 * user's own post comes back through onChildAdded.
 */
package mibelio.chatapplib;

import mibelio.chatapplib.data.Message;
import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.tool.MessageRecyclerViewAdapter;
import mibelio.chatapplib.tool.Restriction;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The posts of the category that the intent's "category" names, kept under
 * APPBASENAME/category/&lt;category&gt;, and a field to post to it with the wall's checks.
 */
public class CategoryActivity extends AppCompatActivity {

    /**
     * The category node; onCreate sets it, and both sendMessage and onDestroy rely on it.
     */
    private DatabaseReference categoryRef;
    private ChildEventListener eventListener;
    private MessageRecyclerViewAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);
        String category = getIntent().getStringExtra("category");
        setTitle(category);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MessageRecyclerViewAdapter(this);
        recyclerView.setAdapter(adapter);

        categoryRef = FirebaseDatabase.getInstance().getReference(Preferences.APPBASENAME + "/category/" + category);
        eventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                String userFireId = snapshot.child("userFireID").getValue(String.class);
                // Posts by users in either set are not listed; the sets are checked as they are
                // when the post arrives, so blocking someone later does not hide posts already
                // shown.
                if (!Preferences.blockedUsers.contains(userFireId) && !Preferences.signaledUsers.contains(userFireId)) {
                    adapter.addItemSimple(toMessage(snapshot));
                }
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                // Also fires when a newer post pushes the oldest out of the 35-post window, which
                // keeps the list to that window; removal finds the listed item because Message
                // equality compares only the key.
                adapter.remove(toMessage(snapshot));
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        // Ordering by the server timestamp and keeping the last 35 shows the newest posts,
        // delivered oldest first.
        categoryRef.orderByChild("date").limitToLast(35).addChildEventListener(eventListener);

        EditText text = findViewById(R.id.conversationText);
        findViewById(R.id.conversationSend).setOnClickListener(v -> {
            String message = text.getText().toString().trim();
            text.setText("");
            sendMessage(message);
        });
    }

    /**
     * Maps a post node to a Message; a missing premium child reads as null and counts as false,
     * which matches sendMessage writing the flag only for premium users.
     */
    private static Message toMessage(DataSnapshot snapshot) {
        Boolean premium = snapshot.child("premium").getValue(Boolean.class);
        return new Message(snapshot.getKey(), snapshot.child("userFireID").getValue(String.class),
                snapshot.child("userName").getValue(String.class), true,
                snapshot.child("message").getValue(String.class),
                new Date(snapshot.child("date").getValue(Long.class)), premium != null && premium);
    }

    private void sendMessage(String messageText) {
        // Length is taken after the trim in the click listener, so " a " becomes "a" and is
        // refused, while " hi " passes as "hi".
        if (messageText.length() < 2) {
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
            return;
        }
        if (Restriction.isAccepted(messageText)) {
            Toast.makeText(this, R.string.restrictionError, Toast.LENGTH_SHORT).show();
            return;
        }
        if (Restriction.checkDate()) {
            Toast.makeText(this, R.string.dateError, Toast.LENGTH_SHORT).show();
            return;
        }
        // Only reached when all three checks pass, so refused posts leave the saved state
        // untouched.
        Preferences.saveDate(this);

        Map<String, Object> post = new HashMap<>();
        post.put("userFireID", Preferences.id);
        post.put("userName", Preferences.userName);
        post.put("userPlace", Preferences.userPlace);
        post.put("userAge", Preferences.userAge);
        post.put("sex", Preferences.userSex);
        post.put("message", messageText);
        if (Preferences.isPremium) {
            post.put("premium", true);
        }
        post.put("type", "text");
        post.put("lang", Locale.getDefault().getLanguage());
        // The server replaces this placeholder with its own time in milliseconds, which both the
        // date ordering and the Date built in toMessage read.
        post.put("date", ServerValue.TIMESTAMP);
        categoryRef.push().setValue(post);
    }

    @Override
    protected void onDestroy() {
        categoryRef.removeEventListener(eventListener);
        super.onDestroy();
    }
}
