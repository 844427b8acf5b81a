/*
 * Response wrapping the list of recordings for a timeline.
 */
package com.prirarex.cctv.api

data class TimelineResponse(
    val recordings: List<Recording>
)
