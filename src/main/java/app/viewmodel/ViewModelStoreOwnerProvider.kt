/*
 * Finds the ViewModelStoreOwner for the current composition. A provided value wins; otherwise the
 * owner attached to the hosting View tree is used.
 */
package app.viewmodel

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.findViewTreeViewModelStoreOwner

object ViewModelStoreOwnerProvider {
  /**
   * Defaults to null, so without a provider the View-tree lookup decides.
   */
  private val viewModelStoreOwnerLocal: ProvidableCompositionLocal<ViewModelStoreOwner?> = compositionLocalOf(
    defaultFactory = { null }
  )

  @Composable
  public fun current(): ViewModelStoreOwner? {
    // 제공된 owner가 없으면 현재 View 트리의 owner를 사용
    return viewModelStoreOwnerLocal.current ?: LocalView.current.findViewTreeViewModelStoreOwner()
  }
}
