// Stand-in for ARCore (com.google.ar:core, not served; the AR device): only the members the app calls.
package com.google.ar.core.exceptions;

/** A reference image that can't be tracked. */
public class ImageInsufficientQualityException extends RuntimeException {
    public ImageInsufficientQualityException(String message) {
        super(message);
    }
}
