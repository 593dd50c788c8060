// Stand-in for ARCore (com.google.ar:core, not served; the AR device): only the members the app calls.
package com.google.ar.core.exceptions;

/** No camera image for this frame yet. */
public class NotYetAvailableException extends RuntimeException {
    public NotYetAvailableException(String message) {
        super(message);
    }
}
