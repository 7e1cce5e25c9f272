package com.vallelix.module.data.model.domain

/**
 * A menu entry's icon: a Font Awesome icon name such as "calendar", drawn with FontAwesome.
 * Travels as {"name": "calendar"}.
 */
data class IconModel(val name: String)
