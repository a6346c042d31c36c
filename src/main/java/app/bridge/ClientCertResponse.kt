package app.bridge

/**
 * The answer side of a client certificate request (see ClientCertRequestHandler).
 */
interface ClientCertResponse
