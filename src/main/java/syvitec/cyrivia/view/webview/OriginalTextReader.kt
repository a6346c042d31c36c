package syvitec.cyrivia.view.webview

import java.io.File
import java.io.FileInputStream

/**
 * (*CyriViaWebView*) read original text
 * @param file original file.
 * @return file content as text.
 */
private suspend fun OriginalTextReader(file: File): String {
    return FileInputStream(file).bufferedReader().use { it.readText() }
}
