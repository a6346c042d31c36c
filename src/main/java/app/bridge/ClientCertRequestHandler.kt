/*
 * Wraps a possibly null ClientCertRequest as a ClientCertResponse and declares no members of its
 * own.
 */
package app.bridge

import android.webkit.ClientCertRequest

class ClientCertRequestHandler(private val request: ClientCertRequest?) : ClientCertResponse
