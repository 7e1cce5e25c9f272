package com.vallelix.feature.people.peoplelist

import com.vallelix.module.data.model.domain.GroupModel
import com.vallelix.viewmodel.rx.OneShot

/** The people screen: whether the network filters by group ([isEnterprise]), the filter and its group, a failure. */
data class PeopleListState(
    val isEnterprise: Boolean = false,
    val filterGroup: GroupModel? = null,
    val peopleFilterType: PeopleFilterType = PeopleFilterType.AllPeople,
    val error: OneShot<Throwable> = OneShot.empty(),
)
