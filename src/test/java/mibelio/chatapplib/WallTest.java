/*
 * Drives MainActivity under Robolectric against the in-memory database, covering startup and tabs,
 * which posts the wall shows, text and voice posting, category buttons and premium. Tests change
 * Preferences and call save() before start(). They write database nodes with put(). Database
 * events and chatbot replies arrive as messages on the main Looper, so tests run it with idle() or
 * poll with waitFor() before asserting. The billing client used here reports no purchases.
 */
package mibelio.chatapplib;

import mibelio.chatapplib.data.Message;
import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.fragment.MessagesFragment;
import mibelio.chatapplib.fragment.ProfileEditFragment;
import mibelio.chatapplib.fragment.QuestionFragment;
import mibelio.chatapplib.fragment.WallFragment;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.ServerValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WallTest extends AppTestBase {

    /**
     * The fragment in the main container tells each test which screen is up.
     */
    private static Object screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void startGivesAnIdAndSwitchesScreens() {
        // With no id saved, starting must create an id and store it, so loading again from the
        // activity reads the same id back.
        Preferences.id = null;
        save();
        MainActivity activity = start(MainActivity.class, null, null);
        String id = Preferences.id;
        assertNotNull(id);
        Preferences.load(activity);
        assertEquals(id, Preferences.id);
        assertTrue(screen(activity) instanceof WallFragment);

        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        int[] items = {R.id.navQuestions, R.id.navMessages, R.id.navProfile};
        Class<?>[] screens = {QuestionFragment.class, MessagesFragment.class, ProfileEditFragment.class};
        for (int i = 0; i < items.length; i++) {
            navigation.setSelectedItemId(items[i]);
            // Lets the main Looper run what the tab selection queued before the container is
            // checked.
            idle();
            assertTrue(screens[i].isInstance(screen(activity)));
        }
    }

    @Test
    public void wallListsTheNewestPostsOfUsersNotBlocked() {
        long now = System.currentTimeMillis();
        // Writes 36 posts, p10 to p45 by u0 to u35, one second apart and ending a second before
        // now. Starting the keys at p10 keeps them all two digits, so key order matches date
        // order.
        for (int i = 0; i < 36; i++) {
            put("wall/messages/p" + (10 + i), post("u" + i, "post " + i, now - (36 - i) * 1000L));
        }
        // The two newest posts are hidden, u35 as blocked and u34 as signaled. For 34 rows, post 0
        // must drop out too, so the wall is expected to read only the 35 newest posts before
        // filtering.
        Preferences.blockedUsers.add("u35");
        Preferences.signaledUsers.add("u34");
        save();
        MainActivity activity = start(MainActivity.class, null, null);

        List<Message> items = adapter(activity).getItems();
        assertEquals(34, items.size()); // posts 1 to 33 and the chatbot
        assertEquals("post 33", items.get(0).getText());
        // Only the id is filled in, so this expects Message equality to rest on the id.
        assertTrue(items.contains(new Message("ROBOTPUB", "robot", "", true, "", null)));

        // The top row is post 33, so its click opens the profile of u33.
        row(activity, R.id.recyclerView, 0).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("u33", profile.getStringExtra("user"));
    }

    @Test
    public void quietWallGetsASamplePost() throws Exception {
        // With no posts seeded, the wall is expected to add one by user fake. It arrives later,
        // hence waitFor.
        seedWall(0);
        MainActivity activity = start(MainActivity.class, null, null);
        waitFor(() -> "fake".equals(adapter(activity).getItems().get(0).getUserId()));
    }

    @Test
    public void postGoesOnTheWallAndTheChatbotAnswers() throws Exception {
        MainActivity activity = start(MainActivity.class, null, null);
        EditText edit = activity.findViewById(R.id.wallTextEdit);
        edit.setText("Hello wall");
        activity.findViewById(R.id.wallSendButton).performClick();
        idle();

        Message posted = adapter(activity).getItems().get(0);
        assertEquals("Hello wall", posted.getText());
        // The post is stored under its adapter id with the author's id and name, type text, and a
        // date that the database turned into a number.
        DataSnapshot post = read("wall/messages/" + posted.getId());
        assertEquals("me", post.child("userFireID").getValue(String.class));
        assertEquals("Me", post.child("userName").getValue(String.class));
        assertEquals("text", post.child("type").getValue(String.class));
        assertNotNull(post.child("date").getValue(Long.class));

        // The chatbot's reply comes later as a dialog that echoes the posted text, so the test
        // waits until one is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog bot = ShadowDialog.getLatestDialog();
        assertEquals("You said \"Hello wall\".", ((TextView) bot.findViewById(R.id.alertTextMessage)).getText().toString());
        bot.findViewById(R.id.buttonSpeak).performClick();
        assertEquals(ChatbotActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // "a" is refused with the general error, and a valid post right after the first fails the
        // ten-minute wait. Neither adds a row, leaving the post and the chatbot row.
        edit.setText("a");
        activity.findViewById(R.id.wallSendButton).performClick();
        assertToast(activity, R.string.error);
        edit.setText("Too soon");
        activity.findViewById(R.id.wallSendButton).performClick();
        assertToast(activity, R.string.dateError);
        assertEquals(2, adapter(activity).getItemCount());
    }

    @Test
    public void categoryButtonsOpenTheirCategory() {
        MainActivity activity = start(MainActivity.class, null, null);
        int[] buttons = {R.id.buttonHima, R.id.buttonLove, R.id.buttonSoudan, R.id.buttonStudy};
        String[] categories = {"hima", "love", "soudan", "study"};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            Intent category = shadowOf(activity).getNextStartedActivity();
            assertEquals(CategoryActivity.class.getName(), category.getComponent().getClassName());
            assertEquals(categories[i], category.getStringExtra("category"));
        }
    }

    @Test
    public void voicePostIsUploadedPostedAndPlayed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants the audio permission and reports a microphone so the recording path can run.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        MainActivity activity = start(MainActivity.class, null, null);
        WallFragment wall = (WallFragment) screen(activity);

        wall.onOptionsItemSelected(new RoboMenuItem(R.id.menuSound));
        ShadowDialog.getLatestDialog().findViewById(R.id.sendButton).performClick();
        assertToast(activity, R.string.error); // nothing recorded yet

        String[] sounds = new String[2];
        for (int i = 0; i < 2; i++) {
            // Cleared on each pass so the second voice post is not held back by the ten-minute
            // wait.
            Preferences.lastDate = 0;
            wall.onOptionsItemSelected(new RoboMenuItem(R.id.menuSound));
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(R.id.recordButton).performClick();
            // Writes one byte, 0 and then 1, to the file path where the test expects the
            // recording, so the two uploads differ.
            Files.write(new File(activity.getFilesDir(), "tmp" + ServerValue.TIMESTAMP + ".mp4").toPath(), new byte[]{(byte) i});
            Thread.sleep(5);
            dialog.findViewById(R.id.recordButton).performClick();
            ((EditText) dialog.findViewById(R.id.messageEditText)).setText("Voice " + i);
            dialog.findViewById(R.id.sendButton).performClick();
            idle();
            Message posted = adapter(activity).getItems().get(0);
            assertEquals("sound", posted.getType());
            sounds[i] = posted.getSound();
            // The post's sound names a file that now exists in the test storage, and the two names
            // must differ.
            assertTrue(new File(storage, sounds[i]).exists());
        }
        assertNotEquals(sounds[0], sounds[1]);

        MediaPlayer[] played = new MediaPlayer[1];
        // Every source reports 1000 ms of media that prepares at once. The create listener keeps
        // the player the row builds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played[0] = player);
        row(activity, R.id.recyclerView, 0).findViewById(R.id.messagePlay).performClick();
        idle();
        // Play on the top row, the last voice post, must leave its player running once the Looper
        // has run.
        assertTrue(played[0].isPlaying());
    }

    @Test
    public void premiumStaysUnpaid() throws Exception {
        Preferences.isPremium = true;
        save();
        MainActivity activity = start(MainActivity.class, null, null);
        // The billing client reports no purchases, so a saved premium flag is cleared after start.
        waitFor(() -> !Preferences.isPremium);

        ((WallFragment) screen(activity)).onOptionsItemSelected(new RoboMenuItem(R.id.menuPremium));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the purchase dialog leaves the flag false, because the billing flow here
        // always reports billing as unavailable.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(Preferences.isPremium);
    }
}
