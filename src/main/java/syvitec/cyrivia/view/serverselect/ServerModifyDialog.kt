/*
 * Shows a non-cancelable dialog for editing one server entry, chosen by group and child position.
 * The entry's current values are copied into the text fields. On save, the edited values replace
 * that entry in serverGroupList, then replace the equal entry in addedServerGroupList. Only
 * addedServerGroupList is then written to the data store as JSON. The listener hears about save or
 * cancel, but nothing in this class calls dismiss.
 */
package syvitec.cyrivia.view.serverselect

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.google.gson.Gson
import databinding.ServerModifyBinding
import syvitec.cyrivia.base.datastore.PreferenceKeys
import syvitec.cyrivia.config.ServerData
import syvitec.cyrivia.config.ServerGroup
import syvitec.cyrivia.config.CyriViaData
import syvitec.cyrivia.utils.WLog
import syvitec.cyrivia.utils.launchSafety
import kotlinx.coroutines.CoroutineScope

/**
 * Both lists are mutated in place, so callers see the edits. The positions must index an existing
 * entry in serverGroupList.
 */
class ServerModifyDialog(
    private val scope: CoroutineScope,
    private val groupPosition: Int,
    private val childPosition: Int,
    private val serverGroupList: List<ServerGroup>,
    private val addedServerGroupList: List<ServerGroup>
) : DialogFragment() {
    /**
     * Valid only between onCreateView and onDestroyView; getBinding throws outside that window.
     */
    private var binding: ServerModifyBinding? = null
    private fun getBinding(): ServerModifyBinding = binding!!

    interface DialogEventListener {
        fun onModified()
        fun onCancelled()
    }

    @JvmField var listener: DialogEventListener? = null
    fun setListener(dialogEvent:DialogEventListener){
        this.listener=dialogEvent
    }

    init{
        // Back press and outside touches do not close the dialog, so the listener's two callbacks
        // are the only exits.
        isCancelable=false
    }

    private fun onCancelClick(view: View) {
        listener?.onCancelled()
    }

    private fun onSaveClick(binding: ServerModifyBinding, view: View) {
        // The whole save runs in one launched block, and any throwable from it is logged through
        // WLog.e.
        scope.launchSafety(
            block = {
                val parentGroupName = serverGroupList[groupPosition].groupName
                val beforeData = serverGroupList[groupPosition].serverList[childPosition]
                val afterData = ServerData(
                    binding.name.text.toString(),
                    binding.appId.text.toString(),
                    binding.url.text.toString()
                )

                serverGroupList[groupPosition].serverList.removeAt(childPosition)
                serverGroupList[groupPosition].serverList.add(childPosition, afterData)
                var serverGroupIndex=-1
                for((index) in addedServerGroupList.withIndex()){
                    // Groups are matched by name, and the first match wins; the code assumes the
                    // edited group exists here under the same name.
                    if(addedServerGroupList[index].groupName==parentGroupName) {
                        serverGroupIndex=index
                        break
                    }
                }
                var serverIndex=-1
                for((index) in addedServerGroupList[serverGroupIndex].serverList.withIndex()){
                    // The old value, captured before the edit, is found by == and the first equal
                    // entry is replaced. Replacing first would make this search miss.
                    if(addedServerGroupList[serverGroupIndex].serverList[index]==beforeData) {
                        serverIndex=index
                        break
                    }
                }
                addedServerGroupList[serverGroupIndex].serverList.removeAt(serverIndex)
                addedServerGroupList[serverGroupIndex].serverList.add(serverIndex, afterData)
                CyriViaData.cyriVia!!
                    .dataStoreRepo
                    .setData(PreferenceKeys.SERVER_LIST_INFO, Gson().toJson(addedServerGroupList))
                listener?.onModified()
            },
            handleException = { throwable -> WLog.e(throwable) }
        )
    }

    private fun bindServerData() {
        getBinding().run {
            val data = serverGroupList[groupPosition].serverList[childPosition]
            name.setText(data.name)
            appId.setText(data.appId)
            url.setText(data.url)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = ServerModifyBinding.inflate(layoutInflater)
        // The transparent window background lets the inflated layout's own background show instead
        // of the default dialog frame.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Listeners and field values are set on the binding just assigned, which must come first
        // because getBinding throws on null.
        setupListeners()
        bindServerData()

        return getBinding().root

    }

    private fun setupListeners() {
        getBinding().run {
            save.setOnClickListener { onSaveClick(this, it) }
            cancel.setOnClickListener { onCancelClick(it) }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This drops the view references so the fragment does not hold the destroyed view.
        binding = null
    }
}
