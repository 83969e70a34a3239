/*
 * Holds permission name strings as constants so other code can refer to them without repeating the
 * literals.
 */
package com.obvonor.runintest;

/** Wrapper class for Manifest constants. */
public final class Manifest
{

    public static final class permission
    {
        public final static java.lang.String REBOOT = "android.permission.REBOOT";

        public final static java.lang.String runintest = "wt.protect.runintest";

    }
}
