/*
 * Maps MenuItemModel.InternalLink to and from a JSON object holding uri, title, icon and
 * menuEntryType. fromJson loops over the keys, dispatches each to a Moshi delegate adapter, skips
 * unknown keys and throws on null values. It throws on a missing uri, title or icon once the
 * object closes. A bit mask notes whether menuEntryType was read: if it was, the public
 * constructor is used; if not, a cached reflective default-arguments constructor fills in the
 * default. toJson writes the same four keys back.
 */
package com.vallelix.module.data.model.domain

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.net.URI

class MenuItemModel_InternalLinkJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<MenuItemModel.InternalLink>() {

    /**
     * selectName returns the index of the matching entry, 0 through 3, or -1 for a name not listed
     * here.
     */
    private val options = JsonReader.Options.of(
        "uri",
        "title",
        "icon",
        "menuEntryType",
    )

    private val uRIAdapter: JsonAdapter<URI> = moshi.adapter(URI::class.java, emptySet(), "uri")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "title")

    private val iconModelAdapter: JsonAdapter<IconModel> = moshi.adapter(IconModel::class.java, emptySet(), "icon")

    private val menuItemEntryTypeAdapter: JsonAdapter<MenuItemEntryType> = moshi.adapter(MenuItemEntryType::class.java, emptySet(), "menuEntryType")

    /**
     * Holds the default-arguments constructor after its first lookup, so the reflection cost is
     * paid only once per adapter.
     */
    @Volatile
    private var constructorRef: Constructor<MenuItemModel.InternalLink>? = null

    override fun toString(): String {
        // This is a capacity hint for the StringBuilder only, and the string is the same whatever
        // its value.
        val resultLength = 28 + 20
        val result = StringBuilder(resultLength)
        result.append("GeneratedJsonAdapter(").append("MenuItemModel.InternalLink").append(')')
        return result.toString()
    }

    override fun fromJson(reader: JsonReader): MenuItemModel.InternalLink {
        reader.beginObject()
        // Every bit set means "use the default" for each parameter position until a branch clears
        // one.
        var mask = -1
        var uri: URI? = null
        var title: String? = null
        var icon: IconModel? = null
        var menuEntryType: MenuItemEntryType? = null
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> {
                    uri = this.uRIAdapter.fromJson(reader)
                    // Rejects an explicit JSON null. An absent uri is instead caught by
                    // missingProperty after the loop.
                    if (uri == null) {
                        throw Util.unexpectedNull("uri", "uri", reader)
                    }
                }
                1 -> {
                    title = this.stringAdapter.fromJson(reader)
                    if (title == null) {
                        throw Util.unexpectedNull("title", "title", reader)
                    }
                }
                2 -> {
                    icon = this.iconModelAdapter.fromJson(reader)
                    if (icon == null) {
                        throw Util.unexpectedNull("icon", "icon", reader)
                    }
                }
                3 -> {
                    menuEntryType = this.menuItemEntryTypeAdapter.fromJson(reader)
                    if (menuEntryType == null) {
                        throw Util.unexpectedNull("menuEntryType", "menuEntryType", reader)
                    }
                    // The bit for parameter position 3 is cleared: -1 masked with 0xfffffff7 is
                    // 0xfffffff7, the value tested after the loop.
                    mask = mask and 0xfffffff7.toInt()
                }
                -1 -> {
                    // Unknown name, skip.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Reaching this branch proves menuEntryType was assigned a non-null value, which is why
        // the unchecked cast is allowed.
        if (mask == 0xfffffff7.toInt()) {
            // All parameters with defaults are present, use the canonical constructor
            return MenuItemModel.InternalLink(
                uri = uri ?: throw Util.missingProperty("uri", "uri", reader),
                title = title ?: throw Util.missingProperty("title", "title", reader),
                icon = icon ?: throw Util.missingProperty("icon", "icon", reader),
                menuEntryType = menuEntryType as MenuItemEntryType
            )
        } else {
            // Some parameters are absent, call the default constructor using reflection for defaults.
            @Suppress("UNCHECKED_CAST")
            var localConstructor = this.constructorRef
            if (localConstructor == null) {
                // Looks up the synthetic constructor by its exact parameter list: the four
                // property types, an int mask and the default-constructor marker class.
                localConstructor = MenuItemModel.InternalLink::class.java.getDeclaredConstructor(
                    URI::class.java,
                    String::class.java,
                    IconModel::class.java,
                    MenuItemEntryType::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                )
                this.constructorRef = localConstructor
            }
            // Bit 3 still set in mask makes the constructor ignore the null menuEntryType and use
            // its default. The trailing null fills the marker slot.
            return localConstructor.newInstance(
                uri ?: throw Util.missingProperty("uri", "uri", reader),
                title ?: throw Util.missingProperty("title", "title", reader),
                icon ?: throw Util.missingProperty("icon", "icon", reader),
                menuEntryType,
                mask,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: MenuItemModel.InternalLink?) {
        // A null value throws instead of producing JSON null, unless the caller wraps this adapter
        // with nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("uri")
        this.uRIAdapter.toJson(writer, value_.uri)
        writer.name("title")
        this.stringAdapter.toJson(writer, value_.title)
        writer.name("icon")
        this.iconModelAdapter.toJson(writer, value_.icon)
        writer.name("menuEntryType")
        // menuEntryType is always written, even when reading had filled it from the default.
        this.menuItemEntryTypeAdapter.toJson(writer, value_.menuEntryType)
        writer.endObject()
    }
}
