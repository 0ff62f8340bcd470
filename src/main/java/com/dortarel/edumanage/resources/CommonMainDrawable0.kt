/*
 * Holds the drawable resource object, built once on first read.
 */
package com.dortarel.edumanage.resources

import org.jetbrains.compose.resources.DrawableResource

internal object CommonMainDrawable0 {
  public val splash_presentation: DrawableResource by lazy { 
      init_splash_presentation()
    }

}
