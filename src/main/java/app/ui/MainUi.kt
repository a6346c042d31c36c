/*
 * Holds two Compose screens: a loading screen that only draws SplashView, and a full-size host
 * with a transparent background that embeds a WebView made elsewhere and calls loadStartPage on
 * it.
 */
package app.ui

import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import viewmodel.MainViewModel
import syvitec.cyrivia.extension.loadStartPage

object MainUi {

    @Composable
    fun LoadingScreen(
        model : MainViewModel = viewModel()
    ) {
        SplashView()
    }

    @Composable
    fun MatrixWebView(webView: WebView?) {
        // The factory hands back the passed view as it is, so webView must be non-null when this
        // first composes, or the !! throws.
        AndroidView(
            factory = { webView!! },
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Transparent)
        ) { view ->
            view.loadStartPage()
        }
    }
}
