/*
 * Stand-in for the fingerprint sensor: a Robolectric shadow of the platform BiometricPrompt that, beside
 * Robolectric's own session (errors, cancel), keeps the CryptoObject it is given, so that the test can
 * make the pending prompt succeed with it, as a recognised finger does on a device.
 */
package device;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(BiometricPrompt.class)
public class ShadowBiometricSensor extends ShadowBiometricPrompt {

    private static Runnable pendingSuccess;

    @Override
    @Implementation
    protected void authenticate(final BiometricPrompt.CryptoObject crypto, final CancellationSignal cancel,
                                final Executor executor, final BiometricPrompt.AuthenticationCallback callback) {
        super.authenticate(crypto, cancel, executor, callback);
        pendingSuccess = () -> executor.execute(() -> callback.onAuthenticationSucceeded(
            ReflectionHelpers.callConstructor(BiometricPrompt.AuthenticationResult.class,
                ClassParameter.from(BiometricPrompt.CryptoObject.class, crypto),
                ClassParameter.from(int.class, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC))));
    }

    /** The pending prompt succeeds with the CryptoObject it was given. */
    public static void authenticateWithCryptoObject() {
        // With no prompt pending this throws NullPointerException; a prompt can succeed at most
        // once.
        final Runnable success = pendingSuccess;
        pendingSuccess = null;
        success.run();
    }
}
