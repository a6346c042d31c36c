package engine.update

import syvitec.cyrivia.base.datastore.PreferenceKeys
import syvitec.cyrivia.config.MatrixError
import syvitec.cyrivia.utils.ErrorMsg
import syvitec.cyrivia.utils.WLog
import java.io.BufferedInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class WebsquareEngineUpdate {

    class LocalEngineUpdate() {
        suspend fun doLocalUpdate(engineUpdate: WebsquareEngineUpdate): Boolean = coroutineScope {
            //엔진 버전이 같은 경우 업데이트를 진행하지 않는다.
            if (engineUpdate.localVersion == engineUpdate.currentVersion) {
                WLog.d("CyriVia", "WebSquare Engine Update:${engineUpdate.engineOptions.getTag()}", "Engine is already updated by LocalUpdate.")
                // Equal versions count as success, so nothing is extracted and no state or version
                // data is written.
                return@coroutineScope true
            }
            engineUpdate.setUpdateState(UpdateState.ENGINE_UPDATE_FROM_LOCAL.ordinal)
            //Asset에서 가져올 엔진버전의 Server Data설정(콜백으로 내려갈 정보값)
            engineUpdate.dataStoreRepository.saveWorkerData(
                PreferenceKeys.ENGINE_VERSION,
                engineUpdate.engineVersionData,
                "",
                engineUpdate.appId
            )
            //웹스퀘어 엔진 업데이트
            WLog.d(
                "CyriVia",
                "WebSquare Engine Update:${engineUpdate.engineOptions.getTag()}",
                "doLocalEngineUpdate!!!!!",
            )

            val manager = engineUpdate.context.assets
            var zipName = ""
            //Asset 폴더에서 .zip 파일 찾기 (마지막으로 찾은 파일 사용)
            val setZipPathJob = async(Dispatchers.IO) {
                // A null listing or one with no ".zip" entries leaves zipName empty, which leads
                // to the F001 error below.
                val fileList = manager.list(engineUpdate.localEnginePath)
                fileList?.filter {
                    it.endsWith(".zip", true)
                }?.forEach {
                    // Overwritten on each match, so the last ".zip" entry in listing order wins;
                    // the suffix check ignores case.
                    zipName = it
                }
            }
            // zipName is written inside the IO coroutine and must be read only after this await.
            setZipPathJob.await()
            //엔진 zip 파일이 없을 경우 예외처리
            if (zipName.isBlank()) {
                engineUpdate.callback.onMatrixError(
                    engineUpdate.engineOptions.getTag(),
                    MatrixError(
                        "error_F001",
                        ErrorMsg.getErrMsg("error_F001"),
                        "Extract Zip Fail.",
                        "Please Check Engine ZIP File in Asset/wmatrixresource/${engineUpdate.localVersion}.zip",
                        engineUpdate.engineOptions.serverData
                    )
                )
                return@coroutineScope false
            }
            // Unzip and both script events start together; none of them waits for another.
            val unzipLocalEngineResult = async(Dispatchers.IO) {
                // use closes the asset stream even if unzipping throws.
                BufferedInputStream(manager.open("${engineUpdate.localEnginePath}/$zipName")).use {
                    bridgeUnzipStream(it, engineUpdate.engineWebsquarePath)
                }
            }
            val mainJSAsync = async {
                bridgeHandleEvent(PluginScript.JAVA_VER_JS_ALL)
            }
            val uiJSAsync = async {
                bridgeHandleEvent(PluginScript.JAVA_VER_JS_UI_ALL)
            }
            //압축 해제와 스크립트 이벤트가 모두 성공해야 업데이트 성공
            when (unzipLocalEngineResult.await() && mainJSAsync.await() && uiJSAsync.await()) {
                true -> true
                false -> {
                    engineUpdate.callback.onMatrixError(
                        engineUpdate.engineOptions.getTag(),
                        MatrixError(
                            "error_F001",
                            ErrorMsg.getErrMsg("error_F001"),
                            "Extract Zip Fail.",
                            "Please Check Engine ZIP File in Asset/wmatrixresource/${engineUpdate.localVersion}.zip",
                            engineUpdate.engineOptions.serverData,
                        ),
                    )
                    false
                }
            }
        }

        /**
         * Unlike doLocalUpdate, this compares no versions, extracts nothing and reports no error;
         * the result is the JAVA_VER_JS_ALL event's alone.
         */
        suspend fun doLocalUpdateAboveSp5(engineUpdate: WebsquareEngineUpdate): Boolean = coroutineScope {
            val manager = engineUpdate.context.assets
            var zipName = ""
            /**
             * ZIP파일 찾기
             */
            val setZipPathJob = async(Dispatchers.IO) {
                val fileList = manager.list(engineUpdate.localEnginePath)
                fileList?.filter {
                    it.endsWith(".zip", true)
                }?.forEach {
                    zipName = it
                }
            }
            setZipPathJob.await()
            /**
             * 알맹이 실행
             */
            val mainJSAsync = async {
                bridgeSendEvent(PluginScript.JAVA_VER_JS_ALL)
            }
            mainJSAsync.await()
        }
    }
}
