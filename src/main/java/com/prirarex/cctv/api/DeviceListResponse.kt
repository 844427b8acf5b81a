/*
 * Wraps the device array returned by the device listing endpoint.
 */
package com.prirarex.cctv.api

data class DeviceListResponse(val devices: List<Device>)
