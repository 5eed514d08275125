/*
 * Unchecked exception thrown when a share is shown or logged without a content id.
 */
package com.fendavan.sdk.share;

@SuppressWarnings("serial")
public class RokoNoContentIdException extends RuntimeException {

    public RokoNoContentIdException() {
        super();

    }

    public RokoNoContentIdException(String message) {
        super(message);
    }

}
