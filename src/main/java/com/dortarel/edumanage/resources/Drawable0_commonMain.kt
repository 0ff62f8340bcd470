/*
 * Registers the drawable for name-based lookup and gives a typed accessor on Res.drawable. Both
 * paths return the same lazily created object.
 */
package com.dortarel.edumanage.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // The key matches the property name, so a map lookup and the typed accessor give identical
  // results.
  map.put("splash_presentation", CommonMainDrawable0.splash_presentation)
}

public val Res.drawable.splash_presentation: DrawableResource
  get() = CommonMainDrawable0.splash_presentation

internal fun init_splash_presentation(): DrawableResource =
    DrawableResource("drawable:splash_presentation", setOf(
      ResourceItem(setOf(), "composeResources/com.dortarel.edumanage.resources/drawable/splash_presentation.jpg", -1, -1),
    ))
