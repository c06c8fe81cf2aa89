/*
 * Checks EncryptedStorage, a shared instance reached through its Kotlin companion. Values saved
 * come back through the shared instance, and removed or unknown keys read as null. The preferences
 * file shows neither key nor value in plain text, and a second thread arriving during first
 * creation gets a usable instance. setUp clears the private static instance field by reflection
 * and installs the in-memory keystore provider before creating the storage, so each test starts
 * with no cached instance and no keys.
 */
package com.calsanex.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import device.AndroidKeyStoreProvider;

import java.lang.reflect.Field;
import java.security.Security;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EncryptedStorageTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private EncryptedStorage storage;

    private Field instance;

    @Before
    public void setUp() throws Exception {
        instance = EncryptedStorage.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Security.addProvider does not add a provider whose name is already installed, so the
        // previous test's provider must be removed first or its keys would carry over.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
        // Robolectric gives every test a new application: drop the instance bound to the last one.
        instance.set(null, null);
        storage = EncryptedStorage.Companion.getInstance(context);
    }

    @Test
    public void savedValuesComeBackThroughTheSharedInstance() {
        storage.save("user", "alice");
        storage.save("token", "t0k3n");
        assertSame(storage, EncryptedStorage.Companion.getInstance(context));
        assertEquals("alice", EncryptedStorage.Companion.getInstance(context).get("user"));
        assertEquals("t0k3n", storage.get("token"));
    }

    @Test
    public void getIsNullWhenNeverSavedOrRemoved() {
        assertNull(storage.get("user"));
        storage.save("user", "alice");
        storage.remove("user");
        assertNull(storage.get("user"));
    }

    @Test
    public void thePreferencesFileHoldsNoPlainText() {
        storage.save("user", "alice");
        final Map<String, ?> raw = context.getSharedPreferences("UKG_READY_SHARED_PREFS", Context.MODE_PRIVATE).getAll();
        // Requiring a non-empty map keeps the loop below from passing with nothing to check if the
        // save wrote nothing to this file.
        assertFalse(raw.isEmpty());
        for (final Map.Entry<String, ?> entry : raw.entrySet()) {
            assertFalse(entry.getKey().contains("user") || String.valueOf(entry.getValue()).contains("alice"));
        }
    }

    @Test
    public void aSecondThreadOnFirstUseGetsAReadyInstance() throws Exception {
        final Field sharedPreferences = EncryptedStorage.class.getDeclaredField("sharedPreferences");
        sharedPreferences.setAccessible(true);
        instance.set(null, null);
        sharedPreferences.set(null, null);
        final Thread first = new Thread(() -> EncryptedStorage.Companion.getInstance(context));
        first.start();
        // Waits until the first thread has set the instance field, or has ended, so the next
        // getInstance runs while or just after that thread creates the storage; get must then
        // answer null, so the instance may not be usable only once its preferences are set.
        while (instance.get(null) == null && first.isAlive()) {
            Thread.onSpinWait();
        }
        assertNull(EncryptedStorage.Companion.getInstance(context).get("user"));
        first.join();
    }
}
