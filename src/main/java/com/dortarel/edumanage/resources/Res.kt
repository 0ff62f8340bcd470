/*
 * Acts as the entry point for raw resource access and as the root for the typed accessors. The two
 * functions prefix a relative path with the package's resource directory. The nested objects are
 * empty namespaces that receive extension properties.
 */
package com.dortarel.edumanage.resources

import java.net.URISyntaxException
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.MissingResourceException
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
object Res {
  @ExperimentalResourceApi
  suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/com.dortarel.edumanage.resources/" + path)

  @ExperimentalResourceApi
  @Throws(URISyntaxException::class, MissingResourceException::class)
  fun getUri(path: String): String =
      getResourceUri("composeResources/com.dortarel.edumanage.resources/" + path)

  object string

  object plurals

  object array

  object drawable

  object font
}
