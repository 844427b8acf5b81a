/*
 * User record in auth replies; fcmToken maps to JSON key fcm_token.
 */
package com.prirarex.cctv.api

import com.google.gson.annotations.SerializedName

data class AuthUser(val id: String, val email: String, @SerializedName("fcm_token") val fcmToken: String? = null)
