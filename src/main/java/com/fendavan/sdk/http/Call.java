package com.fendavan.sdk.http;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * One request of a RokoHttp.client interface. Nothing is sent until subscribe; a null callback
 * still sends it. A 2xx body is parsed into S; any other answer, or a body that cannot be parsed,
 * goes to failure with the Response.
 */
public class Call<S, F> {

    private final String method;
    private final String url;
    private final String body;
    private final Type resultType;

    Call(String method, String url, String body, Type resultType) {
        this.method = method;
        this.url = url;
        this.body = body;
        this.resultType = resultType;
    }

    @SuppressWarnings("unchecked")
    public void subscribe(final Callback<S, F> callback) {
        RokoHttp.request(method, url, null, body, new ResponseCallback() {
            @Override
            public void success(Response response) {
                if (callback == null) {
                    return;
                }
                S result;
                try {
                    result = new Gson().fromJson(response.body, resultType);
                } catch (RuntimeException e) {
                    callback.failure((F) response);
                    return;
                }
                callback.success(result);
            }

            @Override
            public void failure(Response response) {
                if (callback != null) {
                    callback.failure((F) response);
                }
            }
        }, true);
    }
}
