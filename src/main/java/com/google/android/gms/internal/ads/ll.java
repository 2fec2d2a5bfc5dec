/*
 * Holds two shared instances, of lm and ln, handed out by a() and b(); each implements three
 * abstract operations on an object at a long offset.
 */
package com.google.android.gms.internal.ads;

import java.util.List;

abstract class ll {
    private static final ll a;
    private static final ll b;

    static {
        a = new lm((byte) 0);
        b = new ln((byte) 0);
    }

    private ll() {
    }

    ll(byte marker) {
        this();
    }

    static ll a() {
        return a;
    }

    static ll b() {
        return b;
    }

    abstract List a(Object target, long offset);

    abstract void b(Object target, long offset);

    abstract void a(Object target, Object source, long offset);
}
