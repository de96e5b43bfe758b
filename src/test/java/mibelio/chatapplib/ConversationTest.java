/*
 * Drives the messages, questions, chatbot, conversation and category screens through their views
 * and checks both the adapter's list and the database. screen switches the bottom navigation tab,
 * send types text and presses a button, and entry builds a conversation record in the form kept
 * under users/<id>/messages. Each test starts from the state AppTestBase prepares, with "me" as
 * the user.
 */
package mibelio.chatapplib;

import mibelio.chatapplib.data.Message;
import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.data.Profile;
import mibelio.chatapplib.data.Question;
import mibelio.chatapplib.fragment.QuestionFragment;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConversationTest extends AppTestBase {

    private static MainActivity screen(MainActivity activity, int item) {
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(item);
        idle();
        return activity;
    }

    private static void send(Activity activity, int field, int button, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
        activity.findViewById(button).performClick();
        idle();
    }

    /**
     * Every entry is a stamp with sound "1", so listed conversations carry type "stamp"; the date
     * is in milliseconds.
     */
    private static Map<String, Object> entry(String name, String message, boolean isNew, long date) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("conversationName", name);
        entry.put("message", message);
        entry.put("new", isNew);
        entry.put("date", date);
        entry.put("type", "stamp");
        entry.put("sound", "1");
        return entry;
    }

    @Test
    public void conversationsListFollowsTheEntries() {
        long now = System.currentTimeMillis();
        put("users/me/messages/bob", entry("Bob", "hi", true, now - 2000));
        put("users/me/messages/carol", entry("Carol", "yo", false, now - 1000));
        put("users/me/messages/dave/new", true); // no date: not listed
        MainActivity activity = start(MainActivity.class, null, null);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification is posted under the app's id first, so the check below shows that opening
        // the Messages tab removes it.
        notifications.notify(Preferences.notificationID, new Notification());
        screen(activity, R.id.navMessages);
        assertEquals(0, shadowOf(notifications).size());

        List<Message> items = adapter(activity).getItems();
        // Carol's date is 1000 ms later than Bob's, so she comes first.
        assertEquals(Arrays.asList("Carol", "Bob"), Arrays.asList(items.get(0).getUserName(), items.get(1).getUserName()));
        // Carol's entry has new false and shows as read; Bob's has new true and shows as unread.
        assertTrue(items.get(0).isRead());
        assertFalse(items.get(1).isRead());

        // Rewriting Bob's entry replaces his row instead of adding one, and deleting Carol's
        // removes hers; items is the live list, so its size reflects both.
        put("users/me/messages/bob", entry("Bob", "hey", true, now));
        put("users/me/messages/carol", null);
        assertEquals(1, items.size());
        assertEquals("hey", items.get(0).getText());
        assertEquals("stamp", items.get(0).getType());
    }

    @Test
    public void questionsNeedResponsesAndAreListedWithThem() {
        MainActivity activity = screen(start(MainActivity.class, null, null), R.id.navQuestions);
        // Text alone, with no response filled in, is refused with the error toast and nothing is
        // listed.
        send(activity, R.id.questionTextEdit, R.id.wallSendButton, "Cats or dogs?");
        assertToast(activity, R.string.error);
        assertEquals(0, adapter(activity).getItemCount());

        // The layout starts with one response field; the add button appends a second at index 1.
        LinearLayout responses = activity.findViewById(R.id.responseLayout);
        ((EditText) responses.getChildAt(0)).setText("Cats");
        activity.findViewById(R.id.addResponseButton).performClick();
        ((EditText) responses.getChildAt(1)).setText("Dogs");
        send(activity, R.id.questionTextEdit, R.id.wallSendButton, "Cats or dogs?");
        Question question = (Question) adapter(activity).getItems().get(0);
        assertEquals("Cats or dogs?", question.getText());
        assertEquals(Arrays.asList("Cats", "Dogs"), question.getResponses());

        QuestionFragment fragment = (QuestionFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menuHelp));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void chatbotAnswersWhatTheUserWrites() throws Exception {
        ChatbotActivity activity = start(ChatbotActivity.class, null, null);
        // The send is repeated on each round of waitFor until the list holds an item.
        waitFor(() -> {
            send(activity, R.id.conversationText, R.id.conversationSend, "hello");
            return adapter(activity).getItemCount() > 0;
        });
        // Two items are the user's line and the chatbot's reply; the reply is newer and so sits at
        // position 0.
        waitFor(() -> adapter(activity).getItemCount() == 2);
        assertEquals("You said \"hello\".", adapter(activity).getItems().get(0).getText());
    }

    @Test
    public void conversationSendsTextAndStampsToBothUsers() {
        put("profiles/bob", new Profile("bob", "Bob", "", "0", "30", "", "", 0, -1, -1));
        put("users/me/messages/bob", entry("Bob", "hi", true, 1));
        MessageActivity activity = start(MessageActivity.class, "user", "bob");
        // Opening the conversation sets this user's own entry for bob to not new.
        assertFalse(read("users/me/messages/bob/new").getValue(Boolean.class));

        send(activity, R.id.conversationText, R.id.conversationSend, "Hi Bob");
        // Sending writes both sides: this user's entry is named after Bob and marked not new,
        // while Bob's entry is named after this user, marked new and dated.
        DataSnapshot mine = read("users/me/messages/bob");
        assertEquals("Bob", mine.child("conversationName").getValue(String.class));
        assertEquals("Hi Bob", mine.child("message").getValue(String.class));
        assertFalse(mine.child("new").getValue(Boolean.class));
        DataSnapshot theirs = read("users/bob/messages/me");
        assertEquals("Me", theirs.child("conversationName").getValue(String.class));
        assertTrue(theirs.child("new").getValue(Boolean.class));
        assertTrue(theirs.hasChild("date"));

        // Tapping the stamp at position 2 stores its index as the text "2", the form the message
        // adapter parses back into a stamp picture.
        row(activity, R.id.stampRecyclerView, 2).performClick();
        idle();
        assertEquals("stamp", read("users/bob/messages/me/type").getValue(String.class));
        assertEquals("2", read("users/bob/messages/me/sound").getValue(String.class));
        List<Message> items = adapter(activity).getItems();
        // The text and the stamp are both listed, the stamp first as the newer one.
        assertEquals(2, items.size());
        assertEquals("stamp", items.get(0).getType());
    }

    @Test
    public void categoryListsAndPostsWithTheWallsChecks() {
        long now = System.currentTimeMillis();
        put("category/love/p1", post("u1", "First love", now - 2000));
        put("category/love/p2", post("u2", "Blocked", now - 1000));
        // u2 is blocked before the activity starts, so only u1's post is listed.
        Preferences.blockedUsers.add("u2");
        CategoryActivity activity = start(CategoryActivity.class, "category", "love");
        assertEquals(1, adapter(activity).getItemCount());

        // A one-letter post is refused with the error toast; the longer one is written under
        // category/love with this user's id.
        send(activity, R.id.conversationText, R.id.conversationSend, "x");
        assertToast(activity, R.string.error);
        send(activity, R.id.conversationText, R.id.conversationSend, "I like someone");
        Message posted = adapter(activity).getItems().get(0);
        assertEquals("I like someone", posted.getText());
        assertEquals("me", read("category/love/" + posted.getId() + "/userFireID").getValue(String.class));
        // A second post right after the first is refused with dateError, leaving p1 and the new
        // post.
        send(activity, R.id.conversationText, R.id.conversationSend, "Again");
        assertToast(activity, R.string.dateError);
        assertEquals(2, adapter(activity).getItemCount());
    }
}
