/*
 * Shows another user's profile: the user id comes from the host activity's intent extras or else
 * the fragment arguments, six images load through Buffer, and two Firebase listeners feed the text
 * fields, the map and the block state. getProfile drops its previous listener before attaching a
 * new one, so each refresh keeps a single listener, and onDestroyView detaches both database
 * listeners. The options menu blocks or signals the user, writing to the local Preferences lists
 * and to the database. onResume requests an interstitial ad but shows at most one per fragment
 * instance.
 */
package mibelio.chatapplib.fragment;

import mibelio.chatapplib.ChatbotActivity;
import mibelio.chatapplib.MessageActivity;
import mibelio.chatapplib.R;
import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.data.Profile;
import mibelio.chatapplib.tool.Buffer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * Display a profile form
 */

public class ProfileFragment extends Fragment {

    /**
     * Log tag used by the interstitial ad callbacks.
     */
    private static final String TAG = "ProfileFragment";

    // database
    private FirebaseDatabase database;
    /**
     * Both database references are kept with their listeners so onDestroyView can detach them.
     * getProfile detaches the previous postListener, then reassigns userProfileRef and postListener.
     */
    private DatabaseReference userProfileRef;
    private ValueEventListener postListener;
    private DatabaseReference blockRef;
    private ValueEventListener blockListener;

    // map
    private SupportMapFragment mapFragment;

    // swipe
    private SwipeRefreshLayout mSwipe;
    /**
     * Null until onCreateOptionsMenu runs; the block listener may fire before or after that, so
     * both places set the title from isBlocked.
     */
    private MenuItem menuBlockItem;
    /**
     * Mirrors the Boolean stored at block/<own id>/<viewed user>; stays false while that node does
     * not exist.
     */
    private boolean isBlocked = false;

    // text reference
    private TextView name;
    private TextView profile;
    private TextView age;
    private TextView place;
    private TextView sex;
    private TextView idDisplay;

    /**
     * Replaced in onCreateView by the "user" value from the bundle.
     */
    private String userID = "null";

    private InterstitialAd mInterstitialAd;
    /**
     * Counts interstitials shown; onAdLoaded shows an ad only while this is 0, so ads loaded on
     * later onResume calls are not displayed.
     */
    private int adNumber =0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_profil, container, false);
        setHasOptionsMenu(true);

        // The activity's extras win; the fragment arguments are read only when the activity has no
        // extras, and one of the two must be present for the next line.
        Bundle friendsBundle = getActivity().getIntent().getExtras();
        if (friendsBundle == null) {
            friendsBundle = getArguments();
        }

        // Falls back to the defaultName string when the bundle has no "user" key.
        this.userID = friendsBundle.getString("user", getString(R.string.defaultName));

        // Refresh layout
        mSwipe = v.findViewById(R.id.swipe);

        // get references
        name = v.findViewById(R.id.profilName);
        idDisplay = v.findViewById(R.id.profilIDDisplay);
        place = v.findViewById(R.id.profilPlace);
        sex = v.findViewById(R.id.profilSex);
        age = v.findViewById(R.id.profilAge);
        profile = v.findViewById(R.id.profilProfil);

        ImageButton badge = v.findViewById(R.id.profilBadge);
        ImageButton imageA1 = v.findViewById(R.id.profilImage1);
        ImageButton imageA2 = v.findViewById(R.id.profilImage2);
        ImageButton imageA3 = v.findViewById(R.id.profilImage3);
        ImageButton imageA4 = v.findViewById(R.id.profilImage4);
        ImageButton imageA5 = v.findViewById(R.id.profilImage5);

        Button sendButton = v.findViewById(R.id.profilSendButton);

        // Effectively final copy so the click lambda can capture the chosen bundle.
        final Bundle finalFriendsBundle = friendsBundle;
        sendButton.setOnClickListener(view -> {
            if (view == null) {
                return;
            }
            if (getActivity() == null || getContext() == null) {
                return;
            }

            // The id "robot" opens ChatbotActivity with no extras; any other id opens
            // MessageActivity carrying the whole bundle.
            if (finalFriendsBundle.getString("user").equals("robot")) {

                Intent intentC = new Intent(getContext(), ChatbotActivity.class);
                getContext().startActivity(intentC);

            } else {

                Intent intent = new Intent(getContext(), MessageActivity.class);
                intent.putExtras(finalFriendsBundle);
                getContext().startActivity(intent);
            }
        });

        // swipe refresh layout
        mSwipe.setOnRefreshListener(() -> {
            mSwipe.setRefreshing(true);
            getProfile(userID);
            mSwipe.setRefreshing(false);
        });

        // Images from Buffer
        loadImage(userID, "0", badge);
        // Slot "0" is the badge and "1" to "5" the gallery buttons, the same numbering the
        // ImageShow listeners below use.
        loadImage(userID, "1", imageA1);
        loadImage(userID, "2", imageA2);
        loadImage(userID, "3", imageA3);
        loadImage(userID, "4", imageA4);
        loadImage(userID, "5", imageA5);

        // Each button opens a full-size dialog for its own slot, using the activity captured at
        // this point.
        badge.setOnClickListener(new ImageShow(userID, "0", getActivity()));
        imageA1.setOnClickListener(new ImageShow(userID, "1", getActivity()));
        imageA2.setOnClickListener(new ImageShow(userID, "2", getActivity()));
        imageA3.setOnClickListener(new ImageShow(userID, "3", getActivity()));
        imageA4.setOnClickListener(new ImageShow(userID, "4", getActivity()));
        imageA5.setOnClickListener(new ImageShow(userID, "5", getActivity()));

        // database block
        database = FirebaseDatabase.getInstance();
        // The path holds this device's Preferences.id and the viewed user, so the block flag is
        // kept per pair of users.
        blockRef = database.getReference(Preferences.APPBASENAME + "/block/" + Preferences.id + "/" + userID);

        // blocked users access
        blockListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (getActivity() == null) {
                    return; //before the attachment to activity !
                }
                // A missing node leaves isBlocked unchanged, false on first load.
                if (!dataSnapshot.exists()) {
                    return;
                }

                // The node is read as a Boolean and unboxed into isBlocked.
                isBlocked = dataSnapshot.getValue(Boolean.class);

                // update menu item
                if (menuBlockItem != null) {
                    menuBlockItem.setTitle(getString(isBlocked ? R.string.deblock : R.string.block));
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        // Fires once with the current value and again on each change until onDestroyView detaches
        // it.
        blockRef.addValueEventListener(blockListener);

        // access to database
        getProfile(userID);

        // ads
        mInterstitialAd = new InterstitialAd(getActivity());
        // Only the unit id is set here; loading happens in onResume.
        mInterstitialAd.setAdUnitId(getString(R.string.inter_ad_unit_id));

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Ads are requested only when DISPLAY_INTER is on and the user is not premium; each resume
        // builds a new request and a new listener.
        if (Preferences.DISPLAY_INTER && !Preferences.isPremium) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);

            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // After one ad has been shown, later loads are ignored.
                    if (adNumber > 0) {
                        return;
                    }
                    mInterstitialAd.show();
                    adNumber++;

                }
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.d(TAG, "onAdFailedToLoad: " + errorCode);
                }
                @Override
                public void onAdOpened() {
                    Log.d(TAG, "onAdOpened");
                }
                @Override
                public void onAdLeftApplication() {
                    Log.d(TAG, "onAdLeftApplication");
                }
                @Override
                public void onAdClosed() {
                    Log.d(TAG, "onAdClosed");
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.profile_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);

        // block
        menuBlockItem = menu.findItem(R.id.menuBlock);
        // Uses the isBlocked value known at menu creation; blockListener renames the item when the
        // database value arrives.
        menuBlockItem.setTitle(getString(isBlocked ? R.string.deblock : R.string.block));

    }

    /* Handles item selection */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Both handled items return true so the event is consumed here.
        if (item.getItemId() == R.id.menuBlock) {
            blockUser();
            return true;
        }
        if (item.getItemId() == R.id.menuSignal) {
            signalUser();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void blockUser() {

        // The toast is chosen from the state before the toggle, e.g. isBlocked false shows
        // block_did.
        if (isBlocked) {
            Toast.makeText(getContext(), R.string.deblock_did, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getContext(), R.string.block_did, Toast.LENGTH_LONG).show();
        }

        // save to blocked users, or take the user out when unblocking
        if (isBlocked) {
            // Blocking adds the id to the local list and unblocking removes it; the list is
            // persisted before the database write.
            Preferences.blockedUsers.remove(userID);
        } else {
            Preferences.blockedUsers.add(userID);
        }
        // After persisting, the database receives the negated state; isBlocked is not changed here
        // but is updated when blockListener sees the written value.
        Preferences.saveUserProfile(getActivity());

        // uploading to database
        blockRef.setValue(!isBlocked);
    }

    private void signalUser() {

        // Signaling has no undo: the id is added to signaledUsers and true is written at
        // signal/<own id>/<viewed user>.
        Toast.makeText(getContext(), R.string.signal_did, Toast.LENGTH_LONG).show();

        // save to signaled users
        Preferences.signaledUsers.add(userID);
        Preferences.saveUserProfile(getActivity());

        // uploading to database
        database
                .getReference(Preferences.APPBASENAME + "/signal/" + Preferences.id + "/" + userID)
                .setValue(true);
    }


    // *******************
    // images
    // *******************

    private void loadImage(String user, String number, final ImageButton image) {

        // Buffer builds the image URL from the user id and slot number.
        String url = Buffer.getImageUrl(user, number);

        // getDrawableNow sets the image directly, while getDrawableWait first checks isVisible so
        // a hidden or detached fragment does not get its button updated.
        Buffer.getDrawable(getActivity(), url, new Buffer.GetDrawable() {
            @Override
            public void getDrawableNow(Drawable drawable) {
                image.setImageDrawable(drawable);
            }

            @Override
            public void getDrawableWait(Drawable drawable) {
                if (!isVisible()) {
                    return;
                }
                image.setImageDrawable(drawable);
            }
        });
    }

    /**
     * Display a dialog popup with a full size image
     */
    private static final class ImageShow implements View.OnClickListener {

        /**
         * Values captured at construction; the dialog always refers to this user and slot.
         */
        private final String user;
        private final String number;
        private final Activity activity;

        private ImageShow(String user, String number, Activity activity) {
            this.user = user;
            this.number = number;
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Builds a dialog around the popup_image layout, using the activity's layout_root view
            // as the parent for inflation.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.popup_image, activity.findViewById(R.id.layout_root));
            final ImageView image = layout.findViewById(R.id.fullimage);
            String url = Buffer.getImageUrl(user, number);

            // Both callbacks set the image with no visibility check, since the target lives in the
            // dialog rather than in the fragment.
            Buffer.getDrawable(activity, url, new Buffer.GetDrawable() {
                @Override
                public void getDrawableNow(Drawable drawable) {
                    image.setImageDrawable(drawable);
                }

                @Override
                public void getDrawableWait(Drawable drawable) {
                    image.setImageDrawable(drawable);
                }
            });


            // show() creates and displays its own dialog from the builder.
            dialogBuilder.setView(layout);
            dialogBuilder.create();
            dialogBuilder.show();


        }
    }

    @Override
    public void onDestroyView() {
        // Detaching stops database callbacks from touching this fragment's views after they are
        // destroyed.
        if (userProfileRef != null && postListener != null) {
            userProfileRef.removeEventListener(postListener);
        }
        if (blockRef != null && blockListener != null) {
            blockRef.removeEventListener(blockListener);
        }

        super.onDestroyView();
    }

    // ************************
    // get profile
    // ************************

    /**
     * Load a profile from db
     *
     * @param user the user to load
     */
    private void getProfile(String user) {
        // Turned off by either callback of the listener created below.
        mSwipe.setRefreshing(true);

        // a refresh replaces the listener of the previous call
        if (userProfileRef != null && postListener != null) {
            userProfileRef.removeEventListener(postListener);
        }

        // access to the user profile
        userProfileRef = database.getReference(Preferences.APPBASENAME + "/profiles/" + user);

        // create event listener to manage firebase access
        // this listener is called when a data change on database happens
        postListener = new ValueEventListener() {
            // Runs for the initial value and every later change; a missing node yields a null
            // Profile, which skips setProfile but still stops the spinner.
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Get Profile object from database
                Profile profile = dataSnapshot.getValue(Profile.class);
                if (profile != null) {
                    setProfile(profile);
                }
                mSwipe.setRefreshing(false);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // getting profile failed, log a message
                Log.w(getClass().getCanonicalName(), "loadPost:onCancelled", databaseError.toException());
                // The toast and spinner reset tell the user the load ended without data.
                Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
                mSwipe.setRefreshing(false);
            }
        };

        // Stays attached until the next getProfile call or onDestroyView.
        userProfileRef.addValueEventListener(postListener);

    }

    /**
     * Update data when we get them from database
     *
     * @param profile the displayed profile
     */
    public void setProfile(final Profile profile) {
        // Skips updates while the fragment is not visible, e.g. hidden or not yet attached.
        if (profile == null || !isVisible()) {
            return;
        }
        name.setText(profile.getName());
        idDisplay.setText(profile.getProfileID());
        age.setText(profile.getAge());

        // Sex "1" shows sexF; every other value shows sexM.
        sex.setText(getString((profile.getSex().equals("1")) ? R.string.sexF : R.string.sexM));

        place.setText(profile.getPlace());
        this.profile.setText(profile.getProfile());

        // map, unless the latitude is -1, which marks a profile with no place
        if (profile.getLat() == -1) {
            return;
        }

        // The map fragment is created once into the R.id.map container; later profile updates
        // reuse it.
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            getChildFragmentManager().beginTransaction().replace(R.id.map, mapFragment).commit();
        }

        if (mapFragment == null) {
            return;
        }

        // The map is configured asynchronously: a marker is added at the profile's coordinates,
        // then the camera moves there and a second animation zooms to level 5 on the same point.
        mapFragment.getMapAsync(googleMap -> {
            googleMap.getUiSettings().setZoomControlsEnabled(true);
            LatLng myPlace = new LatLng(profile.getLat(), profile.getLng());
            googleMap.addMarker(new MarkerOptions().position(myPlace).title(getString(R.string.place)));
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(myPlace));
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myPlace, 5));
        });

    }
}
