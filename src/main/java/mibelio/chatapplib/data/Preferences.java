/*
 * Holds the current user's state in static fields that the screens read and write directly, and
 * persists it to one private SharedPreferences file named after APPBASENAME. load must run first
 * to fill the fields. Methods such as setProfile change memory only. saveUserProfile writes every
 * field at once; saveDate and the image counters call it after their change.
 */
package mibelio.chatapplib.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * The user's state, shared by the screens and kept in SharedPreferences; load() reads it back at
 * start.
 */
public class Preferences {

    public static final String APPBASENAME = "chatapplib";
    public static final String SKU = "premium";
    public static final boolean DISPLAY_INTER = true;
    public static final int notificationID = 1;

    /**
     * Null until updateToken assigns one; MainActivity does that on first run and saves it.
     */
    public static String id;
    public static String userName = "";
    public static String userProfileID = "";
    public static String userAge = "";
    public static String userSex = "0";
    public static String userPlace = "";
    public static String userProfile = "";
    public static int points;
    /**
     * -1 for both means no place has been chosen; MapFragment sets real values.
     */
    public static double lat = -1;
    public static double lng = -1;
    public static boolean isPremium;
    public static boolean hasProfile;
    public static long lastDate;
    public static int badImages;
    public static int goodImages;
    /**
     * Read by CategoryActivity to skip posts by these user ids.
     */
    public static Set<String> blockedUsers = new HashSet<>();
    public static Set<String> signaledUsers = new HashSet<>();

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences(APPBASENAME, Context.MODE_PRIVATE);
    }

    public static void load(Context context) {
        SharedPreferences s = store(context);
        id = s.getString("id", null);
        userName = s.getString("userName", "");
        userProfileID = s.getString("userProfileID", "");
        userAge = s.getString("userAge", "");
        userSex = s.getString("userSex", "0");
        userPlace = s.getString("userPlace", "");
        userProfile = s.getString("userProfile", "");
        points = s.getInt("points", 0);
        // SharedPreferences has no double type, so the coordinates are stored as their raw long
        // bits; the default bits of -1 give back exactly -1.0.
        lat = Double.longBitsToDouble(s.getLong("lat", Double.doubleToLongBits(-1)));
        lng = Double.longBitsToDouble(s.getLong("lng", Double.doubleToLongBits(-1)));
        isPremium = s.getBoolean("isPremium", false);
        hasProfile = s.getBoolean("hasProfile", false);
        lastDate = s.getLong("lastDate", 0);
        badImages = s.getInt("badImages", 0);
        goodImages = s.getInt("goodImages", 0);
        // Copied into a fresh HashSet because the set returned by getStringSet must not be
        // modified, while these public sets can be.
        blockedUsers = new HashSet<>(s.getStringSet("blockedUsers", new HashSet<>()));
        signaledUsers = new HashSet<>(s.getStringSet("signaledUsers", new HashSet<>()));
    }

    /** Saves the whole state; without a context (a screen already closed) it stays in memory. */
    public static void saveUserProfile(Context context) {
        if (context == null) {
            return;
        }
        // apply writes in the background; the two sets are copied so later edits to the live sets
        // do not alter what was handed to the editor.
        store(context).edit()
                .putString("id", id)
                .putString("userName", userName)
                .putString("userProfileID", userProfileID)
                .putString("userAge", userAge)
                .putString("userSex", userSex)
                .putString("userPlace", userPlace)
                .putString("userProfile", userProfile)
                .putInt("points", points)
                .putLong("lat", Double.doubleToLongBits(lat))
                .putLong("lng", Double.doubleToLongBits(lng))
                .putBoolean("isPremium", isPremium)
                .putBoolean("hasProfile", hasProfile)
                .putLong("lastDate", lastDate)
                .putInt("badImages", badImages)
                .putInt("goodImages", goodImages)
                .putStringSet("blockedUsers", new HashSet<>(blockedUsers))
                .putStringSet("signaledUsers", new HashSet<>(signaledUsers))
                .apply();
    }

    public static void saveDate(Context context) {
        saveUserProfile(context);
    }

    /**
     * Changes memory only and sets hasProfile; a saveUserProfile call is needed to keep it.
     */
    public static void setProfile(Profile profile) {
        userName = profile.getName();
        userProfileID = profile.getProfileID();
        userAge = profile.getAge();
        userSex = profile.getSex();
        userPlace = profile.getPlace();
        userProfile = profile.getProfile();
        points = profile.getPoint();
        lat = profile.getLat();
        lng = profile.getLng();
        hasProfile = true;
    }

    public static Profile getProfile() {
        // Built from the current fields, so it reflects any unsaved changes.
        return new Profile(id, userName, userProfileID, userSex, userAge, userPlace, userProfile, points, lat, lng);
    }

    /** Gives the user an id when there is none yet. */
    public static void updateToken() {
        if (id == null) {
            id = UUID.randomUUID().toString();
        }
    }

    public static void addBadImage(Context context) {
        // With a null context the count still rises but is not written.
        badImages++;
        saveUserProfile(context);
    }

    public static void addGoodImage(Context context) {
        goodImages++;
        saveUserProfile(context);
    }
}
