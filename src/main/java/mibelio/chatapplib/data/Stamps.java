package mibelio.chatapplib.data;

import mibelio.chatapplib.R;

/**
 * The stamps a conversation can send; a stamp message carries its index in this array.
 */
public class Stamps {

    public static final int[] stampsSmall = {R.drawable.stamp_0, R.drawable.stamp_1, R.drawable.stamp_2, R.drawable.stamp_3};
}
