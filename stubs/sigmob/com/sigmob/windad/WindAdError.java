// Stand-in for the Sigmob ad SDK (com.sigmob.windad): an error code and message for a failed
// request.
package com.sigmob.windad;

public final class WindAdError {
    private final int errorCode;
    private final String message;

    public WindAdError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() { return errorCode; }
    public String getMessage() { return message; }

    @Override public String toString() { return errorCode + " " + message; }
}
