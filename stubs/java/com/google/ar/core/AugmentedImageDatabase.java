// Stand-in for ARCore (com.google.ar:core, not served; the AR device): only the members the app calls.
package com.google.ar.core;

import android.graphics.Bitmap;

import com.google.ar.core.exceptions.ImageInsufficientQualityException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The named reference images a session tracks. Serialized as one name a line. */
public final class AugmentedImageDatabase {
    private final List<String> names = new ArrayList<>();

    public AugmentedImageDatabase(Session session) {
    }

    public int addImage(String name, Bitmap image) {
        if (image == null || image.getWidth() == 0 || image.getHeight() == 0) {
            throw new ImageInsufficientQualityException("no image for " + name);
        }
        names.add(name);
        return names.size() - 1;
    }

    public int getNumImages() { return names.size(); }

    int indexOf(String name) { return names.indexOf(name); }

    public void serialize(OutputStream out) throws IOException {
        for (String n : names) out.write((n + "\n").getBytes(StandardCharsets.UTF_8));
    }
}
