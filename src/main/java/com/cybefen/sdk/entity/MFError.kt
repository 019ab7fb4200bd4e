/*
 * Holds a failure: the gateway's HTTP status or -1, and its text.
 */
package com.cybefen.sdk.entity

data class MFError(val statusCode: Int, val errorMessage: String)
