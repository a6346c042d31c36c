/*
 * Adapts the shared serverGroupList for an ExpandableListView: groups show groupName, and children
 * show one ServerData each. The adapter adds to and removes from the caller's
 * selectedServerIndexList in place as rows are tapped, then passes that same list to
 * OnSelectionListener. serverGroupFromConfig decides which rows are user-added. That is true when
 * the group index is past the config group count, or the child index is past that config group's
 * server count. Only those rows show a delete button and forward long presses. Ids are plain
 * positions and hasStableIds is false.
 */
package syvitec.cyrivia.view.serverselect

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView
import syvitec.cyrivia.R
import syvitec.cyrivia.config.ServerData
import syvitec.cyrivia.config.ServerGroup
import syvitec.cyrivia.view.serverselect.WMSelectServerActivity.SelectedServerIndex

/**
 * The position test for user-added rows assumes the first groups of serverGroupList match
 * serverGroupFromConfig in order. It also assumes config servers come before added ones inside
 * each group.
 */
class ServerGroupAdapter(
    private val context: Context,
    private val serverGroupList: MutableList<ServerGroup>,
    private val serverGroupFromConfig: List<ServerGroup>,
    private val selectedServerIndexList: MutableList<SelectedServerIndex>
) : BaseExpandableListAdapter() {
    private var onDeleteClickListener: OnDeleteClickListener? = null
    private var onLongClickListener: OnLongClickListener? = null
    /**
     * Forwards positions only, and the view is unused. The adapter itself removes nothing and does
     * not refresh.
     */
    private fun onDeleteClick(groupPosition: Int, childPosition: Int, view: View) {
        // 삭제 버튼 클릭 리스너 실행
        onDeleteClickListener?.onDelete(groupPosition, childPosition)
    }

    private var onSelectionListener: OnSelectionListener? = null
    fun setOnDeleteClickListener(onDeleteClick: OnDeleteClickListener) {
        this.onDeleteClickListener = onDeleteClick
    }

    fun setOnSelectionListener(onClick: OnSelectionListener) {
        this.onSelectionListener = onClick
    }

    private fun onChildClick(
        groupPosition: Int, childPosition: Int, icon: ImageView, view: View
    ) {
        // Toggles the selection and updates the row's check icon directly, without
        // notifyDataSetChanged. For example, tapping (1,2) with nothing selected adds (1,2) and
        // shows the icon. A second tap removes it and hides the icon.
        val isSelected = isChildSelected(groupPosition, childPosition)
        if (isSelected) {
            // 선택된 상태였다면 SelectedServerIndex 객체 삭제
            selectedServerIndexList.remove(SelectedServerIndex(groupPosition, childPosition))
            icon.visibility = View.GONE
        } else {
            // 선택된 상태가 아니었다면 SelectedServerIndex 목록에 추가
            selectedServerIndexList.add(SelectedServerIndex(groupPosition, childPosition))
            icon.visibility = View.VISIBLE
        }
        // 선택 상태 변경 리스너 호출
        onSelectionListener?.onSelectionChanged(selectedServerIndexList)
    }

    fun setOnLongClickListener(onLongClick: OnLongClickListener) {
        this.onLongClickListener = onLongClick
    }

    /**
     * Only user-added servers reach the long-click listener, and their long press is consumed so
     * the release does not also toggle the row. A config server's long press is left unconsumed.
     */
    private fun onChildLongClick(groupPosition: Int, childPosition: Int, view: View): Boolean {
        // config에 할당된 서버는 롱클릭 리스너를 호출하지 않음
        if (groupPosition >= serverGroupFromConfig.size) {
            // 새로 추가한 그룹임이 확정됨
            if (onLongClickListener != null) onLongClickListener!!.onLongClick(
                groupPosition, childPosition
            )
            // Example: with 2 config groups, any row in group 2 or later is user-added.
            return true
        } else if (childPosition >= serverGroupFromConfig[groupPosition].serverList.size) {
            // 참조하는 그룹의 서버 목록에 현재 position 값이 포함되지 않음. 이 서버는 추가한 서버임을 확정할 수 있음
            if (onLongClickListener != null) onLongClickListener!!.onLongClick(
                groupPosition, childPosition
            )
            // Example: config group 0 has 3 servers, so child 3 in group 0 is user-added.
            return true
        }
        return false
    }

    // 현재 이 아이템이 선택된 상태인지 확인
    private fun isChildSelected(groupPosition: Int, childPosition: Int): Boolean {
        // Linear scan, run for each child row bound in getChildView.
        return selectedServerIndexList.any {
            it.getGroup() == groupPosition && it.getChild() == childPosition
        }
    }

    override fun getChild(groupPosition: Int, childPosition: Int): ServerData {
        // Reads the live shared list, so an out-of-range position throws
        // IndexOutOfBoundsException.
        return serverGroupList[groupPosition].serverList[childPosition]
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        // Ids repeat across groups; ids are not stable in this adapter, so nothing relies on them.
        return childPosition.toLong()
    }

    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        // 서버 목록 조립
        val view = convertView ?: LayoutInflater.from(context)
            .inflate(R.layout.item_server_child, parent, false)

        val server = getChild(
            groupPosition,
            childPosition
        )
        // Rows may be recycled, so each branch below sets both visible and gone states; none keeps
        // state from a previous row.
        val tvServerName: TextView = view.findViewById(R.id.tvServerName)
        val tvAppId: TextView = view.findViewById(R.id.tvAppId)
        val tvServerUrl: TextView = view.findViewById(R.id.tvServerUrl)
        val tvContext: TextView = view.findViewById(R.id.tvContext)
        val btnDelete: TextView = view.findViewById(R.id.btnDelete)
        val btnCheck: ImageView = view.findViewById(R.id.ivSelected)
        tvServerName.text = server.name
        tvAppId.text = server.appId
        tvServerUrl.text = server.url
        // Context is optional; clearing the text as well leaves no old value on a recycled row.
        if (!server.context.isNullOrEmpty()) {
            tvContext.visibility = View.VISIBLE
            tvContext.text = server.context
        } else {
            tvContext.visibility = View.GONE
            tvContext.text = ""
        }

        // config에 없는, 사용자가 추가한 서버에만 삭제 버튼 표시
        if (groupPosition >= serverGroupFromConfig.size) {
            // 새로 추가한 그룹임이 확정됨
            btnDelete.visibility = View.VISIBLE
        } else if (childPosition >= serverGroupFromConfig[groupPosition].serverList.size) {
            // 참조하는 그룹의 서버 목록에 현재 position 값이 포함되지 않음. 이 서버는 추가한 서버임을 확정할 수 있음
            btnDelete.visibility = View.VISIBLE
        } else {
            // Config-provided servers cannot be deleted from the list.
            btnDelete.visibility = View.GONE
        }
        if (isChildSelected(groupPosition, childPosition)) {
            // 현재 선택 목록에 이 서버가 존재함
            btnCheck.visibility = View.VISIBLE
        } else {
            btnCheck.visibility = View.GONE
        }

        // Listeners are replaced on every bind with the current positions, so a recycled view acts
        // on the row it now shows.
        view.setOnClickListener { v -> onChildClick(groupPosition, childPosition, btnCheck, v) }
        btnDelete.setOnClickListener { v -> onDeleteClick(groupPosition, childPosition, v) }
        view.setOnLongClickListener { v ->
            onChildLongClick(
                groupPosition,
                childPosition,
                v
            )
        }
        return view
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return serverGroupList[groupPosition].serverList.size
    }

    override fun getGroup(groupPosition: Int): String {
        return serverGroupList[groupPosition].groupName
    }

    override fun getGroupCount(): Int {
        return serverGroupList.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getGroupView(
        groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?
    ): View {
        // 그룹 레이아웃 조립
        val view =
            convertView ?: LayoutInflater.from(context).inflate(R.layout.item_server_group, parent, false)
        val tvGroupName: TextView = view.findViewById(R.id.tvGroupName)
        tvGroupName.text = getGroup(groupPosition)
        return view
    }

    override fun hasStableIds(): Boolean {
        // Ids are positions, which shift when a server or group is removed.
        return false
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        // Returning false leaves row taps to the click listener set in getChildView, not the
        // list's own child selection.
        return false
    }

    // 삭제 버튼 클릭 시 실행될 리스너
    interface OnDeleteClickListener {
        /**
         * Receives the positions of a user-added row whose delete button was tapped.
         */
        fun onDelete(groupPosition: Int, childPosition: Int)
    }

    interface OnSelectionListener {
        /**
         * Gets the adapter's own mutable list, not a copy, after every toggle.
         */
        fun onSelectionChanged(indexList: MutableList<SelectedServerIndex>)
    }

    interface OnLongClickListener {
        /**
         * Called only for user-added rows, and the press is then consumed.
         */
        fun onLongClick(groupPosition: Int, childPosition: Int)
    }
}
