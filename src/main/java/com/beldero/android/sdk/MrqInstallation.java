/*
 * Caches the installation id in a static field guarded by the class lock, so the file is read at
 * most once per process after a success. The first call creates the file with a random UUID string
 * if it is absent, then reads it back, so the value returned is what is on disk.
 */
package com.beldero.android.sdk;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * <p>
 * Identifies this installation of the app: a random id is made on first use and kept in a file in
 * the app's files dir, so every later call, in this run or a later one, returns the same id.
 * </p>
 * 
 */
class MrqInstallation {

    private static final String TAG = "MrqInstallation";

    private static final String INSTALLATION = "MRQ_INSTALLATION";

    private static String id;

    /**
     * @return the installation id, or null when no context is given or the file can't be used
     */
    public static synchronized String id(Context context) {
        // Without a context there is no files dir to use, and the cache is left untouched.
        if (context == null) {
            return null;
        }
        // On an IOException the error is logged and id stays null, so the next call tries the file
        // again.
        if (id == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!installation.exists()) {
                    writeInstallationFile(installation);
                }
                id = readInstallationFile(installation);
            } catch (IOException e) {
                Log.e(TAG, "unable to read or write " + installation, e);
            }
        }
        return id;
    }

    private static String readInstallationFile(File installation) throws IOException {
        // The buffer is sized from the file length, and readFully fills it exactly or throws; a
        // UUID string is 36 ASCII characters, so a file written here is 36 bytes.
        byte[] bytes = new byte[(int) installation.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(installation));
        try {
            in.readFully(bytes);
            return new String(bytes, "UTF-8");
        } finally {
            // Closed in finally, so the stream is released even when reading throws.
            in.close();
        }
    }

    private static void writeInstallationFile(File installation) throws IOException {
        OutputStream out = new FileOutputStream(installation);
        try {
            // UUID.toString() gives 36 characters: 32 hex digits in groups of 8-4-4-4-12 joined by
            // hyphens.
            out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
