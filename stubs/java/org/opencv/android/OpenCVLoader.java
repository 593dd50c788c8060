// Stand-in for org.opencv.android.OpenCVLoader of the OpenCV Android SDK. The org.opencv.* classes and their Linux
// natives (x86, Arm) come from org.bytedeco:opencv(-platform); JavaCPP's Loader unpacks and loads the natives.
// There is no OpenCV Manager app on this host, so the asynchronous path reports INIT_FAILED.
package org.opencv.android;

import android.content.Context;
import android.util.Log;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;

public class OpenCVLoader {
    /** Loads the natives packaged with the program; false when they can't be loaded. */
    public static boolean initDebug() {
        try {
            Loader.load(opencv_java.class);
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
