package com.fendavan.sdk.http;

/**
 * Result of a call: success with the parsed body, failure otherwise. Called on a worker thread.
 */
public interface Callback<S, F> {

    void success(S result);

    void failure(F error);
}
