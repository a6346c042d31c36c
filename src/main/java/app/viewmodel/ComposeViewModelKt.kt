package app.viewmodel

import androidx.compose.runtime.Composable
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Common viewModel implementation for the compose
 */
private fun <VM: ViewModel> createViewModel(
  owner: ViewModelStoreOwner,
  javaClass: Class<VM>,
  key: String?,
  factory: ViewModelProvider.Factory?,
  extras: CreationExtras
): VM {
  // 사용자 정의 팩토리가 있다면 이를 적용한 ViewModelProvider를 생성
  val provider = when {
    // An explicit factory takes precedence over the owner's default factory. The provider returns
    // the instance already stored under the same key or class, so a factory runs only on the first
    // request.
    factory != null -> ViewModelProvider(
      store = owner.viewModelStore,
      factory = factory,
      defaultCreationExtras = extras
    )

    // owner가 기본 팩토리를 제공한다면 해당 팩토리로 ViewModelProvider를 생성
    owner is HasDefaultViewModelProviderFactory -> ViewModelProvider(
      store = owner.viewModelStore,
      factory = owner.defaultViewModelProviderFactory,
      defaultCreationExtras = extras
    )
    // 그 외의 경우 기본 ViewModelProvider 생성
    else -> ViewModelProvider(owner)
  }

  // 키가 주어졌다면 키에 대응되는 ViewModel을, 아니라면 클래스에 대응되는 ViewModel을 가져옴
  return if (key != null) provider.get(key, javaClass) else provider.get(javaClass)
}

/**
 * Class 를 직접 받아 ViewModel 을 Get하는 함수입니다.
 *
 * @param VM [ViewModel] 객체
 * @param viewModelStoreOwner 호출 컴포저블의 viewModelStoreOwner, 기본값은 현재 컨텍스트의 viewModelStoreOwner
 * @param key 특정 ViewModel을 구분하기 위한 키, 기본값은 없음 (동일 스코프의 VM 타입 하나만 반환)
 * @param factory (필요하다면) ViewModel의 공장 객체, 기본값은 null
 * @param extras (필요하다면) ViewModel을 생성하기 위한 부가 정보들, 기본값은 owner의 기본 부가 정보 또는 비어있는 데이터
 */
@Composable
fun <VM : ViewModel> viewModel(
  javaClass: Class<VM>,
  viewModelStoreOwner: ViewModelStoreOwner = checkNotNull(ViewModelStoreOwnerProvider.current()) {
    "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
  },
  key: String? = null,
  factory: ViewModelProvider.Factory? = null,
  extras: CreationExtras = if (viewModelStoreOwner is HasDefaultViewModelProviderFactory) {
    // Owners without a default factory get empty extras instead. The owner's extras are still
    // passed when an explicit factory is given.
    viewModelStoreOwner.defaultViewModelCreationExtras
  } else {
    CreationExtras.Empty
  }
): VM {
  // ViewModel을 생성
  return createViewModel(viewModelStoreOwner, javaClass, key, factory, extras)
}
