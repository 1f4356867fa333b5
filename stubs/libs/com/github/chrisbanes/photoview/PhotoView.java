// Stand-in for PhotoView (com.github.chrisbanes.photoview), which no registry serves: an ImageView
// that fits its photo, zooms it by pinching between minimumScale and maximumScale, and reports
// taps on and outside the drawn photo.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    private float minimumScale = 1f;
    private float maximumScale = 3f;
    private float scale = 1f;
    private float focusX;
    private float focusY;
    private OnViewTapListener viewTapListener;
    private OnOutsidePhotoTapListener outsidePhotoTapListener;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector tapDetector;

    public PhotoView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                setScale(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                RectF rect = getDisplayRect();
                // In this stub only taps inside the drawn photo reach onViewTap, and a tap on a
                // view without a photo goes to the outside listener. PhotoView calls onViewTap for
                // every confirmed single tap, and calls the outside listener only when a display
                // rect exists.
                if (rect != null && rect.contains(e.getX(), e.getY())) {
                    if (viewTapListener != null) viewTapListener.onViewTap(PhotoView.this, e.getX(), e.getY());
                } else if (outsidePhotoTapListener != null) {
                    outsidePhotoTapListener.onOutsidePhotoTap(PhotoView.this);
                }
                return true;
            }
        });
    }

    public float getMinimumScale() {
        return minimumScale;
    }

    public void setMinimumScale(float minimumScale) {
        this.minimumScale = minimumScale;
        setScale(scale, focusX, focusY);
    }

    public float getMaximumScale() {
        return maximumScale;
    }

    public void setMaximumScale(float maximumScale) {
        this.maximumScale = maximumScale;
        setScale(scale, focusX, focusY);
    }

    public float getScale() {
        return scale;
    }

    /** Zooms about the focus point, kept between minimumScale and maximumScale. */
    public void setScale(float scale, float focusX, float focusY) {
        // This stub clamps an out-of-range scale to the nearest bound. PhotoView throws
        // IllegalArgumentException for a scale outside the minimum and maximum.
        this.scale = Math.max(minimumScale, Math.min(maximumScale, scale));
        this.focusX = focusX;
        this.focusY = focusY;
        updateMatrix();
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        viewTapListener = listener;
    }

    public void setOnOutsidePhotoTapListener(OnOutsidePhotoTapListener listener) {
        outsidePhotoTapListener = listener;
    }

    /** Where the photo is drawn, in view coordinates; null without a photo. */
    public RectF getDisplayRect() {
        if (getDrawable() == null) return null;
        RectF rect = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        getImageMatrix().mapRect(rect);
        return rect;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        tapDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        updateMatrix();
        return changed;
    }

    @Override
    public void setImageDrawable(android.graphics.drawable.Drawable drawable) {
        super.setImageDrawable(drawable);
        updateMatrix();
    }

    /** Fits the photo in the view, centred, then applies the zoom. */
    private void updateMatrix() {
        if (getDrawable() == null || getWidth() == 0 || getHeight() == 0) return;
        float dw = Math.max(1, getDrawable().getIntrinsicWidth());
        float dh = Math.max(1, getDrawable().getIntrinsicHeight());
        float fit = Math.min(getWidth() / dw, getHeight() / dh);
        Matrix m = new Matrix();
        m.setScale(fit, fit);
        m.postTranslate((getWidth() - dw * fit) / 2f, (getHeight() - dh * fit) / 2f);
        m.postScale(scale, scale, focusX, focusY);
        setImageMatrix(m);
    }
}
