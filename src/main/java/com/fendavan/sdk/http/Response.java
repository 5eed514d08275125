package com.fendavan.sdk.http;

/**
 * Outcome of one HTTP request: the status code (0 when no answer came) and the body as text (the
 * error message when no answer came; never null).
 */
public class Response {

    public int code;

    public String body;

    public Response(int code, String body) {
        this.code = code;
        this.body = body;
    }

    @Override
    public String toString() {
        return "Response{code=" + code + ", body=" + body + "}";
    }
}
