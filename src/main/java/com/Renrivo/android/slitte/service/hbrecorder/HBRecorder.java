package com.Renrivo.android.slitte.service.hbrecorder;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;

import androidx.core.content.ContextCompat;

import java.io.File;

/**
 * Records the screen into an MP4 file (or a media store entry): the media projection the user granted mirrors the
 * screen onto a virtual display whose surface a MediaRecorder encodes. The recording runs inside
 * {@link ScreenRecordService}, the foreground service Android requires for a media projection, whose notification
 * carries the title, text, icon and stop button set here.
 */
public class HBRecorder {
    static final int ERROR_START = 100;
    static final int ERROR_STOP = 101;
    /** The recorder whose recording the service runs. */
    static HBRecorder active;

    private final Context context;
    private final HBRecorderListener listener;
    private boolean audioEnabled;
    private String fileName;
    private String outputPath;
    private Uri outputUri;
    int notificationSmallIcon;
    String notificationTitle;
    String notificationDescription;
    String notificationButtonText;

    private Service service;
    private MediaProjection projection;
    private MediaRecorder recorder;
    private VirtualDisplay display;
    private ParcelFileDescriptor outputDescriptor;
    private boolean busy;

    public HBRecorder(Context context, HBRecorderListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public void isAudioEnabled(boolean enabled) {
        audioEnabled = enabled;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public void setOutputUri(Uri outputUri) {
        this.outputUri = outputUri;
    }

    public void setNotificationSmallIcon(int icon) {
        notificationSmallIcon = icon;
    }

    public void setNotificationTitle(String title) {
        notificationTitle = title;
    }

    public void setNotificationDescription(String description) {
        notificationDescription = description;
    }

    public void setNotificationButtonText(String text) {
        notificationButtonText = text;
    }

    public synchronized boolean isBusyRecording() {
        return busy;
    }

    /** Starts the recording service with the screen capture the user granted (resultCode and data of its intent). */
    public void startScreenRecording(Intent data, int resultCode, Activity activity) {
        active = this;
        ContextCompat.startForegroundService(activity, new Intent(activity, ScreenRecordService.class)
                .putExtra(ScreenRecordService.EXTRA_RESULT_CODE, resultCode)
                .putExtra(ScreenRecordService.EXTRA_DATA, data));
    }

    /** Runs in the service once it is in the foreground. */
    synchronized void record(Service service, int resultCode, Intent data) {
        this.service = service;
        try {
            MediaProjectionManager manager = (MediaProjectionManager) service.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            projection = data == null ? null : manager.getMediaProjection(resultCode, data);
            if (projection == null) {
                throw new IllegalStateException("screen capture not granted");
            }
            DisplayMetrics metrics = service.getResources().getDisplayMetrics();
            int width = metrics.widthPixels / 2 * 2;
            int height = metrics.heightPixels / 2 * 2;
            recorder = new MediaRecorder();
            if (audioEnabled) recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            if (outputUri != null) {
                outputDescriptor = context.getContentResolver().openFileDescriptor(outputUri, "rw");
                recorder.setOutputFile(outputDescriptor.getFileDescriptor());
            } else {
                recorder.setOutputFile(new File(outputPath, fileName + ".mp4").getPath());
            }
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            if (audioEnabled) recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setVideoSize(width, height);
            recorder.setVideoFrameRate(30);
            recorder.setVideoEncodingBitRate(5 * 1024 * 1024);
            recorder.prepare();
            // the user may end the projection from the system (Android 14 asks for this callback first)
            projection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    stopScreenRecording();
                }
            }, new Handler(Looper.getMainLooper()));
            display = projection.createVirtualDisplay("HBRecorder", width, height, metrics.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.getSurface(), null, null);
            recorder.start();
            busy = true;
        } catch (Exception e) {
            release();
            listener.HBRecorderOnError(ERROR_START, e.getMessage());
            return;
        }
        listener.HBRecorderOnStart();
    }

    public synchronized void stopScreenRecording() {
        boolean wasRecording = busy;
        busy = false;
        String failure = null;
        if (wasRecording) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                failure = "recording stopped without data: " + e.getMessage();
            }
        }
        release();
        if (failure != null) {
            listener.HBRecorderOnError(ERROR_STOP, failure);
        } else if (wasRecording) {
            listener.HBRecorderOnComplete();
        }
    }

    private void release() {
        if (display != null) display.release();
        if (recorder != null) recorder.release();
        MediaProjection ended = projection;
        display = null;
        recorder = null;
        projection = null;
        if (ended != null) ended.stop();
        if (outputDescriptor != null) {
            try {
                outputDescriptor.close();
            } catch (Exception ignored) {
            }
            outputDescriptor = null;
        }
        if (service != null) {
            service.stopForeground(true);
            service.stopSelf();
            service = null;
        }
        if (active == this) active = null;
    }
}
