package syvitec.cyrivia

import android.webkit.WebView

import syvitec.cyrivia.config.MatrixError
import syvitec.cyrivia.config.ServerGroup

/**
 * 매트릭스 콜백 인터페이스
 */
interface CyriViaCallback {
    /**
     * 로딩 레이아웃 해제
     */
    fun onDismissLoadingLayout()
    /**
     * 백키 이벤트
     */
    fun onBackPressed()

    /**
     * WebView 인스턴스 생성 완료
     *
     * @param tag 태그
     * @param webView 웹뷰 인스턴스
     */
    fun onMatrixWebViewCreated(tag: String, webView: WebView)

    /**
     * 매트릭스 생성 완료
     *
     * @param tag 태그
     */
    fun onMatrixCreated(tag: String)

    /**
     * 매트릭스 시작 완료
     *
     * @param tag 태그
     */
    fun onMatrixStarted(tag: String)

    /**
     * 매트릭스 그룹 선택
     *
     * @param group 그룹
     */
    fun onMatrixGroupSelect(group: ServerGroup)
    /**
     * 매트릭스 에러 처리
     *
     * @param tag 태그
     * @param error 에러
     */
    fun onMatrixError(tag: String, error: MatrixError)
}
