package mibelio.chatapplib.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.firebase.storage.FirebaseStorage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Where images and sounds are kept in storage, and the images already read from it.
 */
public class Buffer {

    private static final long MAX_IMAGE_BYTES = 4 * 1024 * 1024;
    private static final Map<String, Bitmap> images = new HashMap<>();

    public interface GetDrawable {
        /** The image was read before. */
        void getDrawableNow(Drawable drawable);

        /** The image has just been read from storage; called on the main thread. */
        void getDrawableWait(Drawable drawable);
    }

    public static String getImageUrl(String user, String number) {
        return "images/" + user + "/" + number + ".jpg";
    }

    public static String getSoundUrl(String user, String stamp) {
        return "sounds/" + user + "/" + stamp + ".mp4";
    }

    /** A new place for each image that the check refused. */
    public static String getBadImageUrl() {
        return "badimages/" + UUID.randomUUID() + ".jpg";
    }

    public static void deleteImage(String url) {
        images.remove(url);
        FirebaseStorage.getInstance().getReference().child(url).delete();
    }

    /** Hands the image at url to callback, once it is known; a missing image is never handed. */
    public static void getDrawable(Context context, String url, GetDrawable callback) {
        Bitmap image = images.get(url);
        if (image != null) {
            callback.getDrawableNow(new BitmapDrawable(context.getResources(), image));
            return;
        }
        FirebaseStorage.getInstance().getReference().child(url).getBytes(MAX_IMAGE_BYTES).addOnSuccessListener(bytes -> {
            Bitmap read = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (read != null) {
                images.put(url, read);
                callback.getDrawableWait(new BitmapDrawable(context.getResources(), read));
            }
        });
    }
}
