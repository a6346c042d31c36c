/*
 * Collects a group name, server name, app id and URL, and on submit adds that server to the host
 * WMSelectServerActivity in two places: its displayed serverGroupList and its addedServerGroupList
 * of user-added groups. The user-added list is then written to the data store as Gson JSON under
 * SERVER_LIST_INFO. The binding exists only between onCreateView and onDestroyView; onViewCreated
 * attaches the field watchers and buttons, then prefills the URL. Back press, cancel and a
 * completed save all close through listener.onClose, and only a save passes true.
 */
package syvitec.cyrivia.view.serverselect

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import databinding.FragmentAddServerBinding
import syvitec.cyrivia.R
import syvitec.cyrivia.base.datastore.PreferenceKeys
import syvitec.cyrivia.config.ServerData
import syvitec.cyrivia.config.ServerGroup
import syvitec.cyrivia.config.CyriViaData
import syvitec.cyrivia.utils.CommonUtils
import syvitec.cyrivia.utils.launchSafety
import syvitec.cyrivia.view.serverselect.WMSelectServerActivity.SelectedServerIndex
import kotlinx.coroutines.CoroutineScope

class AddServerFragment(private val scope: CoroutineScope) : Fragment() {
    interface CloseListener {
        /**
         * 뒤로가기 버튼 클릭이나 취소, 저장완료에 따라 창을 닫는 경우
         * */
        fun onClose(added: Boolean)
    }

    private lateinit var callback: OnBackPressedCallback
    private var _binding: FragmentAddServerBinding? = null
    /**
     * Throws NullPointerException if read before onCreateView or after onDestroyView.
     */
    private val binding get() = _binding!!
    /**
     * Also set through setListener; while null, every close request is silently dropped.
     */
    @JvmField var listener: CloseListener? = null

    /**
     * Maps one of the four field ids to the hint string that field uses as its empty-field error;
     * any other id yields an empty string.
     */
    private fun getHintForViewId(viewId: Int): String {
        return when (viewId) {
            binding.etServerGroupName.id -> {
                getString(R.string.server_add_group_name_hint)
            }
            binding.etServerName.id -> {
                getString(R.string.server_add_name_hint)
            }
            binding.etAppId.id -> {
                getString(R.string.server_add_app_id_hint)
            }
            binding.etServerUrl.id -> {
                getString(R.string.server_add_server_url_hint)
            }
            else -> {
                ""
            }
        }
    }

    /**
     * 리스너를 추가하면 텍스트 칸이 비었을 경우 자동으로 해당 필드의 hint를 에러메세지로 표시
     * */
    private fun addEmptyCheckWatcher(editText: TextInputEditText) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Only empty text sets the error; nothing here resets it when non-empty text is typed.
            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    if (s.isEmpty()) {
                        editText.error = getHintForViewId(editText.id)
                    }
                }
            }
        })
    }

    /**
     * Trims every field, then checks them in order: group, name, app id, URL. Only the first empty
     * one is toasted using its hint, and nothing is saved. For example, a group of "  " trims to
     * "" and stops here even if the other fields are also blank.
     */
    private fun onSubmitClick(view: View?) {
        val groupName = binding.etServerGroupName.text.toString().trim()
        val serverName = binding.etServerName.text.toString().trim()
        val appId = binding.etAppId.text.toString().trim()
        val url = binding.etServerUrl.text.toString().trim()

        // 빈 값 확인
        if (groupName.isEmpty()) {
            CommonUtils.showToast(getString(R.string.server_add_group_name_hint))
            return
        }
        if (serverName.isEmpty()) {
            CommonUtils.showToast(getString(R.string.server_add_name_hint))
            return
        }
        if (appId.isEmpty()) {
            CommonUtils.showToast(getString(R.string.server_add_app_id_hint))
            return
        }
        if (url.isEmpty()) {
            CommonUtils.showToast(getString(R.string.server_add_server_url_hint))
            return
        }
        // Every step below runs inside scope.launchSafety. If any step throws, including the
        // activity cast or the null-checked CyriViaData.cyriVia, onClose(true) is never reached
        // and the fragment stays open.
        scope.launchSafety(block = {
            val activity = requireActivity() as WMSelectServerActivity
            // 1. 현재 액티비티의 목록에 추가
            val groupList = activity.serverGroupList
            var groupIndex = -1
            groupList.forEachIndexed { index, serverGroup ->
                if (serverGroup.groupName == groupName) {
                    // There is no break, so with duplicate group names the last match wins.
                    groupIndex = index
                }
            }
            if (groupIndex == -1) {
                // 새로 만들어야 하는 그룹
                groupList.add(
                    ServerGroup(
                        groupName = groupName, serverList = mutableListOf(
                            ServerData(
                                name = serverName, appId = appId, url = url
                            )
                        )
                    )
                )
            } else {
                // Taken before the add, so it equals the new server's child position; a group
                // holding 3 servers puts the new one at index 3. The new server is auto-selected
                // only when every existing selection is in this group. all() on an empty list is
                // true, so it is also selected when nothing is selected. A server added to a
                // brand-new group is never auto-selected.
                val lastIndex = groupList[groupIndex].serverList.size
                // 그룹이 겹침. 기존 그룹에 서버 추가
                groupList[groupIndex].serverList.add(
                    ServerData(
                        name = serverName, appId = appId, url = url
                    )
                )
                // 선택된 서버 목록에 추가 (the selection stays within one group)
                if (activity.selectedServerIndexList.all { it.getGroup() == groupIndex }) activity.selectedServerIndexList.add(
                    SelectedServerIndex(
                        group = groupIndex,
                        child = lastIndex
                    )
                )
            }

            val addedList = activity.addedServerGroupList
            // 사용자가 추가한 서버만 저장 목록에 입력
            val shouldAdd = addedList.indexOfFirst { it.groupName == groupName } == -1
            if (shouldAdd) {
                // addedList only ever receives servers added here, kept apart from groupList, and
                // is matched by groupName alone.
                addedList.add(
                    ServerGroup(
                        groupName = groupName, serverList = mutableListOf(
                            ServerData(
                                name = serverName, appId = appId, url = url
                            )
                        )
                    )
                )
            } else {
                // shouldAdd being false means a match exists, so the ?. chain always reaches add
                // here.
                addedList.find {
                    it.groupName == groupName
                }?.serverList?.add(
                    ServerData(
                        name = serverName, appId = appId, url = url
                    )
                )
            }
            // 2. 데이터 스토어 업데이트
            val cyriVia = CyriViaData.cyriVia!!
            cyriVia.dataStoreRepo.setData(
                PreferenceKeys.SERVER_LIST_INFO,
                Gson().toJson(addedList)
            )
            listener?.onClose(true)
        }) {
            // 오류는 무시
        }
    }

    /**
     * 기본 서버 제안
     * */
    private fun setDefaultServerUrl() {
        // Runs on every view creation, overwriting whatever the URL field held.
        binding.etServerUrl.setText(R.string.server_default_url)
    }

    private fun onCancelClick(view: View?) {
        // Reports false, meaning nothing was added.
        listener?.onClose(false)
    }

    /**
     * 이 프래그먼트를 리스너와 바인드
     * */
    private fun bindListeners() {
        // All four fields get the watcher, so emptying any of them shows its hint as an error.
        addEmptyCheckWatcher(binding.etServerGroupName)
        addEmptyCheckWatcher(binding.etServerName)
        addEmptyCheckWatcher(binding.etAppId)
        addEmptyCheckWatcher(binding.etServerUrl)

        binding.submitButton.setOnClickListener { view ->
            onSubmitClick(view)
        }
        binding.cancelButton.setOnClickListener { view ->
            onCancelClick(view)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The callback is enabled from attach onward, so back goes to onClose(false) rather than
        // the default back handling.
        callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                listener?.onClose(false)
            }
        }
        // Passing this as the lifecycle owner ties the callback's registration to the fragment's
        // lifecycle.
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)
    }

    /**
     * Same effect as assigning the public listener field directly.
     */
    fun setListener(listener: CloseListener) {
        this.listener = listener
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // 바인딩 초기화
        _binding = FragmentAddServerBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Watchers are attached before setDefaultServerUrl, so the prefilled text also passes
        // through the URL field's watcher.
        bindListeners()
        setDefaultServerUrl()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view references once the view is gone; any binding access after this throws.
        _binding = null
    }

    override fun onDetach() {
        super.onDetach()
    }
}
