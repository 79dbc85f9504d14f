/* Stand-in for FullContact4j's FCCallback (the person-lookup server can't be had). */
package com.fullcontact.api.libs.fullcontact4j.http;

import com.fullcontact.api.libs.fullcontact4j.FullContactException;

public interface FCCallback<T> {
    void success(T response);

    void failure(FullContactException exception);
}
