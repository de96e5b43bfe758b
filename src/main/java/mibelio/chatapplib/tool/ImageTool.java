package mibelio.chatapplib.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class ImageTool {

    /** The image at uri, scaled so that its longer side is at most maxSide; null when it can't be read. */
    public static Bitmap reduce(Context context, Uri uri, int maxSide) {
        Bitmap image;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            image = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
        if (image == null) {
            return null;
        }
        float scale = (float) maxSide / Math.max(image.getWidth(), image.getHeight());
        if (scale >= 1) {
            return image;
        }
        return Bitmap.createScaledBitmap(image, Math.round(image.getWidth() * scale), Math.round(image.getHeight() * scale), true);
    }
}
