package syvitec.cyrivia.view.core;

import android.content.Intent;

import java.util.Map;

/**
 * Base of every native plugin. The plugin manager creates one instance per service, calls
 * initialize once and then execute for each call from the page.
 */
public class CorePlugin {
    public CoreInterface cyriviaCore;
    public CoreWebView coreWebView;

    /**
     * Keeps the host and the web view, then runs pluginInitialize.
     */
    public void initialize(CoreInterface cyriviaCore, CoreWebView coreWebView) {
        this.cyriviaCore = cyriviaCore;
        this.coreWebView = coreWebView;
        pluginInitialize();
    }

    /**
     * Plugin-specific setup, after cyriviaCore and coreWebView are set.
     */
    protected void pluginInitialize() {
    }

    /**
     * Runs one action from the page. Returning false answers the call with NOT_DEFINED_ACTION.
     */
    public boolean execute(String action, String rawArgs, CallbackContext callbackContext) {
        return false;
    }

    /**
     * The result of an activity started through CoreInterface.startActivityForResult with this plugin.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    /**
     * The answer to a permission request made through CoreInterface.requestPermissions with this plugin.
     */
    public void onRequestPermissionsResult(int requestCode, Map<String, Boolean> permissions) {
    }

    public void onPause(boolean multitasking) {
    }

    public void onResume(boolean multitasking) {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }
}
