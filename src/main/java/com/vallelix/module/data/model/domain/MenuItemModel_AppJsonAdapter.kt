/*
 * Reads and writes MenuItemModel.App as a JSON object through Moshi, using one field adapter per
 * value type, built once in the constructor. fromJson matches each name against options, decodes
 * the value and then builds the model. eid, uri, title and icon must be present and non-null.
 * menuEntryType may be absent, in which case the model's default-argument constructor is looked up
 * by reflection and cached in constructorRef. toJson writes all five fields in a fixed order.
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
class MenuItemModel_AppJsonAdapter(moshi: Moshi) : JsonAdapter<MenuItemModel.App>() {
  /**
   * selectName returns the index into this list, so this order must match the when branches in
   * fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("eid", "uri", "title", "icon",
      "menuEntryType")

  /**
   * Shared by eid and title, since both decode as String.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "eid")

  private val uRIAdapter: JsonAdapter<URI> = moshi.adapter(URI::class.java, emptySet(), "uri")

  private val iconModelAdapter: JsonAdapter<IconModel> = moshi.adapter(IconModel::class.java,
      emptySet(), "icon")

  private val menuItemEntryTypeAdapter: JsonAdapter<MenuItemEntryType> =
      moshi.adapter(MenuItemEntryType::class.java, emptySet(), "menuEntryType")

  /**
   * Volatile so a constructor cached by one thread is visible to others; concurrent first calls
   * may at worst each look it up once.
   */
  @Volatile
  private var constructorRef: Constructor<MenuItemModel.App>? = null

  override fun toString(): String = "GeneratedJsonAdapter(${"MenuItemModel.App"})"

  override fun fromJson(reader: JsonReader): MenuItemModel.App {
    reader.beginObject()
    var eid: String? = null
    var uri: URI? = null
    var title: String? = null
    var icon: IconModel? = null
    var menuEntryType: MenuItemEntryType? = null
    // Bit i set means constructor parameter i keeps its default; -1 starts with every bit set.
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
          // An explicit JSON null throws unexpectedNull here, while an absent key is reported
          // later by missingProperty; a repeated key overwrites the earlier value.
          eid = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("eid", "eid", reader)
        }
        1 
 -> {
          uri = uRIAdapter.fromJson(reader) ?: throw Util.unexpectedNull("uri", "uri", reader)
        }
        2 
 -> {
          title = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("title", "title",
              reader)
        }
        3 
 -> {
          icon = iconModelAdapter.fromJson(reader) ?: throw Util.unexpectedNull("icon", "icon",
              reader)
        }
        4 
 -> {
          menuEntryType = menuItemEntryTypeAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("menuEntryType", "menuEntryType", reader)
          // Clears bit 4 (value 16), the fifth parameter: -1 becomes 0xffffffef, recording that
          // menuEntryType was supplied.
          mask0 = mask0 and 0xffffffef.toInt()
        }
      }
    }
    reader.endObject()
    // Equal only when menuEntryType was read, so every argument is known and the plain constructor
    // can be called.
    if (mask0 == 0xffffffef.toInt()) {
      return MenuItemModel.App(
        eid = eid ?: throw Util.missingProperty("eid", "eid", reader),
        uri = uri ?: throw Util.missingProperty("uri", "uri", reader),
        title = title ?: throw Util.missingProperty("title", "title", reader),
        icon = icon ?: throw Util.missingProperty("icon", "icon", reader),
        menuEntryType = menuEntryType!!
      )
    } else {
      // Here menuEntryType was absent: the default-argument constructor takes the mask and a
      // marker, and bit 4 still set makes it use menuEntryType's default instead of the null
      // passed.
      val localConstructor: Constructor<MenuItemModel.App> = this.constructorRef ?:
          MenuItemModel.App::class.java.getDeclaredConstructor(String::class.java, URI::class.java,
          String::class.java, IconModel::class.java, MenuItemEntryType::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
              this.constructorRef = it }
      return localConstructor.newInstance(
          eid ?: throw Util.missingProperty("eid", "eid", reader),
          uri ?: throw Util.missingProperty("uri", "uri", reader),
          title ?: throw Util.missingProperty("title", "title", reader),
          icon ?: throw Util.missingProperty("icon", "icon", reader),
          menuEntryType,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: MenuItemModel.App?) {
    // Null is rejected; wrapping this adapter with nullSafe makes it write JSON null instead.
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("eid")
    stringAdapter.toJson(writer, value.eid)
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
