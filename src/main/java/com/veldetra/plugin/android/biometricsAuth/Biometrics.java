/*
 * Holds the Cordova interface and the callback of one plugin call, and turns outcomes into results
 * for that callback. Success and error replies are JSON objects with "code" and "message" keys,
 * delivered on the UI thread with the callback kept open. It also builds JSON error strings for
 * other callers and switches the app's locale. Subclasses override the three hook methods, whose
 * base versions do nothing or return null.
 */
package com.veldetra.plugin.android.biometricsAuth;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import androidx.biometric.BiometricPrompt;

import java.util.Locale;
import java.util.Objects;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Biometrics {
    protected final CordovaInterface cordova;

    protected final CallbackContext callbackContext;

    public Biometrics(final CordovaInterface cordova, final CallbackContext callbackContext) {
        this.cordova = cordova;
        this.callbackContext = callbackContext;
    }

    /**
     * Sets keep-callback so the same JavaScript callback can receive later results, and posts
     * delivery to the UI thread. If building the JSON fails, the error is only logged and the
     * caller gets no reply.
     */
    private void sendMessage(final boolean isSuccess, final int code, final String message) {
        final JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("message", message);
            final PluginResult.Status status = isSuccess ? PluginResult.Status.OK : PluginResult.Status.ERROR;

            final PluginResult result = new PluginResult(status, json);
            result.setKeepCallback(true);

            cordova.getActivity().runOnUiThread(() -> callbackContext.sendPluginResult(result));
        } catch (JSONException e) {
            Log.e("Fingerprint", e.getMessage(), e);
        }
    }

    /**
     * Hook for the availability check; this base version sends no reply at all.
     */
    public void executeBiometricsAvailable() {
    }

    /**
     * A null return means "no error" to callers, so the base version always reports biometrics as
     * usable.
     */
    public PluginError canAuthenticate() {
        return null;
    }

    public BiometricPrompt.PromptInfo getBiometricPrompt(int authenticators, String message){
        return null;
    }


    /**
     * The error's numeric value becomes "code", and the status is ERROR.
     */
    public void sendError(final PluginError error) {
        sendMessage(false, error.getValue(), error.getMessage());
    }

    /**
     * Success always carries code 0.
     */
    public void sendSuccess(final String text) {
        sendMessage(true, 0, text);
    }

    /**
     * Example: (-5, "Secret Key not set.") gives
     * {"OS":"Android","ErrorCode":-5,"ErrorMessage":"Secret Key not set."}. Returns an empty
     * string if the JSON cannot be built.
     */
    public String createErrorMessage(int errorCode, String errorMessage) {
        final JSONObject json = new JSONObject();
        try {
            json.put("OS", "Android");
            json.put("ErrorCode", errorCode);
            json.put("ErrorMessage", errorMessage);
            return json.toString();
        } catch (final JSONException e) {
            Log.e("Fingerprint", Objects.requireNonNull(e.getMessage()));
        }
        return "";
    }

    public Context setLocale(Context context, String languageCode) {
        return updateResources(context, languageCode);
    }

    /**
     * Also changes the JVM default locale and edits the Configuration object returned by
     * getResources() before creating a context from it. The returned context carries both the
     * locale and its layout direction.
     */
    private Context updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        return context.createConfigurationContext(configuration);

    }

}
