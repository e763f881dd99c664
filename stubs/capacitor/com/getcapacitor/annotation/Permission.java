/*
 * Stand-in for Capacitor's Android runtime (com.getcapacitor.annotation.Permission): an alias and
 * the Android permission strings behind it.
 */
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
    /**
     * Unlike Capacitor's annotation, neither member has a default here, so every use must set
     * both.
     */
    String alias();

    String[] strings();
}
