/*
 * Login request body; Gson sends its fields as email and password.
 */
package com.prirarex.cctv.api

data class LoginRequest(val email: String, val password: String)
