/*
 * Defines each font's resource and exposes it two ways. There is a typed accessor on Res.font, and
 * there is the collector that fills the all-fonts map. Both read the lazy fields in
 * CommonMainFont0, so each FontResource is built once, by its init function, whichever path
 * touches it first. Adding a font means adding a field there, an accessor and init function here,
 * and a put line in the collector.
 */
package com.dortarel.edumanage.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  map.put("plus_jakarta_bold", CommonMainFont0.plus_jakarta_bold)
  map.put("plus_jakarta_extrabold", CommonMainFont0.plus_jakarta_extrabold)
  map.put("plus_jakarta_medium", CommonMainFont0.plus_jakarta_medium)
  map.put("plus_jakarta_regular", CommonMainFont0.plus_jakarta_regular)
  map.put("plus_jakarta_semibold", CommonMainFont0.plus_jakarta_semibold)
}

/**
 * Delegates to the shared lazy field rather than calling init directly, so repeated reads do not
 * build new objects.
 */
public val Res.font.plus_jakarta_bold: FontResource
  get() = CommonMainFont0.plus_jakarta_bold

/**
 * The id is "font:" plus the name. The single ResourceItem has no qualifiers, so this one file
 * serves every configuration.
 */
internal fun init_plus_jakarta_bold(): FontResource =
    FontResource("font:plus_jakarta_bold", setOf(
      ResourceItem(setOf(), "composeResources/com.dortarel.edumanage.resources/font/plus_jakarta_bold.ttf", -1, -1),
    ))

public val Res.font.plus_jakarta_extrabold: FontResource
  get() = CommonMainFont0.plus_jakarta_extrabold

internal fun init_plus_jakarta_extrabold(): FontResource =
    FontResource("font:plus_jakarta_extrabold", setOf(
      ResourceItem(setOf(), "composeResources/com.dortarel.edumanage.resources/font/plus_jakarta_extrabold.ttf", -1, -1),
    ))

public val Res.font.plus_jakarta_medium: FontResource
  get() = CommonMainFont0.plus_jakarta_medium

internal fun init_plus_jakarta_medium(): FontResource =
    FontResource("font:plus_jakarta_medium", setOf(
      ResourceItem(setOf(), "composeResources/com.dortarel.edumanage.resources/font/plus_jakarta_medium.ttf", -1, -1),
    ))

public val Res.font.plus_jakarta_regular: FontResource
  get() = CommonMainFont0.plus_jakarta_regular

internal fun init_plus_jakarta_regular(): FontResource =
    FontResource("font:plus_jakarta_regular", setOf(
      ResourceItem(setOf(), "composeResources/com.dortarel.edumanage.resources/font/plus_jakarta_regular.ttf", -1, -1),
    ))

public val Res.font.plus_jakarta_semibold: FontResource
  get() = CommonMainFont0.plus_jakarta_semibold

internal fun init_plus_jakarta_semibold(): FontResource =
    FontResource("font:plus_jakarta_semibold", setOf(
      ResourceItem(setOf(), "composeResources/com.dortarel.edumanage.resources/font/plus_jakarta_semibold.ttf", -1, -1),
    ))
