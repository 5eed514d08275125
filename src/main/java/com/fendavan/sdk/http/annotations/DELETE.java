/*
 * Annotation kept at runtime for interface methods; its required value holds the DELETE request
 * path.
 */
package com.fendavan.sdk.http.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface DELETE {
    String value();
}
