/*
 * Stand-in for vivo's system features (com.vivo.common.a): q gives the instance, h1 tells whether
 * the phone has global direct charge, which this stand-in phone has.
 */
package com.vivo.common;

public class a {
    private static final a INSTANCE = new a();

    public static a q() {
        return INSTANCE;
    }

    public boolean h1() {
        return true;
    }
}
