/*
 * Lists the plugin's own failure cases, each pairing a negative code with a fixed English message;
 * the isAvailable and save tests expect them sent as {"code":value,"message":message}.
 */
package com.veldetra.plugin.android.biometricsAuth;

public enum PluginError {

    BIOMETRIC_NOT_ENROLLED(-101, "Biometric not enrolled"),
    BIOMETRIC_HARDWARE_NOT_SUPPORTED(-102, "Biometric hardware not supported"),
    BIOMETRIC_KEY_CREATION_FAILURE(-103, "Biometric key creation failure");

    private final int value;

    private final String message;

    PluginError(final int value, final String message) {
        this.value = value;
        this.message = message;
    }

    public int getValue() {
        return value;
    }

    public String getMessage() {
        return message;
    }
}
