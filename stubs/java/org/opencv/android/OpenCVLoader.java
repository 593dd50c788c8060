// Stand-in for org.opencv.android.OpenCVLoader of the OpenCV Android SDK. The org.opencv.* classes and their Linux
// natives (x86, Arm) come from org.bytedeco:opencv(-platform); JavaCPP's Loader unpacks and loads the natives.
// There is no OpenCV Manager app on this host, so the asynchronous path reports INIT_FAILED. A JVM binds a native
// library to the first class loader that loads it; Robolectric runs each configuration in a class loader of its own,
// so a later one loads a copy of the library under another name (as JavaCPP does for its own libraries).
package org.opencv.android;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;
import org.opencv.core.Core;

public class OpenCVLoader {
    /** Loads the natives packaged with the program; false when they can't be loaded. */
    public static boolean initDebug() {
        try {
            File jni = new File(Loader.load(opencv_java.class));
            try {
                Core.getVersionString();
            } catch (UnsatisfiedLinkError boundElsewhere) {
                File lib = new File(jni.getParentFile(), System.mapLibraryName("opencv_java"));
                File copy = File.createTempFile("opencv_java", ".so", lib.getParentFile());
                copy.deleteOnExit();
                Files.copy(lib.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                System.load(copy.getPath());
            }
            return true;
        } catch (Throwable e) {
            Log.e("OpenCVLoader", "OpenCV natives not loaded", e);
            return false;
        }
    }

    public static boolean initAsync(String version, Context appContext, LoaderCallbackInterface callback) {
        callback.onManagerConnected(LoaderCallbackInterface.INIT_FAILED);
        return false;
    }
}
