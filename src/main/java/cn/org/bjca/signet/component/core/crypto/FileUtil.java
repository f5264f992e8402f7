/*
 * Writes a byte array to a path and shrinks an image file in place. Both methods open the target
 * with a plain file output stream and close it whether the write succeeds or throws.
 */
package cn.org.bjca.signet.component.core.crypto;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {
    public static void writeBytesToFile(byte[] content, String path) throws IOException { //用byte数组写文件
        FileOutputStream fos = null;
        try {
            File file = new File(path);
            // The path is resolved to its canonical form before opening. An existing file there is
            // truncated and overwritten.
            fos = new FileOutputStream(file.getCanonicalPath());
            fos.write(content);
            fos.flush();
        } finally {
            // Closing in finally releases the stream even when write or flush throws. A failure in
            // close itself still propagates as IOException.
            if (fos != null) fos.close();
        }
    }

    /** Scales a JPEG down to at most 1024 pixels on its longer side and recompresses it in place. */
    public static void processImage(String path) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            throw new IOException("not an image: " + path);
        }
        // The clamp at 1 means images already within 1024 px are rewritten at their own size. A
        // 2048x1536 image gives scale 0.5 and becomes 1024x768.
        float scale = Math.min(1f, 1024f / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        // Math.max(1, …) keeps each side at least one pixel after rounding, even for very thin
        // images.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        // The source is truncated here only after the whole bitmap has been decoded into memory.
        try (FileOutputStream out = new FileOutputStream(path)) {
            scaled.compress(Bitmap.CompressFormat.JPEG, 85, out);
        }
    }
}
