package com.intellij.jupyter.py.actions.remote

import java.net.MalformedURLException
import java.net.URI
import java.net.URISyntaxException
import java.net.URL

object JupyterUrlUtils {

  /**
   * @param url - url that should be validated
   * @return error if [url] does not represent valid http / https url
   *         null otherwise
   *
   * @see convertToUrlObject
   */
  fun validateUrl(url: String): Throwable? {
    return try {
      convertToUrlObject(url)
      null
    }
    catch (t: Throwable) {
      t
    }
  }

  /**
   * @return [URL] object for correct [url], otherwise throws an exception
   * @throws URISyntaxException, MalformedURLException on mistakes in the url string
   */
  @Throws(URISyntaxException::class, MalformedURLException::class)
  fun convertToUrlObject(url: String): URL {
    val cleanPrefixUrl = cleanUrlHttpPrefix(url.trim()).removeSuffix("/")
    if (cleanPrefixUrl.isBlank()) throw MalformedURLException("Should not be empty")
    // first validate by URI
    URI(cleanPrefixUrl)

    val parsedUrl = URL(cleanPrefixUrl)
    if (parsedUrl.protocol.isNotEmpty() && parsedUrl.protocol != "http" && parsedUrl.protocol != "https") {
      throw MalformedURLException("Protocol should be http or https")
    }
    if (parsedUrl.port == -1) {
      val defaultPort = when (parsedUrl.protocol) {
        "https" -> 443
        else -> 80
      }
      // file is path plus query, so a "#fragment" is not carried over.
      return URL(parsedUrl.protocol, parsedUrl.host, defaultPort, parsedUrl.file, null)
    }
    return parsedUrl
  }

  private fun cleanUrlHttpPrefix(url: String): String {
    if (url.isBlank())
      return ""
    // No scheme given means plain http is assumed.
    if (!url.contains("://"))
      return "http://$url"

    return url
  }
}
