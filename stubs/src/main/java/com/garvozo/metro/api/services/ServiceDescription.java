// Stand-in for the gateway host: describes a remote service interface or one of its methods.
package com.garvozo.metro.api.services;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface ServiceDescription {
    String name() default "";

    String description() default "";
}
