package com.fendavan.sdk.http;

/**
 * Result of a RokoHttp request: success for a 2xx answer, failure for any other answer or none.
 * Called on a worker thread.
 */
public interface ResponseCallback extends Callback<Response, Response> {
}
