package mibelio.chatapplib.chatbot;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the chatbot server's tags: &lt;say:text&gt; is a reply, &lt;state:...&gt; a state.
 */
public class TagConverter {

    private static final Pattern SAY = Pattern.compile("<say:(.*)>");

    /** The text of a reply tag; null for a state tag or anything else. */
    public static String convertToText(String tag) {
        Matcher matcher = SAY.matcher(tag);
        return matcher.matches() ? matcher.group(1) : null;
    }
}
