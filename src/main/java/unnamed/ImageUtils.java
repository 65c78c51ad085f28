package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;

/**
 * Bitmap helpers. loadBitmap blocks on the network, so callers run it off the main thread.
 */
public class ImageUtils {

    /**
     * Downloads and decodes the image at the URL; null when the URL is empty, unreachable or not an
     * image.
     */
    public static Bitmap loadBitmap(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }
}
