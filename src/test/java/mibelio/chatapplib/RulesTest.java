/*
 * Checks the rules behind the screens under Robolectric: the word filter, the ten-minute wait
 * between posts, image safe-search levels, the order and replacement of messages in the list,
 * chatbot tags and saved preferences. Restriction and TagConverter are called as static methods,
 * and Preferences is static state, so tests set its fields directly, call, then read the fields
 * back.
 */
package mibelio.chatapplib;

import mibelio.chatapplib.chatbot.TagConverter;
import mibelio.chatapplib.data.Message;
import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.tool.MessageRecyclerViewAdapter;
import mibelio.chatapplib.tool.Restriction;
import mibelio.chatapplib.tool.RestrictionImage;

import com.google.api.services.vision.v1.model.AnnotateImageResponse;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesResponse;
import com.google.api.services.vision.v1.model.SafeSearchAnnotation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void wordFilterRejectsListedWordsHowEverSpacedAndShouting() {
        // isAccepted answers true when the text hits the filter, so ordinary text gives false.
        assertFalse(Restriction.isAccepted("Nice to meet you"));
        assertTrue(Restriction.isAccepted("you are バカ"));
        // Letters split by spaces, or by full-width spaces on the next line, still match as one
        // word.
        assertTrue(Restriction.isAccepted("F u c k"));
        assertTrue(Restriction.isAccepted("s　e　x"));
        // An all-capital word such as HELLO is a hit as well.
        assertTrue(Restriction.isAccepted("HELLO"));
    }

    @Test
    public void postsWaitTenMinutes() {
        // checkDate gives false when a post may go ahead and true inside the wait. The false call
        // also records the time, which is why the call right after it gives true.
        Preferences.lastDate = 0;
        assertFalse(Restriction.checkDate());
        assertTrue(Restriction.checkDate());
        // 9 minutes back is inside the ten-minute wait and 11 is outside it.
        Preferences.lastDate = System.currentTimeMillis() - 9 * 60 * 1000;
        assertTrue(Restriction.checkDate());
        Preferences.lastDate = System.currentTimeMillis() - 11 * 60 * 1000;
        assertFalse(Restriction.checkDate());
    }

    /**
     * Wraps the three levels in a one-image batch response, the shape that RestrictionImage.isBad
     * reads.
     */
    private static boolean isBad(String adult, String violence, String medical) {
        SafeSearchAnnotation annotation = new SafeSearchAnnotation().setAdult(adult).setViolence(violence).setMedical(medical);
        return RestrictionImage.isBad(new BatchAnnotateImagesResponse().setResponses(
                Collections.singletonList(new AnnotateImageResponse().setSafeSearchAnnotation(annotation))));
    }

    @Test
    public void imagesAreBadFromTheirLevels() {
        // Adult counts from LIKELY, while violence and medical count only at VERY_LIKELY. So
        // POSSIBLE adult with LIKELY violence and medical passes.
        assertFalse(isBad("POSSIBLE", "LIKELY", "LIKELY"));
        assertTrue(isBad("LIKELY", "UNLIKELY", "UNLIKELY"));
        assertTrue(isBad("UNLIKELY", "VERY_LIKELY", "UNLIKELY"));
        assertTrue(isBad("UNLIKELY", "UNLIKELY", "VERY_LIKELY"));
    }

    private static Message message(String id, String text, long date) {
        return new Message(id, "u", "User", true, text, new Date(date));
    }

    @Test
    public void adapterKeepsNewestFirstReplacesAndRemovesById() {
        MessageRecyclerViewAdapter adapter = new MessageRecyclerViewAdapter(RuntimeEnvironment.getApplication());
        adapter.addItemSimple(message("a", "old", 1000));
        adapter.addItemAnimated(message("b", "new", 3000));
        adapter.addItemSimple(message("c", "middle", 2000));
        // A second "a" dated 4000 replaces the first rather than adding a row. Rows sort newest
        // first whichever add method is used: 4000, 3000, 2000.
        adapter.addItemSimple(message("a", "old, edited", 4000));
        List<Message> items = adapter.getItems();
        assertEquals(Arrays.asList("old, edited", "new", "middle"),
                Arrays.asList(items.get(0).getText(), items.get(1).getText(), items.get(2).getText()));
        // The removal passes empty text and date 0, so it has to match on id. items was fetched
        // before this call, so the check below expects getItems to hand out the adapter's live
        // list.
        adapter.remove(message("b", "", 0));
        assertEquals(2, adapter.getItemCount());
        assertFalse(items.contains(message("b", "", 0)));
    }

    @Test
    public void tagsGiveTheTextOfRepliesOnly() {
        assertEquals("Hello there", TagConverter.convertToText("<say:Hello there>"));
        // Tags other than say, and text with no tag, give null.
        assertNull(TagConverter.convertToText("<state:vide>"));
        assertNull(TagConverter.convertToText("Hello there"));
    }

    @Test
    public void preferencesAreSavedAndLoadedAgain() {
        Preferences.id = "someone";
        Preferences.points = 7;
        Preferences.lat = 35.25;
        Preferences.blockedUsers = new HashSet<>(Collections.singleton("bob"));
        Preferences.saveUserProfile(RuntimeEnvironment.getApplication());
        // Each field is reset to a different value, so only load can bring the saved ones back.
        Preferences.id = null;
        Preferences.points = 0;
        Preferences.lat = -1;
        Preferences.blockedUsers.clear();
        Preferences.load(RuntimeEnvironment.getApplication());
        assertEquals("someone", Preferences.id);
        assertEquals(7, Preferences.points);
        assertEquals(35.25, Preferences.lat, 0);
        assertTrue(Preferences.blockedUsers.contains("bob"));
    }
}
