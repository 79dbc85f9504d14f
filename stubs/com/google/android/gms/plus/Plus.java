/* Stand-in for Play services' Google+ API (sign-in service stand-in): the signed-in person is the
 * one the stub.google.* system properties describe. */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public class Plus {
    public static final Object API = new Object();
    public static final PeopleApi PeopleApi = new PeopleApi();
    public static final AccountApi AccountApi = new AccountApi();

    public static class PeopleApi {
        public Person getCurrentPerson(GoogleApiClient client) {
            return client.isConnected() ? new Person(System.getProperty("stub.google.name"),
                    System.getProperty("stub.google.picture"), System.getProperty("stub.google.location")) : null;
        }
    }

    public static class AccountApi {
        public String getAccountName(GoogleApiClient client) {
            return client.isConnected() ? System.getProperty("stub.google.email") : null;
        }
    }
}
