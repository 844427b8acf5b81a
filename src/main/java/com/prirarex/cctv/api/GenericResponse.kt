/*
 * Minimal success flag and message returned by token and alert calls.
 */
package com.prirarex.cctv.api

data class GenericResponse(val success: Boolean, val message: String)
