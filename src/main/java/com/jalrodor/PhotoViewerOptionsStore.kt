/*
 * Keeps viewer options in memory under random UUID tokens, and each entry can be taken only once.
 */
package com.jalrodor

import java.util.UUID

object PhotoViewerOptionsStore {
  private val holder = mutableMapOf<String, ViewerOptions>()

  fun store(options: ViewerOptions): String {
    val token = UUID.randomUUID().toString()
    holder[token] = options
    return token
  }

  fun pop(token: String?): ViewerOptions? {
    if (token == null) return null
    return holder.remove(token)
  }
}
