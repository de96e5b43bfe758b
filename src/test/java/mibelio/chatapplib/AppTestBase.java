/*
 * Gives every subclass the same starting point: reset points RestrictionImage and TaiwaSocket at a
 * VisionServer and a ChatbotServer, gives storage a fresh folder, empties the database, restores
 * Preferences to the user "me" and saves them, and reseeds the wall's randoms. Activities opened
 * with start are remembered and torn down after each test. The other helpers run the main Looper,
 * read and write database paths under APPBASENAME, find rows and adapters, and build posts and
 * small PNG files.
 */
package mibelio.chatapplib;

import mibelio.chatapplib.chatbot.TaiwaSocket;
import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.fake.FakeTools;
import mibelio.chatapplib.fragment.WallFragment;
import mibelio.chatapplib.tool.MessageRecyclerViewAdapter;
import mibelio.chatapplib.tool.RestrictionImage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import stubs.ChatbotServer;
import stubs.VisionServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the app tests share: the stand-in servers, a clean state, and ways to drive and read the app. */
abstract class AppTestBase {

    /**
     * Static, so one pair of servers is created on the first reset and reused as long as this
     * class stays loaded.
     */
    static VisionServer vision;
    static ChatbotServer chatbot;
    final FirebaseDatabase db = FirebaseDatabase.getInstance();
    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();
    File storage;
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void reset() throws Exception {
        if (vision == null) {
            vision = new VisionServer();
            chatbot = new ChatbotServer();
        }
        // Set on every test because a test may change the answer; with these three values picked
        // images are uploaded rather than put aside.
        vision.answer("VERY_UNLIKELY", "VERY_UNLIKELY", "VERY_UNLIKELY");
        RestrictionImage.rootUrl = vision.rootUrl();
        TaiwaSocket.host = chatbot.host();
        TaiwaSocket.port = chatbot.port();
        // A new folder per test from the TemporaryFolder rule, so images stored by one test are
        // gone in the next.
        storage = temp.newFolder("storage");
        System.setProperty("firebase.storage.dir", storage.getPath());
        // Writing null at the root removes every value, so each test begins with an empty
        // database.
        db.getReference().setValue(null);
        Preferences.id = "me";
        Preferences.userName = "Me";
        Preferences.userAge = "30";
        Preferences.userPlace = "Tokyo";
        Preferences.points = 0;
        Preferences.lat = Preferences.lng = -1;
        Preferences.isPremium = false;
        Preferences.hasProfile = true;
        Preferences.lastDate = 0;
        Preferences.blockedUsers.clear();
        Preferences.signaledUsers.clear();
        // Runs after all the assignments above, so the saved profile holds exactly these values.
        save();
        seedWall(5000);
    }

    /**
     * Seeds the wall's chance of a sample post (5000 draws none, 0 draws one) and the date of its
     * chatbot entry (0 puts it 17 hours back, so the wall stays quiet).
     */
    static void seedWall(long seed) throws ReflectiveOperationException {
        // Both classes must declare a static Random named rand; a missing field throws
        // NoSuchFieldException and a field of another type fails the cast.
        for (Class<?> owner : new Class<?>[]{WallFragment.class, FakeTools.class}) {
            Field rand = owner.getDeclaredField("rand");
            rand.setAccessible(true);
            ((Random) rand.get(null)).setSeed(seed);
        }
    }

    /** Keeps the state set in Preferences, which MainActivity loads again at start. */
    static void save() {
        Preferences.saveUserProfile(RuntimeEnvironment.getApplication());
    }

    @After
    public void finish() {
        for (ActivityController<?> controller : started) {
            // Each activity goes through its normal shutdown before the next test; idle then runs
            // whatever that shutdown posted.
            controller.pause().stop().destroy();
        }
        idle();
    }

    <T extends Activity> T start(Class<T> type, String extra, String value) {
        ActivityController<T> controller = Robolectric.buildActivity(type, new Intent().putExtra(extra, value)).setup();
        started.add(controller);
        idle();
        return controller.get();
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Idles the main Looper until the condition holds, for work done on other threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean holds = condition.getAsBoolean();
        // Checks once before sleeping, so a condition that already holds costs no wait; otherwise
        // up to 500 rounds of 20 ms, about ten seconds, each idling the Looper so results posted
        // from other threads get delivered.
        for (int i = 0; i < 500 && !holds; i++) {
            Thread.sleep(20);
            idle();
            holds = condition.getAsBoolean();
        }
        assertTrue(holds);
    }

    static View row(Activity activity, int id, int position) {
        RecyclerView list = activity.findViewById(id);
        // RecyclerView only creates holders during layout, so the list is measured and laid out at
        // 1000 by 2000 pixels first; a position with no holder after that makes the last line
        // throw NullPointerException.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static MessageRecyclerViewAdapter adapter(Activity activity) {
        return (MessageRecyclerViewAdapter) ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter();
    }

    static void assertToast(Activity activity, int text) {
        idle();
        assertEquals(activity.getString(text), ShadowToast.getTextOfLatestToast());
    }

    void put(String path, Object value) {
        // Idling afterwards lets main-thread listeners that watch this path react before the test
        // goes on.
        db.getReference(Preferences.APPBASENAME + "/" + path).setValue(value);
        idle();
    }

    DataSnapshot read(String path) {
        // A one-element array lets the anonymous listener hand the snapshot back; it stays null if
        // no data event arrives during the idle.
        DataSnapshot[] value = new DataSnapshot[1];
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        };
        DatabaseReference ref = db.getReference(Preferences.APPBASENAME + "/" + path);
        ref.addValueEventListener(listener);
        idle();
        // Removed so it does not keep firing for later changes at this path.
        ref.removeEventListener(listener);
        return value[0];
    }

    static Map<String, Object> post(String user, String text, long date) {
        // Example: post("u1", "First love", t) gives userFireID u1, userName "Name u1", message
        // "First love", type text and date t.
        Map<String, Object> post = new HashMap<>();
        post.put("userFireID", user);
        post.put("userName", "Name " + user);
        post.put("message", text);
        post.put("type", "text");
        post.put("date", date);
        return post;
    }

    /** Puts an image in storage at path. */
    File store(String path) throws IOException {
        // The file gets PNG bytes whatever its extension, so a name like 0.jpg still decodes;
        // missing parent folders are created.
        File file = new File(storage, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), png());
        return file;
    }

    static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An empty 8 by 8 ARGB bitmap; every stored and picked image shares these bytes, so
        // decoded pixels match wherever the tests compare them.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
