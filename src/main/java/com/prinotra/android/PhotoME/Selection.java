package com.prinotra.android.PhotoME;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

/**
 * The quick-action selection in view coordinates. Points are interleaved x, y. Shape 0 is a rect
 * and 1 an oval, both given as the four corners TL, TR, BR, BL; shape 2 is a polygon (lasso).
 * A drag moves the outline by the anchor offset; the points take the offset at endDrag.
 */
public class Selection {

	private float[] points = null;
	private int shape = 0;

	private boolean active = false;
	// the select dialog's "clip selection" box: when off the outline is not drawn
	private boolean visible = true;
	// QuickAction's flag, true at start: true keeps the inside of the shape, false the part of
	// rect outside it (native gets it as 1/0)
	private boolean keepInside = true;
	private RectF rect = new RectF();

	private boolean dragging = false;
	private float startX, startY;
	private float anchorX, anchorY;

	private Paint outlinePaint;
	private Paint dashedPaint;
	private Paint fillPaint;

	public Selection() {
		outlinePaint = new Paint();
		outlinePaint.setStrokeWidth(2.5f);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setAntiAlias(true);
		outlinePaint.setColor(0xFFFFFFFF);

		dashedPaint = new Paint(outlinePaint);
		dashedPaint.setColor(0xFF3E3E3E);
		dashedPaint.setPathEffect(new DashPathEffect(new float[] {10, 5}, 0));

		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(0x304A90E2);
	}

	public final void setPoints(float[] pts, int count, int newShape) {
		points = new float[count];
		System.arraycopy(pts, 0, points, 0, count);
		shape = newShape;
		sortCorners();

		dragging = false;
		anchorX = anchorY = 0;
	}

	// rect and oval keep their corners in TL, TR, BR, BL order whichever way they were drawn or mapped
	private void sortCorners() {
		if (shape == 0 || shape == 1) {
			RectF r = new RectF(points[0], points[1], points[4], points[5]);
			r.sort();
			points = new float[] { r.left, r.top, r.right, r.top, r.right, r.bottom, r.left, r.bottom };
		}
	}

	/**
	 * A copy: callers map it into image space in place.
	 */
	public final float[] getPoints() {
		return points == null ? new float[0] : points.clone();
	}

	public final int getShape() {
		return shape;
	}

	public final boolean isEmpty() {
		return points == null || points.length < 2;
	}

	public final void clear() {
		points = null;
		dragging = false;
		anchorX = anchorY = 0;
	}

	public final void setActive(boolean on) {
		active = on;
	}

	public final void setVisible(boolean on) {
		visible = on;
	}

	public final boolean isVisible() {
		return visible;
	}

	public final void setKeepInside(boolean on) {
		keepInside = on;
	}

	// bounds of the inverted selection, that is the part outside the shape
	public final void setRect(float l, float t, float r, float b) {
		rect.set(l, t, r, b);
	}

	// outline of the shape, moved by the drag offset
	private Path buildPath() {
		Path path = new Path();

		if (shape == 0) {
			path.addRect(points[0], points[1], points[4], points[5], Path.Direction.CW);
		}
		else if (shape == 1) {
			path.addOval(new RectF(points[0], points[1], points[4], points[5]), Path.Direction.CW);
		}
		else {
			path.moveTo(points[0], points[1]);
			for (int i = 2; i < points.length - 1; i += 2)
				path.lineTo(points[i], points[i + 1]);
			path.close();
		}

		path.offset(anchorX, anchorY);
		return path;
	}

	public final boolean contains(float x, float y) {
		if (isEmpty())
			return false;

		Path path = buildPath();
		RectF b = new RectF();
		path.computeBounds(b, true);

		Region region = new Region();
		region.setPath(path, new Region(new Rect((int)b.left - 1, (int)b.top - 1, (int)b.right + 1, (int)b.bottom + 1)));
		boolean inside = region.contains((int)x, (int)y);

		return keepInside ? inside : (!inside && rect.contains(x, y));
	}

	public final void draw(Canvas canvas) {
		if (isEmpty() || !visible)
			return;

		Path path = buildPath();

		if (active || dragging) {
			canvas.drawPath(path, fillPaint);
		}
		canvas.drawPath(path, outlinePaint);
		canvas.drawPath(path, dashedPaint);

		if (!keepInside) {
			canvas.drawRect(rect, outlinePaint);
			canvas.drawRect(rect, dashedPaint);
		}
	}

	/**
	 * Starts a drag when the point is inside the selection.
	 */
	public final void startDrag(float x, float y) {
		dragging = contains(x, y);
		startX = x;
		startY = y;
		anchorX = anchorY = 0;
	}

	public final boolean isDragging() {
		return dragging;
	}

	public final void drag(float x, float y) {
		if (dragging) {
			anchorX = x - startX;
			anchorY = y - startY;
		}
	}

	public final void endDrag() {
		if (dragging && !isEmpty()) {
			for (int i = 0; i < points.length - 1; i += 2) {
				points[i] += anchorX;
				points[i + 1] += anchorY;
			}
		}

		dragging = false;
		anchorX = anchorY = 0;
	}

	// drag offset in view pixels
	public final float getAnchorX() {
		return anchorX;
	}

	public final float getAnchorY() {
		return anchorY;
	}

	/**
	 * Moves the points from the old view matrix to the new one. The first call has no old matrix.
	 */
	public final void transform(Matrix oldMatrix, Matrix newMatrix) {
		if (oldMatrix == null || newMatrix == null || isEmpty())
			return;

		Matrix m = new Matrix();
		if (!oldMatrix.invert(m))
			return;
		m.postConcat(newMatrix);
		m.mapPoints(points);
		sortCorners();

		m.mapRect(rect);
	}
}
