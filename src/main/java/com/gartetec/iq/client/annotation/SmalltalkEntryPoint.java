package com.gartetec.iq.client.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Methods in the client library, which correspond
 * to methods in the Smalltalk version of the client library must be annotated with this annotation
 * So we make the entry points - the receiving ends of JNI - clearly visible.
 * API users will not need this annotation
 */
@Documented
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.METHOD)
public @interface SmalltalkEntryPoint {
  
}
