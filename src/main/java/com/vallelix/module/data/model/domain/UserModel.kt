package com.vallelix.module.data.model.domain

import com.vallelix.module.data.model.api.response.UserResponse

/** A user as the app reasons about them; [userState] ANONYMIZED for a user whose data was erased. */
data class UserModel(val eid: String, val fullName: String, val userState: UserState) {
    enum class UserState { ACTIVE, ANONYMIZED }
}

/**
 * A missing full name becomes "", so the model never holds null. The isAnonymized flag alone
 * decides the state.
 */
fun UserResponse.toModel() = UserModel(eid, fullName.orEmpty(), if (isAnonymized) UserModel.UserState.ANONYMIZED else UserModel.UserState.ACTIVE)
