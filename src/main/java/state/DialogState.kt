package state

/**
 * 공통 다이얼로그 내용: 제목, 본문, 확인/취소 버튼 문구와 각 버튼 동작.
 * An empty dismissText shows no dismiss button.
 */
data class DialogState(
    val title: String = "",
    val message: String = "",
    val confirmText: String = "",
    val dismissText: String = "",
    val onConfirm: () -> Unit = {},
    val onDismiss: () -> Unit = {},
)
