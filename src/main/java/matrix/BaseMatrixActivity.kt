package matrix

import android.webkit.WebView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import syvitec.cyrivia.CyriVia
import syvitec.cyrivia.CyriViaCallback
import syvitec.cyrivia.config.MatrixError
import syvitec.cyrivia.config.ServerData
import syvitec.cyrivia.config.ServerGroup

/**
 * CyriVia를 구동하는 기본 Activity.
 *
 * initBridge() builds CyriVia (in onCreate, since CyriVia registers activity result launchers) and
 * reads the server profile: several servers open the server select screen, whose choice comes back
 * through onMatrixGroupSelect; one server goes on at once. Each server then runs
 * create -> onMatrixCreated -> start -> onMatrixStarted -> makeWebView, under its name as tag.
 */
abstract class BaseMatrixActivity : AppCompatActivity(), CyriViaCallback {

    lateinit var cyriVia: CyriVia
        protected set

    // True while a back press is dispatched to CyriVia's back handler (see onBackPressed).
    private var backDispatching = false

    /** The web view of tag is created (onMatrixWebViewCreated). */
    abstract fun onWebViewReady(tag: String, view: WebView?)

    /** The page has dismissed the loading layout (onDismissLoadingLayout). */
    abstract fun onLoadStarted()

    /** CyriVia reports an error (onMatrixError). */
    abstract fun showError(tag: String, error: MatrixError)

    /** The answer to this activity's permission request has come back. */
    abstract fun onPermissionsChecked()

    fun initBridge() {
        cyriVia = CyriVia(this, this)
        // Added after CyriVia's back handler, so every back press passes here first and is marked.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                backDispatching = true
                isEnabled = false
                try {
                    onBackPressedDispatcher.onBackPressed()
                } finally {
                    isEnabled = true
                    backDispatching = false
                }
            }
        })
        // null: the profile could not be read, and error_N006 has been reported.
        val serverGroups = cyriVia.getServerGroupFromConfig() ?: return
        val servers = serverGroups.flatMap { it.serverList }
        if (servers.size > 1) {
            cyriVia.showServerSelect(serverGroups)
        } else {
            servers.forEach { create(it) }
        }
    }

    private fun create(serverData: ServerData) {
        cyriVia.create(serverData.name, serverData)
    }

    override fun onMatrixGroupSelect(group: ServerGroup) {
        group.serverList.forEach { create(it) }
    }

    override fun onMatrixCreated(tag: String) {
        cyriVia.start(tag)
    }

    override fun onMatrixStarted(tag: String) {
        cyriVia.makeWebView(tag)
    }

    override fun onMatrixWebViewCreated(tag: String, webView: WebView) {
        onWebViewReady(tag, webView)
    }

    override fun onDismissLoadingLayout() {
        onLoadStarted()
    }

    override fun onMatrixError(tag: String, error: MatrixError) {
        showError(tag, error)
    }

    /**
     * The system back key and CyriViaCallback.onBackPressed share this method. The key goes to the
     * back dispatcher, where CyriVia's handler tells the web views and then calls back here: that
     * call ends here, and the page decides what back does.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (!backDispatching) super.onBackPressed()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onPermissionsChecked()
    }
}
