/*
 * Reports internet connectivity to Cordova JavaScript as results of the form {"isConnected":
 * bool}. A ConnectivityManager callback is registered on initialize and resume and unregistered on
 * pause and destroy. While registered, it updates activeNetworks and isConnected and pushes each
 * change through the CallbackContext saved by the latest "getConnectionInfo" call. Results keep
 * that callback open, so one JavaScript call receives every later change, and changes before any
 * such call are dropped.
 */
package com.melteza.plugin

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import androidx.annotation.CallSuper
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONObject

class NetworkManager : CordovaPlugin() {

    private var connectivityManager: ConnectivityManager? = null
    /**
     * Networks with internet that are currently available. onLost uses this set to decide whether
     * another network still keeps the device connected.
     */
    private val activeNetworks = mutableSetOf<Network>()
    private var isConnected = false
    /**
     * Only the most recent "getConnectionInfo" caller receives updates.
     */
    private var callbackContext : CallbackContext?=null

    @CallSuper
    override fun pluginInitialize() {
        super.pluginInitialize()

        connectivityManager =
            webView.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        registerNetworkCallback()
    }

    override fun execute(
        action: String?,
        args: JSONArray?,
        callbackContext: CallbackContext?
    ): Boolean {
        when (action) {
            "getConnectionInfo" -> {
                this.callbackContext=callbackContext
                // Sends the cached state at once. This reads false until the callback has reported
                // an available network.
                getInitialConnectionInfo()
                return true
            }
        }
        // Returning false tells Cordova the action is unknown.
        return false
    }

    /**
     * Called when the activity is resumed.
     */
    @CallSuper
    override fun onResume(multitasking: Boolean) {
        super.onResume(multitasking)
        registerNetworkCallback()
    }

    /**
     * Called when the activity is paused.
     */
    @CallSuper
    override fun onPause(multitasking: Boolean) {
        super.onPause(multitasking)
        unregisterNetworkCallback()
    }

    @CallSuper
    override fun onDestroy() {
        super.onDestroy()
        unregisterNetworkCallback()
    }

    private fun registerNetworkCallback() {
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        // Networks lost while unregistered are never reported, so tracking starts afresh; the
        // callback reports each network still available.
        activeNetworks.clear()
        isConnected = false
        connectivityManager?.registerNetworkCallback(request, networkCallback)
    }

    private fun unregisterNetworkCallback() {
        try {
            // Unregistering a callback that is not registered throws. onDestroy after onPause hits
            // this case, so the exception is logged and ignored.
            connectivityManager?.unregisterNetworkCallback(networkCallback);
        } catch (e: Exception) {
            Log.e("Silent Log: device already unregistered.", e.toString())
        }
    }

    /**
     * These methods run on a connectivity thread, not the UI thread, and sendConnectionInfo posts
     * each result to the UI thread.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            isConnected = true
            activeNetworks.add(network);
            sendConnectionInfo(true)
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            val hasCapability =
                networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            // The state comes from this one network alone, even when other networks remain in
            // activeNetworks.
            isConnected = hasCapability
            sendConnectionInfo(hasCapability)
        }

        override fun onLost(network: Network) {
            activeNetworks.remove(network);
            // With Wi-Fi and cellular both tracked, losing Wi-Fi leaves one network and reports
            // true. Losing the last network reports false.
            isConnected = activeNetworks.isNotEmpty() // there are other networks that we can keep track of
            sendConnectionInfo(isConnected)
        }
    }


    private fun sendConnectionInfo(isConnected: Boolean = true) {
        cordova.activity.runOnUiThread {
            val json = JSONObject().put("isConnected", isConnected)
            val pluginResult = PluginResult(PluginResult.Status.OK, json)
            // keepCallback stops Cordova from discarding the JavaScript callback after this
            // result.
            pluginResult.keepCallback = true
            callbackContext?.sendPluginResult(pluginResult)
        }
    }

    private fun getInitialConnectionInfo() {
        sendConnectionInfo(this.isConnected)
    }

}
