package com.Renrivo.android.slitte.data.model;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.Renrivo.android.slitte.SlitteApp;

import java.io.File;
import java.io.FileInputStream;

/** A recorded file: a media store entry (uri) or a file path, under its file name. */
public class FileCache {
    private final String fileName;
    private final Uri uri;
    private final String path;

    public FileCache(String fileName, Uri uri) {
        this.fileName = fileName;
        this.uri = uri;
        this.path = null;
    }

    public FileCache(String fileName, String path) {
        this.fileName = fileName;
        this.uri = null;
        this.path = path;
    }

    public String getFileName() {
        return fileName;
    }

    /** The file to read, or null when it can't be opened. */
    public FileInputStream getScreenRecordFileStream() {
        try {
            if (uri != null) {
                ParcelFileDescriptor descriptor = SlitteApp.Companion.getAppContext().getContentResolver().openFileDescriptor(uri, "r");
                return descriptor == null ? null : new ParcelFileDescriptor.AutoCloseInputStream(descriptor);
            }
            return new FileInputStream(path);
        } catch (Exception e) {
            return null;
        }
    }

    public void delete() {
        if (uri != null) {
            SlitteApp.Companion.getAppContext().getContentResolver().delete(uri, null, null);
        } else {
            new File(path).delete();
        }
    }
}
