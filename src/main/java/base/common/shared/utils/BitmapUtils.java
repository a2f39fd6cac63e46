package base.common.shared.utils;

import android.graphics.Bitmap;

public final class BitmapUtils {

    private BitmapUtils() {
    }

    /** The bitmap scaled down so that its pixels take at most maxBytes, or the same bitmap. */
    public static Bitmap limitByteSize(Bitmap bitmap, int maxBytes) {
        final int bytes = bitmap.getByteCount();
        if (bytes <= maxBytes) {
            return bitmap;
        }
        // Byte count grows with width times height, so each side shrinks by the square root. For
        // example, 4,000,000 bytes with at most 1,000,000 gives 0.5.
        final double scale = Math.sqrt((double) maxBytes / bytes);
        // Each side is at least 1, so zero or negative maxBytes yields a 1x1 bitmap.
        final int width = Math.max(1, (int) (bitmap.getWidth() * scale));
        final int height = Math.max(1, (int) (bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
