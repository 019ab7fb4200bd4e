/*
 * Outcome of a call: Success carries the response, Fail an MFError.
 */
package com.cybefen.sdk.views

import com.cybefen.sdk.entity.MFError

sealed class MFResult<out T> {
    data class Success<out T>(val response: T) : MFResult<T>()
    data class Fail(val error: MFError) : MFResult<Nothing>()
}
