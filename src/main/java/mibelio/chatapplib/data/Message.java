/*
 * Immutable value for one listed post, chat line or stamp, compared only by id. The shorter
 * constructors chain into the full one, filling in a plain text message with no sound and no
 * premium flag.
 */
package mibelio.chatapplib.data;

import java.util.Date;

/**
 * A post or a conversation entry as the lists show it. Two messages with the same id are the same
 * message, so a newly built copy finds the listed one.
 */
public class Message {

    private final String id;
    private final String userId;
    private final String userName;
    private final boolean read;
    private final String text;
    private final Date date;
    private final String type;
    private final String sound;
    /**
     * Set only through the full constructor; CategoryActivity fills it from the post's premium
     * child.
     */
    private final boolean premium;

    public Message(String id, String userId, String userName, boolean read, String text, Date date,
                   String type, String sound, boolean premium) {
        this.id = id;
        this.userId = userId;
        this.userName = userName;
        this.read = read;
        this.text = text;
        this.date = date;
        this.type = type;
        this.sound = sound;
        this.premium = premium;
    }

    /**
     * Leaves premium false; used for conversation messages that carry a type and a sound.
     */
    public Message(String id, String userId, String userName, boolean read, String text, Date date,
                   String type, String sound) {
        this(id, userId, userName, read, text, date, type, sound, false);
    }

    /**
     * Fixes type to "text" and sound to null, for posts where only the premium flag varies.
     */
    public Message(String id, String userId, String userName, boolean read, String text, Date date, boolean premium) {
        this(id, userId, userName, read, text, date, "text", null, premium);
    }

    /**
     * The plainest form: a non-premium text message.
     */
    public Message(String id, String userId, String userName, boolean read, String text, Date date) {
        this(id, userId, userName, read, text, date, false);
    }

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isRead() {
        return read;
    }

    public String getText() {
        return text;
    }

    public Date getDate() {
        return date;
    }

    public String getType() {
        return type;
    }

    public String getSound() {
        return sound;
    }

    public boolean isPremium() {
        return premium;
    }

    /**
     * Both equals and hashCode read only id, so they agree with each other in hash-based sets and
     * maps.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof Message && id.equals(((Message) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
