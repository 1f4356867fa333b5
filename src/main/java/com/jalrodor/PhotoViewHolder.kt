/*
 * Binds one ViewerImage to a PhotoView: it picks a Glide load target from the image's uri and
 * wires taps to onTap with the page index.
 */
package com.jalrodor

import android.net.Uri

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView

import java.io.File

internal class PhotoViewHolder(
    private val photoView: PhotoView,
    private val onTap: (Int) -> Unit
) : RecyclerView.ViewHolder(photoView) {

    fun bind(image: ViewerImage, position: Int) {
        val loadTarget: Any = if (image.isLocal) {
            when {
                image.uri.startsWith("file://") || image.uri.startsWith("content://") -> {
                    Uri.parse(image.uri)
                }
                else -> File(image.uri.ifEmpty { "/" })
            }
        } else {
            image.uri
        }

        // The position is captured at bind time, and each bind replaces the previous listeners, so
        // a recycled view reports its current index.
        photoView.setOnViewTapListener { _, _, _ ->
            onTap(position)
        }
        // Taps outside the photo's drawn bounds also trigger onTap.
        photoView.setOnOutsidePhotoTapListener {
            onTap(position)
        }

        Glide.with(photoView)
            .load(loadTarget)
            .into(photoView)
    }
}
