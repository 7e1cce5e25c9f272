/*
 * Caches API data in SQLite, one row per eid holding the entity as Gson JSON. News rows also keep
 * a status and a list position. Reads parse the JSON back, and news goes through NewsModel.from.
 * Multi-row writes run inside inTransaction. The network, user and news writes then call
 * DBUpdateTrigger with the part changed, so readers watching it reload.
 */
package com.vallelix.storage

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import com.vallelix.module.data.model.api.response.GroupResponse
import com.vallelix.module.data.model.api.response.MessageResponse
import com.vallelix.module.data.model.api.response.GroupTypeResponse
import com.vallelix.module.data.model.api.response.NetworkResponse
import com.vallelix.module.data.model.api.response.UserResponse
import com.vallelix.module.data.model.domain.HasStatusModel
import com.vallelix.module.data.model.domain.NewsModel
import com.vallelix.storage.repository.DBUpdateTrigger
import com.vallelix.storage.repository.DBUpdateTriggerIndex
import javax.inject.Inject
import javax.inject.Singleton

/**
 * [IDBHandler] on the platform's SQLite. A network is kept as its API JSON under its eid, so the stored
 * network is exactly what the API answered.
 */
@Singleton
class DBHandler @Inject constructor(
    context: Context,
    private val gson: Gson,
    private val dbUpdateTrigger: DBUpdateTrigger
) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION), IDBHandler {

    override fun onCreate(db: SQLiteDatabase) {
        // The eid primary key lets each CONFLICT_REPLACE insert overwrite the row with the same
        // eid.
        db.execSQL("CREATE TABLE $TABLE_NETWORKS ($COLUMN_EID TEXT PRIMARY KEY NOT NULL, $COLUMN_JSON TEXT NOT NULL)")
        db.execSQL("CREATE TABLE $TABLE_TASK_SORT_AND_FILTER ($COLUMN_EID TEXT PRIMARY KEY NOT NULL, $COLUMN_JSON TEXT NOT NULL)")
        db.execSQL("CREATE TABLE $TABLE_GROUPS ($COLUMN_EID TEXT PRIMARY KEY NOT NULL, $COLUMN_JSON TEXT NOT NULL)")
        db.execSQL("CREATE TABLE $TABLE_USERS ($COLUMN_EID TEXT PRIMARY KEY NOT NULL, $COLUMN_JSON TEXT NOT NULL)")
        // Status selects and deletes news by kind; position is the item's index in the server's
        // list, used for ORDER BY.
        db.execSQL("CREATE TABLE $TABLE_NEWS ($COLUMN_EID TEXT PRIMARY KEY NOT NULL, $COLUMN_STATUS TEXT NOT NULL, $COLUMN_POSITION INTEGER NOT NULL, $COLUMN_JSON TEXT NOT NULL)")
    }

    /** The database is a cache of the API: an upgrade starts it afresh. */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Every table must be dropped here: one left out would keep its old schema and make
        // onCreate's CREATE TABLE fail.
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NETWORKS")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_TASK_SORT_AND_FILTER")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_GROUPS")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_USERS")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NEWS")
        onCreate(db)
    }

    /**
     * The eid is the primary key, so at most one row matches; null when none does.
     */
    override fun getGroup(eid: String): GroupResponse? =
        readableDatabase.rawQuery("SELECT $COLUMN_JSON FROM $TABLE_GROUPS WHERE $COLUMN_EID = ?", arrayOf(eid))
            .use { cursor -> if (cursor.moveToFirst()) gson.fromJson(cursor.getString(0), GroupResponse::class.java) else null }

    override fun getNetwork(networkEid: String): NetworkResponse? =
        readableDatabase.rawQuery("SELECT $COLUMN_JSON FROM $TABLE_NETWORKS WHERE $COLUMN_EID = ?", arrayOf(networkEid))
            .use { cursor ->
                if (cursor.moveToFirst()) gson.fromJson(cursor.getString(0), NetworkResponse::class.java) else null
            }

    /**
     * Group types come from the stored network's JSON; a missing network or a null list gives an
     * empty list.
     */
    override fun getGroupTypes(networkEid: String): List<GroupTypeResponse> = getNetwork(networkEid)?.groupTypes.orEmpty()

    override fun saveNetworks(networks: List<NetworkResponse>) {
        // The delete and the inserts share one transaction, so a throwing insert rolls the delete
        // back and the old list stays.
        writableDatabase.inTransaction {
            delete(TABLE_NETWORKS, null, null)
            networks.forEach { insertNetwork(it) }
        }
        // Reached only when the transaction did not throw.
        dbUpdateTrigger.trigger(DBUpdateTriggerIndex.Network)
    }

    override fun saveNetwork(network: NetworkResponse) {
        // A single upsert needs no transaction.
        writableDatabase.insertNetwork(network)
        dbUpdateTrigger.trigger(DBUpdateTriggerIndex.Network)
    }

    override fun deleteTaskSortAndFilterOptions() {
        writableDatabase.delete(TABLE_TASK_SORT_AND_FILTER, null, null)
    }

    override fun getTaskSortAndFilterOptions(networkEid: String): String? = readJson(TABLE_TASK_SORT_AND_FILTER, networkEid)

    override fun saveTaskSortAndFilterOptions(networkEid: String, json: String) {
        writableDatabase.insertWithOnConflict(TABLE_TASK_SORT_AND_FILTER, null, ContentValues().apply {
            put(COLUMN_EID, networkEid)
            put(COLUMN_JSON, json)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    override fun getUser(eid: String): UserResponse? = readJson(TABLE_USERS, eid)?.let { gson.fromJson(it, UserResponse::class.java) }

    override fun saveUsers(users: List<UserResponse>) {
        // Each user is upserted by eid: saving A and B while A is stored replaces A's JSON and
        // adds B.
        writableDatabase.inTransaction {
            users.forEach {
                insertWithOnConflict(TABLE_USERS, null, ContentValues().apply {
                    put(COLUMN_EID, it.eid)
                    put(COLUMN_JSON, gson.toJson(it))
                }, SQLiteDatabase.CONFLICT_REPLACE)
            }
        }
        dbUpdateTrigger.trigger(DBUpdateTriggerIndex.Users)
    }

    override fun getNews(statuses: List<HasStatusModel.Status>): List<NewsModel> {
        // One placeholder per status, bound to the status names; two statuses give "?,?".
        val marks = statuses.joinToString(",") { "?" }
        return readableDatabase.rawQuery(
            "SELECT $COLUMN_JSON FROM $TABLE_NEWS WHERE $COLUMN_STATUS IN ($marks) ORDER BY $COLUMN_POSITION",
            statuses.map { it.name }.toTypedArray()
        ).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.getString(0) else null }
                .map { NewsModel.from(gson.fromJson(it, MessageResponse::class.java)) }.toList()
        }
    }

    override fun saveNews(statuses: List<HasStatusModel.Status>, news: List<MessageResponse>, offset: Int) {
        writableDatabase.inTransaction {
            // Only the first page, at offset 0, clears the stored news of these statuses, so later
            // pages append; rows of other statuses stay.
            if (offset == 0) delete(TABLE_NEWS, "$COLUMN_STATUS IN (${statuses.joinToString(",") { "?" }})", statuses.map { it.name }.toTypedArray())
            news.forEachIndexed { index, item ->
                insertWithOnConflict(TABLE_NEWS, null, ContentValues().apply {
                    // A news item seen again replaces its row, taking the new status and position.
                    put(COLUMN_EID, item.eid)
                    // Defaults to PUBLISHED as NewsModel.from does, so the column and the model
                    // agree.
                    put(COLUMN_STATUS, (item.status ?: MessageResponse.Status.PUBLISHED).name)
                    // A second page at offset 20 stores positions 20, 21 and on, after the first
                    // page's 0 to 19.
                    put(COLUMN_POSITION, offset + index)
                    put(COLUMN_JSON, gson.toJson(item))
                }, SQLiteDatabase.CONFLICT_REPLACE)
            }
        }
        dbUpdateTrigger.trigger(DBUpdateTriggerIndex.Global)
    }

    /**
     * Single-row lookup by eid on any table with an eid and a json column.
     */
    private fun readJson(table: String, eid: String): String? =
        readableDatabase.rawQuery("SELECT $COLUMN_JSON FROM $table WHERE $COLUMN_EID = ?", arrayOf(eid))
            .use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }

    /**
     * An extension on SQLiteDatabase, so saveNetworks can call it inside its transaction and
     * saveNetwork can call it on its own.
     */
    private fun SQLiteDatabase.insertNetwork(network: NetworkResponse) {
        val values = ContentValues().apply {
            put(COLUMN_EID, network.eid)
            put(COLUMN_JSON, gson.toJson(network))
        }
        insertWithOnConflict(TABLE_NETWORKS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Success is marked only if block returns. endTransaction then commits, or rolls back when
     * block threw, and the exception still propagates.
     */
    private inline fun SQLiteDatabase.inTransaction(block: SQLiteDatabase.() -> Unit) {
        beginTransaction()
        try {
            block()
            setTransactionSuccessful()
        } finally {
            endTransaction()
        }
    }

    companion object {
        const val DATABASE_NAME = "vallelix.db"
        /**
         * Raising this runs onUpgrade, which empties every table.
         */
        const val DATABASE_VERSION = 3
        private const val TABLE_NETWORKS = "networks"
        private const val TABLE_TASK_SORT_AND_FILTER = "task_sort_and_filter"
        private const val TABLE_GROUPS = "groups"
        private const val TABLE_USERS = "users"
        private const val COLUMN_EID = "eid"
        private const val COLUMN_JSON = "json"
        private const val TABLE_NEWS = "news"
        private const val COLUMN_STATUS = "status"
        private const val COLUMN_POSITION = "position"
    }
}
