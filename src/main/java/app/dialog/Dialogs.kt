/*
 * Shows the view model's current dialog state as a Material AlertDialog, with the title, body and
 * button labels taken from that state. The dialog is on screen whenever this composable is in the
 * composition; the caller decides when it is shown.
 */
package app.dialog

import androidx.compose.material.AlertDialog
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import app.ui.style.ContentTextStyles
import app.ui.style.HeaderTextStyles
import app.viewmodel.viewModel
import viewmodel.MainViewModel

/**
 * 공통 다이얼로그 모음
 */
object Dialogs {

    /**
     * MainViewModel의 dialogState를 표시한다. 버튼을 누르거나 닫으면 다이얼로그를 숨긴 뒤 해당 동작을 실행한다.
     */
    @Composable
    fun CommonDialog(model: MainViewModel = viewModel(MainViewModel::class.java)) {
        // This is read once per composition. The button lambdas close over this value, so they
        // hide and run the actions of the state that was on screen.
        val state = model.dialogState
        AlertDialog(
            onDismissRequest = {
                model.updateDialogState(false, state)
                state.onDismiss()
            },
            title = { Text(text = state.title, style = HeaderTextStyles.subtitleStyle) },
            text = { Text(text = state.message, style = ContentTextStyles.bodyStyle) },
            confirmButton = {
                TextButton(onClick = {
                    model.updateDialogState(false, state)
                    state.onConfirm()
                }) {
                    Text(text = state.confirmText, style = HeaderTextStyles.subtitleStyle)
                }
            },
            dismissButton = if (state.dismissText.isEmpty()) null else {
                {
                    // This button does the same steps as onDismissRequest. A back press or an
                    // outside tap therefore acts like this button, and it does so even when the
                    // button is not drawn.
                    TextButton(onClick = {
                        model.updateDialogState(false, state)
                        state.onDismiss()
                    }) {
                        Text(text = state.dismissText, style = HeaderTextStyles.subtitleStyle)
                    }
                }
            }
        )
    }
}
