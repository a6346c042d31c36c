package matrix

/**
 * 메인 화면 상태: Idle (웹뷰 없음) -> Ready (웹뷰 준비, 로딩 화면 표시) -> Loaded (로딩 화면 해제)
 */
sealed class AppState {
    object Idle : AppState()
    object Ready : AppState()
    object Loaded : AppState()
}
