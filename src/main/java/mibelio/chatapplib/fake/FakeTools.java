package mibelio.chatapplib.fake;

import mibelio.chatapplib.data.Message;

import java.util.Date;
import java.util.Random;

/**
 * Sample content that keeps a quiet wall alive.
 */
public class FakeTools {

    private static final Random rand = new Random();
    private static final String[] names = {"Yuki", "Haruto", "Sakura", "Ren"};
    private static final String[] texts = {"Anyone around tonight?", "What are you studying these days?",
            "Any good movie to recommend?", "Hello everyone!"};

    /** A moment within the last hours. */
    public static Date getRandomDate(int hours) {
        return new Date(System.currentTimeMillis() - (long) (rand.nextDouble() * hours * 60 * 60 * 1000));
    }

    /** A sample post dated now. */
    public static Message getFakeMessage() {
        return new Message("FAKE" + System.nanoTime(), "fake", names[rand.nextInt(names.length)], true,
                texts[rand.nextInt(texts.length)], new Date());
    }
}
