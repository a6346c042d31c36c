package app.ui

import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import app.viewmodel.MainViewModel
import syvitec.cyrivia.extension.loadStartPage
import s0.k1_2

@Composable
fun LoadingScreen(
    model : MainViewModel = viewModel()
) {
    SplashView()
}

@Composable
fun MatrixWebView(webView: WebView?) {
    // The update block runs after creation and again when state it reads changes, so loadStartPage
    // may repeat. A null webView throws.
    AndroidView(
        factory = { webView!! },
        modifier = Modifier
            .fillMaxSize()
            .background(k1_2.b.f())
    ) { view ->
        view.loadStartPage()
    }
}
