/*
 * Covers viewing another user's profile, editing one's own, picking profile images and the points
 * reward, each driven through the views and then checked in Preferences, the database and the
 * storage folder. Native graphics mode gives bitmaps real pixels, so assertShows can compare what
 * a button displays with the file it came from. editor switches MainActivity to the profile tab
 * and returns the ProfileEditFragment shown in the container.
 */
package mibelio.chatapplib;

import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.data.Profile;
import mibelio.chatapplib.fragment.ProfileEditFragment;
import mibelio.chatapplib.fragment.ProfileFragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends AppTestBase {

    private ProfileEditFragment editor(MainActivity activity) {
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navProfile);
        idle();
        return (ProfileEditFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void profileShowsTheUserAndBlocksAndSignals() throws Exception {
        put("profiles/bob", new Profile("bob", "Bob", "bobby", "1", "25", "Sydney", "Hello", 3, -33.9, 151.2));
        // bob's badge is image 0 and his third picture image 3; both are PNG files in the storage
        // folder that the screen must load and show.
        File badge = store("images/bob/0.jpg");
        File image3 = store("images/bob/3.jpg");

        ProfileActivity activity = start(ProfileActivity.class, "user", "bob");
        assertEquals("Bob", text(activity, R.id.profilName));
        assertEquals(activity.getString(R.string.sexF), text(activity, R.id.profilSex));
        assertEquals("Sydney", text(activity, R.id.profilPlace));
        assertShows(badge, activity.findViewById(R.id.profilBadge));
        assertShows(image3, activity.findViewById(R.id.profilImage3));
        activity.findViewById(R.id.profilImage3).performClick();
        // Tapping an image opens a dialog that holds the fullimage view.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.fullimage) != null);

        ProfileFragment profile = (ProfileFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(profile.getChildFragmentManager().findFragmentById(R.id.map) instanceof SupportMapFragment);
        // adNumber is private, so reflection reads it; it is 1 here for a non-premium user and 0
        // in the premium test below.
        Field adNumber = ProfileFragment.class.getDeclaredField("adNumber");
        adNumber.setAccessible(true);
        assertEquals(1, adNumber.getInt(profile)); // the interstitial was shown

        activity.findViewById(R.id.profilSendButton).performClick();
        Intent message = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), message.getComponent().getClassName());
        assertEquals("bob", message.getStringExtra("user"));

        // menuBlock toggles: the first choice adds bob locally and writes true at block/me/bob,
        // the second removes him and writes false rather than deleting the path.
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.menuBlock));
        idle();
        assertTrue(Preferences.blockedUsers.contains("bob"));
        assertTrue(read("block/me/bob").getValue(Boolean.class));
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.menuBlock));
        idle();
        assertFalse(Preferences.blockedUsers.contains("bob"));
        assertFalse(read("block/me/bob").getValue(Boolean.class));

        profile.onOptionsItemSelected(new RoboMenuItem(R.id.menuSignal));
        // No idle comes before the database check because read idles the Looper itself.
        assertTrue(Preferences.signaledUsers.contains("bob"));
        assertTrue(read("signal/me/bob").getValue(Boolean.class));
    }

    private static void assertShows(File stored, ImageButton button) {
        // The button's drawable must be a BitmapDrawable, or the cast fails.
        Bitmap shown = ((BitmapDrawable) button.getDrawable()).getBitmap();
        assertTrue(shown.sameAs(BitmapFactory.decodeFile(stored.getPath())));
    }

    @Test
    public void robotProfileOpensTheChatbotAndPremiumSeesNoAd() throws Exception {
        Preferences.isPremium = true;
        // For the user robot the send button opens ChatbotActivity instead of MessageActivity, and
        // with isPremium true no interstitial is counted.
        ProfileActivity activity = start(ProfileActivity.class, "user", "robot");
        activity.findViewById(R.id.profilSendButton).performClick();
        assertEquals(ChatbotActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Field adNumber = ProfileFragment.class.getDeclaredField("adNumber");
        adNumber.setAccessible(true);
        assertEquals(0, adNumber.getInt(activity.getSupportFragmentManager().findFragmentById(android.R.id.content)));
    }

    @Test
    public void profileEditLoadsSavesChecksResetsAndTakesThePlace() throws Exception {
        Preferences.userPlace = "";
        Preferences.hasProfile = false;
        save();
        // With hasProfile false locally and this profile only in the database, the editor shows
        // the database name Loaded.
        put("profiles/me", new Profile("me", "Loaded", "", "0", "40", "", "", 0, -1, -1));
        MainActivity activity = start(MainActivity.class, null, null);
        ProfileEditFragment editor = editor(activity);
        assertEquals(47, ((AutoCompleteTextView) activity.findViewById(R.id.profilEditPlace)).getAdapter().getCount());
        assertEquals("Loaded", text(activity, R.id.profilEditName));

        ((EditText) activity.findViewById(R.id.profilEditAge)).setText("17");
        activity.findViewById(R.id.profilSendButton).performClick();
        assertToast(activity, R.string.restrictionError);
        assertEquals("40", read("profiles/me/age").getValue(String.class));

        // The location permission and a last known GPS fix at 35.5, 139.5 are set before
        // buttonPlace is pressed, so the map dialog can take that position; its OK button accepts
        // it and the next save stores lat 35.5.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.5);
        here.setLongitude(139.5);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        activity.findViewById(R.id.buttonPlace).performClick();
        idle();
        DialogFragment map = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        map.getView().findViewById(R.id.mapOk).performClick();

        ((EditText) activity.findViewById(R.id.profilEditAge)).setText("30");
        activity.findViewById(R.id.profilSendButton).performClick();
        assertToast(activity, R.string.profileSave);
        assertEquals("Loaded", read("profiles/me/name").getValue(String.class));
        assertEquals("30", read("profiles/me/age").getValue(String.class));
        // A delta of 0 demands the exact stored latitude.
        assertEquals(35.5, read("profiles/me/lat").getValue(Double.class), 0);

        ((Switch) activity.findViewById(R.id.switchNotification)).setChecked(true);
        // The notification switch writes notification/me/accept at once, without the save button.
        assertTrue(read("notification/me/accept").getValue(Boolean.class));

        // All six image slots, 0 to 5, are filled so the reset can be seen deleting each file as
        // well as clearing the name.
        for (int i = 0; i < 6; i++) {
            store("images/me/" + i + ".jpg");
        }
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.menuReset));
        idle();
        for (int i = 0; i < 6; i++) {
            assertFalse(editorImage(i).exists());
        }
        assertEquals("", text(activity, R.id.profilEditName));
    }

    private File editorImage(int number) {
        return new File(storage, "images/me/" + number + ".jpg");
    }

    @Test
    public void pickedImagesAreCheckedThenUploadedOrPutAside() throws Exception {
        MainActivity activity = start(MainActivity.class, null, null);
        editor(activity);
        // The button's first drawable is kept so the check after the upload can see it was
        // replaced.
        Object camera = ((ImageButton) activity.findViewById(R.id.profilImage1)).getDrawable();
        File picked = temp.newFile("picked.png");
        Files.write(picked.toPath(), png());

        // Two picks of the same file: the first, with the answer set in reset, is uploaded as
        // images/me/1.jpg; then the VisionServer answer changes to LIKELY first and the second
        // pick lands in badimages under a random name instead of images/me/2.jpg.
        for (int number = 1; number <= 2; number++) {
            activity.findViewById(number == 1 ? R.id.profilImage1 : R.id.profilImage2).performClick();
            ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
            // receiveResult hands the picked file's URI back to the activity as if the picker had
            // finished with RESULT_OK.
            shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
            File uploaded = new File(storage, "images/me/" + number + ".jpg");
            if (number == 1) {
                // The upload happens off the main thread, so waitFor polls until the file appears
                // before the dialog is read.
                waitFor(uploaded::exists);
                idle();
                assertDialog(activity, R.string.image_sent);
                assertNotSame(camera, ((ImageButton) activity.findViewById(R.id.profilImage1)).getDrawable());
                vision.answer("LIKELY", "VERY_UNLIKELY", "VERY_UNLIKELY");
            } else {
                File bad = new File(storage, "badimages");
                // Exactly one file in badimages shows the refused image was set aside once.
                waitFor(() -> bad.list() != null && bad.list().length == 1);
                assertDialog(activity, R.string.bad_image);
                assertFalse(uploaded.exists());
            }
        }
    }

    private static void assertDialog(Activity activity, int text) {
        // android.R.id.message is the message view of an AlertDialog, so this reads the text of
        // the latest one.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(text), message.getText().toString());
    }

    @Test
    public void rewardAddsItsPoints() {
        // Five points are saved before start; one tap on buttonPoint makes six in Preferences, on
        // screen and as a Long in profiles/me/point.
        Preferences.points = 5;
        save();
        MainActivity activity = start(MainActivity.class, null, null);
        editor(activity);
        activity.findViewById(R.id.buttonPoint).performClick();
        idle();
        assertEquals(6, Preferences.points);
        assertEquals("6", text(activity, R.id.textViewPoints));
        assertEquals(6L, (long) read("profiles/me/point").getValue(Long.class));
    }
}
