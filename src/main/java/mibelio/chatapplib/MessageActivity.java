/*
 * Shows a one-to-one conversation and writes new messages and stamps into it. onCreate builds a
 * conversation node shared by both users, listens to its last 50 messages, follows the other
 * user's profile for the title, and marks the user's own entry as read. The text field and the
 * stamp bar both go through send. send pushes the message, then rewrites each user's
 * conversations-list entry. It reads otherName, so entries written before the profile loads carry
 * an empty name.
 */
package mibelio.chatapplib;

import mibelio.chatapplib.data.Message;
import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.data.Profile;
import mibelio.chatapplib.tool.MessageRecyclerViewAdapter;
import mibelio.chatapplib.tool.StampRecyclerViewAdapter;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The conversation with the user that the intent's "user" names. Each message is kept under
 * APPBASENAME/conversations/&lt;both ids&gt;, and each send updates both users' entries under
 * APPBASENAME/users/&lt;id&gt;/messages/&lt;other id&gt;, which the conversations list reads.
 */
public class MessageActivity extends AppCompatActivity {

    private final FirebaseDatabase database = FirebaseDatabase.getInstance();
    private DatabaseReference conversationRef;
    private DatabaseReference otherProfileRef;
    private ChildEventListener messagesListener;
    private ValueEventListener profileListener;
    private String other;
    /**
     * Empty until the profile listener first delivers a profile; send copies it into the user's
     * own entry.
     */
    private String otherName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);
        other = getIntent().getStringExtra("user");

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        MessageRecyclerViewAdapter adapter = new MessageRecyclerViewAdapter(this);
        recyclerView.setAdapter(adapter);

        RecyclerView stamps = findViewById(R.id.stampRecyclerView);
        stamps.setVisibility(View.VISIBLE);
        stamps.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Stamps go out as type "stamp" with an empty text and their index in the sound field; a
        // negative position sends nothing.
        stamps.setAdapter(new StampRecyclerViewAdapter(this, position -> {
            if (position >= 0) {
                send("", "stamp", String.valueOf(position));
            }
        }));

        EditText text = findViewById(R.id.conversationText);
        findViewById(R.id.conversationSend).setOnClickListener(v -> {
            String message = text.getText().toString().trim();
            if (!message.isEmpty()) {
                text.setText("");
                send(message, "text", null);
            }
        });

        // Orders the two ids so both users build the same key: ids "b7" and "a3" give "a3_b7"
        // whichever of them opens the screen.
        String first = Preferences.id.compareTo(other) < 0 ? Preferences.id : other;
        // second is whichever id first did not take; when both ids are equal, compareTo gives 0,
        // so first is other and second is the user's own id.
        String second = first.equals(other) ? Preferences.id : other;
        conversationRef = database.getReference(Preferences.APPBASENAME + "/conversations/" + first + "_" + second);
        messagesListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                // Every child is listed, including the user's own pushes from send, which is how
                // sent messages appear.
                adapter.addItemSimple(new Message(snapshot.getKey(),
                        snapshot.child("userFireID").getValue(String.class),
                        snapshot.child("userName").getValue(String.class), true,
                        snapshot.child("message").getValue(String.class),
                        new Date(snapshot.child("date").getValue(Long.class)),
                        snapshot.child("type").getValue(String.class),
                        snapshot.child("sound").getValue(String.class)));
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        // The last 50 by server date, delivered oldest first.
        conversationRef.orderByChild("date").limitToLast(50).addChildEventListener(messagesListener);

        otherProfileRef = database.getReference(Preferences.APPBASENAME + "/profiles/" + other);
        profileListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Fires on every change of the profile, so a rename updates both the title and the
                // name used by later sends.
                Profile profile = snapshot.getValue(Profile.class);
                if (profile != null) {
                    otherName = profile.getName();
                    setTitle(otherName);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        otherProfileRef.addValueEventListener(profileListener);

        // opening the conversation reads it
        entryRef(Preferences.id, other).child("new").setValue(false);
    }

    private DatabaseReference entryRef(String user, String partner) {
        return database.getReference(Preferences.APPBASENAME + "/users/" + user + "/messages/" + partner);
    }

    /**
     * Three separate writes: the message, then the user's entry, then the partner's; a stamp's
     * entries show an empty message.
     */
    private void send(String message, String type, String sound) {
        Map<String, Object> post = new HashMap<>();
        post.put("userFireID", Preferences.id);
        post.put("userName", Preferences.userName);
        post.put("message", message);
        post.put("type", type);
        post.put("sound", sound);
        post.put("date", ServerValue.TIMESTAMP);
        conversationRef.push().setValue(post);

        // The user's own entry is named after the partner and marked not new, since the user wrote
        // it.
        entryRef(Preferences.id, other).setValue(entry(otherName, message, false, type, sound));
        // The partner's entry is named after the user and marked new until the partner opens the
        // conversation.
        entryRef(other, Preferences.id).setValue(entry(Preferences.userName, message, true, type, sound));
    }

    /**
     * setValue with this map replaces the whole entry, so each entry keeps only the latest message
     * and its server time.
     */
    private static Map<String, Object> entry(String conversationName, String message, boolean isNew, String type, String sound) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("conversationName", conversationName);
        entry.put("message", message);
        entry.put("new", isNew);
        entry.put("date", ServerValue.TIMESTAMP);
        entry.put("type", type);
        entry.put("sound", sound);
        return entry;
    }

    @Override
    protected void onDestroy() {
        conversationRef.removeEventListener(messagesListener);
        otherProfileRef.removeEventListener(profileListener);
        super.onDestroy();
    }
}
