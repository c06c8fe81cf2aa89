/*
 * Checks biometric availability with BiometricManager against BIOMETRIC_WEAK, maps failing
 * statuses to PluginError values, and builds the prompt's text from app string resources. The
 * plugin creates one instance per call, so replies reach that call's callback.
 */
package com.veldetra.plugin.android.biometricsAuth;

import android.content.res.Resources;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;

public class BiometricsHelper extends Biometrics {

    public BiometricsHelper(final CordovaInterface cordova, final CallbackContext callbackContext) {
        super(cordova, callbackContext);
    }

    /**
     * Replies with a JSON error, or with success carrying "biometric" and code 0.
     */
    @Override
    public void executeBiometricsAvailable() {
        PluginError pluginError = canAuthenticate();
        if (pluginError != null) {
            sendError(pluginError);
        } else {
            sendSuccess("biometric");
        }
    }

    /**
     * No enrolled biometrics maps to BIOMETRIC_NOT_ENROLLED. Missing hardware and unavailable
     * hardware both map to BIOMETRIC_HARDWARE_NOT_SUPPORTED. Any other status, success included,
     * returns null, which callers treat as available.
     */
    @Override
    public PluginError canAuthenticate() {
        BiometricManager bioManager = BiometricManager.from(cordova.getContext());
        int canAuthenticate = bioManager.canAuthenticate(BiometricsAuthAux.defaultAuthenticators);
        switch (canAuthenticate) {
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                return PluginError.BIOMETRIC_NOT_ENROLLED;
            }
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> {
                return PluginError.BIOMETRIC_HARDWARE_NOT_SUPPORTED;
            }
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> {
                return PluginError.BIOMETRIC_HARDWARE_NOT_SUPPORTED;
            }
            default -> {
                return null;
            }
        }
    }

    /**
     * Looks up the three strings by name in the app package; a name that is not found gives id 0,
     * and getString then throws Resources.NotFoundException. The message becomes the subtitle. The
     * cancel text serves as the negative button, which the builder requires when device
     * credentials are not allowed.
     */
    @Override
    public BiometricPrompt.PromptInfo getBiometricPrompt(int authenticators, String message) {
        Resources resources = cordova.getContext().getResources();
        String cancel = resources.getString(resources.getIdentifier("biometric_cancel", "string", BiometricsAuthAux.packageName));
        String description = resources.getString(resources.getIdentifier("biometrics_description", "string", BiometricsAuthAux.packageName));
        String title = resources.getString(resources.getIdentifier("biometric_dialog_title", "string", BiometricsAuthAux.packageName));
        return new BiometricPrompt.PromptInfo.Builder()
            .setAllowedAuthenticators(authenticators)
            .setNegativeButtonText(cancel)
            .setDescription(description)
            .setTitle(title)
            .setSubtitle(message)
            .build();
    }
}
