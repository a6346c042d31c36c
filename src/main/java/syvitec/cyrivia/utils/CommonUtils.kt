/*
 * Keeps an application context and the current activity in a process-wide singleton, so device,
 * resource, network and web-view helpers can be called without passing a context. preInit or init
 * must run before any helper that dereferences the context with !!, or that helper throws
 * NullPointerException. init also records the activity used for view lookup, toasts and finishing
 * the task. release clears both references, and the context-dependent helpers then fail until init
 * runs again.
 */
package syvitec.cyrivia.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Process
import android.view.View
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewAssetLoader.AssetsPathHandler
import androidx.webkit.WebViewAssetLoader.ResourcesPathHandler
import syvitec.cyrivia.config.CyriViaConfig
import syvitec.cyrivia.model.WebViewModel
import java.security.SecureRandom

object CommonUtils {

    /**
     * Set by preInit, or by the first init call; read with !! by most helpers.
     */
    private var applicationContext : Context? = null
    /**
     * Replaced on every init call; view lookup yields null while it is unset.
     */
    private var activity           : FragmentActivity? = null
    /**
     * Returns Device type
     * @return Phone or Tablet
     */
    fun getDeviceType(): String {
        return if (isTablet()) "Tablet" else "Phone"
    }

    /**
     * Returns If Device is Tablet
     *
     * @return Boolean
     */
    private fun isTablet() : Boolean {
        // The size bucket constants grow with screen size, so both LARGE and XLARGE count as a
        // tablet.
        return (applicationContext!!.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }

    fun getResourceID(id: String, type: String): Int {
        return getResourceID(applicationContext!!, id, type)
    }

    fun getViewByIdName(id: String): View? {
        // The name is resolved as an "id" resource and then searched in the current activity's
        // view tree, giving null when nothing matches.
        return activity?.findViewById(getResourceID(id, "id"))
    }

    @SuppressLint("DiscouragedApi")
    fun getResourceID(context: Context, id: String, type: String): Int {
        val resources = context.packageManager.getResourcesForApplication(context.packageName)
        // getIdentifier returns 0 when no resource of that name and type exists.
        return resources.getIdentifier(id, type, context.packageName)
    }

    fun getWebViewId(webViewList: MutableList<WebViewModel>): Int {
        var id = -1
        // Up to 30000 attempts to find an id not used by any web view; -1 if none found
        run {
            repeat(30000){
                // Candidates fall in 0 to 29999.
                id = SecureRandom().nextInt(30000)
                // Entries whose view is null never collide; return@run leaves the block and skips
                // the reset to -1 below.
                if(webViewList.none { it.matrixAppView.view?.id == id }) return@run
            }
            id = -1
        }
        WLog.d("WebViewID = "+ id)
        return id
    }

    fun init(activity: FragmentActivity){
        this.activity = activity
        // Later init calls with a new activity keep the first context unless release ran in
        // between.
        if (applicationContext == null) {
            preInit(activity.applicationContext)
        }
    }

    fun preInit(applicationContext: Context){
        this.applicationContext = applicationContext
    }

    fun showToast(msg: String){
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
    }

    fun showToast(resId:Int){
        Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show()
    }

    fun isDebugMode(): Boolean{
        return (applicationContext!!.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    /**
     * Returns if Device is online
     *
     * @return True or False
     */
    fun isNetworkAvailable(): Boolean {
        val connectivityManager = applicationContext!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network, or no capabilities for it, counts as offline.
        val network = connectivityManager.activeNetwork ?: return false
        val networkCapabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return when {
            // VPN is checked first, so a VPN over Wi-Fi reports CyriViaConfig.useVpn rather than
            // true.
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> {
                CyriViaConfig.useVpn
            }
            // Other transports, such as Bluetooth, count as offline.
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
            else -> false
        }
    }

    fun killProcess() {
        // The task's activities are finished before the process is killed.
        activity?.finishAffinity()
        Process.killProcess(Process.myPid())
    }

    /**
     * Requests under /asset/ are served from the app's assets and requests under /res/ from its
     * resources.
     */
    fun makeWebViewAssetLoader(): WebViewAssetLoader{
        return WebViewAssetLoader.Builder()
            .addPathHandler("/asset/", AssetsPathHandler(applicationContext!!))
            .addPathHandler("/res/", ResourcesPathHandler(applicationContext!!))
            .build()
    }

    internal fun release(){
        applicationContext = null
        activity = null
    }
}
