package com.vallelix.module.data.model.api.request

import com.vallelix.module.data.model.api.response.UserResponse

/** The signed-in user's whole contact info in a network, replacing what was saved. */
data class ContactInfoRequest(
    val address: UserResponse.Address?,
    val telephoneNumbers: List<UserResponse.TelephoneNumber>,
    val emailAddresses: List<UserResponse.EmailAddress>
)
