// Stand-in for the Facebook SDK's FacebookAuthorizationException.
package com.facebook;

public class f extends j {

    public f(String message) {
        super(message);
    }
}
