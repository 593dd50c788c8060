package com.Renrivo.android.slitte.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/** The app's files: images under the app's files folder, one subfolder a type, and the path of a picked file. */
public final class FileManager {
    public enum eImageTypes { CameraPicture, chaynsPseudoQR }

    private FileManager() {
    }

    public static String getImagePath(Context context, eImageTypes type, String name) {
        if (context == null) return null;
        File dir = new File(context.getFilesDir(), type.name());
        dir.mkdirs();
        return new File(dir, name).getAbsolutePath();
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
