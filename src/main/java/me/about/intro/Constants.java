/*
 * Compile-time constant flag, set to true here.
 */
package me.about.intro;

public interface Constants {
    boolean DEBUG = true;
}
