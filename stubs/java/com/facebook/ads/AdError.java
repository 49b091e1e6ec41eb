// Stand-in for Audience Network's AdError.
package com.facebook.ads;

/**
 * This has no getters, unlike the library's getErrorCode and getErrorMessage.
 */
public class AdError {

    public static final int NO_FILL_ERROR_CODE = 1001;

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
