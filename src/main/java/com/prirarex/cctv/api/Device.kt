/*
 * Device record posted to and listed by the devices endpoints.
 */
package com.prirarex.cctv.api

data class Device(val id: String, val name: String, val role: String, val isOnline: Boolean = false, val lastSeen: String? = null)
