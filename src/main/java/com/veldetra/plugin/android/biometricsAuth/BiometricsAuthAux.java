/*
 * Cordova entry point for four actions: an availability check, saving a secret, verifying (reading
 * it back) and setting the locale. Save and verify first check biometric availability, then store
 * the key ID, payload or subtitle, and cipher mode in fields. runBiometricActivity then
 * initialises the cipher and, on the UI thread, shows a BiometricPrompt bound to it. On success,
 * the prompt callback takes the unlocked cipher, runs BiometricsEncryption's encrypt or decrypt,
 * and sends the outcome. The callback reads the mode, key ID and payload from fields when it
 * fires, not when the prompt opened, so a later call changes what an open prompt will do.
 */
package com.veldetra.plugin.android.biometricsAuth;

import android.content.Context;
import android.util.Log;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.Objects;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class BiometricsAuthAux extends CordovaPlugin {

    private static final String TAG = "Fingerprint";

    /**
     * Code reported with NO_SECRET_MESSAGE when verify runs before any key exists.
     */
    private static final Integer NO_SECRET_KEY_CODE = -5;

    private static final String NO_SECRET_MESSAGE = "Secret Key not set.";

    // Authenticators allowed in the prompt
    private static final int authenticators = BiometricManager.Authenticators.BIOMETRIC_STRONG;

    // Authenticators checked for availability
    static final int defaultAuthenticators = BiometricManager.Authenticators.BIOMETRIC_WEAK;

    /**
     * Static, so it is shared by every plugin instance; verify reads it right after starting a
     * prompt.
     */
    public static PluginResult mPluginResult;

    private BiometricsEncryption biometricsEncryption;

    private BiometricsHelper biometricsHelper;

    /**
     * Selects the SharedPreferences entries for ciphertext and IV used by the pending operation.
     */
    private static String mKeyID;

    private String mLangCode = "en_US";

    private String mToEncrypt;

    /**
     * Used as the prompt subtitle; only verify sets it, so a save shows whatever the last verify
     * stored, or the empty default.
     */
    private String mMessage = "";

    /**
     * Holds Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE; it decides both how the cipher is
     * initialised and which operation runs after authentication.
     */
    private int mCurrentMode;

    BiometricsResponseModel biometricsEncryptionModel = null;

    /**
     * BiometricsHelper uses this to look up prompt strings, so initialize must run before any
     * prompt is built.
     */
    public static String packageName;

    private CallbackContext mCallbackContext = null;

    /**
     * init throws a RuntimeException if the key store, the key generator or the AES/CBC/PKCS7
     * cipher is unavailable, which aborts plugin setup.
     */
    @Override
    public void initialize(final CordovaInterface cordova, final CordovaWebView webView) {
        super.initialize(cordova, webView);
        biometricsEncryption = new BiometricsEncryption(cordova);
        biometricsEncryption.init();
        packageName = cordova.getActivity().getApplicationContext().getPackageName();
        Log.v(TAG, "Init Biometrics");
    }

    /**
     * Returns false for any action other than the four handled here. Save and verify return true
     * at once and reply later from the prompt.
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext)
        throws JSONException {

        // Each call replaces the stored callback and helper; a prompt still open from an earlier
        // call replies to the callback that opened it.
        this.mCallbackContext = callbackContext;
        // A fresh helper bound to this call's callback, so sendError and sendSuccess reply to the
        // current call.
        biometricsHelper = new BiometricsHelper(cordova, callbackContext);
        Log.v(TAG, "Biometrics action: " + action);

        if ("isAvailable".equals(action)) {
            biometricsHelper.executeBiometricsAvailable();
            return true;
        } else if ("save".equals(action)) {
            executeRegisterBiometricSecret(args);
            return true;
        } else if ("verify".equals(action)) {
            executeLoadBiometricSecret(args);
            return true;
        } else if (action.equals("setLocale")) {
            // args[0] is the language code; if it is missing, getString throws a JSONException
            // that leaves execute.
            mLangCode = args.getString(0);
            Context context = cordova.getContext();
            // The returned context is not kept; what lasts are the default locale and
            // configuration changes made inside setLocale.
            biometricsHelper.setLocale(context, mLangCode);
            mPluginResult = new PluginResult(PluginResult.Status.OK);
            this.mCallbackContext.sendPluginResult(mPluginResult);
            return true;
        } else {
            return false;
        }
    }

    /**
     * args[0] is the key ID and args[1] the plaintext. The result arrives later from the prompt
     * callback, not from this method.
     */
    private void executeRegisterBiometricSecret(final JSONArray args) throws JSONException {
        String keyId;
        String toEncrypt;

        PluginError pluginError = biometricsHelper.canAuthenticate();
        if (pluginError != null) {
            biometricsHelper.sendError(pluginError);
            return;
        }

        keyId = args.getString(0);
        toEncrypt = args.getString(1);

        // The key is created only once; the getSecretKey result on success is not kept, and a
        // creation error ends the save.
        if (biometricsEncryption.getSecretKey() == null) {
            final BiometricsResponseModel model = biometricsEncryption.createKey();
            if (model.isProcessComplete()) {
                biometricsEncryption.getSecretKey();
            } else {
                biometricsHelper.sendError(PluginError.BIOMETRIC_KEY_CREATION_FAILURE);
                return;
            }
        }

        mKeyID = keyId;
        this.mToEncrypt = toEncrypt;
        // Must be set before runBiometricActivity, which reads the mode when initialising the
        // cipher.
        this.mCurrentMode = Cipher.ENCRYPT_MODE;

        runBiometricActivity(mCallbackContext);

    }

    /**
     * args[0] is the key ID and args[1] the prompt subtitle. An availability error is sent as the
     * PluginError's string form, not as sendError's JSON.
     */
    private void executeLoadBiometricSecret(final JSONArray args) throws JSONException {
        String keyId;
        String message;
        String errorMessage;

        PluginError pluginError = biometricsHelper.canAuthenticate();
        if (pluginError != null) {
            mPluginResult = new PluginResult(PluginResult.Status.ERROR, String.valueOf(pluginError));
            mCallbackContext.sendPluginResult(mPluginResult);
            return;
        }

        keyId = args.getString(0);
        message = args.getString(1);

        if (biometricsEncryption.getSecretKey() != null) {
            mKeyID = keyId;
            this.mMessage = message;
            this.mCurrentMode = Cipher.DECRYPT_MODE;

            runBiometricActivity(mCallbackContext);
            // runBiometricActivity only posts work to the UI thread, so this marks whatever result
            // was last stored, not one produced by this prompt.
            if (mPluginResult != null) {
                mPluginResult.setKeepCallback(true);
            }
        } else {
            errorMessage = biometricsHelper.createErrorMessage(NO_SECRET_KEY_CODE, NO_SECRET_MESSAGE);
            mPluginResult = new PluginResult(PluginResult.Status.ERROR, errorMessage);
            mCallbackContext.sendPluginResult(mPluginResult);
        }
    }

    /**
     * The callback captures the callbackContext of the call that opened the prompt. Every error
     * code, including a user cancel, is reported as "Cancelled".
     */
    private BiometricPrompt.AuthenticationCallback authenticationCallback(CallbackContext callbackContext) {
        return new BiometricPrompt.AuthenticationCallback() {
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                mPluginResult = new PluginResult(PluginResult.Status.ERROR, "Cancelled");
                callbackContext.sendPluginResult(mPluginResult);
            }

            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                String decryptedString = "";
                // The cipher in the CryptoObject is the one unlocked by authentication, so it
                // replaces the helper's cipher before doFinal. requireNonNull throws if the result
                // carries no crypto object.
                biometricsEncryption.setCipher(Objects.requireNonNull(result.getCryptoObject()).getCipher());
                if (mCurrentMode == Cipher.DECRYPT_MODE) {
                    biometricsEncryptionModel = biometricsEncryption.decrypt(mKeyID);
                    decryptedString = biometricsEncryptionModel.getResult();
                } else if (mCurrentMode == Cipher.ENCRYPT_MODE) {
                    biometricsEncryptionModel = biometricsEncryption.encrypt(mKeyID, mToEncrypt);
                    mToEncrypt = "";
                }
                // After encryption decryptedString stays "", so a successful save returns an empty
                // string. Keep-callback false closes the JavaScript callback.
                if (biometricsEncryptionModel.isProcessComplete()) {
                    mPluginResult = new PluginResult(PluginResult.Status.OK, decryptedString);
                    mPluginResult.setKeepCallback(false);

                } else {
                    mPluginResult = new PluginResult(PluginResult.Status.ERROR, biometricsEncryptionModel.getMessage());
                    mPluginResult.setKeepCallback(false);
                }

                callbackContext.sendPluginResult(mPluginResult);
            }
        };
    }

    /**
     * Cipher setup, prompt creation and authenticate all run on the UI thread. If initiateCipher
     * fails, for example because the key was invalidated and deleted, the caller gets an error
     * instead of a prompt.
     */
    private void runBiometricActivity(CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(() -> {
            final BiometricPrompt biometricPrompt;
            final BiometricsResponseModel model = biometricsEncryption.initiateCipher(mCurrentMode, mKeyID);
            if (model.isProcessComplete()) {
                FragmentActivity activity = cordova.getActivity();
                Cipher cipher = biometricsEncryption.getCipher();
                if (activity != null) {
                    // The main executor makes the authentication callbacks run on the main thread.
                    Executor executor = ContextCompat.getMainExecutor(activity.getApplicationContext());
                    biometricPrompt = new BiometricPrompt(activity, executor, authenticationCallback(callbackContext));
                    try {
                        // Only BIOMETRIC_STRONG is allowed here. Wrapping the cipher in a
                        // CryptoObject is what lets a key that requires user authentication be
                        // used after success.
                        biometricPrompt.authenticate(biometricsHelper.getBiometricPrompt(authenticators, mMessage), new BiometricPrompt.CryptoObject(cipher));
                    } catch (Exception e) {
                        Log.e("Device doesn't support Face Id", Objects.requireNonNull(e.getLocalizedMessage()));
                        mPluginResult = new PluginResult(PluginResult.Status.ERROR, "Cancelled");
                        mCallbackContext.sendPluginResult(mPluginResult);
                    }
                }

            } else {
                // Sends the initialisation message through error() and then a separate "Cancelled"
                // result.
                mCallbackContext.error(model.getMessage());
                mPluginResult = new PluginResult(PluginResult.Status.ERROR, "Cancelled");
                mCallbackContext.sendPluginResult(mPluginResult);
            }
        });

    }

}
