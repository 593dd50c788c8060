// Stand-in for org.opencv.android.LoaderCallbackInterface of the OpenCV Android SDK (the org.opencv.* API comes
// from org.bytedeco:opencv, which has no Android loader): the status codes the loader reports.
package org.opencv.android;

public interface LoaderCallbackInterface {
    int SUCCESS = 0;
    int INIT_FAILED = 0xff;

    void onManagerConnected(int status);
}
