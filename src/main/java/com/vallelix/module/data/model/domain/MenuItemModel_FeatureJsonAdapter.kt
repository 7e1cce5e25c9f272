/*
 * Converts JSON objects to and from MenuItemModel.Feature with Moshi, using one delegate adapter
 * per property, each taken from the Moshi instance when this adapter is built. fromJson accepts
 * keys in any order and rejects explicit nulls at once. It rejects a missing uri, title or icon
 * after the object closes, and records in a bit mask whether menuEntryType appeared. If
 * menuEntryType is absent, a reflective call to the Kotlin default-arguments constructor lets the
 * class supply its declared default. toJson writes all four properties in a fixed order.
 */
package com.vallelix.module.data.model.domain

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.net.URI

class MenuItemModel_FeatureJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<MenuItemModel.Feature>() {

    /**
     * Key order fixes the indexes selectName returns: uri 0, title 1, icon 2 and menuEntryType 3,
     * matching the branches in fromJson. Any other key yields -1.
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
     * Caches the reflectively found constructor and is volatile so other threads see it. If two
     * threads miss at once, each looks up an equivalent constructor and the later write wins.
     */
    @Volatile
    private var constructorRef: Constructor<MenuItemModel.Feature>? = null

    override fun toString(): String {
        // This is only the builder's starting capacity, and the builder grows if the text is
        // longer.
        val resultLength = 28 + 15
        val result = StringBuilder(resultLength)
        result.append("GeneratedJsonAdapter(").append("MenuItemModel.Feature").append(')')
        return result.toString()
    }

    override fun fromJson(reader: JsonReader): MenuItemModel.Feature {
        reader.beginObject()
        // Starts with all 32 bits set. A set bit tells the default-arguments constructor to use
        // the default for that parameter position.
        var mask = -1
        var uri: URI? = null
        var title: String? = null
        var icon: IconModel? = null
        var menuEntryType: MenuItemEntryType? = null
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> {
                    uri = this.uRIAdapter.fromJson(reader)
                    if (uri == null) {
                        // A key given as JSON null fails here, while an absent key is only caught
                        // after the loop.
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
                    // Clears bit 3, menuEntryType's position among the four parameters: -1
                    // (0xffffffff) and 0xfffffff7 gives 0xfffffff7, which is -9.
                    mask = mask and 0xfffffff7.toInt()
                }

                -1 -> {
                    // Unknown name, skip.
                    reader.skipName()
                    // The value must be consumed too, or the reader would be left on it when the
                    // next name is read.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The mask matches only if the menuEntryType branch ran, so the cast below never sees
        // null. Input without menuEntryType leaves the mask at -1.
        if (mask == 0xfffffff7.toInt()) {
            // All parameters with defaults are present, use the canonical constructor
            return MenuItemModel.Feature(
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
                // The signature is the four property types in order, then the Int mask, then the
                // marker type that tells this synthetic constructor apart from the declared one.
                localConstructor = MenuItemModel.Feature::class.java.getDeclaredConstructor(
                    URI::class.java,
                    String::class.java,
                    IconModel::class.java,
                    MenuItemEntryType::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                )
                this.constructorRef = localConstructor
            }
            // Passes the still-null menuEntryType with bit 3 set so that the class default
            // replaces it, and null for the marker argument.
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

    override fun toJson(writer: JsonWriter, value_: MenuItemModel.Feature?) {
        // Null values are refused rather than written as JSON null, so callers that need nulls
        // wrap this adapter with nullSafe().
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
        this.menuItemEntryTypeAdapter.toJson(writer, value_.menuEntryType)
        writer.endObject()
    }
}
