/*
 * Holds the library's version string as a compile-time constant.
 */
package com.jaldetra.zsm.reactnative;

public class generated {
    public static final String ZSM_VERSION = "2.2.42";
}
