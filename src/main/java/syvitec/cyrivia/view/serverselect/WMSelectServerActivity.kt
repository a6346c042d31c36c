/*
 * Builds the server selection screen, where the user picks servers from one group, from the groups
 * passed in the intent merged with groups kept as JSON in a stored preference. onCreate reads the
 * configured groups, then one coroutine runs makeServerList, setAdapter and setClickListeners in
 * that order, since the adapter and the select button read the lists built first. Three lists are
 * shared with the adapter, the edit dialog and the add form: the shown groups, the stored groups
 * and the selected positions. A back press asks for confirmation before killing the process.
 */
package syvitec.cyrivia.view.serverselect

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import com.google.gson.JsonParser
import databinding.ActivityServerSelectBinding
import syvitec.cyrivia.base.datastore.PreferenceKeys
import syvitec.cyrivia.config.ServerData
import syvitec.cyrivia.config.ServerGroup
import syvitec.cyrivia.config.CyriViaData
import syvitec.cyrivia.utils.CommonUtils
import syvitec.cyrivia.utils.WLog
import syvitec.cyrivia.utils.launchSafety
import kotlinx.coroutines.runBlocking
import resources.R

class WMSelectServerActivity : AppCompatActivity() {

    private lateinit var binding: ActivityServerSelectBinding
    /**
     * Groups from the intent, left unchanged by makeServerList and handed to the adapter alongside
     * the merged list.
     */
    lateinit var serverGroupFromConfig: List<ServerGroup>
    /**
     * Shown groups: copies of the configured groups with the stored servers appended, and
     * stored-only groups added at the end.
     */
    lateinit var serverGroupList: MutableList<ServerGroup>
    /**
     * Only the stored groups; onDelete writes this list back to the preference after every
     * deletion.
     */
    lateinit var addedServerGroupList: MutableList<ServerGroup>
    /**
     * Positions (group, child) into serverGroupList; all entries come from one group, as the
     * select button assumes.
     */
    lateinit var selectedServerIndexList: MutableList<SelectedServerIndex>
    private var adapter: ServerGroupAdapter? = null
    /**
     * Passed into the edit dialog and the add form so their work runs in this screen's lifecycle.
     */
    private val activityScope = lifecycleScope

    init {
        // Registered from the constructor with the activity as owner, so the callback is active
        // once the activity is started and is removed when it is destroyed.
        setupBackPressedCallback()
    }

    /**
     * Data class equality compares group and child, which the remove() call in onDelete depends
     * on.
     */
    data class SelectedServerIndex(
        private val group: Int,
        private val child: Int
    ) {
        fun getGroup(): Int = group
        fun getChild(): Int = child
    }

    private fun setupBackPressedCallback() {
        // Enabled from the start, so every back press lands here and the default finish never
        // runs.
        val backCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!isFinishing) {
                    MaterialAlertDialogBuilder(this@WMSelectServerActivity)
                        .setTitle("")
                        .setMessage(getString(CommonUtils.getResourceID("exit_or_not", "string")))
                        .setPositiveButton(getString(android.R.string.ok)) { _, _ ->
                            exitApp()
                        }
                        .setNegativeButton(getString(android.R.string.cancel)) { _, _ ->
                            doNothing()
                        }
                        .setCancelable(false)
                        .show()
                }
            }
            private fun exitApp() {
                CommonUtils.killProcess()
            }
            private fun doNothing() { }
        }
        onBackPressedDispatcher.addCallback(this, backCallback)
    }

    /**
     * 서버 리스트를 생성합니다.
     */
    private fun makeServerList() {
        // Each group gets its own new server list, so appending stored servers below never changes
        // the lists in serverGroupFromConfig.
        serverGroupList = serverGroupFromConfig.map { serverGroup ->
            serverGroup.copy(
                groupName = serverGroup.groupName,
                serverList = serverGroup.serverList.map { it.copy() }.toMutableList()
            )
        }.toMutableList()

        addedServerGroupList = mutableListOf()

        // Blocks the coroutine's thread until the value is read; the default empty string means
        // nothing is stored and only configured groups are shown.
        val data = runBlocking {
            CyriViaData.cyriVia!!.dataStoreRepo.getData(PreferenceKeys.SERVER_LIST_INFO, "")
        }

        if (data.isNotEmpty()) {
            // The stored value must be a JSON array of groups, as written by
            // Gson().toJson(addedServerGroupList) in onDelete. Any other JSON throws, and the
            // error goes to the handleException in onCreate.
            val jsonArray = JsonParser.parseString(data).asJsonArray
            for (element in jsonArray) {
                val serverGroup = Gson().fromJson(element, ServerGroup::class.java)
                addedServerGroupList.add(serverGroup)
            }
        }

        // Merge the stored servers into the configured groups, creating new groups where needed
        for (group in addedServerGroupList) {
            val groupName = group.groupName
            val serverList = group.serverList
            // Matched by group name. For example, configured A:[s1] with stored A:[s2] and B:[s3]
            // gives A:[s1,s2] and B:[s3].
            val existingGroup = serverGroupList.find { it.groupName == groupName }
            if (existingGroup != null) {
                val groupIndex = serverGroupList.indexOf(existingGroup)
                for (server in serverList) {
                    serverGroupList[groupIndex].serverList.add(server)
                }
            } else {
                // The servers are copied so the new shown group does not share its list with the
                // group in addedServerGroupList.
                val serverListClone = serverList.map { it.copy() }.toMutableList()
                serverGroupList.add(ServerGroup(groupName, serverListClone))
            }
        }
    }

    private fun setAdapter() {
        // A fresh list handed to the adapter by reference, so both sides see the same selections
        // until the adapter reports another list.
        selectedServerIndexList = mutableListOf()

        val adapter = ServerGroupAdapter(this, serverGroupList, serverGroupFromConfig, selectedServerIndexList).apply {
            setOnSelectionListener(object : ServerGroupAdapter.OnSelectionListener {
                override fun onSelectionChanged(serverIndexList: MutableList<SelectedServerIndex>) {
                    // From here the field refers to the adapter's list, which the expand listener
                    // and the select button then use.
                    selectedServerIndexList = serverIndexList
                }
            })

            setOnDeleteClickListener(object : ServerGroupAdapter.OnDeleteClickListener {
                override fun onDelete(groupIndex: Int, childIndex: Int) {
                    // Read before removal, since the name and server value are needed after the
                    // positions shift.
                    val groupName = serverGroupList[groupIndex].groupName
                    val selectedServerData = serverGroupList[groupIndex].serverList[childIndex]

                    val groupCount = serverGroupList.size
                    serverGroupList[groupIndex].serverList.removeAt(childIndex)
                    if (serverGroupList[groupIndex].serverList.isEmpty()) {
                        serverGroupList.removeAt(groupIndex)
                    }
                    // The selection holds positions: the deleted server's entry goes, and the
                    // entries after it move up as the list did (a dropped group shifts the later groups).
                    val groupShift = groupCount - serverGroupList.size
                    selectedServerIndexList.remove(SelectedServerIndex(groupIndex, childIndex))
                    for (i in selectedServerIndexList.indices) {
                        val selected = selectedServerIndexList[i]
                        if (selected.getGroup() == groupIndex && selected.getChild() > childIndex) {
                            selectedServerIndexList[i] = SelectedServerIndex(groupIndex, selected.getChild() - 1)
                        } else if (selected.getGroup() > groupIndex) {
                            selectedServerIndexList[i] = SelectedServerIndex(selected.getGroup() - groupShift, selected.getChild())
                        }
                    }
                    notifyDataSetChanged()

                    // The stored copy is found by group name, and the server is removed by value
                    // equality rather than by position.
                    val index = addedServerGroupList.indexOfFirst { it.groupName == groupName }
                    addedServerGroupList[index].serverList.remove(selectedServerData)
                    if (addedServerGroupList[index].serverList.isEmpty()) {
                        addedServerGroupList.removeAt(index)
                    }
                    // Saves the whole stored list as a JSON array, the same format makeServerList
                    // parses; errors in saving are ignored.
                    lifecycleScope.launchSafety(
                        block = {
                            CyriViaData.cyriVia!!.dataStoreRepo.setData(
                                PreferenceKeys.SERVER_LIST_INFO,
                                Gson().toJson(addedServerGroupList)
                            )
                        },
                        handleException = { }
                    )
                }
            })

            setOnLongClickListener(object : ServerGroupAdapter.OnLongClickListener {
                override fun onLongClick(groupIndex: Int, childIndex: Int) {
                    lifecycleScope.launchSafety(
                        block = {
                            val dialog = ServerModifyDialog(activityScope, groupIndex, childIndex, serverGroupList, addedServerGroupList).apply {
                                listener = object : ServerModifyDialog.DialogEventListener {
                                    override fun onModified() {
                                        notifyDataSetChanged()
                                        dismiss()
                                    }
                                    override fun onCancelled() {
                                        dismiss()
                                    }
                                }
                            }
                            dialog.show(supportFragmentManager, "WMServerModifyDialog")
                        },
                        handleException = { }
                    )
                }
            })
        }

        this.adapter = adapter

        binding.serverGroupListView.run {
            setOnGroupExpandListener { expandedGroupIndex ->
                selectedServerIndexList.clear()
                for (serverIndex in serverGroupList[expandedGroupIndex].serverList.indices) {
                    selectedServerIndexList.add(
                        SelectedServerIndex(expandedGroupIndex, serverIndex)
                    )
                }
                for (groupIndex in serverGroupList.indices) {
                    if (groupIndex != expandedGroupIndex) {
                        collapseGroup(groupIndex)
                    }
                }
            }
            this.setAdapter(adapter)
        }
    }

    private fun setClickListeners() {
        binding.addServerButton.setOnClickListener {
            // The add form appears in the container; on close it removes itself, refreshes the
            // list only if a server was added, and hides the keyboard.
            val addServerFragment = AddServerFragment(activityScope).apply {
                listener = object : AddServerFragment.CloseListener {
                    override fun onClose(added: Boolean) {
                        if (added) adapter?.notifyDataSetChanged()
                        supportFragmentManager.beginTransaction().remove(this@apply).commit()
                        val view = currentFocus
                        view?.let { v ->
                            val imm = getSystemService(Context.INPUT_METHOD_SERVICE)
                                    as? InputMethodManager
                            imm?.hideSoftInputFromWindow(v.windowToken, 0)
                        }
                    }
                }
            }
            supportFragmentManager.beginTransaction().add(R.id.add_server_container, addServerFragment).commit()
        }

        binding.selectButton.setOnClickListener {
            if (selectedServerIndexList.isNotEmpty()) {
                // The selection always belongs to one group (kept so by the expand listener and
                // the add form). The result holds only the selected servers, in selection order.
                val selectedGroup = serverGroupList[selectedServerIndexList[0].getGroup()]
                val selectedServerDataList = mutableListOf<ServerData>()

                for (selectedServerIndex in selectedServerIndexList) {
                    // Child indices are read from the first entry's group, which is sound only
                    // because all entries share that group.
                    val selectedServer = selectedGroup.serverList[selectedServerIndex.getChild()]
                    selectedServerDataList.add(selectedServer)
                }

                // A new group carrying the chosen group's name and only the selected servers.
                val serverGroupData = ServerGroup(selectedGroup.groupName, selectedServerDataList)
                // If getCyriVia() returns null, no callback is made, but the screen still
                // finishes.
                CyriViaData.cyriVia?.callback?.onMatrixGroupSelect(serverGroupData)
                finish()
            } else {
                Toast.makeText(this, R.string.no_server_selected, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // No saved fragments are restored: the add form and the edit dialog take this screen's
        // scope and lists in their constructors, and the lists are built again below.
        super.onCreate(null)

        binding = ActivityServerSelectBinding.inflate(layoutInflater)
        setContentView(binding.root)

        serverGroupFromConfig = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Uses the typed lookup on Android 13 and up; on either path a missing "serverGroup"
            // extra makes the !! throw.
            intent.getParcelableArrayListExtra("serverGroup", ServerGroup::class.java)!!
        } else {
            @Suppress("DEPRECATION") val serverGroupArray = intent.getParcelableArrayListExtra<ServerGroup>("serverGroup")
            serverGroupArray!!
        }

        // The three steps run in this order; if one of them throws, the steps after it are skipped
        // and the error is logged.
        lifecycleScope.launchSafety(
            block = {
                makeServerList()
                setAdapter()
                setClickListeners()
            },
            handleException = { e ->
                WLog.e(e.message, e)
            }
        )
    }

}
