package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.robolectric.Robolectric;

/**
 * The JavaScript side of a Cordova app: the plugins of the app's config.xml in Cordova's own
 * PluginManager, on an activity that Robolectric builds; every result that would reach JavaScript is
 * recorded with its callback id.
 */
public class CordovaHost {

    /**
     * setup() takes the activity through create, start and resume, so plugins get a live activity.
     */
    public final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    public final List<PluginResult> results = new ArrayList<>();

    public final List<String> callbackIds = new ArrayList<>();

    public final PluginManager pluginManager;

    public CordovaHost() {
        final ConfigXmlParser parser = new ConfigXmlParser();
        // Only plugins listed in the app's config.xml can be reached through exec.
        parser.parse(activity);
        // Results are recorded here instead of going to the web view, so no JavaScript runs.
        final CordovaWebViewImpl webView = new CordovaWebViewImpl(new SystemWebViewEngine(activity, parser.getPreferences())) {
            @Override
            public void sendPluginResult(final PluginResult result, final String callbackId) {
                results.add(result);
                callbackIds.add(callbackId);
            }
        };
        pluginManager = new PluginManager(webView, new CordovaInterfaceImpl(activity), parser.getPluginEntries());
    }

    /** cordova.exec(ok, fail, service, action, args) as the bridge hands it on; returns the last result. */
    public PluginResult exec(final String service, final String action, final String args) {
        // The callback id is service.action, which tests match against callbackIds.
        pluginManager.exec(service, action, service + "." + action, args);
        return last();
    }

    /** Runs what is posted on the UI thread and returns the last result that reached JavaScript. */
    public PluginResult last() {
        // Plugins may post results to the main looper, so it is idled first. Returns null when
        // nothing has been sent yet.
        shadowOf(Looper.getMainLooper()).idle();
        return results.isEmpty() ? null : results.get(results.size() - 1);
    }
}
