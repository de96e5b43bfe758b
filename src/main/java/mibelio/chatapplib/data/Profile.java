/*
 * Plain data for one user's profile, matching the fields Preferences keeps for the current user
 * and using the same defaults: sex "0", empty strings and -1 for both coordinates.
 */
package mibelio.chatapplib.data;

/**
 * A user's profile as the database keeps it under APPBASENAME/profiles/&lt;id&gt;.
 */
public class Profile {

    private String id;
    private String name = "";
    private String profileID = "";
    private String sex = "0";
    private String age = "";
    private String place = "";
    private String profile = "";
    private int point;
    /**
     * -1 marks a profile with no place set.
     */
    private double lat = -1;
    private double lng = -1;

    /**
     * No-argument constructor that Firebase needs to build a Profile in
     * snapshot.getValue(Profile.class).
     */
    public Profile() {
    }

    /** An empty profile of the user id. */
    public Profile(String id) {
        this.id = id;
    }

    /**
     * Takes sex before age, unlike the getter order; Preferences.getProfile passes them in this
     * order.
     */
    public Profile(String id, String name, String profileID, String sex, String age, String place,
                   String profile, int point, double lat, double lng) {
        this.id = id;
        this.name = name;
        this.profileID = profileID;
        this.sex = sex;
        this.age = age;
        this.place = place;
        this.profile = profile;
        this.point = point;
        this.lat = lat;
        this.lng = lng;
    }

    public String getName() {
        return name;
    }

    public String getProfileID() {
        return profileID;
    }

    public String getSex() {
        return sex;
    }

    public String getAge() {
        return age;
    }

    public String getPlace() {
        return place;
    }

    public String getProfile() {
        return profile;
    }

    public int getPoint() {
        return point;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
