// Stand-in for the gateway host: marks an intent the gateway refuses to run once the module is unlicensed and its trial over.
package com.garvozo.ignition.gateway.gan.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TrialPeriodProtected {
    String moduleId();
}
