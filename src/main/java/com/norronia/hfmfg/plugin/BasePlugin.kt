/*
 * Base class for the app's plugins. It holds the CallbackContext handed over before execute, and
 * on initialization takes MainViewModel from the hosting MainActivity so subclasses can post
 * events to it. On destroy it cancels the coroutine context from CoroutineScopeProvider.scope(),
 * if that context is still active.
 */
package com.norronia.hfmfg.plugin

import com.norronia.hfmfg.view.MainActivity

import coroutine.CoroutineScopeProvider

import syvitec.cyrivia.base.plugin.CyriViaPlugin
import syvitec.cyrivia.view.core.CallbackContext

import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive

import viewmodel.MainViewModel

abstract class BasePlugin : CyriViaPlugin() {

    //클래스 내부에서만 사용
    private var callbackContext: CallbackContext? = null

    /**
     * callbackContext 설정
     * execute의 실행 전 설정
     * @param callbackContext 적용할 CallbackContext
     */
    fun setCallbackContext(callbackContext: CallbackContext?) {
        // Each call overwrites the field, so only the latest context is kept.
        this.callbackContext = callbackContext
    }

    //메인 화면 ViewModel
    lateinit var mainViewModel: MainViewModel

    override fun onDestroy() {
        super.onDestroy()
        if (CoroutineScopeProvider.scope().coroutineContext.isActive) {
            CoroutineScopeProvider.scope().coroutineContext.cancel()
        }
    }

    override fun pluginInitialize() {
        super.pluginInitialize()

        //메인 화면 activity의 ViewModel 가져오기
        pluginActivity.let {
            // The cast throws ClassCastException under any other host activity. Reading
            // mainViewModel before this assignment throws UninitializedPropertyAccessException.
            val activity = it as MainActivity
            mainViewModel = activity.viewModel
        }
    }
}
