package syvitec.cyrivia.view.webview

import java.io.File
import java.io.FileInputStream

/**
 * (*CyriViaWebView*) read text from core file.
 * @return cyrivia text read from core file.
 */
private suspend fun WMWebViewClient.CoreTextReader(): String {
    return FileInputStream(
        File("${engineOptions.storagePath}${File.separator}cyrivia.core")
    ).bufferedReader().use { it.readText() }
}
