/*
 * Session id and country code, as SubmitCard answers or load takes.
 */
package com.cybefen.sdk.entity.initiatesession

data class MFInitiateSessionResponse(val sessionId: String, val countryCode: String)
