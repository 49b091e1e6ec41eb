// Stand-in for the Facebook SDK's GraphResponse: the JSON body as text, or an error.
package com.facebook;

public class t {

    private final String body;
    private final j error;

    t(String body, j error) {
        this.body = body;
        this.error = error;
    }

    /** The request's error, or null when it succeeded. */
    public j a() {
        return error;
    }

    /** The JSON body as text, or null when there is no data. */
    public String c() {
        return body;
    }
}
