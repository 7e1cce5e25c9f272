/*
 * Reads and writes MenuItemModel.ExternalLink as a JSON object through Moshi, with the same flow
 * as the App adapter but without eid. fromJson decodes uri, title and icon, which must be present
 * and non-null, plus an optional menuEntryType. When menuEntryType is missing, it builds the model
 * through the reflective default-argument constructor cached in constructorRef. toJson emits the
 * four fields in fixed order.
 */
package com.vallelix.module.data.model.domain

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.net.URI

@Suppress("DEPRECATION", "UNCHECKED_CAST", "PLATFORM_CLASS_MAPPED_TO_KOTLIN")
class MenuItemModel_ExternalLinkJsonAdapter(moshi: Moshi) :
    JsonAdapter<MenuItemModel.ExternalLink>() {
  /**
   * Positions here are the indices selectName returns, matched by the when branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("uri", "title", "icon",
      "menuEntryType")

  private val uRIAdapter: JsonAdapter<URI> = moshi.adapter(URI::class.java, emptySet(), "uri")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "title")

  private val iconModelAdapter: JsonAdapter<IconModel> = moshi.adapter(IconModel::class.java,
      emptySet(), "icon")

  private val menuItemEntryTypeAdapter: JsonAdapter<MenuItemEntryType> =
      moshi.adapter(MenuItemEntryType::class.java, emptySet(), "menuEntryType")

  /**
   * Volatile so the cached constructor is published across threads; a race only repeats the
   * reflective lookup.
   */
  @Volatile
  private var constructorRef: Constructor<MenuItemModel.ExternalLink>? = null

  override fun toString(): String = "GeneratedJsonAdapter(${"MenuItemModel.ExternalLink"})"

  override fun fromJson(reader: JsonReader): MenuItemModel.ExternalLink {
    reader.beginObject()
    var uri: URI? = null
    var title: String? = null
    var icon: IconModel? = null
    var menuEntryType: MenuItemEntryType? = null
    // Each set bit marks a constructor parameter still using its default; all start set.
    var mask0 = -1
    while (true) {
      if (!reader.hasNext()) break
      when (reader.selectName(options)) {
        -1 
 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 
 -> {
          // Null values fail immediately, absent keys fail after the loop, and duplicate keys keep
          // the last value.
          uri = uRIAdapter.fromJson(reader) ?: throw Util.unexpectedNull("uri", "uri", reader)
        }
        1 
 -> {
          title = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("title", "title",
              reader)
        }
        2 
 -> {
          icon = iconModelAdapter.fromJson(reader) ?: throw Util.unexpectedNull("icon", "icon",
              reader)
        }
        3 
 -> {
          menuEntryType = menuItemEntryTypeAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("menuEntryType", "menuEntryType", reader)
          // Clears bit 3 (value 8), the fourth parameter: 0xffffffff becomes 0xfffffff7.
          mask0 = mask0 and 0xfffffff7.toInt()
        }
      }
    }
    reader.endObject()
    // Matches only once menuEntryType has been read, so no default is needed.
    if (mask0 == 0xfffffff7.toInt()) {
      return MenuItemModel.ExternalLink(
        uri = uri ?: throw Util.missingProperty("uri", "uri", reader),
        title = title ?: throw Util.missingProperty("title", "title", reader),
        icon = icon ?: throw Util.missingProperty("icon", "icon", reader),
        menuEntryType = menuEntryType!!
      )
    } else {
      // Bit 3 still set tells the default-argument constructor to substitute menuEntryType's
      // default for the null passed.
      val localConstructor: Constructor<MenuItemModel.ExternalLink> = this.constructorRef ?:
          MenuItemModel.ExternalLink::class.java.getDeclaredConstructor(URI::class.java,
          String::class.java, IconModel::class.java, MenuItemEntryType::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
              this.constructorRef = it }
      return localConstructor.newInstance(
          uri ?: throw Util.missingProperty("uri", "uri", reader),
          title ?: throw Util.missingProperty("title", "title", reader),
          icon ?: throw Util.missingProperty("icon", "icon", reader),
          menuEntryType,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: MenuItemModel.ExternalLink?) {
    // Null is rejected here; nullSafe is needed to serialize nullable values.
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("uri")
    uRIAdapter.toJson(writer, value.uri)
    writer.name("title")
    stringAdapter.toJson(writer, value.title)
    writer.name("icon")
    iconModelAdapter.toJson(writer, value.icon)
    writer.name("menuEntryType")
    menuItemEntryTypeAdapter.toJson(writer, value.menuEntryType)
    writer.endObject()
  }
}
