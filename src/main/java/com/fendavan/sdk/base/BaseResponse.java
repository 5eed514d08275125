package com.fendavan.sdk.base;

import java.io.Serializable;

/**
 * Envelope of every API response. Subclasses declare their own data field.
 */
public class BaseResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    public String apiStatusCode;

    @Override
    public String toString() {
        return "apiStatusCode: " + apiStatusCode;
    }
}
