/*
 * Reads and writes MenuItemModel.InternalDestination as a JSON object with five properties: uri,
 * title, icon, urlType and menuEntryType. fromJson fills one local per key through per-type
 * delegate adapters and stops on any explicit null. After the object ends, it requires uri, title,
 * icon and urlType. Only menuEntryType may be absent: a mask bit records whether it was seen, and
 * that bit chooses between the direct constructor and a cached reflective default-arguments
 * constructor. toJson emits every property, menuEntryType included, in declaration order.
 */
package com.vallelix.module.data.model.domain

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.net.URI

class MenuItemModel_InternalDestinationJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<MenuItemModel.InternalDestination>() {

    /**
     * The position of each name here is the index matched by the when in fromJson. urlType is 3
     * and menuEntryType is 4, unlike the four-property adapters where menuEntryType is 3.
     */
    private val options = JsonReader.Options.of(
        "uri",
        "title",
        "icon",
        "urlType",
        "menuEntryType",
    )

    private val uRIAdapter: JsonAdapter<URI> = moshi.adapter(URI::class.java, emptySet(), "uri")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "title")

    private val iconModelAdapter: JsonAdapter<IconModel> = moshi.adapter(IconModel::class.java, emptySet(), "icon")

    /**
     * The delegate for UrlType values comes from the same Moshi instance, so any adapter
     * registered there for UrlType is the one used.
     */
    private val urlTypeAdapter: JsonAdapter<UrlType> = moshi.adapter(UrlType::class.java, emptySet(), "urlType")

    private val menuItemEntryTypeAdapter: JsonAdapter<MenuItemEntryType> = moshi.adapter(MenuItemEntryType::class.java, emptySet(), "menuEntryType")

    /**
     * Stays null until an input without menuEntryType arrives, and after that every such read
     * reuses the stored constructor.
     */
    @Volatile
    private var constructorRef: Constructor<MenuItemModel.InternalDestination>? = null

    override fun toString(): String {
        val resultLength = 28 + 27
        val result = StringBuilder(resultLength)
        result.append("GeneratedJsonAdapter(").append("MenuItemModel.InternalDestination").append(')')
        return result.toString()
    }

    override fun fromJson(reader: JsonReader): MenuItemModel.InternalDestination {
        reader.beginObject()
        // All bits start set. Only the bit for menuEntryType is ever cleared, because it is the
        // one parameter the constructor can default.
        var mask = -1
        var uri: URI? = null
        var title: String? = null
        var icon: IconModel? = null
        var urlType: UrlType? = null
        var menuEntryType: MenuItemEntryType? = null
        // If the same key appears twice, the later value replaces the earlier one.
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> {
                    uri = this.uRIAdapter.fromJson(reader)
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
                    urlType = this.urlTypeAdapter.fromJson(reader)
                    if (urlType == null) {
                        // Reports a JSON null for urlType immediately. A missing urlType is
                        // reported later, as a missing property.
                        throw Util.unexpectedNull("urlType", "urlType", reader)
                    }
                }

                4 -> {
                    menuEntryType = this.menuItemEntryTypeAdapter.fromJson(reader)
                    if (menuEntryType == null) {
                        throw Util.unexpectedNull("menuEntryType", "menuEntryType", reader)
                    }
                    // Clears bit 4, menuEntryType's place among five parameters: 0xffffffff and
                    // 0xffffffef gives 0xffffffef, or -17 as an Int.
                    mask = mask and 0xffffffef.toInt()
                }

                -1 -> {
                    // Unknown name, skip.
                    reader.skipName()
                    // Skipping both the name and the value keeps the reader aligned for the next
                    // key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Equality means menuEntryType was read and is non-null, so the direct constructor gets
        // every value. A missing menuEntryType keeps the mask at -1 and goes to the else branch.
        if (mask == 0xffffffef.toInt()) {
            // All parameters with defaults are present, use the canonical constructor
            return MenuItemModel.InternalDestination(
                uri = uri ?: throw Util.missingProperty("uri", "uri", reader),
                title = title ?: throw Util.missingProperty("title", "title", reader),
                icon = icon ?: throw Util.missingProperty("icon", "icon", reader),
                urlType = urlType ?: throw Util.missingProperty("urlType", "urlType", reader),
                menuEntryType = menuEntryType as MenuItemEntryType
            )
        } else {
            // Some parameters are absent, call the default constructor using reflection for defaults.
            @Suppress("UNCHECKED_CAST")
            var localConstructor = this.constructorRef
            if (localConstructor == null) {
                // The signature is the five property types, then the primitive int mask, then the
                // marker type that belongs to the synthetic default-arguments constructor.
                localConstructor =
                    MenuItemModel.InternalDestination::class.java.getDeclaredConstructor(
                        URI::class.java,
                        String::class.java,
                        IconModel::class.java,
                        UrlType::class.java,
                        MenuItemEntryType::class.java,
                        Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER
                    )
                this.constructorRef = localConstructor
            }
            // The required properties are checked again here, so a missing uri, title, icon or
            // urlType throws before construction. menuEntryType goes in as null with its mask bit
            // set, and the marker argument is null.
            return localConstructor.newInstance(
                uri ?: throw Util.missingProperty("uri", "uri", reader),
                title ?: throw Util.missingProperty("title", "title", reader),
                icon ?: throw Util.missingProperty("icon", "icon", reader),
                urlType ?: throw Util.missingProperty("urlType", "urlType", reader),
                menuEntryType,
                mask,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: MenuItemModel.InternalDestination?) {
        // Writing null is refused. Wrapping the adapter with nullSafe() makes it emit JSON null
        // instead.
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
        writer.name("urlType")
        // urlType is written between icon and menuEntryType, and that order carries into the
        // output JSON.
        this.urlTypeAdapter.toJson(writer, value_.urlType)
        writer.name("menuEntryType")
        this.menuItemEntryTypeAdapter.toJson(writer, value_.menuEntryType)
        writer.endObject()
    }
}
