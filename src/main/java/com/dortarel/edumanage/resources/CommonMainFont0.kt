/*
 * Holds one font resource per weight. Each is created lazily by its init function on first read,
 * and the same object is then reused by the public accessor and by the collector.
 */
package com.dortarel.edumanage.resources

import org.jetbrains.compose.resources.FontResource

internal object CommonMainFont0 {
  public val plus_jakarta_bold: FontResource by lazy { 
      init_plus_jakarta_bold()
    }

  public val plus_jakarta_extrabold: FontResource by lazy { 
      init_plus_jakarta_extrabold()
    }

  public val plus_jakarta_medium: FontResource by lazy { 
      init_plus_jakarta_medium()
    }

  public val plus_jakarta_regular: FontResource by lazy { 
      init_plus_jakarta_regular()
    }

  public val plus_jakarta_semibold: FontResource by lazy { 
      init_plus_jakarta_semibold()
    }

}
