/* Stand-in for FullContact4j's PersonRequest: a lookup by email or Twitter name. */
package com.fullcontact.api.libs.fullcontact4j.http.person;

public class PersonRequest {
    public final String email;
    public final String twitterName;

    private PersonRequest(String email, String twitterName) {
        this.email = email;
        this.twitterName = twitterName;
    }

    public static class Builder {
        private String email;
        private String twitterName;

        public Builder email(String email) {
            this.email = email;
            return this;
        }

        public Builder twitterName(String twitterName) {
            this.twitterName = twitterName;
            return this;
        }

        public PersonRequest build() {
            return new PersonRequest(email, twitterName);
        }
    }
}
