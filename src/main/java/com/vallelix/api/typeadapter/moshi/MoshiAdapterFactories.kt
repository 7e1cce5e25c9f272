/*
 * Supplies Moshi factories for MenuItemModel, IconModel and UrlType. menuItemModelFactory matches
 * by exact raw class. For MenuItemModel it peeks ahead for the menuEntryType label, maps it to a
 * subtype and hands the still unread object to the adapter Moshi returns for that subtype.
 * urlTypeFactory serves UrlType and every class assignable to it with one stateless adapter. That
 * adapter is driven by a table of kinds, each giving a subtype's label, its string properties, and
 * how to build and take apart an instance. Both factories return null for annotated requests,
 * leaving those to Moshi's other factories.
 */
package com.vallelix.api.typeadapter.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.vallelix.module.data.model.domain.IconModel
import com.vallelix.module.data.model.domain.MenuItemEntryType
import com.vallelix.module.data.model.domain.MenuItemModel
import com.vallelix.module.data.model.domain.UrlType
import javax.inject.Inject

/**
 * Moshi factories for the sealed domain types, which Moshi can't read on its own: it finds no
 * reflective adapter for Kotlin classes, and a sealed type needs a label to pick its subtype.
 */
class MoshiAdapterFactories @Inject constructor() {

    /**
     * MenuItemModel by its "menuEntryType" (the subtype's checked-in adapter then reads the whole
     * object, label included), and IconModel as {"name": "..."}.
     */
    val menuItemModelFactory: JsonAdapter.Factory = JsonAdapter.Factory { type, annotations, moshi ->
        if (annotations.isNotEmpty()) return@Factory null
        // Exact raw-class matching means a request for a subtype such as MenuItemModel.App does
        // not land here again, so the moshi.adapter call in fromJson reaches another adapter
        // instead of recursing into this one.
        when (Types.getRawType(type)) {
            MenuItemModel::class.java -> MenuItemModelAdapter(moshi).nullSafe()
            IconModel::class.java -> IconModelAdapter().nullSafe()
            else -> null
        }
    }

    /**
     * UrlType and its subtypes as an object labelled by "type", the subtype's simple name, with
     * the subtype's properties beside it: {"type": "Event", "eid": "abc"}, {"type": "Inbox"}.
     */
    val urlTypeFactory: JsonAdapter.Factory = JsonAdapter.Factory { type, annotations, _ ->
        if (annotations.isNotEmpty()) return@Factory null
        val rawType = Types.getRawType(type)
        // isAssignableFrom also matches subtypes, so a field typed UrlType.Event gets this same
        // adapter and still writes and expects the "type" label.
        if (UrlType::class.java.isAssignableFrom(rawType)) UrlTypeAdapter.nullSafe() else null
    }

    private class MenuItemModelAdapter(private val moshi: Moshi) : JsonAdapter<MenuItemModel>() {
        private val entryTypeAdapter = moshi.adapter(MenuItemEntryType::class.java)

        override fun fromJson(reader: JsonReader): MenuItemModel? {
            // peekJson reads a copy of the upcoming value while reader stays at the opening brace,
            // and use closes the copy. Fields before the label are skipped only in the copy, so
            // the subtype adapter below still reads every field from the start.
            val entryType = reader.peekJson().use { peek ->
                var found: MenuItemEntryType? = null
                peek.beginObject()
                while (peek.hasNext()) {
                    if (peek.nextName() == LABEL_MENU_ENTRY_TYPE) {
                        found = entryTypeAdapter.fromJson(peek)
                        break
                    }
                    peek.skipValue()
                }
                found
            } ?: throw JsonDataException("Menu entry without $LABEL_MENU_ENTRY_TYPE at ${reader.path}")
            // The subtype adapter consumes the whole object, so this adapter reads nothing from
            // reader itself.
            return moshi.adapter(subtypeOf(entryType)).fromJson(reader)
        }

        override fun toJson(writer: JsonWriter, value: MenuItemModel?) {
            requireNotNull(value)
            @Suppress("UNCHECKED_CAST")
            (moshi.adapter(value.javaClass) as JsonAdapter<MenuItemModel>).toJson(writer, value)
        }

        /**
         * This when over the enum has no else, so a new MenuItemEntryType value does not compile
         * until it is mapped to a subtype here.
         */
        private fun subtypeOf(entryType: MenuItemEntryType): Class<out MenuItemModel> = when (entryType) {
            MenuItemEntryType.APP -> MenuItemModel.App::class.java
            MenuItemEntryType.EXTERNAL_LINK -> MenuItemModel.ExternalLink::class.java
            MenuItemEntryType.FEATURE -> MenuItemModel.Feature::class.java
            MenuItemEntryType.INTERNAL_DESTINATION -> MenuItemModel.InternalDestination::class.java
            MenuItemEntryType.INTERNAL_LINK -> MenuItemModel.InternalLink::class.java
        }
    }

    private class IconModelAdapter : JsonAdapter<IconModel>() {
        override fun fromJson(reader: JsonReader): IconModel? {
            var name: String? = null
            reader.beginObject()
            while (reader.hasNext()) {
                // Unknown fields are skipped, and a repeated "name" keeps its last value. A
                // missing one fails below with the reader's path.
                if (reader.nextName() == "name") name = reader.nextString() else reader.skipValue()
            }
            reader.endObject()
            return IconModel(name ?: throw JsonDataException("Icon without a name at ${reader.path}"))
        }

        override fun toJson(writer: JsonWriter, value: IconModel?) {
            requireNotNull(value)
            writer.beginObject().name("name").value(value.name).endObject()
        }
    }

    /**
     * One row per subtype: its label, its property names in constructor order, how to build it
     * from their values and how to read them back. Every property of a UrlType is a String.
     */
    private class UrlTypeKind<T : UrlType>(
        val type: Class<T>,
        val properties: List<String>,
        val create: (List<String>) -> T,
        val values: (T) -> List<String>
    ) {
        /**
         * The label is the class's simple name, so UrlType.Event reads and writes as "Event";
         * renaming a subtype changes its JSON label.
         */
        val label: String = type.simpleName
    }

    private object UrlTypeAdapter : JsonAdapter<UrlType>() {
        /**
         * The order of properties must match both the list values returns and the indices create
         * reads. toJson zips the first two, and fromJson fills the list in property order: for
         * Join, url, email and authenticationCode become it[0], it[1] and it[2].
         */
        private fun <T : UrlType> kind(type: Class<T>, vararg properties: String, values: (T) -> List<String>, create: (List<String>) -> T) =
            UrlTypeKind(type, properties.toList(), create, values)

        /**
         * For object subtypes: with no properties, create returns the given instance whatever it
         * receives, so only the label is written and read.
         */
        private fun <T : UrlType> single(type: Class<T>, instance: T) =
            kind(type, values = { emptyList() }, create = { instance })

        /**
         * fromJson takes the first kind whose label matches, and toJson the first whose class
         * equals the value's exact class. A UrlType subtype absent from this list fails on write
         * with NoSuchElementException.
         */
        private val kinds: List<UrlTypeKind<out UrlType>> = listOf(
            kind(UrlType.Web::class.java, "url", values = { listOf(it.url) }) { UrlType.Web(it[0]) },
            kind(UrlType.Dashboard::class.java, "url", values = { listOf(it.url) }) { UrlType.Dashboard(it[0]) },
            kind(UrlType.Conversation::class.java, "eid", values = { listOf(it.eid) }) { UrlType.Conversation(it[0]) },
            kind(UrlType.Event::class.java, "eid", values = { listOf(it.eid) }) { UrlType.Event(it[0]) },
            kind(UrlType.Task::class.java, "eid", values = { listOf(it.eid) }) { UrlType.Task(it[0]) },
            kind(UrlType.Page::class.java, "eid", values = { listOf(it.eid) }) { UrlType.Page(it[0]) },
            kind(UrlType.PageById::class.java, "eid", values = { listOf(it.eid) }) { UrlType.PageById(it[0]) },
            kind(UrlType.Journeys::class.java, "progress", values = { listOf(it.progress) }) { UrlType.Journeys(it[0]) },
            kind(UrlType.Journey::class.java, "eid", values = { listOf(it.eid) }) { UrlType.Journey(it[0]) },
            kind(UrlType.Person::class.java, "eid", values = { listOf(it.eid) }) { UrlType.Person(it[0]) },
            kind(UrlType.Group::class.java, "eid", values = { listOf(it.eid) }) { UrlType.Group(it[0]) },
            kind(UrlType.Post::class.java, "eid", values = { listOf(it.eid) }) { UrlType.Post(it[0]) },
            kind(UrlType.News::class.java, "eid", values = { listOf(it.eid) }) { UrlType.News(it[0]) },
            kind(UrlType.Files::class.java, "eid", values = { listOf(it.eid) }) { UrlType.Files(it[0]) },
            kind(UrlType.Poll::class.java, "eid", values = { listOf(it.eid) }) { UrlType.Poll(it[0]) },
            kind(
                UrlType.Join::class.java, "url", "email", "authenticationCode",
                values = { listOf(it.url, it.email, it.authenticationCode) }
            ) { UrlType.Join(it[0], it[1], it[2]) },
            kind(
                UrlType.ConfirmEmail::class.java, "url", "confirmEmail", "confirmToken", "networkEid",
                values = { listOf(it.url, it.confirmEmail, it.confirmToken, it.networkEid) }
            ) { UrlType.ConfirmEmail(it[0], it[1], it[2], it[3]) },
            single(UrlType.EventsList::class.java, UrlType.EventsList),
            single(UrlType.TasksList::class.java, UrlType.TasksList),
            single(UrlType.NewsList::class.java, UrlType.NewsList),
            single(UrlType.Inbox::class.java, UrlType.Inbox),
            single(UrlType.UsersList::class.java, UrlType.UsersList),
            single(UrlType.GroupsList::class.java, UrlType.GroupsList),
        )

        override fun fromJson(reader: JsonReader): UrlType? {
            val fields = HashMap<String, String>()
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                // Non-null values are taken as strings; Moshi's nextString returns numbers in text
                // form, and a nested object or a boolean throws. A null value is dropped, so it
                // counts as missing. A repeated key keeps its last value.
                if (reader.peek() == JsonReader.Token.NULL) reader.skipValue() else fields[name] = reader.nextString()
            }
            reader.endObject()
            val label = fields[LABEL_TYPE] ?: throw JsonDataException("Url type without $LABEL_TYPE at ${reader.path}")
            val kind = kinds.firstOrNull { it.label == label }
                ?: throw JsonDataException("Unknown url type $label at ${reader.path}")
            // Every property of the kind is required: {"type": "Join", "url": "u", "email": "e"}
            // fails for authenticationCode. Extra fields are ignored.
            return kind.create(kind.properties.map { property ->
                fields[property] ?: throw JsonDataException("Url type $label without $property at ${reader.path}")
            })
        }

        override fun toJson(writer: JsonWriter, value: UrlType?) {
            requireNotNull(value)
            @Suppress("UNCHECKED_CAST")
            val kind = kinds.first { it.type == value.javaClass } as UrlTypeKind<UrlType>
            writer.beginObject()
            writer.name(LABEL_TYPE).value(kind.label)
            // The label goes first, then the properties in table order: an Event with eid "abc"
            // writes {"type": "Event", "eid": "abc"}, and a single writes only the label.
            kind.properties.zip(kind.values(value)).forEach { (name, propertyValue) -> writer.name(name).value(propertyValue) }
            writer.endObject()
        }
    }

    private companion object {
        const val LABEL_MENU_ENTRY_TYPE = "menuEntryType"
        const val LABEL_TYPE = "type"
    }
}
