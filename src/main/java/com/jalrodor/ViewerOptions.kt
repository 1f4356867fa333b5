/*
 * Groups viewer images, a starting index and two feature flags; index isn't range-checked here.
 */
package com.jalrodor

data class ViewerOptions(
  val images: List<ViewerImage>,
  val index: Int,
  val showSaveButton: Boolean,
  val enableRotate: Boolean
)
