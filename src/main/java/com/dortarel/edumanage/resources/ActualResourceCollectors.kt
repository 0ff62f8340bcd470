/*
 * Builds name-keyed maps of every resource of each kind and exposes them as actual extension
 * properties on Res. Only the drawable and font maps are filled, by their collector functions. The
 * string, string-array and plural maps stay empty because nothing fills them. Each map is lazy: it
 * is built once, on first read, and only then are the individual resource lazies forced.
 */
package com.dortarel.edumanage.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

@OptIn(InternalResourceApi::class)
private val allDrawableResourcesMap: Map<String, DrawableResource> by lazy {
    val map = mutableMapOf<String, DrawableResource>()
  // Adds every drawable under its name. Reading this map therefore creates all drawable objects at
  // once.
  _collectCommonMainDrawable0Resources(map)
  map
}

private val allStringResourcesMap: Map<String, StringResource> by lazy {
    val map = mutableMapOf<String, StringResource>()
  // No collector runs, so this map is always empty.
  map
}

private val allStringArrayResourcesMap: Map<String, StringArrayResource> by lazy {
    val map = mutableMapOf<String, StringArrayResource>()
  map
}

private val allPluralStringResourcesMap: Map<String, PluralStringResource> by lazy {
    val map = mutableMapOf<String, PluralStringResource>()
  map
}

@OptIn(InternalResourceApi::class)
private val allFontResourcesMap: Map<String, FontResource> by lazy {
    val map = mutableMapOf<String, FontResource>()
  _collectCommonMainFont0Resources(map)
  map
}

@ExperimentalResourceApi
public val Res.allDrawableResources: Map<String, DrawableResource>
    get() = allDrawableResourcesMap

@ExperimentalResourceApi
public val Res.allStringResources: Map<String, StringResource>
    get() = allStringResourcesMap

@ExperimentalResourceApi
public val Res.allStringArrayResources: Map<String, StringArrayResource>
    get() = allStringArrayResourcesMap

@ExperimentalResourceApi
public val Res.allPluralStringResources: Map<String, PluralStringResource>
    get() = allPluralStringResourcesMap

@ExperimentalResourceApi
public val Res.allFontResources: Map<String, FontResource>
    get() = allFontResourcesMap
