/* Stand-in for FullContact4j's FullContactException (the person-lookup server can't be had). */
package com.fullcontact.api.libs.fullcontact4j;

public class FullContactException extends Exception {
    public FullContactException(String message) {
        super(message);
    }
}
