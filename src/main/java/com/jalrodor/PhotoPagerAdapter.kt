/*
 * Builds one full-screen, zoomable PhotoView page for each ViewerImage. PhotoViewHolder then loads
 * each page and passes its index to onTap whenever that page is tapped.
 */
package com.jalrodor

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.github.chrisbanes.photoview.PhotoView

internal class PhotoPagerAdapter(
    private val images: List<ViewerImage>,
    private val onTap: (Int) -> Unit
) : RecyclerView.Adapter<PhotoViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
        val photoView = PhotoView(parent.context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Zoom runs from 1.0 to 3.5 times the fitted size, so pinching cannot shrink the photo
            // below its fitted scale.
            maximumScale = 3.5f
            minimumScale = 1.0f
        }

        return PhotoViewHolder(photoView, onTap)
    }

    override fun getItemCount() = images.size

    override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
        holder.bind(images[position], position)
    }
}
