// Stand-in for the Facebook SDK's GraphResponse: the JSON body as text, or an error.
package com.facebook;

public class GraphResponse {

    private final String body;
    private final FacebookException error;

    GraphResponse(String body, FacebookException error) {
        this.body = body;
        this.error = error;
    }

    /** The request's error, or null when it succeeded. */
    public FacebookException getError() {
        return error;
    }

    /** The JSON body as text, or null when there is no data. */
    public String getRawResponse() {
        return body;
    }
}
