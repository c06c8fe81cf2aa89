/*
 * Runs the BiometricsAuthAux Cordova plugin through CordovaHost with the in-memory keystore and
 * ShadowBiometricSensor, which lets a test finish a pending prompt with the CryptoObject it was
 * given. save and verify each open a prompt and answer only after the test makes it succeed or
 * fail. isAvailable, setLocale and early failures answer at once. The expected strings fix three
 * reply shapes: a PluginError as {"code","message"} JSON, a verify failure as either an
 * OS/ErrorCode/ErrorMessage JSON string or an enum name, and plain strings for success and
 * cancellation.
 */
package com.veldetra.plugin.android.biometricsAuth;

import static org.junit.Assert.assertEquals;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;

import device.AndroidKeyStoreProvider;
import device.ShadowBiometricSensor;
import host.CordovaHost;

import java.security.Security;
import java.util.Locale;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBiometricSensor.class)
public class BiometricsAuthAuxTest {

    /**
     * getStatus returns the ordinal of PluginResult.Status, so expected statuses are compared as
     * ints.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();

    private static final int ERROR = PluginResult.Status.ERROR.ordinal();

    private CordovaHost host;

    @Before
    public void setUp() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
        host = new CordovaHost();
    }

    private ShadowBiometricManager biometricManager() {
        return Shadow.extract(host.activity.getSystemService(BiometricManager.class));
    }

    @Test
    public void isAvailableRepliesBiometricWhenTheDeviceCanAuthenticate() {
        final PluginResult result = host.exec("BiometricsAuthAux", "isAvailable", "[]");
        assertEquals(OK, result.getStatus());
        // With Robolectric's default BiometricManager the device can authenticate, which the
        // plugin reports as code 0 with the word biometric.
        assertEquals("{\"code\":0,\"message\":\"biometric\"}", result.getMessage());
    }

    @Test
    public void isAvailableRepliesThePluginErrorWhenNoneIsEnrolledOrThereIsNoHardware() {
        biometricManager().setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
        PluginResult result = host.exec("BiometricsAuthAux", "isAvailable", "[]");
        assertEquals(ERROR, result.getStatus());
        assertEquals("{\"code\":-101,\"message\":\"Biometric not enrolled\"}", result.getMessage());

        // With the type back to 0 and canAuthenticate false, the reply moves from -101 to the
        // hardware case -102.
        biometricManager().setAuthenticatorType(0);
        biometricManager().setCanAuthenticate(false);
        result = host.exec("BiometricsAuthAux", "isAvailable", "[]");
        assertEquals(ERROR, result.getStatus());
        assertEquals("{\"code\":-102,\"message\":\"Biometric hardware not supported\"}", result.getMessage());
    }

    @Test
    public void anUnknownActionIsAnInvalidAction() {
        final PluginResult result = host.exec("BiometricsAuthAux", "unknown", "[]");
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), result.getStatus());
        assertEquals("Invalid action", result.getStrMessage());
    }

    @Test
    public void saveThenVerifyGivesTheSecretBack() {
        host.exec("BiometricsAuthAux", "save", "[\"key1\", \"s3cret\"]");
        ShadowBiometricSensor.authenticateWithCryptoObject();
        PluginResult result = host.last();
        assertEquals(OK, result.getStatus());
        // save replies OK with an empty string, and only once the pending prompt has succeeded.
        assertEquals("", result.getStrMessage());

        host.exec("BiometricsAuthAux", "verify", "[\"key1\", \"Confirm\"]");
        final BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        // The second verify argument becomes the prompt subtitle; the title, description and
        // Cancel button text are fixed by the plugin.
        assertEquals("Confirm", prompt.getSubtitle());
        assertEquals("Biometric authentication", prompt.getTitle());
        assertEquals("Confirm your identity to continue", prompt.getDescription());
        assertEquals("Cancel", prompt.getNegativeButtonText());
        ShadowBiometricSensor.authenticateWithCryptoObject();
        result = host.last();
        assertEquals(OK, result.getStatus());
        assertEquals("s3cret", result.getStrMessage());
        // Two results in all: neither save nor verify replied before its prompt was completed.
        assertEquals(2, host.results.size());
    }

    @Test
    public void verifyErrors() {
        PluginResult result = host.exec("BiometricsAuthAux", "verify", "[\"key1\", \"Confirm\"]");
        assertEquals(ERROR, result.getStatus());
        // Verifying a key never saved fails at once with ErrorCode -5, sent as a string holding
        // JSON rather than as a JSON object message, hence getStrMessage.
        assertEquals("{\"OS\":\"Android\",\"ErrorCode\":-5,\"ErrorMessage\":\"Secret Key not set.\"}", result.getStrMessage());

        biometricManager().setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
        result = host.exec("BiometricsAuthAux", "verify", "[\"key1\", \"Confirm\"]");
        assertEquals(ERROR, result.getStatus());
        // With no finger enrolled, verify replies with the bare enum name, unlike save and
        // isAvailable, which send the code and message.
        assertEquals("BIOMETRIC_NOT_ENROLLED", result.getStrMessage());
    }

    @Test
    public void saveRepliesThePluginErrorWhenTheDeviceCanNotAuthenticate() {
        biometricManager().setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
        final PluginResult result = host.exec("BiometricsAuthAux", "save", "[\"key1\", \"s3cret\"]");
        assertEquals(ERROR, result.getStatus());
        assertEquals("{\"code\":-101,\"message\":\"Biometric not enrolled\"}", result.getMessage());
    }

    @Test
    public void anAuthenticationErrorIsCancelled() {
        host.exec("BiometricsAuthAux", "save", "[\"key1\", \"s3cret\"]");
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled by user");
        final PluginResult result = host.last();
        assertEquals(ERROR, result.getStatus());
        // The platform's text is dropped: a user cancel reported as "Cancelled by user" reaches
        // JavaScript as just Cancelled.
        assertEquals("Cancelled", result.getStrMessage());
    }

    @Test
    public void setLocaleSetsTheDefaultLocale() {
        final Locale before = Locale.getDefault();
        try {
            final PluginResult result = host.exec("BiometricsAuthAux", "setLocale", "[\"fr\"]");
            assertEquals(OK, result.getStatus());
            assertEquals("fr", Locale.getDefault().getLanguage());
        } finally {
            // The default Locale is shared by the whole JVM, so it is restored here or later tests
            // would run in French.
            Locale.setDefault(before);
        }
    }
}
