package com.vallelix.module.data.model.api.request

/** The device's time zone, as an id such as "Europe/Amsterdam". */
data class TimeZoneRequest(val timeZone: String)
