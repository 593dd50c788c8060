// Stand-in for Sceneform (com.google.ar.sceneform:*, not served; the 3D renderer): only the members the app calls; nothing is drawn.
package com.google.ar.sceneform.assets;

import android.content.Context;
import android.net.Uri;

/** A glTF/GLB model file and the scale to load it at. */
public final class RenderableSource {
    public enum SourceType { GLTF2, GLB }

    private final Uri uri;
    private final SourceType type;
    private final float scale;

    private RenderableSource(Builder b) {
        uri = b.uri;
        type = b.type;
        scale = b.scale;
    }

    public Uri getUri() { return uri; }

    public SourceType getType() { return type; }

    public float getScale() { return scale; }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Uri uri;
        private SourceType type;
        private float scale = 1f;

        public Builder setSource(Context context, Uri uri, SourceType type) {
            this.uri = uri;
            this.type = type;
            return this;
        }

        public Builder setScale(float scale) {
            this.scale = scale;
            return this;
        }

        public RenderableSource build() {
            return new RenderableSource(this);
        }
    }
}
