// Stand-in for ARCore (com.google.ar:core, not served; the AR device): only the members the app calls.
package com.google.ar.core;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;

import com.google.ar.core.exceptions.NotYetAvailableException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** One camera frame of a session. */
public final class Frame {
    private final Bitmap camera;
    private final List<AugmentedImage> images = new ArrayList<>();

    Frame(Bitmap camera, AugmentedImageDatabase db, String[] imagesInView) {
        this.camera = camera;
        for (String name : imagesInView) {
            int index = db == null ? -1 : db.indexOf(name);
            if (index >= 0) images.add(new AugmentedImage(name, index, new Pose(new float[] {0, 0, -0.5f}, new float[] {0, 0, 0, 1})));
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Trackable> Collection<T> getUpdatedTrackables(Class<T> type) {
        return type == AugmentedImage.class ? (Collection<T>) new ArrayList<>(images) : new ArrayList<>();
    }

    /** The camera picture as a YUV_420_888 image (luminance plane, neutral chroma). */
    public Image acquireCameraImage() {
        if (camera == null) throw new NotYetAvailableException("no camera image");
        int w = camera.getWidth(), h = camera.getHeight();
        int[] argb = new int[w * h];
        camera.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] y = new byte[w * h];
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            y[i] = (byte) ((((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000);
        }
        byte[] chroma = new byte[((w + 1) / 2) * ((h + 1) / 2)];
        java.util.Arrays.fill(chroma, (byte) 128);
        Image.Plane[] planes = {plane(y, w), plane(chroma, (w + 1) / 2), plane(chroma, (w + 1) / 2)};
        return new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return w; }
            @Override public int getHeight() { return h; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return planes; }
            @Override public void close() { }
        };
    }

    private static Image.Plane plane(byte[] bytes, int rowStride) {
        return new Image.Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return 1; }
            @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(bytes); }
        };
    }
}
