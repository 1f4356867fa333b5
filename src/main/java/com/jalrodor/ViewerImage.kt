/*
 * Pairs an image URI with an isLocal flag; neither has a default.
 */
package com.jalrodor

data class ViewerImage(
  val uri: String,
  val isLocal: Boolean
)
