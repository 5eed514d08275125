/*
 * Sends every SDK HTTP request through one shared thread pool and turns annotated interfaces into
 * request objects. The verb methods and Call.subscribe all end in request, which may wrap the
 * callback, adds the query with withQuery, sends with send, and picks success or failure from the
 * status code. The two static hooks are shared by every request: request reads the wrapper when it
 * is called, and send reads the headers applier when the worker runs. A request made before either
 * hook is set goes without it. client builds a proxy whose methods only build Call objects, and
 * nothing is sent until a call is subscribed.
 */
package com.fendavan.sdk.http;

import com.google.gson.Gson;
import com.fendavan.sdk.http.annotations.Body;
import com.fendavan.sdk.http.annotations.DELETE;
import com.fendavan.sdk.http.annotations.GET;
import com.fendavan.sdk.http.annotations.POST;
import com.fendavan.sdk.http.annotations.PUT;
import com.fendavan.sdk.http.annotations.Path;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP for the SDK. Every request returns at once and runs on a worker thread; its callback (may be
 * null) is called there: success for a 2xx answer, failure for any other answer, or with code 0
 * and the error message when no answer came. URLs arrive complete; params (may be null) are added
 * as query parameters; bodies are JSON text sent as UTF-8.
 */
public class RokoHttp {

    /**
     * A cached pool has no thread limit: each request that finds no idle thread gets a new one,
     * and idle threads are reused.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Read by send on the worker thread for every request. While it is null, no headers at all are
     * set, not even Content-Type.
     */
    private static RokoHeadersApplier headersApplier;
    /**
     * Read by request on the caller's thread. While it is null, callbacks go unwrapped.
     */
    private static RokoRequestWrapper requestWrapper;

    public static void setHeadersApplier(RokoHeadersApplier applier) {
        headersApplier = applier;
    }

    public static void setRequestWrapper(RokoRequestWrapper wrapper) {
        requestWrapper = wrapper;
    }

    public static void GET(String url, ResponseCallback callback) {
        GET(url, null, callback);
    }

    public static void GET(String url, Map<String, ?> params, ResponseCallback callback) {
        request("GET", url, params, null, callback, true);
    }

    public static void POST(String url, String body, ResponseCallback callback) {
        POST(url, null, body, callback);
    }

    public static void POST(String url, Map<String, ?> params, String body, ResponseCallback callback) {
        POST(url, params, body, callback, true);
    }

    /**
     * @param wrap false to leave the request out of the installed RokoRequestWrapper
     */
    public static void POST(String url, Map<String, ?> params, String body, ResponseCallback callback, boolean wrap) {
        request("POST", url, params, body, callback, wrap);
    }

    public static void PUT(String url, Map<String, ?> params, String body, ResponseCallback callback) {
        request("PUT", url, params, body, callback, true);
    }

    public static void DELETE(String url, Map<String, ?> params, ResponseCallback callback) {
        request("DELETE", url, params, null, callback, true);
    }

    /**
     * A client for an interface whose methods carry @GET/@POST/@PUT/@DELETE paths (appended to
     * baseUrl) with {name} placeholders filled from @Path parameters, an optional @Body parameter
     * (sent as JSON) and the return type Call&lt;S, Response&gt;: a call parses the 2xx body into S.
     */
    @SuppressWarnings("unchecked")
    public static <T> T client(final String baseUrl, Class<T> service) {
        // The proxy only builds Call objects. The HTTP method, path and body come from each
        // method's annotations on every invocation.
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                // Object methods such as toString, equals and hashCode run on the handler itself
                // and never go over HTTP.
                if (m.getDeclaringClass() == Object.class) {
                    return m.invoke(this, args);
                }
                String method;
                String path;
                // The checks run in a fixed order and the first annotation found wins. A method
                // with none throws when it is invoked, not when the client is created.
                if (m.isAnnotationPresent(GET.class)) {
                    method = "GET";
                    path = m.getAnnotation(GET.class).value();
                } else if (m.isAnnotationPresent(POST.class)) {
                    method = "POST";
                    path = m.getAnnotation(POST.class).value();
                } else if (m.isAnnotationPresent(PUT.class)) {
                    method = "PUT";
                    path = m.getAnnotation(PUT.class).value();
                } else if (m.isAnnotationPresent(DELETE.class)) {
                    method = "DELETE";
                    path = m.getAnnotation(DELETE.class).value();
                } else {
                    throw new IllegalArgumentException(m.getName() + " has no HTTP method annotation");
                }
                // Stays null without a @Body parameter. If several parameters carry @Body, the
                // last one wins.
                String body = null;
                Annotation[][] annotations = m.getParameterAnnotations();
                for (int i = 0; i < annotations.length; i++) {
                    for (Annotation a : annotations[i]) {
                        if (a instanceof Path) {
                            // Example: path "/users/{id}" with @Path("id") argument "a b" becomes
                            // "/users/a%20b". A null argument becomes "null", and a placeholder
                            // with no matching @Path stays literal.
                            path = path.replace("{" + ((Path) a).value() + "}", encode(String.valueOf(args[i])));
                        } else if (a instanceof Body) {
                            // A String argument is sent as it is, so it must already be JSON. Any
                            // other object is serialized by Gson, which writes "null" for a null
                            // argument.
                            body = args[i] instanceof String ? (String) args[i] : new Gson().toJson(args[i]);
                        }
                    }
                }
                Type returnType = m.getGenericReturnType();
                // Call<S, Response> yields S as the parse target. A raw return type falls back to
                // Object.class, so Gson produces generic maps and lists.
                Type resultType = returnType instanceof ParameterizedType
                        ? ((ParameterizedType) returnType).getActualTypeArguments()[0] : Object.class;
                // The path is appended with no separator added: base ".../api" plus "/users" gives
                // ".../api/users".
                return new Call<Object, Object>(method, baseUrl + path, body, resultType);
            }
        });
    }

    static void request(final String method, final String url, final Map<String, ?> params, final String body,
                        ResponseCallback callback, boolean wrap) {
        // The wrapper is applied here, on the caller's thread, so RokoRequestWrapper captures the
        // session that is current when the request is issued, not when it runs.
        final ResponseCallback target = wrap && requestWrapper != null ? requestWrapper.wrap(callback) : callback;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // send turns every IOException into a code-0 Response, so this step does not throw
                // for network errors.
                Response response = send(method, withQuery(url, params), body);
                // A null callback still sends the request; only the result is dropped.
                if (target == null) {
                    return;
                }
                // Only 200 to 299 count as success. A code 0 (no answer) and any 3xx the
                // connection did not follow go to failure.
                if (response.code >= 200 && response.code < 300) {
                    target.success(response);
                } else {
                    target.failure(response);
                }
            }
        });
    }

    private static Response send(String method, String url, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            // Connection waits up to 15 s and each read up to 30 s. A timeout surfaces as an
            // IOException and so as code 0.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Headers are set before getOutputStream or getResponseCode, because request
            // properties cannot be changed once the connection is open.
            if (headersApplier != null) {
                headersApplier.apply(connection);
            }
            // Only POST and PUT write a body, so a body given with GET or DELETE is ignored. A
            // null body is sent as empty content of length 0.
            if ("POST".equals(method) || "PUT".equals(method)) {
                byte[] bytes = (body == null ? "" : body).getBytes("UTF-8");
                connection.setDoOutput(true);
                // A fixed length sends Content-Length and streams the bytes without buffering or
                // chunking.
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                out.write(bytes);
                out.close();
            }
            int code = connection.getResponseCode();
            // For codes of 400 and above, getInputStream throws, so the error stream is read
            // instead. It may be null, and read turns that into "".
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new Response(code, read(in));
        } catch (IOException e) {
            // String.valueOf gives the exception class and message, which becomes the body of the
            // code-0 Response.
            return new Response(0, String.valueOf(e));
        } finally {
            // Runs on every path, including after an exception, so the connection is always
            // released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        // A missing stream reads as "", which keeps Response.body non-null.
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        // Bytes are decoded as UTF-8 whatever charset the server declares.
        return out.toString("UTF-8");
    }

    private static String withQuery(String url, Map<String, ?> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        // Keeps any query the URL already has. Example: "/a?x=1" with {b: "c d"} gives
        // "/a?x=1&b=c%20d". Null values become "null", and parameters follow the map's iteration
        // order.
        char separator = url.indexOf('?') < 0 ? '?' : '&';
        for (Map.Entry<String, ?> e : params.entrySet()) {
            sb.append(separator).append(encode(e.getKey())).append('=').append(encode(String.valueOf(e.getValue())));
            separator = '&';
        }
        return sb.toString();
    }

    /**
     * Percent-encoding usable in a path segment as well as in a query (a space becomes %20).
     */
    private static String encode(String value) {
        try {
            // URLEncoder produces form encoding, where a space is "+". A literal plus is already
            // %2B, so swapping "+" for %20 is unambiguous: "a+b c" becomes "a%2Bb%20c".
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // Java platforms must support UTF-8, so in practice this does not happen.
            throw new IllegalStateException(e);
        }
    }
}
