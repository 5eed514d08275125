package com.fendavan.sdk.http.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The RokoMobi service translates your interfaces with annotated methods into REST-compliant calls.
 *
 * The value of the GET annotation specifies the method in the resource tree you want to address
 * and can include an arbitrary number of path variables such as {@code /profile/{email}}
 *
 * Below is an example that addresses
 * http://{serverAddress}/profile/{email}?orderBy={orderBy}
 *
 * {@code
 *
 * interface Info {
 *     @GET("/profile/{email}")
 *     InfoResponse loadInfo(@Path("email") String email, @Query("orderBy") String order);
 * }
 *
 * }
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Path {
    /**
     * Name of the path variable, without braces, that this parameter's value replaces. For
     * example, "email" fills {email} in "/profile/{email}".
     */
    String value();
}
