/*
 * Reply to register and login, carrying the session token and user.
 */
package com.prirarex.cctv.api

data class AuthResponse(val message: String, val user: AuthUser, val token: String)
