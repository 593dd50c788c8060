package com.Renrivo.android.slitte.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's own image files: one folder for each kind of image under the app's files directory. Paths are
 * handed around as strings.
 */
public final class FileManager {

    public enum eImageTypes {
        CameraPicture, chaynsPseudoQR
    }

    private FileManager() {
    }

    /** The path of the named image of this kind (its folder is made), or null without a context. */
    public static String getImagePath(Context context, eImageTypes type, String fileName) {
        if (context == null) return null;
        File dir = new File(context.getFilesDir(), "images/" + type.name());
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        return new File(dir, fileName).getPath();
    }

    public static boolean existsFile(String path) {
        return path != null && new File(path).isFile();
    }

    /** Writes the stream (and closes it) to the path, replacing what was there only once all is written. */
    public static boolean saveFile(String path, InputStream in) {
        if (path == null) return false;
        File target = new File(path);
        File part = new File(path + ".part");
        try (InputStream source = in; OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = source.read(buffer)) > 0; ) out.write(buffer, 0, n);
        } catch (IOException e) {
            part.delete();
            return false;
        }
        return part.renameTo(target);
    }

    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }

    /** A file URI's path, or the DATA column of a content URI. */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) return null;
        if ("file".equals(uri.getScheme())) return uri.getPath();
        if (context == null) return null;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
