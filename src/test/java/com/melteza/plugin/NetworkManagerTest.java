/*
 * Drives the NetworkManager Cordova plugin through CordovaHost and Robolectric's
 * ConnectivityManager shadow: getConnectionInfo registers a network callback, and the tests fire
 * its events by hand and read the last result that would reach JavaScript. They fix the contract
 * that every reply is {"isConnected":bool} with the callback kept open, that the state is true
 * while any known network has internet, and that pausing drops the callback together with what it
 * learnt.
 */
package com.melteza.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;

import host.CordovaHost;

import java.util.Set;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {

    private CordovaHost host;

    @Before
    public void setUp() {
        host = new CordovaHost();
    }

    private Set<ConnectivityManager.NetworkCallback> callbacks() {
        return shadowOf(host.activity.getSystemService(ConnectivityManager.class)).getNetworkCallbacks();
    }

    private void assertConnected(final boolean connected) {
        final PluginResult result = host.last();
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertEquals("{\"isConnected\":" + connected + "}", result.getMessage());
        // keepCallback must stay true, or Cordova would drop the JavaScript callback after this
        // reply and later network changes would have nowhere to go.
        assertTrue(result.getKeepCallback());
    }

    @Test
    public void getConnectionInfoRepliesAtOnceAndOnEachNetworkChange() {
        host.exec("NetworkManager", "getConnectionInfo", "[]");
        assertConnected(false);
        final ConnectivityManager.NetworkCallback callback = callbacks().iterator().next();
        final Network wifi = ShadowNetwork.newInstance(1);
        final Network cell = ShadowNetwork.newInstance(2);
        callback.onAvailable(wifi);
        assertConnected(true);
        // Losing wifi while cell is still available keeps the state true, so the plugin tracks
        // each network rather than just the latest event.
        callback.onAvailable(cell);
        callback.onLost(wifi);
        assertConnected(true);
        callback.onLost(cell);
        assertConnected(false);
        // Five results: the immediate reply plus one for each of the four callback events, all
        // sent to the single callback id of the first call.
        assertEquals(5, host.results.size());
        assertTrue(host.callbackIds.stream().allMatch("NetworkManager.getConnectionInfo"::equals));
    }

    @Test
    public void capabilitiesWithoutInternetAreNotConnected() {
        host.exec("NetworkManager", "getConnectionInfo", "[]");
        final ConnectivityManager.NetworkCallback callback = callbacks().iterator().next();
        final Network wifi = ShadowNetwork.newInstance(1);
        callback.onAvailable(wifi);
        callback.onCapabilitiesChanged(wifi, ShadowNetworkCapabilities.newInstance());
        assertConnected(false);
    }

    @Test
    public void pauseUnregistersAndResumeRegistersAgain() {
        host.exec("NetworkManager", "getConnectionInfo", "[]");
        assertEquals(1, callbacks().size());
        host.pluginManager.onPause(false);
        assertEquals(0, callbacks().size());
        host.pluginManager.onResume(false);
        assertEquals(1, callbacks().size());
        host.pluginManager.onPause(false);
        host.pluginManager.onDestroy();
        // onDestroy after a pause must neither throw nor register the callback again.
        assertEquals(0, callbacks().size());
    }

    @Test
    public void aNetworkLostWhilePausedIsForgottenOnResume() {
        host.exec("NetworkManager", "getConnectionInfo", "[]");
        callbacks().iterator().next().onAvailable(ShadowNetwork.newInstance(1));
        host.pluginManager.onPause(false);
        host.pluginManager.onResume(false);
        host.exec("NetworkManager", "getConnectionInfo", "[]");
        // The reply is false although wifi was available before the pause, so resuming starts from
        // no known networks.
        assertConnected(false);
        final ConnectivityManager.NetworkCallback callback = callbacks().iterator().next();
        final Network cell = ShadowNetwork.newInstance(2);
        callback.onAvailable(cell);
        // Had wifi been remembered across the pause, losing cell would still report true here.
        callback.onLost(cell);
        assertConnected(false);
    }

    @Test
    public void anUnknownActionIsAnInvalidAction() {
        final PluginResult result = host.exec("NetworkManager", "unknown", "[]");
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), result.getStatus());
    }
}
