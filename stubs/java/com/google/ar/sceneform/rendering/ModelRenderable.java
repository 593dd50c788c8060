// Stand-in for Sceneform (com.google.ar.sceneform:*, not served; the 3D renderer): only the members the app calls; nothing is drawn.
// Loading reads the model file (a GLB must start with the glTF magic); the same registry id gives the same model.
package com.google.ar.sceneform.rendering;

import android.content.Context;
import android.net.Uri;

import com.google.ar.sceneform.assets.RenderableSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public class ModelRenderable extends Renderable {
    private static final Map<Object, ModelRenderable> REGISTRY = new ConcurrentHashMap<>();

    private ModelRenderable(Uri source, float scale) {
        super(source, scale);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Uri uri;
        private float scale = 1f;
        private boolean glb;
        private Object registryId;

        public Builder setSource(Context context, RenderableSource source) {
            uri = source.getUri();
            scale = source.getScale();
            glb = source.getType() == RenderableSource.SourceType.GLB;
            return this;
        }

        public Builder setSource(Context context, Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder setRegistryId(Object id) {
            registryId = id;
            return this;
        }

        public CompletableFuture<ModelRenderable> build() {
            CompletableFuture<ModelRenderable> future = new CompletableFuture<>();
            ModelRenderable known = registryId == null ? null : REGISTRY.get(registryId);
            if (known != null) return CompletableFuture.completedFuture(known);
            File file = new File(uri.getPath());
            try (InputStream in = new FileInputStream(file)) {
                byte[] magic = new byte[4];
                if (in.read(magic) != 4 || (glb && !"glTF".equals(new String(magic, "US-ASCII")))) {
                    throw new IOException("not a model: " + file);
                }
                ModelRenderable model = new ModelRenderable(uri, scale);
                if (registryId != null) REGISTRY.put(registryId, model);
                future.complete(model);
            } catch (IOException e) {
                future.completeExceptionally(e);
            }
            return future;
        }
    }
}
