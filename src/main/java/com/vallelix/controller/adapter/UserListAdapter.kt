package com.vallelix.controller.adapter

/** Lists of users; [ItemType] tells how a user row looks. */
object UserListAdapter {
    enum class ItemType { MENTIONS, USERS, SELECTED }
}
