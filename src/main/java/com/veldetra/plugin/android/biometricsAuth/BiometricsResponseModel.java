/*
 * Holds the outcome of one biometric step as three mutable properties, a completion flag, a
 * message and a result, read and written only through plain getters and setters with no checks.
 */
package com.veldetra.plugin.android.biometricsAuth;

public class BiometricsResponseModel {

    /**
     * Starts false, and message and result start null, until a setter is called.
     */
    private boolean processComplete;

    private String message;

    private String result;

    public boolean isProcessComplete() {
        return processComplete;
    }

    public void setProcessComplete(final boolean processComplete) {
        this.processComplete = processComplete;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public String getResult() {
        return result;
    }

    public void setResult(final String result) {
        this.result = result;
    }
}
