/*
 * Registration request body; Gson sends the same two fields as login.
 */
package com.prirarex.cctv.api

data class RegisterRequest(val email: String, val password: String)
