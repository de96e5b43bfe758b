/*
 * Lets the user edit and store their profile, six profile pictures, a notification flag and reward
 * points. Profile fields are read from and written to APPBASENAME/profiles/<id> in Firebase
 * Realtime Database, and the notification flag to APPBASENAME/notification/<id>; the static
 * Preferences object holds the same profile locally and supplies the id. A picked picture is
 * scaled down, compressed to JPEG and sent to an image check on a background thread. Depending on
 * the result it goes to its slot in Firebase Storage or to a separate path, and a dialog reports
 * each step. Watching a rewarded video adds to the points and saves the profile. Listeners added
 * in onCreateView and getProfile are removed in onDestroyView.
 */
package mibelio.chatapplib.fragment;

import mibelio.chatapplib.R;
import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.data.Profile;
import mibelio.chatapplib.tool.Buffer;
import mibelio.chatapplib.tool.ImageSelect;
import mibelio.chatapplib.tool.ImageTool;
import mibelio.chatapplib.tool.Restriction;
import mibelio.chatapplib.tool.RestrictionImage;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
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
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesResponse;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ProfileEditFragment extends Fragment implements RewardedVideoAdListener {

    private EditText name, id, age, profile;
    private AutoCompleteTextView place;
    private Switch sex;
    private ImageButton image0, image1, image2, image3, image4, image5;
    private SwipeRefreshLayout mSwipe;
    /**
     * userNotificationRef is rebuilt each time the notification switch changes, so it always uses
     * the current Preferences.id.
     */
    private DatabaseReference userProfileRef, userNotificationRef;
    private FirebaseDatabase database;
    /**
     * postListener is replaced on every getProfile call, and the previous one is detached first.
     */
    private ValueEventListener postListener, userNotificationListener;
    private Switch switchNotification;
    /**
     * Reused for every message of the image check; setDialogText creates it on demand when
     * onCreateView returned before building it.
     */
    private AlertDialog alertDialog;
    private TextView score;
    private RewardedVideoAd mRewardedVideoAd;
    /**
     * Set before each ad request and cleared only when a load fails, so the point button requests
     * a new ad only after a failure.
     */
    private boolean loading = false;


    /**
     * Request code passed with the fine-location permission request from the place button.
     */
    private static final int LOCATION_REQUEST_CODE = 101;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_profil_edit, container, false);
        setHasOptionsMenu(true);

        name = view.findViewById(R.id.profilEditName);
        id = view.findViewById(R.id.profilEditID);
        age = view.findViewById(R.id.profilEditAge);
        place = view.findViewById(R.id.profilEditPlace);

        score = view.findViewById(R.id.textViewPoints);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.Prefecture));

        // Tapping the field opens the whole prefecture list without any typing.
        place.setOnClickListener((view1) -> {
            place.showDropDown();
        });



        // Suggestions appear after the first typed character.
        place.setThreshold(1);
        place.setAdapter(adapter);

        profile = view.findViewById(R.id.profilEditProfil);
        sex = view.findViewById(R.id.profilEditSex);
        mSwipe = view.findViewById(R.id.swipe);
        switchNotification = view.findViewById(R.id.switchNotification);

        image0 = view.findViewById(R.id.profilImage0);
        image1 = view.findViewById(R.id.profilImage1);
        image2 = view.findViewById(R.id.profilImage2);
        image3 = view.findViewById(R.id.profilImage3);
        image4 = view.findViewById(R.id.profilImage4);
        image5 = view.findViewById(R.id.profilImage5);

        // Each button gets its slot index 0 to 5; onActivityResult and uploadImage read the
        // request code as that slot, so code 0 updates image0 and code 5 updates image5.
        image0.setOnClickListener(new ImageSelect(this, 0));
        image1.setOnClickListener(new ImageSelect(this, 1));
        image2.setOnClickListener(new ImageSelect(this, 2));
        image3.setOnClickListener(new ImageSelect(this, 3));
        image4.setOnClickListener(new ImageSelect(this, 4));
        image5.setOnClickListener(new ImageSelect(this, 5));

        Button buttonPlace = view.findViewById(R.id.buttonPlace);

        buttonPlace.setOnClickListener((view1) -> {
            // The map opens when either fine or coarse location is granted; if neither is, only
            // fine location is requested and the user must tap again after granting it.
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST_CODE);

                return;
            }

            DialogFragment mapF = new MapFragment();
            mapF.show(getActivity().getSupportFragmentManager(), "dialog");
        });

        Button button = view.findViewById(R.id.profilSendButton);
        button.setOnClickListener((view1) -> {
            saveProfile();
        });

        mSwipe.setOnRefreshListener(() -> {
            loadProfile();
        });

        // Safe to call before the id check below, because loadImage returns at once when
        // Preferences.id is null.
        loadImage("0", image0);
        loadImage("1", image1);
        loadImage("2", image2);
        loadImage("3", image3);
        loadImage("4", image4);
        loadImage("5", image5);

        database = FirebaseDatabase.getInstance();

        // Calling setChecked from userNotificationListener also fires this listener, which writes
        // the just-loaded value back to the "accept" flag.
        switchNotification.setOnCheckedChangeListener((buttonView, isChecked) -> {
            userNotificationRef = database.getReference(Preferences.APPBASENAME + "/notification/" + Preferences.id);
            userNotificationRef.child("accept").setValue(isChecked);
        });

        // Without an id no database references, listeners, dialog or ad are set up, and the point
        // button gets no click handler.
        if(Preferences.id == null)return view;
        userProfileRef = database.getReference(Preferences.APPBASENAME + "/profiles/" + Preferences.id);
        userNotificationRef = database.getReference(Preferences.APPBASENAME + "/notification/" + Preferences.id);

        // A profile already held in Preferences fills the fields at once; otherwise it is fetched,
        // with the refresh spinner shown.
        if (Preferences.hasProfile) {
            setProfile();
        } else {
            loadProfile();
        }

        userNotificationListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    if (dataSnapshot.hasChild("accept")) {
                        // Unboxing a null value would throw; the catch below only prints it.
                        boolean accept = dataSnapshot.child("accept").getValue(Boolean.class);
                        switchNotification.setChecked(accept);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Error e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        userNotificationRef.addValueEventListener(userNotificationListener);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.sendImage);
        alertDialog = builder.create();


        // The listener is registered before the first load, so the failure and close callbacks
        // reach this fragment.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(getActivity());
        mRewardedVideoAd.setRewardedVideoAdListener(this);

        loadAd();

        Button buttonPoint = view.findViewById(R.id.buttonPoint);

        buttonPoint.setOnClickListener((view1) ->{
            // Shows the video only when one is loaded; otherwise starts a load unless one is
            // pending and tells the user to wait.
            if(mRewardedVideoAd.isLoaded()) {
                mRewardedVideoAd.show();
            }else{
                if(!loading)loadAd();
                Toast.makeText(getActivity(), R.string.voice_loading, Toast.LENGTH_SHORT).show();
            }
        });


        return view;
    }

    private void createAlertDialog(){
        // create it
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.sendImage);
        alertDialog = builder.create();

    }


    /**
     * Creates the dialog on first use, then replaces its message and shows it; calling it again
     * while the dialog is open only changes the text.
     */
    private void setDialogText(String text){

        if(alertDialog == null) createAlertDialog();

        alertDialog.setMessage(text);

        alertDialog.show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.profile_edit_menu, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the reset item is handled here; every other item goes to the superclass.
        if (item.getItemId() == R.id.menuReset) {
            resetProfile();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * An empty age passes. A numeric age must be at least 18, so "17" is rejected, "18" passes and
     * "abc" fails parsing and is rejected too.
     */
    private void saveProfile(){
        String n = name.getText().toString().trim();
        String i = id.getText().toString().trim();
        String se = sex.isChecked() ? "1" : "0";
        String a = age.getText().toString().trim();
        String pl = place.getText().toString().trim();
        String pr = profile.getText().toString().trim();

        if(!a.isEmpty()){
            try{
                if(Double.parseDouble(a) < 18){
                    Toast.makeText(getContext(), R.string.restrictionError, Toast.LENGTH_SHORT).show();
                    return;
                }
            }catch (NumberFormatException e){
                Toast.makeText(getContext(), R.string.restrictionError, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        //Reject an empty name or a name / profile text flagged by the filter
        if(Restriction.isAccepted(n) || Restriction.isAccepted(pr) || n.isEmpty()) {
            Toast.makeText(getContext(), R.string.restrictionError, Toast.LENGTH_SHORT).show();
            return;
        }

        // Points and coordinates come from Preferences rather than from the form, so they are
        // written with every save.
        Profile profile = new Profile(Preferences.id, n, i, se, a, pl, pr, Preferences.points, Preferences.lat, Preferences.lng);

        // The profile is stored locally before the id check, so a save without an id keeps the
        // local copy, requests a token and skips the database write.
        Preferences.setProfile(profile);
        Preferences.saveUserProfile(getActivity());

        if(Preferences.id == null) {
            Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
            Preferences.updateToken();
            return;
        }

        userProfileRef = database.getReference(Preferences.APPBASENAME + "/profiles/" + Preferences.id);

        // setValue replaces the whole profile node with this object.
        userProfileRef.setValue(profile);
        Toast.makeText(getContext(), R.string.profileSave, Toast.LENGTH_SHORT).show();
    }

    /**
     * Clears the profile and coordinates to -1, deletes the six stored pictures and resets their
     * buttons, then runs saveProfile, which applies the same checks as a manual save.
     */
    private void resetProfile(){
        Profile profile = new Profile(Preferences.id);
        Preferences.lat = -1;
        Preferences.lng = -1;
        Preferences.setProfile(profile);
        setProfile();

        // Pictures are deleted only when the id is non-null and non-empty, so no image path is
        // built from a missing id.
        if(Preferences.id != null && !Preferences.id.isEmpty()) {

            Buffer.deleteImage(Buffer.getImageUrl(Preferences.id, "0"));
            image0.setImageResource(android.R.drawable.ic_menu_camera);

            Buffer.deleteImage(Buffer.getImageUrl(Preferences.id, "1"));
            image1.setImageResource(android.R.drawable.ic_menu_camera);

            Buffer.deleteImage(Buffer.getImageUrl(Preferences.id, "2"));
            image2.setImageResource(android.R.drawable.ic_menu_camera);

            Buffer.deleteImage(Buffer.getImageUrl(Preferences.id, "3"));
            image3.setImageResource(android.R.drawable.ic_menu_camera);

            Buffer.deleteImage(Buffer.getImageUrl(Preferences.id, "4"));
            image4.setImageResource(android.R.drawable.ic_menu_camera);

            Buffer.deleteImage(Buffer.getImageUrl(Preferences.id, "5"));
            image5.setImageResource(android.R.drawable.ic_menu_camera);
        }

        saveProfile();

        // The snackbar needs a view to attach to, so it is skipped when the view is gone.
        if(getView() != null)Snackbar.make(getView(), R.string.didreset, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Turns the spinner on; getProfile turns it off on success, on cancel, and when no profile
     * reference exists.
     */
    private void loadProfile(){
        mSwipe.setRefreshing(true);
        getProfile();
    }

    /**
     * Leaves the button unchanged when there is no id; both Buffer callbacks put the drawable on
     * the given button.
     */
    private void loadImage(String number, ImageButton imageView){

        if(Preferences.id == null)return;

        Buffer.getDrawable(getActivity(), Buffer.getImageUrl(Preferences.id, number), new Buffer.GetDrawable() {
            @Override
            public void getDrawableNow(Drawable d) {
                imageView.setImageDrawable(d);
            }

            @Override
            public void getDrawableWait(Drawable d) {
                imageView.setImageDrawable(d);
            }
        });
    }

    /**
     * Detaching the old listener first keeps repeated refreshes from stacking several listeners on
     * the same node.
     */
    private void getProfile(){

        // a refresh replaces the listener of the previous load
        if(userProfileRef != null && postListener != null)userProfileRef.removeEventListener(postListener);

        // User data change listener
        postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Get the Profile object and use the values to update the UI
                try{
                    // The listener stays attached, so every later change to the node fills the
                    // form again; a node with no value leaves the form as it is.
                    Profile loadedProfile = dataSnapshot.getValue(Profile.class);
                    if(loadedProfile != null){
                        Preferences.setProfile(loadedProfile);
                        Preferences.saveUserProfile(getActivity());
                        setProfile();
                    }
                    mSwipe.setRefreshing(false);
                }catch (Exception e){
                    e.printStackTrace();
                }catch (Error e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Loading failed, log a message
                Log.w(getClass().getCanonicalName(), "loadPost:onCancelled", databaseError.toException());

                mSwipe.setRefreshing(false);
            }
        };

        // When onCreateView returned early there is no reference, so the spinner is just stopped.
        if(userProfileRef != null)userProfileRef.addValueEventListener(postListener);
        else mSwipe.setRefreshing(false);

    }

    /**
     * Skipped when the fragment is not attached to an activity; sex "1" checks the switch,
     * matching the "1"/"0" that saveProfile writes.
     */
    private void setProfile(){
        Profile p = Preferences.getProfile();

        if(isAdded()) {
            name.setText(p.getName());
            id.setText(p.getProfileID());
            age.setText(p.getAge());
            sex.setChecked(p.getSex().equals("1"));
            place.setText(p.getPlace());
            profile.setText(p.getProfile());

            score.setText(String.valueOf(p.getPoint()));
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // A cancelled pick returns before the intent is read.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        if(getContext() == null)return;

        // The request code doubles as the slot number in the storage path, so code 2 gives slot
        // "2".
        String num = String.valueOf(requestCode);
        Uri selectedImage = imageReturnedIntent.getData();

        try {

            // 640 is passed to ImageTool.reduce as the size argument; a null result shows an
            // error.
            Bitmap bitmap = ImageTool.reduce(getContext(), selectedImage, 640);

            if (bitmap == null || Preferences.id == null) {
                Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
                return;
            }


            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // JPEG at quality 70; these bytes are what the check and the upload use.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
            final byte[] imageBytes = baos.toByteArray();



            //send image
            setDialogText(getString(R.string.check_image));

            alertDialog.show();


            // The activity is captured on the main thread, so the background task can post back to
            // it even if the fragment detaches meanwhile.
            Activity activity = getActivity();
            AsyncTask.execute(() -> {



                try {


                    Log.i(Preferences.APPBASENAME, "executeQuery");

                    // The image check is a blocking network call, which is why it runs through
                    // AsyncTask.execute rather than on the main thread.
                    BatchAnnotateImagesResponse response = RestrictionImage.prepareAnnotationRequest(imageBytes, activity).execute();


                    Log.i("test", RestrictionImage.convertResponseToString(response));

                    activity.runOnUiThread(() -> {
                        // Results that arrive after the fragment has detached are dropped.
                        if(getContext() == null)return;

                        // A rejected image only bumps the bad-image count and goes to the separate
                        // bad-image path, and no button changes; an accepted one goes to its slot.
                        if (RestrictionImage.isBad(response)) {
                            setDialogText(getString(R.string.bad_image));
                            Preferences.addBadImage(getActivity());

                            uploadBadImage(imageBytes);


                        } else {
                            setDialogText(getString(R.string.good_image_send));
                            Preferences.addGoodImage(getActivity());

                            uploadImage(imageBytes, num, requestCode, selectedImage);
                        }

                    });



                } catch (IOException e) {
                    activity.runOnUiThread(() -> {
                        if(getContext() != null)setDialogText(getString(R.string.error));
                    });
                    Log.d(Preferences.APPBASENAME, "failed to make API request because of other IOException " +
                            e.getMessage());
                }

            });



        } catch(Exception | Error e){
            setDialogText(getString(R.string.error));
        }

    }

    private void uploadImage(byte[] imageBytes, String num, int requestCode, Uri selectedImage) {
        StorageReference storageRef = FirebaseStorage.getInstance().getReference();


        // Uses the same Buffer.getImageUrl path that loadImage reads, so the stored picture
        // replaces the slot shown on the next load.
        final UploadTask uploadTask = storageRef.child(Buffer.getImageUrl(Preferences.id, num)).putBytes(imageBytes);

        // Register observers to listen for when the upload is done or if it fails
        uploadTask.addOnFailureListener((exception) -> {
            // Handle unsuccessful uploads
            setDialogText(getString(R.string.error));

        }).addOnSuccessListener((taskSnapshot) -> {
            if(getContext() == null)return;


            try{
                setDialogText(getString(R.string.image_sent));
                // Codes outside 0 to 5 upload the picture but change no button.
                switch (requestCode) {
                    case 0:
                        image0.setImageURI(selectedImage);
                        break;
                    case 1:
                        image1.setImageURI(selectedImage);
                        break;
                    case 2:
                        image2.setImageURI(selectedImage);
                        break;
                    case 3:
                        image3.setImageURI(selectedImage);
                        break;
                    case 4:
                        image4.setImageURI(selectedImage);
                        break;
                    case 5:
                        image5.setImageURI(selectedImage);
                        break;

                }
            }catch (Exception | Error e){
                setDialogText(getString(R.string.error));
                e.printStackTrace();
            }

        });
    }


    /**
     * The upload result is not observed; the user has already seen the bad-image message.
     */
    private void uploadBadImage(byte[] imageBytes) {
        StorageReference storageRef = FirebaseStorage.getInstance().getReference();

        storageRef.child(Buffer.getBadImageUrl()).putBytes(imageBytes);
    }



    @Override
    public void onDestroyView() {
        // Both database listeners are detached here, because they touch this fragment's views.
        if(userProfileRef != null && postListener != null)userProfileRef.removeEventListener(postListener);
        if(userNotificationRef != null && userNotificationListener != null)userNotificationRef.removeEventListener(userNotificationListener);

        super.onDestroyView();
    }


    private void loadAd(){
        loading = true;
        // The ad unit id comes from the string resource recomp_ad_unit_id.
        mRewardedVideoAd.loadAd(getString(R.string.recomp_ad_unit_id),
                new AdRequest.Builder().build());
    }


    @Override
    public void onRewardedVideoAdLoaded() {

    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdClosed() {
        // A rewarded video can be shown once, so another is requested as soon as it closes.
        loadAd();
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        Toast.makeText(getActivity(), getString(R.string.gotPoint) + ": " + rewardItem.getAmount(), Toast.LENGTH_LONG).show();

        // The reward is added to the stored points, so 10 points plus an amount of 5 gives 15.
        // saveProfile then writes them with the profile, unless its age or name checks reject the
        // form, in which case they are saved only locally.
        Preferences.points += rewardItem.getAmount();
        Preferences.saveUserProfile(getActivity());
        saveProfile();
        setProfile();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        // Clearing the flag lets the next tap on the point button start a new request.
        loading = false;
    }

    @Override
    public void onRewardedVideoCompleted() {

    }
}
