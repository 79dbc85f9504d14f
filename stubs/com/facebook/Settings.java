/*
 * Stand-in for the Facebook SDK's sign-in service, which can't be had here: the account that
 * signs in is read from system properties that the run sets (stub.facebook.*).
 */
package com.facebook;

class Settings {
    static String get(String name) {
        return System.getProperty("stub.facebook." + name);
    }
}
