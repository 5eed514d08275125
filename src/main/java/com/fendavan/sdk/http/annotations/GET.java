package com.fendavan.sdk.http.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The RokoMobi service translates your interfaces with annotated methods into REST-compliant calls.
 *
 * The value of the GET annotation specifies the method in the resource tree you want to address
 * and can include an arbitrary number of path variables.
 *
 * Below is an example that addresses
 * http://{serverURL}/profile/{email}?orderBy={orderBy}
 *
 * {@code
 *
 * interface Info {
 *     @GET("/profile/{email}")
 *     InfoResponse getInfo(@Path("email") String email, @Query("orderBy") String order);
 * }
 *
 * }
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface GET {
    // Defaults to empty, so @GET may be written without a path. RUNTIME retention lets the service
    // read it by reflection.
    String value() default "";
}
