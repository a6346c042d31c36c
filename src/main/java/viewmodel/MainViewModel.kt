package viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import config.AppConfig
import events.FcmEventBus
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import matrix.AppState
import state.DialogState

/**
 * 메인 화면 ViewModel: 화면 상태, 공통 다이얼로그, 알림 전달 신호, 토큰 갱신 구독
 */
class MainViewModel : ViewModel() {

    // Compose state, so the screen recomposes when it changes.
    private val appState = mutableStateOf<AppState>(AppState.Idle)

    var isDialogVisible by mutableStateOf(false)
        private set

    var dialogState by mutableStateOf(DialogState())
        private set

    // Set to true by the page's FCMPlugin.registerNotification: the pending notification payload may
    // then be handed to the page.
    private val notificationEvent = MutableLiveData<Boolean>()

    val dataFlowFlag: LiveData<Boolean>
        get() = notificationEvent

    private var tokenRefreshJob: Job? = null

    fun getAppState(): AppState = appState.value

    fun setAppState(state: AppState) {
        appState.value = state
    }

    fun updateDialogState(visible: Boolean, state: DialogState) {
        dialogState = state
        isDialogVisible = visible
    }

    fun registerNotificationEvent(): MutableLiveData<Boolean> = notificationEvent

    /**
     * Each refreshed token is saved, then handed to onTokenRefresh. A later call replaces the earlier
     * subscription, so a recreated activity does not receive each token twice.
     */
    fun observeTokenRefresh(onTokenRefresh: (String) -> Unit) {
        tokenRefreshJob?.cancel()
        tokenRefreshJob = viewModelScope.launch {
            FcmEventBus.tokenRefreshFlow.collect { token ->
                AppConfig.Push.saveToken(token)
                onTokenRefresh(token)
            }
        }
    }
}
