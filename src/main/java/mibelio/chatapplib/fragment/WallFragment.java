/*
 * Shows the latest wall messages from the Firebase Realtime Database in a list or grid, lets the
 * user post text or recorded voice messages to that wall, and handles an in-app premium purchase.
 * onCreateView wires everything up: it attaches a child listener that feeds the adapter, builds
 * the premium and chatbot dialogs, queries existing purchases on a background thread, and adds a
 * chatbot entry plus a possible fake message. Each text send goes both to sendMessage, which
 * writes a record under the wall path, and to checkChatBot, which opens a bot socket and shows its
 * first usable reply in a popup. Voice posts are recorded and uploaded in soundPost before
 * sendMessage stores the storage path with the text. State shared across these paths lives in
 * fields here and in static Preferences values, and the listener and socket are released in
 * onDestroyView and onPause.
 */
package mibelio.chatapplib.fragment;

import mibelio.chatapplib.CategoryActivity;
import mibelio.chatapplib.ChatbotActivity;
import mibelio.chatapplib.R;
import mibelio.chatapplib.chatbot.Receiver;
import mibelio.chatapplib.chatbot.TagConverter;
import mibelio.chatapplib.chatbot.TaiwaSocket;
import mibelio.chatapplib.data.Message;
import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.fake.FakeTools;
import mibelio.chatapplib.tool.Buffer;
import mibelio.chatapplib.tool.MessageRecyclerViewAdapter;
import mibelio.chatapplib.tool.Restriction;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the billing listener, so results of the purchase flow arrive in onPurchasesUpdated.
 */
public class WallFragment extends Fragment implements PurchasesUpdatedListener{

    /**
     * Bundle key under which newInstance stores the requested column count and onCreate reads it
     * back.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";

    /**
     * Static, so one java.util.Timer and its single background thread are shared by every
     * instance; it runs both the chatbot stop task and the delayed fake-message task.
     */
    private final static Timer timer = new Timer();
    /**
     * Shared random source, used only to decide whether checkFake schedules a fake message.
     */
    private final static Random rand = new Random();
    //used for permission
    private final int MY_PERMISSIONS_REQUEST_RECORD = 1;

    /**
     * Columns for the list: 1 gives a linear list, and onCreateView overrides the value with 2 on
     * large and extra-large screens.
     */
    private int mColumnCount = 1;

    //Firebase
    private MessageRecyclerViewAdapter adapter;
    /**
     * Kept in a field so sendMessage can push to it and onDestroyView can detach the listener from
     * the same path.
     */
    private DatabaseReference wallRef;
    private ChildEventListener eventListener;

    //UI
    private SwipeRefreshLayout mSwipe;
    private EditText messageEdit;
    /**
     * Chatbot popup, built once in onCreateView and shown again with new text by the receiver in
     * checkChatBot.
     */
    private AlertDialog alertDialogBot;
    private AlertDialog premiumDialog;
    /**
     * Text view inside the chatbot popup that receives the converted bot reply.
     */
    private TextView alertTextMessage;

    //socket for bot
    private TaiwaSocket socket;

    //for audio
    private boolean recording = false;
    /**
     * The recorder and the recording flag are shared by the voice dialog's record button and its
     * cancel listener, so cancelling can stop a recording that is still running.
     */
    private MediaRecorder mRecorder = null;
    /**
     * Storage path of the last stopped recording; null means no clip is ready, which the listen
     * and send buttons check before acting.
     */
    private String audioURL = null;

    /**
     * Used both for the purchase query at startup and for launching the purchase flow from the
     * premium dialog.
     */
    private BillingClient mBillingClient;

    public WallFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the column count in the arguments so it survives fragment recreation; onCreate reads
     * it back.
     */
    @SuppressWarnings("unused")
    public static WallFragment newInstance(int columnCount) {
        WallFragment fragment = new WallFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are absent when the empty constructor is used directly, which leaves the
        // default of one column.
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wall_list, container, false);

        // Needed so that onCreateOptionsMenu is called and the wall menu with the sound and
        // premium items appears.
        setHasOptionsMenu(true);

        Button sendButton = view.findViewById(R.id.wallSendButton);
        messageEdit = view.findViewById(R.id.wallTextEdit);
        mSwipe = view.findViewById(R.id.swipe);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);

        Button himaButton = view.findViewById(R.id.buttonHima);
        Button loveButton = view.findViewById(R.id.buttonLove);
        Button soudanButton = view.findViewById(R.id.buttonSoudan);
        Button studyButton = view.findViewById(R.id.buttonStudy);

        //category click
        himaButton.setOnClickListener((v) -> {
            // Each category button opens CategoryActivity with a fixed string in the "category"
            // extra; the four handlers differ only in that string.
            Intent cat = new Intent(getActivity(), CategoryActivity.class);
            cat.putExtra("category", "hima");
            getActivity().startActivity(cat);
        });

        loveButton.setOnClickListener((v) -> {
            Intent cat = new Intent(getActivity(), CategoryActivity.class);
            cat.putExtra("category", "love");
            getActivity().startActivity(cat);
        });

        soudanButton.setOnClickListener((v) -> {
            Intent cat = new Intent(getActivity(), CategoryActivity.class);
            cat.putExtra("category", "soudan");
            getActivity().startActivity(cat);
        });

        studyButton.setOnClickListener((v) -> {
            Intent cat = new Intent(getActivity(), CategoryActivity.class);
            cat.putExtra("category", "study");
            getActivity().startActivity(cat);
        });

        //Firebase stuff
        wallRef = FirebaseDatabase.getInstance().getReference(Preferences.APPBASENAME+"/wall/messages");

        //click on the button
        sendButton.setOnClickListener((view1) -> {
            // The text is trimmed and the field cleared before sending, so the length check in
            // sendMessage sees the trimmed text; the chatbot gets the same text even when
            // sendMessage later rejects it.
            String message = messageEdit.getText().toString().trim();
            messageEdit.setText("");
            checkChatBot(message);
            sendMessage(message,null);
        });

        //screen Layout
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            // Large and extra-large screens always get two columns, overriding whatever column
            // count came in the arguments.
            mColumnCount = 2;
        }
        else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            mColumnCount = 2;
        }

        // Set the adapter
        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), mColumnCount));
        }

        adapter = new MessageRecyclerViewAdapter(getContext());

        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        // Fed by the query below, so onChildAdded fires once for each of the up to 35 newest
        // messages when the listener attaches, then once for each new message.
        eventListener = new ChildEventListener() {

            @Override
            public void onChildAdded(DataSnapshot postSnapshot, String s) {
                Log.i("Database","getValue:"+postSnapshot);

                // Each record is read field by field; the date child holds the server timestamp in
                // milliseconds that sendMessage requests.
                String messageId = postSnapshot.getKey();
                String userFireId = postSnapshot.child("userFireID").getValue(String.class);
                String userName = postSnapshot.child("userName").getValue(String.class);
                String messageText = postSnapshot.child("message").getValue(String.class);
                Date messageDate = new Date(postSnapshot.child("date").getValue(Long.class));

                // Records written while the poster was not premium have no premium child, so a
                // missing value is treated as false.
                Boolean isPremium = postSnapshot.child("premium").getValue(Boolean.class);
                if(isPremium == null){
                    isPremium = false;
                }

                // Messages from users in the blocked or signaled sets are never added to the list.
                if(!Preferences.blockedUsers.contains(userFireId) && !Preferences.signaledUsers.contains(userFireId)) {
                    // A message is built as a voice message only when both the type and sound
                    // children exist; otherwise it falls through to the plain constructor, which
                    // takes no type or sound.
                    if (postSnapshot.hasChild("type")) {
                        String messageType = postSnapshot.child("type").getValue(String.class);
                        if (postSnapshot.hasChild("sound")) {
                            String sound = postSnapshot.child("sound").getValue(String.class);
                            Message message = new Message(messageId, userFireId, userName, true, messageText, messageDate, messageType, sound, isPremium);
                            adapter.addItemSimple(message);
                            return;
                        }
                    }
                    Message message = new Message(messageId, userFireId, userName, true, messageText, messageDate, isPremium);
                    adapter.addItemSimple(message);
                }
            }

            @Override
            public void onChildMoved(DataSnapshot postSnapshot, String s) {
            }

            @Override
            public void onChildChanged(DataSnapshot postSnapshot, String s) {
            }

            @Override
            public void onChildRemoved(DataSnapshot postSnapshot) {
                Log.d("Database","getValue:"+postSnapshot);
                // The removed record is rebuilt from the same fields as in onChildAdded and handed
                // to the adapter, which decides which item to drop.
                String messageId = postSnapshot.getKey();
                String userFireId = postSnapshot.child("userFireID").getValue(String.class);
                String userName = postSnapshot.child("userName").getValue(String.class);
                String messageText = postSnapshot.child("message").getValue(String.class);
                Date messageDate = new Date(postSnapshot.child("date").getValue(Long.class));

                Boolean isPremium = postSnapshot.child("premium").getValue(Boolean.class);
                if(isPremium == null){
                    isPremium = false;
                }

                Message message = new Message(messageId, userFireId, userName, true, messageText, messageDate,isPremium);
                adapter.remove(message);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }

        };

        // Orders by the date child and keeps only the last 35, so as newer messages arrive the
        // oldest leave the window and are reported through onChildRemoved.
        wallRef.orderByChild("date").limitToLast(35).addChildEventListener(eventListener);

        //swipe stuff
        mSwipe.setOnRefreshListener(() -> {
            // Pulling to refresh only redraws the items already held; no new query is made.
            adapter.notifyDataSetChanged();
            mSwipe.setRefreshing(false);
        });

        //Premium stuff
        mBillingClient = BillingClient.newBuilder(getActivity()).setListener(this).build();
        // Both connection callbacks are empty, so the result of the billing setup is not acted on.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) { }

            @Override
            public void onBillingServiceDisconnected() { }
        });

        // Runs off the main thread. When the purchase list is present, it first clears the premium
        // flag and sets it again only if a purchase matches Preferences.SKU, so premium status
        // follows the purchases returned; the result is then saved to the profile.
        Runnable queryToExecute = () -> {
            Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
            Log.e("TEST", "checkPurchases: " + purchasesResult.getResponseCode() + " " + purchasesResult.toString());
            if (purchasesResult.getPurchasesList() != null) {
                Preferences.isPremium = false;
                for (Purchase purchase : purchasesResult.getPurchasesList()) {
                    Log.e("TEST", "checkPurchases: " + purchase.getSku());
                    if (purchase.getSku().equals(Preferences.SKU)) {
                        Preferences.isPremium = true;
                    }
                }
                Preferences.saveUserProfile(getActivity());
            }
        };

        AsyncTask.execute(queryToExecute);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(R.string.premiumTitle);
        alertDialog.setMessage(R.string.premiumExplanation);

        alertDialog.setPositiveButton(R.string.premiumBuy,
                (dialog, which) -> {
                    // Launches the purchase flow for the single SKU; the outcome of the purchase
                    // also reaches onPurchasesUpdated.
                    BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSku(Preferences.SKU).setType(BillingClient.SkuType.INAPP).build();
                    int responseCode = mBillingClient.launchBillingFlow(getActivity(), flowParams);
                    if(responseCode == BillingClient.BillingResponse.OK){
                        Preferences.isPremium = true;
                        Preferences.saveUserProfile(getActivity());
                    }
                    if(responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED){
                        Preferences.isPremium = true;
                        Preferences.saveUserProfile(getActivity());
                        Toast.makeText(getActivity(), R.string.isPremium, Toast.LENGTH_LONG).show();
                    }else{
                        Preferences.isPremium = false;
                        Preferences.saveUserProfile(getActivity());
                    }
                });

        alertDialog.setNegativeButton(R.string.cancel,
                (dialog, which) -> dialog.cancel());

        premiumDialog = alertDialog.create();


        // Called before addRobot, so a fake message, if one is scheduled, arrives two seconds
        // later, after the chatbot entry.
        checkFake();

        //chatbot entry on the wall
        addRobot();

        //POPUP
        LayoutInflater popupInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = popupInflater.inflate(R.layout.popup_chatbot, view.findViewById(R.id.layout_root));
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(popupView);

        alertDialogBot = builder.create();

        alertTextMessage = popupView.findViewById(R.id.alertTextMessage);
        Button noSpeakButton = popupView.findViewById(R.id.buttonNoSpeak);
        Button speakButton = popupView.findViewById(R.id.buttonSpeak);

        //click on the button
        noSpeakButton.setOnClickListener((view1) -> alertDialogBot.hide());

        //click on the button
        speakButton.setOnClickListener((view1) -> {
            // The click may come after the fragment is detached, when getActivity returns null.
            if(getActivity() == null){
                return;
            }
            // hide keeps the dialog instance, so the chatbot receiver can show it again later.
            alertDialogBot.hide();
            Intent chatBotActivity = new Intent(getActivity(), ChatbotActivity.class);
            getActivity().startActivity(chatBotActivity);
        });

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.wall_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    //click on menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The sound item opens the voice recording dialog, and the premium item shows the dialog
        // built in onCreateView.
        if(item.getItemId() == R.id.menuSound){
            soundPost();
            return true;
        }else if(item.getItemId() == R.id.menuPremium){
            premiumDialog.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void soundPost(){
        Activity activity = getActivity();

        if(activity == null){
            return;
        }

        // Without the record permission, a request is made and the method returns, so the user
        // must pick the menu item again once the permission is granted; when a rationale is due,
        // only a toast is shown and the flow continues.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
                Toast.makeText(getContext(), R.string.voice, Toast.LENGTH_LONG).show();
            } else {
                ActivityCompat.requestPermissions(activity,new String[]{Manifest.permission.RECORD_AUDIO},MY_PERMISSIONS_REQUEST_RECORD);
                return;
            }
        }

        // Devices with no microphone get an error toast instead of the dialog.
        if(!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
            Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
            return;
        }

        //dialog popup
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.popup_soud_post, null);
        alertDialog.setView(view);

        TextView editTextTitle = view.findViewById(R.id.textViewTitle);
        TextView editTextInfo = view.findViewById(R.id.textViewInfo);
        EditText editTextField = view.findViewById(R.id.messageEditText);
        Button buttonRecord = view.findViewById(R.id.recordButton);
        Button buttonListen = view.findViewById(R.id.buttonListen);
        Button buttonSend = view.findViewById(R.id.sendButton);

        AlertDialog dialog = alertDialog.create();
        // Cancelling the dialog stops a recording that is still running and frees the recorder;
        // stop can throw when too little was captured, which is logged and ignored.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Log.e(this.getClass().getSimpleName(),"onCancel");
                if(mRecorder != null){
                    if(recording){
                        try {
                            mRecorder.stop();
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                    }
                    mRecorder.release();
                }
                recording = false;
            }
        });

        //reset var
        recording = false;
        // Each new dialog starts with no clip ready, so the send button stays blocked until a
        // recording has been stopped and its upload started.
        audioURL = null;

        //temp sound file
        String mFileName = activity.getFilesDir() + "/tmp" + ServerValue.TIMESTAMP + ".mp4";

        //click on the button
        buttonRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same button starts a recording when idle and stops it while recording,
                // switching on the recording flag.
                if(!recording) {
                    if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
                        Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
                        Log.e(this.getClass().getSimpleName(),"error");
                        return;
                    }

                    try {
                        mRecorder = new MediaRecorder();
                        mRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
                        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                        mRecorder.setOutputFile(mFileName);
                        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                        // Recording ends on its own after 60 * 1000 = 60,000 ms, one minute.
                        mRecorder.setMaxDuration(60 * 1000);

                        mRecorder.prepare();

                        // The flag is set only after prepare succeeds, so a failed setup leaves
                        // the dialog in its idle state.
                        recording = true;
                        audioURL = null;
                        mRecorder.start();

                        editTextTitle.setText(R.string.voice_recording);
                        buttonRecord.setText(R.string.voice_stop);
                    } catch (IOException | RuntimeException e) {
                        mRecorder.release();
                        Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
                        recording = false;
                        e.printStackTrace();
                    }
                }else{
                    try {
                        mRecorder.stop();
                    } catch (RuntimeException e) {
                        //stop fails when nothing usable was recorded, as right after the start
                        mRecorder.release();
                        Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
                        recording = false;
                        e.printStackTrace();
                        return;
                    }
                    // The recorder is released after every stop, so the next press creates a fresh
                    // one.
                    mRecorder.release();
                    buttonListen.setVisibility(View.VISIBLE);
                    recording = false;

                    //upload
                    StorageReference storageRef = FirebaseStorage.getInstance().getReference();
                    // The storage path is built from the user id and the current time in
                    // milliseconds, so each recording goes to a new path; it is stored in audioURL
                    // at once, before the upload reports back.
                    audioURL = Buffer.getSoundUrl(Preferences.id,String.valueOf(System.currentTimeMillis()));
                    StorageReference soundRef = storageRef.child(audioURL);
                    UploadTask uploadTask = soundRef.putFile(Uri.fromFile(new File(mFileName)));
                    editTextInfo.setText(R.string.voice_recorded);
                    // The upload callbacks check the context because they can arrive after the
                    // fragment is detached.
                    uploadTask.addOnFailureListener(exception -> {
                        // Handle unsuccessful uploads
                        if(getContext() != null) {
                            Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
                        }
                    }).addOnSuccessListener(taskSnapshot -> {
                        if(getContext() != null) {
                            Toast.makeText(getContext(), R.string.send_voice, Toast.LENGTH_LONG).show();
                        }
                    });

                }
            }
        });

        buttonListen.setOnClickListener(view1 -> {
            // Plays the local file rather than the uploaded copy, and releases the player when
            // playback ends.
            if(audioURL != null && !audioURL.isEmpty()) {
                MediaPlayer mPlayer = MediaPlayer.create(getActivity(), Uri.fromFile(new File(mFileName)));
                if (mPlayer != null) {
                    mPlayer.setVolume(100, 100);
                    mPlayer.setOnCompletionListener(MediaPlayer::release);
                    mPlayer.start();
                }
            }
        });

        //send button
        buttonSend.setOnClickListener(view1 -> {
            String message = editTextField.getText().toString();

            // Only a stopped recording makes audioURL non-empty, so sending is refused until then;
            // the text still has to pass the checks in sendMessage.
            if(audioURL != null && !audioURL.isEmpty()) {
                sendMessage(message, audioURL);
                dialog.dismiss();
            }else{
                Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
            }
        });

        dialog.show();
    }

    /**
     * Checks the text and writes one wall record; audioURL is a storage path for a voice post or
     * null for a text post. Each failed check shows a toast and returns without writing anything.
     */
    private void sendMessage(final String messageText, final String audioURL){

        //nothing to send
        if(messageText == null || messageText.length() < 2){
            Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
            return;
        }

        //restriction on the message content
        if(Restriction.isAccepted(messageText)) {
            Toast.makeText(getContext(), R.string.restrictionError, Toast.LENGTH_SHORT).show();
            return;
        }

        //restriction due to date
        if(Restriction.checkDate()) {
            Toast.makeText(getContext(), R.string.dateError, Toast.LENGTH_SHORT).show();
            return;
        }

        Preferences.saveDate(getActivity());

        Map<String, Object> usermap = new HashMap<String, Object>();
        usermap.put("userFireID", Preferences.id);
        usermap.put("userName", Preferences.userName);
        usermap.put("userPlace", Preferences.userPlace);
        usermap.put("userAge", Preferences.userAge);
        usermap.put("sex", Preferences.userSex);
        usermap.put("message", messageText);
        // The premium child is written only when the flag is true, which is why readers treat a
        // missing value as false.
        if(Preferences.isPremium){
            usermap.put("premium", true);
        }

        // type and sound are written together for voice posts, matching the check in onChildAdded
        // that needs both children.
        if(audioURL != null){
            usermap.put("type", "sound");
            usermap.put("sound", audioURL);
        }else{
            usermap.put("type", "text");
        }

        usermap.put("lang", Locale.getDefault().getLanguage());
        // The server fills in its own time here, and the wall query orders by this value.
        usermap.put("date", ServerValue.TIMESTAMP);

        // push creates a new child key, so each send adds a separate record.
        wallRef.push().setValue(usermap);
    }

    /**
     * Adds the chatbot entry to the local list only; it is never written to the database, and its
     * date comes from FakeTools.getRandomDate.
     */
    private void addRobot() {
        Message message = new Message("ROBOTPUB",
                "robot",
                getString(R.string.chatbot_name),
                true,
                getString(R.string.chatbot_message),
                FakeTools.getRandomDate(24));
        adapter.addItemAnimated(message);
    }

    /**
     * Each sent text opens a new bot socket, sends the text and shows the first converted reply in
     * the popup; a timer stops the socket after five seconds if it is still open.
     */
    private void checkChatBot(final String message){

        //create a timer to stop the talking after a while
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Reads the socket field when the timer fires, five seconds later, so it stops
                // whichever socket is current at that moment.
                if (socket != null) {
                    socket.stop();
                }
            }
        }, 5000);

        //create a socket for bot talking
        TaiwaSocket.createTaiwaSocket(getString(R.string.default_lang), Preferences.APPBASENAME, new Receiver() {

            // Called once the socket exists; it is stored in the field so the timer, onPause and
            // the reply handler can stop it.
            public void init(TaiwaSocket taiwaSocket) {
                socket = taiwaSocket;
                socket.sendAsync(message);
                socket.readAsync();
            }

            public void receiveMessage(String reading) {
                if(reading == null || reading.isEmpty()){
                    return;
                }

                //Stop reading once the bot has nothing more to say
                if (reading.equals("<state:vide>")) {
                    // The end marker from the bot closes the socket without showing anything.
                    if (socket != null) {
                        socket.stop();
                        socket = null;
                    }
                    return;
                }

                //Conversion form tag to text
                final String text = TagConverter.convertToText(reading);
                // Replies that convert to null are skipped, and reading goes on.
                if (text == null) {
                    return;
                }

                //End connection if no more voice
                if (socket != null) {
                    // Only the first usable reply is shown, because the socket is stopped right
                    // after it.
                    socket.stop();
                    socket = null;
                }

                Activity activity = getActivity();
                if(activity == null){
                    return;
                }

                // The popup is updated and shown through runOnUiThread, because dialogs must be
                // handled on the main thread.
                activity.runOnUiThread(() -> {
                    //message to talk
                    alertTextMessage.setText(text);
                    //display
                    alertDialogBot.show();
                });
            }

            @Override
            public void receiveData(String data) {

            }
        });
    }

    /**
     * About 40% of the time, schedules a check two seconds later that adds a fake message when the
     * wall looks quiet.
     */
    private void checkFake() {

        //skip 60 percent of the time
        if(rand.nextDouble() < 0.6){
            // nextDouble is uniform in [0, 1), so values below 0.6 return here and the rest, about
            // 40%, go on.
            return;
        }

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The task runs on the timer thread, so it checks the activity first and then
                // moves the adapter work to the UI thread.
                Activity activity = getActivity();
                if(activity == null){
                    return;
                }
                activity.runOnUiThread(() -> {
                    //only if no message for six hours, looked at once the wall has loaded
                    List<Message> messages = adapter.getItems();
                    // Compares the first item's date with now minus 1000 * 60 * 60 * 6 =
                    // 21,600,000 ms. If that item is five hours old, it is newer than the cutoff
                    // and nothing is added; if it is seven hours old, or the list is empty, a fake
                    // message is added.
                    if (!messages.isEmpty() && new Date().getTime() - 1000 * 60 * 60 * 6 < messages.get(0).getDate().getTime()) {
                        return;
                    }
                    adapter.addItemAnimated(FakeTools.getFakeMessage());
                });
            }
        };
        timer.schedule(task, 2000);
    }

    @Override
    public void onDestroyView(){
        // The query is rebuilt with the same ordering and limit used to attach the listener, so
        // the removal refers to that registration.
        if(wallRef != null && eventListener != null) {
            wallRef.orderByChild("date").limitToLast(35).removeEventListener(eventListener);
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Stops any open bot socket when the fragment pauses; the field itself is left set.
        if(socket != null){
            socket.stop();
        }
        super.onPause();
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {

        // Only an OK result with a purchase list is acted on. Each purchase matching
        // Preferences.SKU sets premium and saves the profile, and nothing here clears the flag.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getSku().equals(Preferences.SKU)) {
                    Preferences.isPremium = true;
                    Preferences.saveUserProfile(getActivity());
                }
            }
        }
    }
}
