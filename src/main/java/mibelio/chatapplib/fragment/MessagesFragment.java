/*
 * Shows the newest messages stored under this user's node in Firebase Realtime Database as a list
 * or grid. onCreateView builds the layout, picks a layout manager from the column count set by
 * newInstance, and attaches a child listener to a query that feeds each message snapshot into the
 * adapter. The listener stays attached until onDestroyView detaches it. onResume clears the app's
 * pending notification whenever the list comes into view.
 */
package mibelio.chatapplib.fragment;

import mibelio.chatapplib.R;
import mibelio.chatapplib.data.Message;
import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.tool.MessageRecyclerViewAdapter;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Date;

/**
 * A fragment representing a list of messages.
 */
public class MessagesFragment extends Fragment {

    /**
     * Bundle key that newInstance writes and onCreate reads, so the column count survives when the
     * system recreates the fragment.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Stays 1 when the fragment has no arguments, which gives a single-column linear list.
     */
    private int mColumnCount = 1;
    private DatabaseReference myRef;
    private ChildEventListener eventListener;
    private SwipeRefreshLayout mSwipe;
    private MessageRecyclerViewAdapter adapter;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public MessagesFragment() {
    }

    @SuppressWarnings("unused")
    public static MessagesFragment newInstance(int columnCount) {
        // The count goes into the arguments rather than a field, because only the arguments Bundle
        // is restored when the system rebuilds the fragment.
        MessagesFragment fragment = new MessagesFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the default of 1 is kept.
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_messages_list, container, false);

        // Set the adapter
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        mSwipe = view.findViewById(R.id.swipe);

        // Path is APPBASENAME/users/<id>/messages and is built from the static Preferences values
        // as they are at the moment the view is created.
        myRef = FirebaseDatabase.getInstance().getReference(Preferences.APPBASENAME + "/users/" + Preferences.id + "/messages");

        Context context = view.getContext();
        // Any count of 1 or less, including 0 or a negative number, gives a vertical list; 3 gives
        // a grid of 3 columns.
        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
        }

        adapter = new MessageRecyclerViewAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        // Declares that item changes do not change the RecyclerView's own size, so it can skip
        // re-measuring itself.
        recyclerView.setHasFixedSize(true);


        // Each child key of the messages node is one conversation, and that key is used as both
        // ids of the Message.
        eventListener = new ChildEventListener() {
            @Override

            public void onChildAdded(DataSnapshot dataSnapshot, String s) {//Scan messages
                // Any exception while reading a snapshot is printed, and that entry is not shown.
                try {
                    Log.d("Database", "getValue:" + dataSnapshot);

                    String userId = dataSnapshot.getKey();

                    String name = dataSnapshot.child("conversationName").getValue(String.class);
                    String messageText = dataSnapshot.child("message").getValue(String.class);
                    // The Boolean is unboxed by !isNew below, so a snapshot without "new" throws
                    // and is dropped by the catch.
                    Boolean isNew = dataSnapshot.child("new").getValue(Boolean.class);



                    // Entries without a date are skipped, because unboxing a missing Long in new
                    // Date would throw.
                    if(!dataSnapshot.hasChild("date"))return;

                    Date date = new Date(dataSnapshot.child("date").getValue(Long.class));
                    // The eight-argument Message, which also carries type and sound, is used only
                    // when both "type" and "sound" are present; every other case falls through to
                    // the six-argument form.
                    if(dataSnapshot.hasChild("type")){
                        String type = dataSnapshot.child("type").getValue(String.class);
                        if(dataSnapshot.hasChild("sound")){
                            String sound = dataSnapshot.child("sound").getValue(String.class);
                            Message item = new Message(userId, userId, name, !isNew, messageText, date, type, sound);
                            adapter.addItemSimple(item);
                            return;
                        }
                    }
                    Message item = new Message(userId, userId, name, !isNew, messageText, date);
                    adapter.addItemSimple(item);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            // Reads a changed child exactly as onChildAdded does and passes the result to
            // addItemSimple.
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                try {
                    String userId = dataSnapshot.getKey();
                    String name = dataSnapshot.child("conversationName").getValue(String.class);
                    String messageText = dataSnapshot.child("message").getValue(String.class);
                    Boolean isNew = dataSnapshot.child("new").getValue(Boolean.class);

                    if(!dataSnapshot.hasChild("date"))return;

                    Date date = new Date(dataSnapshot.child("date").getValue(Long.class));
                    if(dataSnapshot.hasChild("type")){
                        String type = dataSnapshot.child("type").getValue(String.class);
                        if(dataSnapshot.hasChild("sound")){
                            String sound = dataSnapshot.child("sound").getValue(String.class);
                            Message item = new Message(userId, userId, name, !isNew, messageText, date, type, sound);
                            adapter.addItemSimple(item);
                            return;
                        }
                    }

                    Message item = new Message(userId, userId, name, !isNew, messageText, date);
                    adapter.addItemSimple(item);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                Log.d("Database", "removeValue:" + dataSnapshot);
                String userId = dataSnapshot.getKey();
                // A removal only supplies the child key, which fills both id fields and the text;
                // name is empty, read is true and date is null.
                Message item = new Message(userId, userId, "", true, userId, null);
                adapter.remove(item);
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        // Ordering by "date" with limitToLast(25) delivers only the 25 children with the largest
        // date values.
        myRef.orderByChild("date").limitToLast(25).addChildEventListener(eventListener);

        // A pull-to-refresh does not query the database again; it only redraws the adapter's
        // current items and stops the spinner at once.
        mSwipe.setOnRefreshListener(() -> {
            Toast.makeText(getContext(), getString(R.string.refresh), Toast.LENGTH_SHORT).show();

            adapter.notifyDataSetChanged();

            mSwipe.setRefreshing(false);
        });




        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        //remove notification
        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification with the app's stored id, so returning to the list clears it.
        notificationManager.cancel(Preferences.notificationID);
    }

    @Override
    public void onDestroyView() {
        // Detaches the listener from a query built with the same ordering and limit as in
        // onCreateView; the null checks cover a view that was never created.
        if(myRef != null && eventListener != null)myRef.orderByChild("date").limitToLast(25).removeEventListener(eventListener);
        super.onDestroyView();
    }
}
