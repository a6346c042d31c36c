/*
 * Tests how the WebView's chrome client serves file inputs. A page's chooser call is simulated
 * with hand-built FileChooserParams and a ValueCallback that records each answer. The client may
 * ask for a permission, start a camera, recorder or picker app, or show a toast or an explanation
 * dialog. The test answers the started activities through the shadow and checks what reaches the
 * callback. A shadow supplies FileChooserParams.parseResult. Each test first denies the activity's
 * own start-up permission request, so later requests can be read one at a time.
 */
package syvitec.cyrivia.view.webview

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebView
import android.widget.TextView
import androidx.core.content.FileProvider
import com.norronia.hfmfg.R
import com.norronia.hfmfg.view.MainActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import testutil.BehindLicence
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The WebView's part of FileChooserParams.parseResult, which Robolectric's WebView lacks: OK and a data uri give it. */
@Implements(FileChooserParams::class)
class WebViewFileChooserParams {
    companion object {
        @JvmStatic @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}

/**
 * Registers the parseResult shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WebViewFileChooserParams::class])
class WMChromeClientTest {
    @After
    fun reset() {
        BehindLicence.reset()
        // FileProvider keeps an authority's folders for the process; each Robolectric test has new ones
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    /** What reached the page's ValueCallback, in order. */
    private val answers = mutableListOf<List<Uri>?>()

    /**
     * Consuming the start-up request here leaves nextStartedActivityForResult for whatever the
     * test's own chooser call starts.
     */
    private fun launch() {
        activity = BehindLicence.launch().get()
        webView = activity.webView!!
        permit(false) // the activity's own request at start
    }

    /** The WebView's part for <input type="file" accept=[accept] capture? multiple?>. */
    private fun choose(accept: String, capture: Boolean = false, multiple: Boolean = false) {
        // Only the mode, the accept type and capture vary; createIntent is a GET_CONTENT for the
        // accept type.
        val params = object : FileChooserParams() {
            override fun getMode() = if (multiple) MODE_OPEN_MULTIPLE else MODE_OPEN
            override fun getAcceptTypes() = arrayOf(accept)
            override fun isCaptureEnabled() = capture
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType(accept)
        }
        // A null answer is recorded as null, so a refused or cancelled input shows up as a null
        // entry.
        val callback = ValueCallback<Array<Uri>> { answers += it?.toList() }
        // onShowFileChooser must take the callback and return true in every case driven here,
        // refusals included.
        assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, callback, params))
        // Runs the work the client posted, such as a permission request or starting an app.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The started app answers. */
    private fun answer(started: Intent, resultCode: Int, data: Intent? = null) {
        // Delivers the result for the started intent, then idles so that it reaches the chooser
        // callback.
        shadowOf(activity).receiveResult(started, resultCode, data)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The user answers the system's permission request (the activity's own path back): the permissions asked. */
    private fun permit(granted: Boolean): List<String> {
        // The permission request is itself a started activity, with the platform's
        // request-permissions action.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.action)
        // These are the platform's extra keys for the asked names and their results.
        val asked = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        // Granting in the shadow app as well keeps later permission checks in line with this
        // answer.
        if (granted) shadowOf(activity.application).grantPermissions(*asked)
        // One result per asked permission, all granted or all denied; asking for CAMERA alone
        // gives a one-element array.
        val results = IntArray(asked.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        answer(request, Activity.RESULT_OK, Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
        return asked.toList()
    }

    @Test
    fun cameraPhotoReachesThePage() {
        launch()
        // Granted beforehand, so the client starts the camera without asking.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        // The times taken around choose bound the seconds the photo's name can carry.
        val before = System.currentTimeMillis()
        choose("image/*", capture = true)
        val after = System.currentTimeMillis()
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The camera is told to write to a content uri under the app's FileProvider authority.
        val photo = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.norronia.hfmfg.provider", photo.authority)
        // the photo is named by the second it was taken (yyyyMMddHHmmss)
        val seconds = (before / 1000..after / 1000).map { SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(Date(it * 1000)) + ".jpg" }
        // Every second between before and after is tried, so a call that crosses a second boundary
        // still matches; the actual name is the failure message.
        assertTrue(photo.lastPathSegment, photo.lastPathSegment in seconds)
        // the camera app returns no data: the photo's uri is what reaches the page
        answer(camera, Activity.RESULT_OK)
        // Exactly one answer, holding only the photo uri.
        assertEquals(listOf(listOf(photo)), answers)
    }

    @Test
    fun permissionsAskedDeniedOrExplained() {
        launch()
        // camera denied for good: the denial message, and the page's input ends empty
        choose("image/*", capture = true)
        // Only CAMERA is asked for; denying it ends the input with null and shows the camera
        // denial toast.
        assertEquals(listOf(Manifest.permission.CAMERA), permit(false))
        assertEquals(listOf(null), answers)
        assertEquals(activity.getString(R.string.permission_denied_camera), ShadowToast.getTextOfLatestToast())
        // camera granted on asking: the camera is started
        choose("image/*", capture = true)
        permit(true)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).nextStartedActivityForResult.intent.action)
        // microphone denied: its own message
        choose("audio/*", capture = true)
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), permit(false))
        assertEquals(activity.getString(R.string.permission_denied_recorder), ShadowToast.getTextOfLatestToast())
        // The camera started above was never answered, so only the two refusals are recorded.
        assertEquals(listOf(null, null), answers)
        // denied once before: the explanation first; cancelling it ends the page's input empty
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true)
        choose("audio/*", capture = true)
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals(activity.getString(R.string.webview_camera_permission), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The negative button of the AppCompat dialog cancels the input.
        dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(null, null, null), answers)
    }

    @Test
    fun recorderAndPicksAnswerThePage() {
        launch()
        // no recording app: the message, nothing started, and the page's input ends empty
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // With checkActivities on, an intent no app resolves cannot start, so no recorder is
        // found. It is switched off again at once so that later picks can start.
        shadowOf(activity.application).checkActivities(true)
        choose("audio/*", capture = true)
        shadowOf(activity.application).checkActivities(false)
        assertEquals(activity.getString(R.string.recording_app_not_exists), ShadowToast.getTextOfLatestToast())
        // Nothing was started, and the refused input still answered null once.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertEquals(listOf(null), answers)
        // Cleared, so the final check lists only the answers from here on.
        answers.clear()
        // audio pick: the picked uri reaches the page
        choose("audio/*")
        val audioPick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT to "audio/*", audioPick.action to audioPick.type)
        val song = Uri.parse("content://media/external/audio/media/7")
        answer(audioPick, Activity.RESULT_OK, Intent().setData(song))
        assertEquals(listOf(listOf(song)), answers)
        // gallery: images, openable; one picked
        choose("image/*")
        val gallery = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("image/*", gallery.type)
        // The gallery intent asks for openable images only.
        assertTrue(gallery.hasCategory(Intent.CATEGORY_OPENABLE))
        val photo = Uri.parse("content://media/external/images/media/3")
        // This single pick is checked in the final list, as its second entry.
        answer(gallery, Activity.RESULT_OK, Intent().setData(photo))
        // several picked (multiple): all reach the page
        choose("image/*", multiple = true)
        val multi = shadowOf(activity).nextStartedActivityForResult.intent
        // Multiple mode asks the picker for several items.
        assertTrue(multi.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val second = Uri.parse("content://media/external/images/media/4")
        // Several picks come back as ClipData rather than as the intent's data uri, and both must
        // reach the page in order.
        answer(multi, Activity.RESULT_OK, Intent().apply {
            clipData = ClipData.newRawUri(null, photo).apply { addItem(ClipData.Item(second)) }
        })
        // cancelled: null
        choose("image/*")
        answer(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED)
        // Four answers in order: the song, the gallery photo, both multiple picks, and null for
        // the cancel.
        assertArrayEquals(arrayOf(listOf(song), listOf(photo), listOf(photo, second), null), answers.toTypedArray())
    }
}
