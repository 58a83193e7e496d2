package com.caltaVio.ui.component;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView whose picture is fitted into the view and can then be zoomed with two fingers and,
 * once zoomed, moved with one. Setting a new picture fits it again at zoom 1.
 */
public class TouchImageView extends ImageView {

	/**
	 * Zoom 1 is the fitted picture, so the picture can never be zoomed out below its fitted size.
	 */
	private static final float MIN_ZOOM = 1f;
	private static final float MAX_ZOOM = 4f;

	private Matrix matrix;
	/**
	 * Reused for every read of the matrix, so moves and pinches allocate no new array.
	 */
	private final float[] matrixValues = new float[9];
	private ScaleGestureDetector scaleDetector;
	
	/**
	 * Zoom relative to the fitted picture, between MIN_ZOOM and MAX_ZOOM.
	 */
	private float zoom = MIN_ZOOM;
	private final PointF last = new PointF();
	private boolean dragging = false;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		matrix = new Matrix();
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		// setImageMatrix only takes effect with the MATRIX scale type.
		setScaleType(ScaleType.MATRIX);
		// The view has no size yet here, so the matrix is only reset; onSizeChanged fits the
		// picture later.
		fitImage();
	}

	/**
	 * setImageBitmap also ends here.
	 */
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	/**
	 * Scales the picture to fit the view, keeping its proportions, and centres it.
	 */
	private void fitImage() {
		// Also reached from ImageView's constructor, before init has run.
		if (matrix == null)
			return;
		zoom = MIN_ZOOM;
		matrix.reset();
		Drawable drawable = getDrawable();
		// Both are 0 until the first layout.
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		// Skips the scaling without a drawable or with a zero size, which would divide by zero;
		// the matrix then stays the identity.
		if (drawable != null && viewWidth > 0 && viewHeight > 0
				&& drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
			// For example, a 1000x500 view and a 2000x2000 picture give scale 0.25, a 500x500
			// picture and a shift of (250, 0).
			float scale = Math.min((float) viewWidth / drawable.getIntrinsicWidth(),
					(float) viewHeight / drawable.getIntrinsicHeight());
			matrix.setScale(scale, scale);
			matrix.postTranslate((viewWidth - scale * drawable.getIntrinsicWidth()) / 2,
					(viewHeight - scale * drawable.getIntrinsicHeight()) / 2);
		}
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every event reaches the detector first, so isInProgress below reflects this event.
		scaleDetector.onTouchEvent(event);

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			last.set(event.getX(), event.getY());
			dragging = true;
			break;
		case MotionEvent.ACTION_MOVE:
			// The single-pointer check keeps a pinch from also moving the picture.
			if (dragging && !scaleDetector.isInProgress() && event.getPointerCount() == 1) {
				matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
				fixTranslation();
				setImageMatrix(matrix);
			}
			// Updated even when nothing moved, so the next move measures from here.
			last.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The finger left on screen continues the drag from where it is.
			int remaining = event.getActionIndex() == 0 ? 1 : 0;
			last.set(event.getX(remaining), event.getY(remaining));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}

		// While zoomed in, moves belong to the picture rather than to a pager around it.
		ViewParent parent = getParent();
		if (parent != null)
			parent.requestDisallowInterceptTouchEvent(zoom > MIN_ZOOM);
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}

	/**
	 * Keeps the picture on screen: a side larger than the view cannot show a gap at its edges, and
	 * a side smaller than the view stays centred.
	 */
	private void fixTranslation() {
		Drawable drawable = getDrawable();
		if (drawable == null)
			return;
		matrix.getValues(matrixValues);
		// Scale is uniform, so the X value stands for both axes.
		float scale = matrixValues[Matrix.MSCALE_X];
		float transX = matrixValues[Matrix.MTRANS_X];
		float transY = matrixValues[Matrix.MTRANS_Y];
		float fixX = fixTrans(transX, getWidth(), drawable.getIntrinsicWidth() * scale);
		float fixY = fixTrans(transY, getHeight(), drawable.getIntrinsicHeight() * scale);
		if (fixX != 0 || fixY != 0)
			matrix.postTranslate(fixX, fixY);
	}

	private static float fixTrans(float trans, float viewSize, float contentSize) {
		float minTrans;
		float maxTrans;
		if (contentSize <= viewSize) {
			// For example, content 600 in a view 1000 wide is held at a shift of 200.
			minTrans = maxTrans = (viewSize - contentSize) / 2;
		} else {
			// For example, content 1500 in a view 1000 wide may shift between -500 and 0.
			minTrans = viewSize - contentSize;
			maxTrans = 0;
		}
		if (trans < minTrans)
			return minTrans - trans;
		if (trans > maxTrans)
			return maxTrans - trans;
		return 0;
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The zoom is clamped first and the matrix scaled by the ratio, so at zoom 3.5 a pinch
			// of 1.5 scales by 4/3.5 and stops at 4.
			float newZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
			float factor = newZoom / zoom;
			zoom = newZoom;
			matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
			fixTranslation();
			setImageMatrix(matrix);
			return true;
		}
	}
}
