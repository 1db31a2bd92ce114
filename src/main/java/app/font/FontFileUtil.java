package app.font;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.StrictMode;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Utility methods for loading fonts form files and Uris.
 */
public abstract class FontFileUtil {

    /** Closes the given stream if it is non-null, ignoring failure */
    public static void closeQuietly(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    private static ByteBuffer mapFileToBuffer(File file) {
        try (FileInputStream fis = new FileInputStream(file)) {
            FileChannel channel = fis.getChannel();
            long size = channel.size();
            return channel.map(FileChannel.MapMode.READ_ONLY, 0, size);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Opens the given Uri and maps its contents into a {@link ByteBuffer}.
     *
     * @param uri the content to be read from.
     * @return a {@link ByteBuffer} containing the contents of the file, or null if the read fails.
     */
    public static ByteBuffer readUriToBuffer(Context context, CancellationSignal cancellationSignal, Uri uri) {
        try {
            ContentResolver resolver = context.getContentResolver();
            try (ParcelFileDescriptor file = resolver.openFileDescriptor(uri, "r", cancellationSignal)) {
                if (file == null) {
                    return null;
                }
                try (FileInputStream fileInput = new FileInputStream(file.getFileDescriptor())) {
                    FileChannel channel = fileInput.getChannel();
                    long size = channel.size();
                    return channel.map(FileChannel.MapMode.READ_ONLY, 0, size);
                }
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Creates a temp file in the cache directory.
     *
     * @return the new file, or null if none could be created
     */
    public static File createTempFile(Context context) {
        final File cacheDir = context.getCacheDir();
        if (cacheDir == null) return null;
        final String prefix = ".font" + Process.myPid() + "-" + Process.myTid() + "-";

        // Try at most 100 candidate names.
        for (int i = 0; i < 100; ++i) {
            File file = new File(cacheDir, prefix + i);
            try {
                boolean succeeded = file.createNewFile();
                if (succeeded) {
                    return file;
                }
            } catch (IOException e) {
                // Do nothing, continue trying
            }
        }
        return null;
    }

    /**
     * Returns a ByteBuffer that contains the font data from a given resource. This uses a temporary
     * file to store the font and deletes that to create the ByteBuffer.
     *
     * @param id        the resource ID
     */
    public static ByteBuffer createTempTypefaceBuffer(Context context, Resources resources, int id) {
        File tmpFile = createTempFile(context);
        if (tmpFile == null) {
            return null;
        }

        try {
            if (copyResourceToFile(tmpFile, resources, id)) {
                return mapFileToBuffer(tmpFile);
            }
            return null;
        } finally {
            // Regardless of whether we were successful in creating the File or not, remove it.
            tmpFile.delete();
        }
    }

    /**
     * Deletes contents of the given file, then copies the contents of the given resource into the
     * file.
     *
     * @return true if all the contents were copied, or false if there was an error.
     */
    public static boolean copyResourceToFile(File file, Resources res, int id) {
        InputStream is = null;
        try {
            is = res.openRawResource(id);
            return copyStreamToFile(file, is);
        } finally {
            closeQuietly(is);
        }
    }

    /**
     * Deletes contents of the given file, then copies the contents of the given stream into the
     * file.
     *
     * @return true if all the contents were copied, or false if there was an error.
     */
    public static boolean copyStreamToFile(File file, InputStream in) {
        StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file, false);
            byte[] buffer = new byte[1024];
            int readLen;
            while ((readLen = in.read(buffer)) != -1) {
                out.write(buffer, 0, readLen);
            }
            return true;
        } catch (IOException e) {
            Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " +
                    e.getMessage());
            return false;
        } finally {
            closeQuietly(out);
            StrictMode.setThreadPolicy(old);
        }
    }
}
