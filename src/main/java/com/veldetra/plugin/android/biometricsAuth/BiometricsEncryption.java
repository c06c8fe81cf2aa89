/*
 * Manages one AES/CBC/PKCS7 key in AndroidKeyStore under a fixed alias, which needs user
 * authentication before each use. Ciphertext and IV are stored as Base64 in private
 * SharedPreferences under caller-supplied IDs, so one key serves every ID. Calls go in this order:
 * init once, createKey if getSecretKey returns null, and initiateCipher with a mode and ID. After
 * biometric authentication, setCipher takes the unlocked cipher, and then encrypt or decrypt runs.
 * Outcomes come back as a BiometricsResponseModel with a completion flag, a message and a result.
 * Only init throws.
 */
package com.veldetra.plugin.android.biometricsAuth;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;

public class BiometricsEncryption {

    protected final CordovaInterface cordova;

    /**
     * Only its accessors read or write this field.
     */
    private CallbackContext callbackContext;

    /**
     * Stores "fing"+ID for the ciphertext and "fing_iv"+ID for the IV, both in Base64.
     */
    protected final SharedPreferences sharedPref;

    /**
     * Static, so every instance shares the generator and key store that the latest init assigned.
     */
    static protected KeyGenerator mKeyGenerator;

    static protected KeyStore mKeyStore;

    /**
     * Created by init and initialised by initiateCipher; setCipher may replace it with the cipher
     * returned by the prompt.
     */
    protected Cipher cipher;

    public BiometricsEncryption(final CordovaInterface cordova) {
        this.cordova = cordova;
        sharedPref = cordova.getActivity().getApplicationContext()
            .getSharedPreferences("FingerSPref", Context.MODE_PRIVATE);
    }

    /**
     * Must run before any other method, since all of them use these fields; a missing provider or
     * algorithm becomes an unchecked exception.
     */
    public void init() {
        try {
            mKeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            mKeyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to get an instance of KeyStore", e);
        }
        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/"
                + KeyProperties.ENCRYPTION_PADDING_PKCS7);

        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }
    }

    /**
     * In encrypt mode the cipher is initialised with the key alone, so it generates a fresh IV
     * that encrypt later saves. In decrypt mode it rebuilds the IV saved for keyId, since CBC
     * needs the same IV to decrypt.
     */
    public BiometricsResponseModel initiateCipher(final int currentMode, final String keyId) {

        String message = "";
        boolean status = false;
        BiometricsResponseModel cipherResponseModel = new BiometricsResponseModel();

        try {
            final SecretKey secretKey = getSecretKey();
            if (currentMode == Cipher.ENCRYPT_MODE) {
                cipher.init(currentMode, secretKey);
            } else {
                String ivKeyString = sharedPref.getString("fing_iv" + keyId, "");

                byte[] receivedIv = Base64.decode(ivKeyString, Base64.DEFAULT);
                IvParameterSpec ivParams = new IvParameterSpec(receivedIv);

                cipher.init(currentMode, secretKey, ivParams);

            }
            status = true;
        } catch (KeyPermanentlyInvalidatedException e) {
            message = "KeyPermanentlyInvalidatedException";
            removePermanentlyInvalidatedKey();
        } catch (InvalidKeyException e) {
            message = "Failed to init Cipher: InvalidKeyException";
        } catch (InvalidAlgorithmParameterException e) {
            message = "Failed to init Cipher: InvalidAlgorithmParameterException";
            e.printStackTrace();
        }
        if (!status) {
            Log.e("Fingerprint", message);
        }

        cipherResponseModel.setProcessComplete(status);
        cipherResponseModel.setMessage(message);
        return cipherResponseModel;
    }

    public Cipher getCipher() {
        return cipher;
    }

    public void setCipher(final Cipher cipher) {
        this.cipher = cipher;
    }

    public void setCallBackContext(CallbackContext callBackContext) {
        this.callbackContext = callBackContext;
    }

    public CallbackContext getCallbackContext() {
        return callbackContext;
    }

    /**
     * The cipher must already be in DECRYPT_MODE with this ID's IV and unlocked by authentication.
     * The bytes become a String using the platform default charset, matching encrypt. On failure
     * the result is left unset.
     */
    public BiometricsResponseModel decrypt(final String keyId) {
        String encString = sharedPref.getString("fing" + keyId, "");
        BiometricsResponseModel model =  new BiometricsResponseModel();
        byte[] enc = Base64.decode(encString, Base64.DEFAULT);
        try {
            byte[] result = cipher.doFinal(enc);
            String decryptedString = new String(result);
            model.setResult(decryptedString);
            model.setMessage("success");
            model.setProcessComplete(true);
            return model;
        } catch (final BadPaddingException e) {
            String message = processBadPaddingException(e);
            model.setMessage(message);
        } catch (final IllegalBlockSizeException e) {
            String message = processIllegalBlockSizeException(e);
            model.setMessage(message);
        }
        model.setProcessComplete(false);
        return model;
    }

    /**
     * The cipher must already be in ENCRYPT_MODE and unlocked. A new save replaces the earlier
     * ciphertext and IV for the same ID. apply() writes in the background.
     */
    public BiometricsResponseModel encrypt(final String keyId, final String toEncrypt) {
        final SharedPreferences.Editor editor = sharedPref.edit();
        BiometricsResponseModel model =  new BiometricsResponseModel();
        try {
            byte[] result = cipher.doFinal(toEncrypt.getBytes(Charset.defaultCharset()));
            editor.putString("fing" + keyId, Base64.encodeToString(result, Base64.DEFAULT));
            // Read back by initiateCipher for decryption; without it the ciphertext could not be
            // decrypted.
            editor.putString("fing_iv" + keyId, Base64.encodeToString(cipher.getIV(), Base64.DEFAULT));
            editor.apply();
            model.setProcessComplete(true);
            model.setMessage("Encryption Complete");
            return model;
        } catch (final BadPaddingException e) {
            String message = processBadPaddingException(e);
            model.setMessage(message);
        } catch (final IllegalBlockSizeException e) {
            String message = processIllegalBlockSizeException(e);
            model.setMessage(message);
        }
        model.setProcessComplete(false);
        return model;
    }

    /**
     * Returns null when the alias is absent or when any caught exception occurs. The message
     * starts as the NoSuchAlgorithmException text because that catch sets nothing. If the alias is
     * simply missing, an empty message is logged.
     */
    public SecretKey getSecretKey() {
        SecretKey secretKey = null;
        String message = "Failed to get SecretKey from KeyStore: NoSuchAlgorithmException";

        try {
            mKeyStore.load(null);
            secretKey = (SecretKey) mKeyStore.getKey("CordovaTouchPlugin", null);
            message = "";
        } catch (KeyStoreException e) {
            message = "Failed to get SecretKey from KeyStore: KeyStoreException";
        } catch (CertificateException e) {
            message = "Failed to get SecretKey from KeyStore: CertificateException";
        } catch (UnrecoverableKeyException e) {
            message = "Failed to get SecretKey from KeyStore: UnrecoverableKeyException";
        } catch (IOException e) {
            message = "Failed to get SecretKey from KeyStore: IOException";
        } catch (
            NoSuchAlgorithmException e) { /* Fallback to the error message already set to message variable. */
        }
        if (secretKey == null) {
            Log.e("Fingerprint", message);
        }

        return secretKey;
    }

    /**
     * Also loads the key store. The key allows encrypt and decrypt with CBC and PKCS7, and
     * requires user authentication, so it can only be used through the prompt's CryptoObject.
     */
    public BiometricsResponseModel createKey() {
        BiometricsResponseModel keyCreateModel =  new BiometricsResponseModel();
        String message = "";
        boolean status =  false;
        try {
            mKeyStore.load(null);
            mKeyGenerator.init(new KeyGenParameterSpec.Builder("CordovaTouchPlugin",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setUserAuthenticationRequired(true)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .build());
            mKeyGenerator.generateKey();
            status = true;
        } catch (NoSuchAlgorithmException e) {
            message = "Failed to create key: NoSuchAlgorithmException";
        } catch (InvalidAlgorithmParameterException e) {
            message = "Failed to create key: InvalidAlgorithmParameterException";
        } catch (CertificateException e) {
            message = "Failed to create key: CertificateException";
        } catch (IOException e) {
            message = "Failed to create key: IOException";
        }
        if (!status) {
            Log.e("Fingerprint", message);
        }
        keyCreateModel.setProcessComplete(status);
        keyCreateModel.setMessage(message);
        return keyCreateModel;
    }

    /**
     * Prefixes the exception message, logs it and returns it.
     */
    public String processBadPaddingException(final BadPaddingException e) {
        final String message = "Failed to encrypt the data with the generated key: BadPaddingException:  " + e.getMessage();
        Log.e("Fingerprint", message);
        return message;
    }

    /**
     * Uses the exception's own class and message, or the cause's when the message is null.
     * Example: no message and a cause IOException("boom") gives "Failed to encrypt the data with
     * the generated key: IOException: boom".
     */
    public String processIllegalBlockSizeException(final IllegalBlockSizeException e) {
        // Try extracting the real error using the message.
        String message = e.getMessage();
        String exception = e.getClass().getSimpleName();

        if (message == null) {
            // Fall back to the cause when the exception has no message.
            final Throwable cause = e.getCause();

            if (cause != null) {
                message = cause.getMessage();
                exception = cause.getClass().getSimpleName();
            }
        }

        // If neither the exception nor its cause has a message, the text ends in ": null".
        String errorMessage = "Failed to encrypt the data with the generated key: " + exception + ": " + message;

        // Maps this exact message to the same text initiateCipher reports, so callers see one
        // string for both cases.
        if (Objects.equals(message, "Key user not authenticated")) {
            errorMessage = "KeyPermanentlyInvalidatedException";
        }

        Log.e("Fingerprint", errorMessage);

        return errorMessage;
    }

    /**
     * After deletion getSecretKey returns null: verify then reports no secret key, and save
     * creates a new key. Stored ciphertext and IVs stay in the preferences.
     */
    public void removePermanentlyInvalidatedKey() {
        try {
            mKeyStore.deleteEntry("CordovaTouchPlugin");
            Log.i("Fingerprint", "Permanently invalidated key was removed.");
        } catch (KeyStoreException e) {

            Log.e("Fingerprint", Objects.requireNonNull(e.getMessage()));
        }
    }
}
