/* Stand-in for Play services' Scope (sign-in service stand-in). */
package com.google.android.gms.common.api;

public class Scope {
    public Scope(String scopeUri) {
    }
}
