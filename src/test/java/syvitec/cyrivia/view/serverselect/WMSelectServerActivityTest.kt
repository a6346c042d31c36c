/*
 * Exercises the server selection screen the way a host reaches it. CyriVia.showServerSelect is
 * called from a bare FragmentActivity with two profile groups, and the intent it starts is used to
 * build WMSelectServerActivity. Beforehand, open writes user-added groups as Gson JSON under
 * SERVER_LIST_INFO in the DataStore, and the screen lists those after the profile's groups. Tests
 * drive the expandable list through click, long-press, add-form and dialog helpers. They read
 * outcomes from the callback's chosen list, from toasts and dialogs, and from the stored JSON.
 * Saves finish later, so the checks poll with TestHost.idleUntil, and Profile's cached state is
 * cleared after each test.
 */
package syvitec.cyrivia.view.serverselect

import android.app.Dialog
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.webkit.WebView
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.google.gson.Gson
import com.norronia.hfmfg.view.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import resources.R
import syvitec.cyrivia.CyriVia
import syvitec.cyrivia.CyriViaCallback
import syvitec.cyrivia.Profile
import syvitec.cyrivia.base.datastore.DataStoreRepository
import syvitec.cyrivia.base.datastore.PreferenceKeys
import syvitec.cyrivia.base.datastore.cyriViaDataStore
import syvitec.cyrivia.config.MatrixError
import syvitec.cyrivia.config.ServerData
import syvitec.cyrivia.config.ServerGroup
import kotlinx.coroutines.runBlocking
import testutil.TestHost
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp") // every row of the lists on screen
class WMSelectServerActivityTest {

    /**
     * Groups handed to onMatrixGroupSelect, in call order; emptied before each test.
     */
    private val chosen = mutableListOf<ServerGroup>()
    /**
     * Set by open from the host activity's context; stored() reads through it.
     */
    private lateinit var repo: DataStoreRepository

    private val callback = object : CyriViaCallback {
        override fun onDismissLoadingLayout() {}
        override fun onBackPressed() {}
        override fun onMatrixWebViewCreated(tag: String, webView: WebView) {}
        override fun onMatrixCreated(tag: String) {}
        override fun onMatrixStarted(tag: String) {}
        override fun onMatrixGroupSelect(group: ServerGroup) { chosen.add(group) }
        override fun onMatrixError(tag: String, error: MatrixError) {}
    }

    /**
     * Every test server has app id "app" and a url made from its name, so a server built here
     * matches the one the screen hands back.
     */
    private fun server(name: String) = ServerData(name, "app", "http://$name")

    /**
     * Runs the main-looper tasks due within the next 100 ms, so posted UI work finishes before the
     * next step.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * The raw JSON saved for user-added groups, read with "" as the default; once all of them are
     * deleted it is "[]".
     */
    private fun stored() = runBlocking { repo.getData(PreferenceKeys.SERVER_LIST_INFO, "") }

    /** A host builds CyriVia and calls showServerSelect(groups); the screen is built from the intent it started. */
    private fun open(stored: List<ServerGroup>? = listOf()): WMSelectServerActivity {
        // The default empty list is still written, as "[]", so no user-added server from an
        // earlier test is seen.
        TestHost.initProviders()
        val host = Robolectric.buildActivity(FragmentActivity::class.java).create().get()
        repo = DataStoreRepository(host.applicationContext.cyriViaDataStore)
        // null keeps what an earlier screen saved
        if (stored != null) TestHost.await { repo.setData(PreferenceKeys.SERVER_LIST_INFO, Gson().toJson(stored)) }
        CyriVia(host, callback).showServerSelect(
            arrayListOf(ServerGroup("Dev", mutableListOf(server("dev1"), server("dev2"))), ServerGroup("Prod", mutableListOf(server("prod1"))))
        )
        idle()
        // showServerSelect only starts the screen; the host's shadow returns that intent, which
        // carries the groups.
        val intent = shadowOf(host).nextStartedActivity
        // setup runs create, start and resume; the extra idle runs what the screen posted while
        // starting.
        return Robolectric.buildActivity(WMSelectServerActivity::class.java, intent).setup().get().also { idle() }
    }

    private fun WMSelectServerActivity.list() = findViewById<ExpandableListView>(R.id.server_group_list_view)!!

    /** The row the list shows for (group, child). */
    private fun WMSelectServerActivity.row(group: Int, child: Int): View {
        idle()
        val list = list()
        // Turns the group and child into a flat list position. For example, with Dev expanded, (0,
        // 1) is flat position 2: header 0, dev1 at 1, dev2 at 2.
        val position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child))
        // getChildAt counts only the laid-out rows from the first visible one, so the flat
        // position is shifted by firstVisiblePosition.
        return list.getChildAt(position - list.firstVisiblePosition)!!
    }

    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    /**
     * A row counts as selected while its ivSelected mark is visible.
     */
    private fun View.checked() = findViewById<View>(R.id.ivSelected)!!.visibility == View.VISIBLE

    private fun WMSelectServerActivity.click(id: Int) { findViewById<View>(id)!!.performClick(); idle() }

    private fun WMSelectServerActivity.add(group: String, name: String, appId: String, url: String) {
        // Opens the form only when its group field is absent, so a call made while the form is
        // still open refills it.
        if (findViewById<View>(R.id.et_server_group_name) == null) click(R.id.add_server_button)
        findViewById<TextView>(R.id.et_server_group_name)!!.text = group
        findViewById<TextView>(R.id.et_server_name)!!.text = name
        findViewById<TextView>(R.id.et_app_id)!!.text = appId
        findViewById<TextView>(R.id.et_server_url)!!.text = url
        click(R.id.submit_button)
    }

    @Before
    fun clear() = chosen.clear()

    /** Saves still on their way (their transform comes back to the main thread) end before the looper is reset. */
    @After
    fun settle() { TestHost.idleUntil(2_000) { false } }

    @Test
    fun j2_expandTapAndSelectHandTheChosenServersOn() {
        // The stored Dev holds dev3, which joins the profile's Dev group; Mine is a group the
        // profile lacks.
        val screen = open(stored = listOf(ServerGroup("Dev", mutableListOf(server("dev3"))), ServerGroup("Mine", mutableListOf(server("m1")))))
        val list = screen.list()
        // the profile's groups, then the user-added ones: Dev gains dev3, Mine is a new group
        assertEquals(listOf("Dev", "Prod", "Mine"), (0 until list.expandableListAdapter.groupCount).map { list.expandableListAdapter.getGroup(it) })
        // Dev now lists dev1, dev2 and dev3.
        assertEquals(3, list.expandableListAdapter.getChildrenCount(0))

        // With nothing selected, the select button only toasts, and the screen stays open.
        screen.click(R.id.select_button)
        assertEquals(screen.getString(R.string.no_server_selected), ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)

        // Back asks before leaving: the latest dialog must carry the exit question.
        screen.onBackPressedDispatcher.onBackPressed()
        val exit = ShadowDialog.getLatestDialog()
        assertTrue(exit.isShowing)
        assertEquals(screen.getString(R.string.exit_or_not), exit.findViewById<TextView>(android.R.id.message)!!.text.toString())
        exit.dismiss()

        // Expanding Dev after Prod must leave Prod collapsed, so only one group is open at a time.
        list.expandGroup(1)
        list.expandGroup(0)
        assertFalse(list.isGroupExpanded(1))
        // Once Dev is expanded, all three of its rows show as selected; tapping dev2 then
        // unselects it.
        assertTrue((0..2).all { screen.row(0, it).checked() })
        screen.row(0, 1).performClick()
        assertFalse(screen.row(0, 1).checked())

        screen.click(R.id.select_button)
        // Only the still-selected Dev servers are handed on, in list order, as one group; the
        // collapsed Prod adds nothing.
        assertEquals(listOf(ServerGroup("Dev", mutableListOf(server("dev1"), server("dev3")))), chosen)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun j3_addEditDeleteAreKeptInDataStore() {
        val screen = open()
        screen.add("Mine", "m1", "app", "http://m1")
        // saved, the form closed and the list shows the new group
        assertTrue(TestHost.idleUntil { stored().contains("m1") && screen.findViewById<View>(R.id.et_server_group_name) == null && screen.list().count == 3 })

        // Mine is group 2, after the profile's Dev and Prod.
        screen.list().expandGroup(2)
        // A long press on a user-added row opens the edit dialog, which is found by its fragment
        // tag.
        screen.row(2, 0).performLongClick()
        idle()
        val dialog = screen.supportFragmentManager.findFragmentByTag("WMServerModifyDialog") as DialogFragment
        val form = dialog.requireView()
        assertEquals("m1", form.text(R.id.name))
        form.findViewById<TextView>(R.id.name)!!.text = "m2"
        form.findViewById<View>(R.id.save)!!.performClick()
        // The rename must show both in the stored JSON and in the redrawn row.
        assertTrue(TestHost.idleUntil { stored().contains("m2") && screen.row(2, 0).text(R.id.tvServerName) == "m2" })

        screen.row(2, 0).findViewById<View>(R.id.btnDelete)!!.performClick()
        // Deleting Mine's only server removes the group from the list and leaves "[]" stored.
        assertTrue(TestHost.idleUntil { stored() == "[]" && screen.list().count == 2 })
    }

    @Test
    fun serverAddedToAnotherGroupStaysOutOfTheSelection() {
        val screen = open()
        screen.list().expandGroup(1)
        // Prod is the expanded group; the new server goes to Dev, and the selection still hands on
        // only Prod's servers.
        screen.add("Dev", "dev3", "app", "http://dev3")
        assertTrue(TestHost.idleUntil { stored().contains("dev3") })
        screen.click(R.id.select_button)
        assertEquals(listOf(ServerGroup("Prod", mutableListOf(server("prod1")))), chosen)
    }

    @Test
    fun longPressThatOpensTheEditDialogLeavesTheSelection() {
        val screen = open()
        screen.add("Mine", "m1", "app", "http://m1")
        assertTrue(TestHost.idleUntil { stored().contains("m1") && screen.list().count == 3 })
        screen.list().expandGroup(2)
        val row = screen.row(2, 0)
        val at = SystemClock.uptimeMillis()
        // A real press: it is held past the long-press timeout, then released. A release taken as
        // a tap would flip the row's mark, which the last assert rules out.
        row.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        // Advancing the clock by the timeout plus 200 ms lets the pending long press fire before
        // ACTION_UP.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200L))
        row.dispatchTouchEvent(MotionEvent.obtain(at, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5f, 5f, 0))
        idle()
        assertTrue(screen.supportFragmentManager.findFragmentByTag("WMServerModifyDialog") != null)
        assertTrue(screen.row(2, 0).checked())
    }

    @Test
    fun recreatedWithTheAddFormOpenTheScreenIsBuiltAgain() {
        // A second screen is built from the first one's intent, so it can be recreated through its
        // own controller.
        val controller = Robolectric.buildActivity(WMSelectServerActivity::class.java, open().intent).setup()
        idle()
        controller.get().click(R.id.add_server_button)
        // Recreating while the add form is open must still give a screen that lists the two
        // profile groups.
        controller.recreate()
        idle()
        assertEquals(2, controller.get().list().expandableListAdapter.groupCount)
    }

    @Test
    fun eachEmptyFieldToastsItsHintAndNothingIsAdded() {
        val screen = open()
        val hints = listOf(R.string.server_add_group_name_hint, R.string.server_add_name_hint, R.string.server_add_app_id_hint, R.string.server_add_server_url_hint)
        val fields = listOf("G", "n", "a", "http://u")
        // Each pass fills one field with spaces only, so blank text must count as empty. The toast
        // must be that field's own hint.
        for (empty in fields.indices) {
            val v = fields.mapIndexed { i, f -> if (i == empty) "  " else f }
            screen.add(v[0], v[1], v[2], v[3])
            assertEquals(screen.getString(hints[empty]), ShadowToast.getTextOfLatestToast())
        }
        assertEquals(2, screen.list().expandableListAdapter.groupCount)
        // After four refused submits, no group is added and the stored list is still empty.
        assertEquals("[]", stored())
    }

    @Test
    fun selectionFollowsItsServersAfterADelete() {
        val screen = open(stored = listOf(ServerGroup("Dev", mutableListOf(server("dev3"), server("dev4")))))
        screen.list().expandGroup(0)
        // Tapping dev1 unselects it.
        screen.row(0, 0).performClick()
        // dev2, dev3, dev4 selected; deleting dev3 leaves dev2 and dev4
        screen.row(0, 2).findViewById<View>(R.id.btnDelete)!!.performClick()
        idle()
        // After the delete, dev4 moves to child 2, and the marks follow the servers rather than
        // staying at their positions.
        assertTrue(screen.row(0, 1).checked() && screen.row(0, 2).checked() && !screen.row(0, 0).checked())
        screen.click(R.id.select_button)
        assertEquals(listOf(ServerGroup("Dev", mutableListOf(server("dev2"), server("dev4")))), chosen)
    }

    @Test
    fun savedServersAreReadBackIntoTheirGroups() {
        val first = open()
        first.add("Prod", "prod2", "app", "http://prod2")
        // The next add waits for the form to close, so it opens a new one.
        assertTrue(TestHost.idleUntil { first.findViewById<View>(R.id.et_server_group_name) == null })
        first.add("Mine", "m1", "app", "http://m1")
        assertTrue(TestHost.idleUntil { stored().contains("m1") })

        // The DataStore is kept, so the second screen reads back what the first one saved.
        val list = open(stored = null).list()
        val adapter = list.expandableListAdapter
        assertEquals(listOf("Dev", "Prod", "Mine"), (0 until adapter.groupCount).map { adapter.getGroup(it) })
        // prod2 joins Prod after the profile's own prod1.
        assertEquals(listOf("prod1", "prod2"), (0..1).map { (adapter.getChild(1, it) as ServerData).name })
        // only the user-added server can be deleted
        list.expandGroup(1)
        val screen = list.context as WMSelectServerActivity
        // The profile's prod1 has no delete button; the user-added prod2 has one.
        assertEquals(listOf(View.GONE, View.VISIBLE), (0..1).map { screen.row(1, it).findViewById<View>(R.id.btnDelete)!!.visibility })
    }

    /** The launch through BaseMatrixActivity (MainActivity) with a profile of two servers (test resource, qualifier mcc999). */
    @Test
    @Config(qualifiers = "+mcc999")
    fun twoServerProfileOpensTheScreenAtLaunch() {
        // Clears a profile read by an earlier test, so MainActivity reads the mcc999 one.
        forgetProfile()
        TestHost.initProviders()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(WMSelectServerActivity::class.java.name, intent.component!!.className)
        // MainActivity starts the select screen with the groups in the serverGroup extra. Their
        // servers, flattened in order, must be the two from that profile.
        val groups = intent.getParcelableArrayListExtra("serverGroup", ServerGroup::class.java)!!
        assertEquals(listOf("Stub server", "Second server"), groups.flatMap { it.serverList }.map { it.name })
    }

    /** Profile keeps the first profile it reads for the process: other tests must read the shipped one again. */
    @After
    fun forgetProfile() {
        // Clears both the active profile name and the cached activeProfileInfo, reached by
        // reflection; the test above also calls this before it starts.
        Profile.active = ""
        Profile::class.java.getDeclaredField("activeProfileInfo").apply { isAccessible = true }.set(null, null)
    }
}
