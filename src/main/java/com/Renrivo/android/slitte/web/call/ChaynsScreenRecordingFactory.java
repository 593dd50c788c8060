/*
 * Runs at most one screen recording at a time for a web call. screencastCall starts or stops a
 * run: it asks for storage permission and then screen-capture consent, configures an HBRecorder
 * with an output file, and schedules a forced stop on the main looper. When the recorder reports
 * completion, background threads return the UI to the tab and site that were showing when
 * recording began. If an upload URL was given, they post the file as multipart form data, and they
 * delete the file unless it should stay in the gallery. syncInProgress guards the run flag,
 * recorder and file cache; syncCachedUrlBundle guards the current and snapshotted site bundles.
 * Paths that end a run call finishProgress.
 */
package com.Renrivo.android.slitte.web.call;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.format.DateFormat;

import com.Renrivo.android.chayns.calls.action.general.ScreencastCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.extensions.ActivityExtensionsKt;
import com.Renrivo.android.slitte.IntercomThreadActivity;
import com.Renrivo.android.slitte.NewPushPreferenceActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.SlittePreferenceActivity;
import com.Renrivo.android.slitte.WebActivity;
import com.Renrivo.android.slitte.data.model.ExternalUrlBundle;
import com.Renrivo.android.slitte.data.model.FileCache;
import com.Renrivo.android.slitte.data.model.ScreenRecordRequestStartCallback;
import com.Renrivo.android.slitte.events.OnSelectTapEvent;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.network.SlitteDataConnector;
import com.Renrivo.android.slitte.service.hbrecorder.HBRecorder;
import com.Renrivo.android.slitte.service.hbrecorder.HBRecorderListener;
import com.Renrivo.android.slitte.util.ServerSetting;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.renrivo.javaLogger.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChaynsScreenRecordingFactory {
    static final String TAG = ChaynsScreenRecordingFactory.class.getSimpleName();
    /**
     * Upper limit on one recording, in seconds; the delayed stop multiplies it by 1000, so 120
     * becomes 120000 ms.
     */
    private static final int maxRecordingDurationS = 120;
    /**
     * Lock used only by getInstance to create the shared instance lazily.
     */
    private static final Object syncInstance = new Object();
    private static ChaynsScreenRecordingFactory instance = null;
    /**
     * Multipart field name used when the caller passes a null or empty formParameterName.
     */
    private static final String defaultFormParameterName = "files";
    /**
     * Guards inProgress, hbRecorder and fileCache, which the caller thread, the main looper and
     * the upload thread all read or write.
     */
    final Object syncInProgress = new Object();
    private final Object syncCachedUrlBundle = new Object();
    /**
     * Snapshot of the site bundle and URL taken when a recording starts; completion compares it
     * with currentExternalUrlBundle to decide whether to reload the site.
     */
    private final ExternalUrlBundle lastExternalUrlBundle = new ExternalUrlBundle();
    /**
     * Kept up to date by the two setters below while the user browses; holds a null bundle when no
     * site view is registered.
     */
    private final ExternalUrlBundle currentExternalUrlBundle = new ExternalUrlBundle();
    /**
     * Created anew for each accepted recording and set back to null by finishProgress.
     */
    HBRecorder hbRecorder;
    /**
     * Set by configureOutputPath and read by the upload thread, which must use it before
     * finishProgress clears it.
     */
    private FileCache fileCache = null;
    /**
     * True from an accepted start request until finishProgress; while true, further start requests
     * are rejected.
     */
    private boolean inProgress = false;
    /**
     * Created lazily on the main looper and reused for every run; it carries only the max-duration
     * stop.
     */
    Handler stopRecordHandler = null;

    public ChaynsScreenRecordingFactory() {

    }

    /**
     * The lock makes the null check and the creation one step, so concurrent callers receive the
     * same object.
     */
    public static ChaynsScreenRecordingFactory getInstance() {
        synchronized (syncInstance) {
            if (instance == null) {
                instance = new ChaynsScreenRecordingFactory();
            }
        }
        return instance;
    }

    /**
     * Records the bundle of the site view now shown; the start path copies it into the snapshot
     * when recording begins in the first tapp.
     */
    public void setCurrentChaynsLocationWebview(Bundle bundle) {
        synchronized (syncCachedUrlBundle) {
            currentExternalUrlBundle.setBundle(bundle);
        }
    }

    /**
     * Records the URL now shown so completion can tell whether the user navigated away during
     * recording.
     */
    public void setCurrentVisitedUrl(String visitedUrl) {
        synchronized (syncCachedUrlBundle) {
            currentExternalUrlBundle.setUrl(visitedUrl);
        }
    }

    /**
     * Handles both directions of the call: start=false stops a running recording, start=true
     * begins the permission, consent and recording chain. All outcomes are reported through
     * callback as ScreencastCall results. saveInGallery, uploadUrl and formParameterName decide
     * what happens to the file after completion.
     */
    public void screencastCall(final SlitteActivity slitteActivity, final Callback<ScreencastCall.Result> callback, boolean start, final boolean saveInGallery, boolean microphoneEnabled, final String uploadUrl, final String formParameterName) {
        // Every outcome is delivered through the callback, so with none there is nothing to report
        // and the call does nothing.
        if (callback == null) {
            // nothing todo if callback is null
            return;
        }
        try {
            synchronized (syncInProgress) {
                // stopRecording returns true only if the recorder was busy. In that case FINISHED
                // is reported now and cleanup is left to HBRecorderOnComplete. Otherwise no
                // completion will follow, so the run is ended here.
                if (!start) { // stop recording
                    if (!stopRecording(callback)) {
                        callback.callback(new ScreencastCall.Result(ScreencastCall.Result.Status.STOPPED_RECORDING));
                        finishProgress(callback);
                    } else {
                        callback.callback(new ScreencastCall.Result(ScreencastCall.Result.Status.FINISHED));
                    }
                    return;
                } else { // start recording
                    // Check and set happen under the same lock, so of two concurrent start calls
                    // only one passes and the other gets RECORDER_ALREADY_RUNNING.
                    if (inProgress) {
                        callback.callback(new ScreencastCall.Result(ScreencastCall.Result.Status.RECORDER_ALREADY_RUNNING));
                        return;
                    }
                    inProgress = true;
                }
            }

            // Tab active at start, captured as a final value so the completion listener can switch
            // back to it later.
            final int lastBottomTabId = TabManager.getINSTANCE().getCurrentTappId();
            synchronized (syncCachedUrlBundle) {
                // A site snapshot is kept only when recording starts in the first tapp; elsewhere
                // it is reset, so completion sees a null bundle and will not reload a site.
                if (SlitteActivity.getFirstTappId() == lastBottomTabId) {
                    lastExternalUrlBundle.overrideWith(currentExternalUrlBundle);
                } else {
                    lastExternalUrlBundle.reset();
                }
            }

            // Base name of the video from the current time; "hh" is the 12-hour field, so 14:05:09
            // yields "02-05-09" in the name.
            String fileName = DateFormat.format("yyyy-MM-dd_hh-mm-ss", new Date()).toString();
            final HBRecorderListener hbRecorderListener = new HBRecorderListener() {
                @Override
                public void HBRecorderOnStart() {
                    callback.callback(new ScreencastCall.Result(ScreencastCall.Result.Status.STARTED_RECORDING));
                }

                @Override
                public void HBRecorderOnComplete() {
                    // VIDEO_SAVED_IN_GALLERY is sent before any upload or deletion, even when
                    // saveInGallery is false. The rest of the work runs on a new thread.
                    callback.callback(new ScreencastCall.Result(ScreencastCall.Result.Status.VIDEO_SAVED_IN_GALLERY));
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The recording has ended, so the pending max-duration stop is
                                // removed and cannot fire into a later run.
                                closeStopRecordHandler();
                                int currentTappId = TabManager.getINSTANCE().getCurrentTappId();
                                boolean reloadLastChaynsSite = false;
                                boolean closeChaynsSiteView = false;

                                // back to chayns tapp
                                if (currentTappId != lastBottomTabId) {
                                    // Switches back to the tab that was active at start if the
                                    // user left it during recording.
                                    slitteActivity.onSelectTabEvent(new OnSelectTapEvent(lastBottomTabId, null, OnSelectTapEvent.TapEventType.TAPPID, false));
                                }

                                // When any overlay activity was finished, the site reload or close
                                // is delayed by 1000 ms so those activities can go first.
                                int waitDurationForHistoryBackMs = ChaynsScreenRecordingFactory.closeAllPossibleActivities() ? 1000 : 0;
                                synchronized (syncCachedUrlBundle) {
                                    // Reload when a snapshot exists and the site id or URL has
                                    // since changed. Otherwise, if a site view is open now that
                                    // was not open at start, and both start and end are in the
                                    // first tapp, close it.
                                    if (lastExternalUrlBundle.getBundle() != null) { //  on chayns site
                                        if (lastExternalUrlBundle.siteIdChanged(currentExternalUrlBundle) || lastExternalUrlBundle.urlChanged(currentExternalUrlBundle)) {
                                            reloadLastChaynsSite = true;
                                        }
                                    } else if (currentExternalUrlBundle.getBundle() != null
                                            && SlitteActivity.getFirstTappId() == currentTappId
                                            && SlitteActivity.getFirstTappId() == lastBottomTabId) {
                                        closeChaynsSiteView = true;
                                    }
                                }

                                if (reloadLastChaynsSite || closeChaynsSiteView) {
                                    try {
                                        // prepare a looper for the current thread
                                        Looper.prepare();
                                        final boolean reloadSite = reloadLastChaynsSite;
                                        final boolean closeSite = closeChaynsSiteView;
                                        // The wait and the site action run on their own thread, so
                                        // the upload thread started after this block does not wait
                                        // for them.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    if (waitDurationForHistoryBackMs > 0) {
                                                        Thread.sleep(waitDurationForHistoryBackMs);
                                                    }
                                                    if (reloadSite) {
                                                        slitteActivity.createChaynsSiteView(lastExternalUrlBundle.getBundle());
                                                    } else if (closeSite) {
                                                        slitteActivity.closeChaynsSiteView();
                                                    }
                                                } catch (Exception e) {
                                                    Log.w(TAG, e, "failed reload last site tapp");
                                                }
                                            }
                                        }).start();
                                    } catch (Exception e) {
                                        Log.w(TAG, e, "failed to go back to externalUrl");
                                    }
                                }
                            } catch (Exception e) {
                                Log.w(TAG, e, "failed to go back to previous tapp");
                            }

                            // upload
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Without an upload URL or a configured file there is
                                        // nothing to send, and control goes straight to the
                                        // cleanup in finally.
                                        if (!isNullOrEmpty(uploadUrl) && fileCache != null) {
                                            ArrayList<JsonObject> arrayList = uploadRecordToServer(uploadUrl, formParameterName, fileCache.getFileName());
                                            // A null parse result, such as from an empty response
                                            // body, produces no UPLOADED_SUCCESSFULLY callback,
                                            // but cleanup still runs.
                                            if (arrayList != null) {
                                                callback.callback(new ScreencastCall.Result(ScreencastCall.Result.Status.UPLOADED_SUCCESSFULLY, null, arrayList));
                                            }
                                        }
                                    } catch (Exception e) {
                                        Log.w(TAG, e, "failed to upload screenRecord");
                                        callback.callback(new ScreencastCall.Result(ScreencastCall.Result.Status.FAILED_UPLOADING, e.getMessage()));
                                    } finally {
                                        // Deletion must come before finishProgress, because
                                        // finishProgress sets fileCache to null.
                                        if (!saveInGallery && fileCache != null) {
                                            fileCache.delete();
                                        }
                                        finishProgress(callback);
                                    }
                                }
                            }).start();
                        }
                    }).start();
                }

                @Override
                public void HBRecorderOnError(int errorCode, String reason) {
                    // Recorder errors end the run immediately, with the error code and reason
                    // passed back in the message.
                    callback.callback(new ScreencastCall.Result(ScreencastCall.Result.Status.FAILED_START_RECORDING, "errorCode: " + errorCode + ", reason: " + reason));
                    finishProgress(callback);
                }
            };

            // Storage permission comes first; the lambda returns null to satisfy the callback's
            // return type.
            ActivityExtensionsKt.requestStoragePermission(slitteActivity, success -> {
                try {
                    if (success) {
                        // Only after storage access is granted is the system screen-capture
                        // consent requested; its result arrives in onResult.
                        slitteActivity.requestScreenRecordingStart(new ScreenRecordRequestStartCallback() {
                            @Override
                            public void onResult(int resultCode, Intent data) {
                                try {
                                    if (resultCode == Activity.RESULT_OK) {
                                        // start recording
                                        synchronized (syncInProgress) {
                                            hbRecorder = new HBRecorder(slitteActivity, hbRecorderListener);
                                            hbRecorder.isAudioEnabled(false);
                                            try {
                                                // A failed output setup, such as a null MediaStore
                                                // URI, is reported as FAILED_GALLERY_ACCESS, and the
                                                // run is ended before recording starts.
                                                configureOutputPath(hbRecorder, fileName, saveInGallery);
                                            } catch (Exception e) {
                                                Log.w(TAG, e, "failed to configureOutputPath");
                                                callback.callback(new ScreencastCall.Result(ScreencastCall.Result.Status.FAILED_GALLERY_ACCESS));
                                                finishProgress(callback);
                                                return;
                                            }
                                            hbRecorder.setNotificationSmallIcon(R.drawable.once_red);
                                            hbRecorder.setNotificationTitle(SlitteApp.Companion.getAppContext().getString(R.string.screen_recording_notification_title));
                                            hbRecorder.setNotificationDescription(SlitteApp.Companion.getAppContext().getString(R.string.screen_recording_notification_text));
                                            hbRecorder.setNotificationButtonText(SlitteApp.Companion.getAppContext().getString(R.string.screen_recording_notification_stop_recording_button));
                                            hbRecorder.startScreenRecording(data, resultCode, slitteActivity);

                                            // The handler is bound to the main looper once and
                                            // kept for later runs.
                                            if (stopRecordHandler == null) {
                                                stopRecordHandler = new Handler(Looper.getMainLooper());
                                            }
                                            // Forces a stop after maxRecordingDurationS. If the
                                            // recorder was busy, its completion listener finishes
                                            // the run; if not, the run is ended here. The
                                            // completion listener and finishProgress remove this
                                            // callback when the run ends earlier.
                                            stopRecordHandler.postDelayed(() -> {
                                                if (!stopRecording(callback)) {
                                                    callback.callback(new ScreencastCall.Result(ScreencastCall.Result.Status.STOPPED_RECORDING));
                                                    finishProgress(callback);
                                                }
                                            }, maxRecordingDurationS * 1000);
                                        }
                                    } else {
                                        // A consent result other than RESULT_OK, such as the user
                                        // cancelling the system dialog, is reported as
                                        // FAILED_GALLERY_ACCESS.
                                        Log.w(TAG, "permission not granted for capturing screen");
                                        callback.callback(new ScreencastCall.Result(ScreencastCall.Result.Status.FAILED_GALLERY_ACCESS));
                                        finishProgress(callback);
                                    }
                                } catch (Exception e) {
                                    Log.w(TAG, e, "failed to start screen recording (2)");
                                    callback.callback(new ScreencastCall.Result(ScreencastCall.Result.Status.FAILED_START_RECORDING));
                                    finishProgress(callback);
                                }
                            }
                        });
                    } else {
                        callback.callback(new ScreencastCall.Result(ScreencastCall.Result.Status.FAILED_GALLERY_ACCESS));
                        finishProgress(callback);
                    }
                } catch (Exception e) {
                    Log.w(TAG, e, "failed to start screen recording (1)");
                    callback.callback(new ScreencastCall.Result(ScreencastCall.Result.Status.FAILED_START_RECORDING));
                    finishProgress(callback);
                }
                return null;
            });
        } catch (Exception e) {
            Log.w(TAG, e, "failed to start screen recording (0)");
            callback.callback(new ScreencastCall.Result(ScreencastCall.Result.Status.FAILED_START_RECORDING));
            finishProgress(callback);
        }
    }

    /**
     * Finishes each overlay activity that currently has a live instance and returns true if at
     * least one was finished. If an exception occurs partway through, it is logged and the result
     * reflects only the activities finished before it.
     */
    public static boolean closeAllPossibleActivities() {
        boolean closeChaynsSiteView = false;
        try {
            if (WebActivity.Companion.getInstance() != null) {
                WebActivity.Companion.getInstance().finish();
                closeChaynsSiteView = true;
            }
            if (NewPushPreferenceActivity.getInstance() != null) {
                NewPushPreferenceActivity.getInstance().finish();
                closeChaynsSiteView = true;
            }
            if (SlittePreferenceActivity.getPrefActivity() != null) {
                SlittePreferenceActivity.getPrefActivity().finish();
                closeChaynsSiteView = true;
            }
            if (IntercomThreadActivity.Companion.getInstance() != null) {
                IntercomThreadActivity.Companion.getInstance().finish();
                closeChaynsSiteView = true;
            }
        } catch (Exception e) {
            Log.w(TAG, e, "closeAllPossibleActivities");
        }
        return closeChaynsSiteView;
    }

    /**
     * Reads the busy state before stopping, so the result says whether a recording was actually
     * running. stopScreenRecording is called on any existing recorder, busy or not.
     */
    final boolean stopRecording(final Callback<ScreencastCall.Result> callback) {
        synchronized (syncInProgress) {
            boolean recorderRunning = hbRecorder != null && hbRecorder.isBusyRecording();
            if (hbRecorder != null) {
                hbRecorder.stopScreenRecording();
            }
            return recorderRunning;
        }
    }

    /**
     * Ends a run: it clears the run flag, recorder and file reference, removes the pending forced
     * stop, and reports FINISHED while still holding the lock.
     */
    final void finishProgress(final Callback<ScreencastCall.Result> callback) {
        synchronized (syncInProgress) {
            inProgress = false;
            hbRecorder = null;
            fileCache = null;
            closeStopRecordHandler();
            callback.callback(new ScreencastCall.Result(ScreencastCall.Result.Status.FINISHED));
        }
    }

    /**
     * Removes every pending callback and message on the handler but keeps the handler for the next
     * run.
     */
    private void closeStopRecordHandler() {
        if (stopRecordHandler != null) {
            stopRecordHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Chooses the output location for the recorder and records it in fileCache for the later
     * upload or deletion. For a base name "rec", both branches record the display name "rec.mp4".
     */
    final void configureOutputPath(HBRecorder hbRecorder, String fileName, boolean saveInGallery) throws Exception {
        String videoName = fileName + ".mp4";
        // From Android Q on, the video is written through a MediaStore entry in the Movies
        // collection rather than a direct file path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            hbRecorder.setFileName(videoName);
            Context context = SlitteApp.Companion.getAppContext();
            ContentResolver resolver = context.getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES);
            Uri videoUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
            // A null URI means MediaStore created no entry; the exception makes the caller report
            // FAILED_GALLERY_ACCESS.
            if (videoUri != null) {
                hbRecorder.setOutputUri(videoUri);
                synchronized (syncInProgress) {
                    this.fileCache = new FileCache(videoName, videoUri);
                }
            } else {
                Log.w(TAG, "configureOutputPath failed, videoUri is null");
                throw new Exception("set videoUri failed, videoUri is null");
            }
        } else {
            // Before Q, the recorder receives the name without an extension and the public Movies
            // directory as its path. For "rec", fileCache records the path "<Movies>/rec.mp4".
            hbRecorder.setFileName(fileName);
            // Concatenating with an empty string turns the directory File into its path string.
            String videoPath = "" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            hbRecorder.setOutputPath(videoPath);
            String filePath = videoPath + "/" + videoName;
            synchronized (syncInProgress) {
                this.fileCache = new FileCache(videoName, filePath);
            }
        }
    }

    /**
     * Waits one second, then streams the file from fileCache as a single multipart part. A non-2xx
     * status throws; otherwise the response body is parsed as a JSON array of objects.
     */
    private ArrayList<JsonObject> uploadRecordToServer(String url, final String formParameterName, String fileName) throws Exception {
        Thread.sleep(1000);
        FileInputStream fileInputStream = fileCache.getScreenRecordFileStream();
        if (fileInputStream == null) {
            throw new Exception("fileInputStream is null");
        }

        URL obj;
        DataOutputStream wr = null;
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        // Boundary that separates the parts. Each part starts with "--" plus the boundary, and the
        // body ends with "--" plus the boundary plus "--".
        String boundary = "*****";
        int bytesRead, bytesAvailable, bufferSize;
        byte[] buffer;
        int maxBufferSize = 1024 * 1024;
        HttpURLConnection conn = null;
        try {
            obj = new URL(ServerSetting.url(url));
            conn = (HttpURLConnection) obj.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            // The bearer token is attached only when the target is the app's own backend.
            if (SlitteDataConnector.isOwnBackend(url)) {
                conn.setRequestProperty("Authorization", "Bearer " + LoginManager.Companion.getInstance().getCurrentToken());
            }
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(twoHyphens + boundary + lineEnd);
            // Part header; with no field name given and a file named "rec.mp4" it reads:
            // name="files";filename="rec.mp4".
            wr.writeBytes("Content-Disposition: form-data; name=\"" + (!isNullOrEmpty(formParameterName) ? formParameterName : defaultFormParameterName)
                    + "\";" + "filename=\""
                    + fileName + "\"" + lineEnd);
            wr.writeBytes(lineEnd);
            // Each chunk is min(available, 1 MiB), and the buffer is sized by the first chunk. A
            // 2.5 MiB file is read as 1 MiB, 1 MiB and 0.5 MiB. A read of length zero returns 0
            // and ends the loop, so a stream reporting 0 available at first sends an empty part.
            bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
            buffer = new byte[bufferSize];
            bytesRead = fileInputStream.read(buffer, 0, bufferSize);

            while (bytesRead > 0) {
                wr.write(buffer, 0, bytesRead);
                bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }
            wr.writeBytes(lineEnd);
            wr.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            // Asking for the response code completes the request. A status outside 200 to 299,
            // such as 404, throws before the body is read.
            int serverResponseCode = conn.getResponseCode();
            String serverResponseMessage = conn.getResponseMessage();
            Log.d(TAG, "Upload file to server, HTTP Response is : " + serverResponseMessage + ": " + serverResponseCode);
            wr.flush();
            if (serverResponseCode < 200 || serverResponseCode >= 300) {
                throw new Exception("upload status not ok; httpStatus: " + serverResponseCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                fileInputStream.close();
            } catch (Exception e) {
                Log.w(TAG, e, "failed to close file stream");
            }
            if (wr != null) {
                try {
                    wr.close();
                } catch (Exception e) {
                    Log.w(TAG, e, "failed to close DataOutputStream");
                }
            }
        }

        if (conn == null) {
            throw new Exception("HttpURLConnection is null");
        } else { // get response
            BufferedReader reader = null;
            try {
                // Lines are joined without separators before parsing, which JSON tolerates; an
                // empty body makes Gson return null.
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                String response = sb.toString();
                return new Gson().fromJson(response, new TypeToken<List<JsonObject>>() {
                }.getType());
            } catch (Exception e) {
                Log.w(TAG, e, "io error: " + e.getMessage());
                throw e;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                        Log.w(TAG, e, "failed to close BufferedReader");
                    }
                }
            }
        }
    }

    /**
     * Treats null and "" alike; a string of only spaces counts as non-empty.
     */
    private static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
