package com.fendavan.sdk.base;

/**
 * Envelope of command results (set user, login, link creation). Subclasses declare their own data
 * field.
 */
public class BasicResult extends BaseResponse {

    private static final long serialVersionUID = 1L;

    /**
     * Status the API answers for a command that succeeded.
     */
    private static final String STATUS_SUCCESS = "SUCCESS";

    public boolean isSuccess() {
        return STATUS_SUCCESS.equals(apiStatusCode);
    }
}
