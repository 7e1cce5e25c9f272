package com.vallelix.module.data.model.api.response

/** A kind of group the network names itself ([id] "business_unit", "department"...), sent with the network. */
data class GroupTypeResponse(val id: String = "", val name: String = "")
