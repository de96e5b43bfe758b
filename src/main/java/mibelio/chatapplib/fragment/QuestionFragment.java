/*
 * Shows the most recent 35 wall questions ordered by date and lets the user post a new question
 * with a list of response options. onCreateView builds the composer, a question field plus a
 * growing set of single-line response fields, and attaches a ChildEventListener to the wall query.
 * That listener skips authors in the local blocked or signaled lists and feeds Question objects
 * into MessageRecyclerViewAdapter. The send button collects the non-empty responses, resets the
 * composer and hands off to sendMessage, which validates and pushes a map with a server timestamp.
 * onDestroyView detaches the listener from a query built the same way.
 */
package mibelio.chatapplib.fragment;

import mibelio.chatapplib.R;
import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.data.Question;
import mibelio.chatapplib.tool.MessageRecyclerViewAdapter;
import mibelio.chatapplib.tool.Restriction;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ServerValue;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A fragment representing a list of questions.
 */
public class QuestionFragment extends Fragment {

    // the fragment argument key for the column count
    private static final String ARG_COLUMN_COUNT = "column-count";

    // Customize parameters
    private int mColumnCount = 1;

    /**
     * Filled and emptied only by the database listener.
     */
    private MessageRecyclerViewAdapter adapter;
    /**
     * Kept so onDestroyView can detach it.
     */
    private ChildEventListener eventListener;
    private SwipeRefreshLayout mSwipe;

    // Database
    private DatabaseReference wallQuestionRef;

    private EditText questionEdit;
    private ImageButton addResponsesButton;
    private LinearLayout responsesLayout;
    /**
     * Holds every response field added so far, starting with the one from the layout; sending
     * removes each listed field from the layout and blanks it.
     */
    private List<EditText> textEditList = new ArrayList<>();

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public QuestionFragment() {
    }

    /**
     * The column count travels in the arguments and is read back in onCreate.
     */
    @SuppressWarnings("unused")
    public static QuestionFragment newInstance(int columnCount) {
        QuestionFragment fragment = new QuestionFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments the default of 1 column stays.
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_question_list, container, false);
        setHasOptionsMenu(true);

        // Layout
        Button sendButton = view.findViewById(R.id.wallSendButton);

        addResponsesButton = view.findViewById(R.id.addResponseButton);
        responsesLayout = view.findViewById(R.id.responseLayout);

        questionEdit = view.findViewById(R.id.questionTextEdit);
        EditText responseEdit = view.findViewById(R.id.responseTextEdit);
        // The layout's own response field joins the list so sending reads it like the added ones.
        textEditList.add(responseEdit);

        mSwipe = view.findViewById(R.id.swipe);

        // list of questions
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);

        // access to wall questions
        wallQuestionRef = FirebaseDatabase.getInstance().getReference(Preferences.APPBASENAME + "/wall/questions");

        // sendButton
        sendButton.setOnClickListener((View v) -> {
            // The question and response fields are cleared before sendMessage validates them.
            String userMessage = questionEdit.getText().toString().trim();
            questionEdit.setText("");

            List<String> responses = new ArrayList<>();
            // Each field is read trimmed, removed from the layout and blanked; blank ones are
            // dropped, e.g. "Yes", "  ", "No" gives ["Yes", "No"].
            for (EditText responseField : textEditList) {
                String response = responseField.getText().toString().trim();
                responsesLayout.removeView(responseField);
                responseField.setText("");
                if (response.isEmpty()) {
                    continue;
                }
                responses.add(response);
            }
            // Simulates a tap on the add button so the composer keeps one fresh response field
            // after the others were removed.
            this.addResponsesButton.callOnClick();
            this.sendMessage(userMessage, responses);
        });

        addResponsesButton.setOnClickListener((View v) -> {
            // A new single-line field is appended both to the layout and to textEditList, so the
            // next send reads it.
            EditText responseField = new EditText(getActivity());
            responseField.setHint(R.string.response_waited);

            // one line only
            responseField.setSingleLine();
            this.responsesLayout.addView(responseField);
            this.textEditList.add(responseField);
        });

        // two columns on large screens
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            // Large and extra-large screens force 2 columns, overriding any count from the
            // arguments.
            mColumnCount = 2;
        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            mColumnCount = 2;
        }

        // display
        if (mColumnCount <= 1) {
            // A count of 1 or less gives a single list; higher counts give a grid with that many
            // columns.
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), mColumnCount));
        }
        adapter = new MessageRecyclerViewAdapter(getContext());
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        // database event listener
        // this listener is called when a data is added
        this.eventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String previousChildName) {
                // Logs the raw snapshot for each question received.
                Log.i("Database", "getValue:" + dataSnapshot);

                // load data from db
                String questionId = dataSnapshot.getKey();
                String userFireID = dataSnapshot.child("userFireID").getValue(String.class);
                String name = dataSnapshot.child("userName").getValue(String.class);
                String question = dataSnapshot.child("question").getValue(String.class);

                // block users ?
                if (Preferences.blockedUsers.contains(userFireID)) {
                    // Authors in the blocked or signaled lists are filtered only as items arrive;
                    // items already shown stay until the view is rebuilt.
                    return;
                }
                if (Preferences.signaledUsers.contains(userFireID)) {
                    return;
                }

                // The anonymous subclass keeps the List<String> type, which Firebase needs to read
                // the indexed response children as a list.
                GenericTypeIndicator<List<String>> genericTypeIndicator = new GenericTypeIndicator<List<String>>() {
                };
                List<String> responses = dataSnapshot.child("responses").getValue(genericTypeIndicator);
                // The stored date is the server timestamp in milliseconds, read as a Long.
                Date date = new Date(dataSnapshot.child("date").getValue(Long.class));

                // create question object
                Question p = new Question(questionId, userFireID, name, question, responses, date);

                // Items arrive in ascending date order, one callback per child in the window.
                adapter.addItemSimple(p);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String previousChildName) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

                // Also called when a child drops out of the limitToLast(35) window; the removed
                // question is rebuilt from its snapshot and handed to the adapter's remove.
                Log.d("Database", "getValue:" + dataSnapshot);

                // load data from db
                String questionId = dataSnapshot.getKey();
                String userFireID = dataSnapshot.child("userFireID").getValue(String.class);
                String name = dataSnapshot.child("userName").getValue(String.class);
                String question = dataSnapshot.child("question").getValue(String.class);
                GenericTypeIndicator<List<String>> genericTypeIndicator = new GenericTypeIndicator<List<String>>() {
                };
                List<String> responses = dataSnapshot.child("responses").getValue(genericTypeIndicator);
                Date date = new Date(dataSnapshot.child("date").getValue(Long.class));

                Question p = new Question(questionId, userFireID, name, question, responses, date);

                adapter.remove(p);
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String previousChildName) {

            }
        };

        // Orders by the date child and keeps the last 35, so the newest 35 questions are shown and
        // older ones leave as new ones come in.
        wallQuestionRef.orderByChild("date").limitToLast(35).addChildEventListener(this.eventListener);

        // swipe refresh layout
        mSwipe.setOnRefreshListener(() -> {
            // Refresh only redraws the adapter's current items; it does not query the database
            // again.
            adapter.notifyDataSetChanged();
            mSwipe.setRefreshing(false);
        });

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.question_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The help item shows an explanation dialog and consumes the event.
        if (item.getItemId() == R.id.menuHelp) {
            // help alert dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.question);
            builder.setMessage(R.string.question_explanation);

            builder.create().show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // ********************
    // SEND MESSAGE
    // ********************

    /**
     * Send a new question to database
     *
     * @param messageText the question, not null
     * @param responses   list of responses, not null
     * @return true if the operation succeed
     */
    private boolean sendMessage(String messageText, List<String> responses) {
        // A question needs at least 2 characters and at least one response, e.g. "a" with ["Yes"]
        // is rejected with the error toast.
        if (messageText == null || messageText.length() < 2 || responses == null || responses.isEmpty()) {
            Toast.makeText(this.getContext(), R.string.error, Toast.LENGTH_SHORT).show();
            return false;
        }

        // security checks
        // contact information and forbidden content is not allowed
        if (Restriction.isAccepted(messageText)) {
            // A true result from Restriction.isAccepted stops the send with restrictionError; the
            // same check runs on each response below.
            Toast.makeText(this.getContext(), R.string.restrictionError, Toast.LENGTH_SHORT).show();
            return false;
        }
        // A true result from Restriction.checkDate stops the send; saveDate is called only after
        // every check passes, so a rejected attempt records nothing.
        if (Restriction.checkDate()) {
            Toast.makeText(this.getContext(), R.string.dateError, Toast.LENGTH_SHORT).show();
            return false;
        }
        // isEmpty stays true only if every response is empty; the send handler already drops blank
        // responses.
        boolean isEmpty = true;
        for (String response : responses) {
            isEmpty &= response.isEmpty();

            if (Restriction.isAccepted(response)) {
                Toast.makeText(this.getContext(), R.string.restrictionError, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        if (isEmpty) {
            Toast.makeText(this.getContext(), R.string.error, Toast.LENGTH_SHORT).show();
            return false;
        }

        // save date
        Preferences.saveDate(getActivity());

        // save to database
        Map<String, Object> post = new HashMap<>();
        // The author's details come from the static Preferences values.
        post.put("userFireID", Preferences.id);
        post.put("userName", Preferences.userName);
        post.put("userPlace", Preferences.userPlace);
        post.put("userAge", Preferences.userAge);
        post.put("sex", Preferences.userSex);

        // message
        post.put("question", messageText);
        // The list is stored as indexed children, read back through GenericTypeIndicator in the
        // listener.
        post.put("responses", responses);

        // id language
        post.put("lang", Locale.getDefault().getLanguage());

        // date with server timestamp
        post.put("date", ServerValue.TIMESTAMP);

        // push() creates a new child with a unique key; true is returned once the write is issued,
        // not when it completes.
        wallQuestionRef.push().setValue(post);
        return true;

    }

    @Override
    public void onDestroyView() {
        // Builds the same ordered, limited query used at registration and detaches the listener
        // from it.
        if (this.wallQuestionRef != null && this.eventListener != null) {
            this.wallQuestionRef.orderByChild("date").limitToLast(35).removeEventListener(this.eventListener);
        }

        super.onDestroyView();
    }

}
