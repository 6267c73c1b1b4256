/*
 * Keeps one editable outline box in screen coordinates and draws it as a rectangle, rounded
 * rectangle, circle, oval or stretched rounded rectangle, with optional mask, grid, handles and
 * close mark. A touch sequence drives it: onTouchDown picks move or edge-resize mode, onTouchMove
 * stores a clamped offset from the touch point, and applyChanges folds that offset into rect.
 * Until then getCurrentRect and draw show the pending result without changing rect, so getLeft,
 * getTop, getRight, getBottom and getRect report the committed box while getWidth and getHeight
 * report the pending one. A new view is idle and draws nothing until setRect, placeRect or
 * onTouchDown activates it.
 */
package com.prinotra.android.PhotoME;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;

/**
 * 재조정가능한 사각형출력
 */
public final class RectView
{
	/**
	 * Committed bounds; move and resize offsets are added to it only in applyChanges.
	 */
	private RectF rect = new RectF(); // 리스을 실현하는 주위직사각형
	/**
	 * Bounds that onTouchMove keeps rect inside while moving or resizing, and the area the mask
	 * fills; the constructor sets it to ±5000.
	 */
	private RectF limitRect = new RectF();

	private int shape = 0; // 형태(0[직사각형], 1[둥근직사각형], 2[원], 3[타원형], 4[밑부분0.5원 형태])
	/**
	 * Resize states are 1 with edge bits ORed in, e.g. 1|8|16 = 25 for the top-right corner, while
	 * 2 alone means move; the code tests bits, so two edges can move together.
	 */
	private int dragState = -1; // -1[제지], 1[Idle], 2[Dragging], 4[ResizeLeft], 8[ResizeRight], 16[ResizeTop], 32[ResizeBottom]
	private boolean squareHandles = false; // true면 사각형형식의 조정손잡이, false면 원손잡이
	private boolean maskOutside = false; // true면 바깥을 반투명회색으로 가리운다. false면 아님
	private boolean showGrid = false; // 3*3모니터링선 출력여부
	private boolean showHandles = true; // 조정손잡이을 출력하려면 true
	private boolean showClose = true;
	/**
	 * Touch-down position; move deltas are measured from it, not from the previous move event.
	 */
	private PointF touchPoint = new PointF();
	
	private boolean movable = true;
	private boolean resizable = true;	
	private boolean keepAspect = false;
	/**
	 * Pending displacement since touch down, cleared by setRect, placeRect, reset and
	 * applyChanges.
	 */
	private float offsetX = 0.0f, offsetY = 0.0f;

	private Paint dashPaint; // 파선용 페인트
	private Paint handlePaint; // 조정손잡이을 그리는 페인트
	private Paint selectedPaint; // 격자선 또는 조정손잡이가 선택되는가를 그리는 페인트
	private Paint maskPaint; // 가면을 씌우는 페인트

	private Bitmap cachedBitmap1 = null, cachedBitmap2 = null, cachedBitmap3 = null;
	private Paint textPaint = new Paint();

	/**
	 * 초기화한다.
	 */
	public RectView()
	{
		textPaint.setAntiAlias(true);
		
		// 파선출력을 위하여 사용하는 페인트
		dashPaint = new Paint();
		dashPaint.setStrokeWidth(2.0f);
		dashPaint.setStyle(Paint.Style.STROKE);
		dashPaint.setAntiAlias(true);
		dashPaint.setColor(Color.WHITE);
		dashPaint.setPathEffect(new DashPathEffect(new float[] { 10, 5 }, 0));
		
		handlePaint = new Paint();
		handlePaint.setStyle(Paint.Style.FILL);
		handlePaint.setAntiAlias(true);
		handlePaint.setColor(Color.WHITE);

		selectedPaint = new Paint();
		selectedPaint.setStrokeWidth(2.5f);
		selectedPaint.setStyle(Paint.Style.STROKE);
		selectedPaint.setAntiAlias(true);
		selectedPaint.setColor(Color.WHITE);

		maskPaint = new Paint();
		maskPaint.setARGB(125, 50, 50, 50);

		limitRect = new RectF(-5000, -5000, 5000, 5000);
		
		// Ends idle, so nothing is drawn until a box is set.
		setShape(0, true, true);
		setStyle(false, false);
		reset();
	}

	/**
	 * 사각형과 조정손잡이들을 그린다.
	 */
	public final void draw(Canvas canvas)
	{
		// The outline is hidden while the close corner is held, as well as when idle.
		if (isIdle() || isAtCorner())
			return;
		
		try {
			RectF corner = getCurrentRect();
			float w = corner.width(), h = corner.height(), cx = corner.left + w / 2, cy = corner.top
					+ h / 2;

			// 형태를 작성 한다.
			boolean oval = false;
			Path path = new Path();
			if (shape == 0)
			{
				path.addRect(corner, Path.Direction.CW);
			}
			else if (shape == 1)
			{
				// Corner radius is a quarter of the shorter side, e.g. 10 for an 80x40 box.
				float round = Math.min(w, h) / 4;
				path.addRoundRect(corner, round, round, Path.Direction.CW); // 둥근법근형식에서 라운드 0.25의 치수를 가진다.
				oval = true;
			}
			else if (shape == 2)
			{
				// The circle fits the shorter side and is centred, so a non-square box draws a
				// circle smaller than itself.
				path.addCircle(cx, cy, Math.min(w / 2, h / 2), Path.Direction.CW);
				oval = true;
			}
			else if (shape == 3)
			{
				path.addOval(corner, Path.Direction.CW);
				oval = true;
			}
			else if (shape == 4)
			{
				// Radii are a quarter of each side, so the corner curve stretches with the box.
				path.addRoundRect(corner, w / 4, h / 4, Path.Direction.CW); // 가슴형태
				oval = true;
			}

			// 선택된 치수외의 영역을 반투명회색으로 가리운다.
			if (maskOutside)
			{
				// Clipping out the shape and then filling limitRect shades everything inside the
				// limits except the shape; restore drops the clip for the later drawing.
				canvas.save();
				canvas.clipPath(path, Region.Op.DIFFERENCE);
				canvas.drawRect(limitRect, maskPaint);
				canvas.restore();
			}

			// 선택된 형태을 그린다.
			if (isDragging())
			{
				// Both paints are shared with the grid, so the colour is chosen before the path
				// and grid are drawn.
				selectedPaint.setColor(Color.parseColor("#1FA9EE"));
				dashPaint.setColor(Color.parseColor("#1FA9EE"));
			}
			else
			{
				selectedPaint.setColor(Color.WHITE);
				dashPaint.setColor(Color.WHITE);
			}
			// Square-handle style draws a solid outline, round-handle style a dashed one.
			canvas.drawPath(path, squareHandles ? selectedPaint : dashPaint);

			// 칸막이선을 그린다.
			if (showGrid)
				drawGrid(canvas, corner, dashPaint);

			// 조정손잡이을 그려넣는다.
			if (showHandles)
			{
				// Edge midpoints always get handles; corners get them only in square style.
				drawHandle(canvas, corner.left, corner.top + h / 2);
				drawHandle(canvas, corner.right, corner.top + h / 2);
				drawHandle(canvas, corner.left + w / 2, corner.top);
				drawHandle(canvas, corner.left + w / 2, corner.bottom);
				if (squareHandles)
				{
					drawHandle(canvas, corner.left, corner.top);
					drawHandle(canvas, corner.left, corner.bottom);
					drawHandle(canvas, corner.right, corner.top);
					drawHandle(canvas, corner.right, corner.bottom);
				}
			}

			// Shapes other than the plain rectangle get a centre cross, shifted by about half a
			// glyph so it sits on cx, cy.
			if (oval) {
				textPaint.setColor(Color.WHITE);
				textPaint.setTextSize(26);
				canvas.drawText("+", cx - 8, cy + 8, textPaint);
			}
			
			// The close mark sits on the top-right corner, the spot where onTouchDown sets both
			// right and top bits, which isAtCorner reads as a close tap.
			if (showClose) {
				float R = 15;
				canvas.drawCircle(corner.right, corner.top, R, handlePaint);
				textPaint.setColor(Color.RED);
				textPaint.setTextSize(20);
				canvas.drawText("X", corner.right - 6, corner.top + 6, textPaint);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 조정손잡이를 그려넣는 함수.
	 */
	private void drawHandle(Canvas canvas, float x, float y)
	{
		if (squareHandles)
		{
			float w = 8;
			canvas.drawRect(x - w, y - w, x + w, y + w, handlePaint);
		}
		else
		{
			float radius = 8;
			canvas.drawCircle(x, y, radius, handlePaint);
		}
	}

	/**
	 * 칸막이선을 그려넣는다.
	 */
	private static void drawGrid(Canvas canvas, RectF corner, Paint paint)
	{
		// Lines fall at a quarter, half and three quarters of each side, giving a 4x4 grid.
		float left = corner.left, top = corner.top, w = corner.width(), h = corner.height();
		canvas.drawLine(left + w / 4, top, left + w / 4, top + h, paint);
		canvas.drawLine(left + w / 2, top, left + w / 2, top + h, paint);
		canvas.drawLine(left + 3 * w / 4, top, left + 3 * w / 4, top + h, paint);
		canvas.drawLine(left, top + h / 4, left + w, top + h / 4, paint);
		canvas.drawLine(left, top + h / 2, left + w, top + h / 2, paint);
		canvas.drawLine(left, top + 3 * h / 4, left + w, top + 3 * h / 4, paint);
	}

	//////////////////////////////////////////////////////////////
	/**
	 * 주위직사각형을 설정한다.
	 */
	public final void setRect(float left, float top, float right, float bottom)
	{
		rect = new RectF(left, top, right, bottom);
		dragState = 1;
		offsetX = 0;
		offsetY = 0;
	}
	
	public final void placeRect(float left, float top, float right, float bottom) {
		
		// A zero-area box takes the given bounds; otherwise the old size is kept and only
		// recentred, e.g. an 80x40 box with a target centred at (200,300) becomes
		// (160,280,240,320).
		if (rect.width() * rect.height() == 0)
			rect = new RectF(left, top, right, bottom);
		else {
			float cx = (left + right) / 2, cy = (top + bottom) / 2;
			float ww = rect.width(), hh = rect.height();			
			rect = new RectF(cx - ww / 2, cy - hh / 2, cx + ww / 2, cy + hh / 2);
		}
		
		dragState = 1;
		offsetX = 0;
		offsetY = 0;
	}

	public final void setLimitRect(float left, float top, float right, float bottom) {
		// Used only by onTouchMove and the mask, so a new limit does not pull an existing box
		// inside it.
		limitRect = new RectF(left, top, right, bottom);
	}
	
	/**
	 * 형태를 설정한다.
	 * - shape : 망형태(0[직사각형], 1[둥근직사각형], 2[원], 3[타원형], 4[밑부분0.5원 형태])
	 * - showClose : 닫기쎈주를 그릴것인가?
	 */
	public final void setShape(int shape, boolean showClose, boolean showHandles)
	{
		this.shape = shape;
		this.showClose = showClose;
		this.showHandles = showHandles;
	}

	/**
	 * 조정손잡이와 가면을 설정한다.
	 */
	public final void setStyle(boolean squareHandles, boolean maskOutside)
	{
		this.squareHandles = squareHandles;
		this.maskOutside = maskOutside;
	}

	/**
	 * 칸막이선 출력여부를 설정한다.
	 */
	public final void setGridVisible(boolean bShow)
	{
		showGrid = bShow;
	}
	
	public final void setResizeMode(boolean resizable, boolean keepAspect) {
		this.resizable = resizable;
		this.keepAspect = keepAspect;
	}
	
	public final void setMovable(boolean movable) {
		this.movable = movable;
	}

	/**
	 * 이동자국모드로 되돌린다.
	 */
	public final void reset()
	{
		// Idle: draw and onTouchMove do nothing and applyChanges returns early, but rect keeps its
		// bounds, so a later placeRect reuses its size.
		dragState = -1;
		offsetX = 0;
		offsetY = 0;
	}
	
	/**
	 * Brings rect and limitRect back to image coordinates with the inverse of oldMatrix, then
	 * forward with newMatrix; mapRect keeps the bounding box of the mapped corners.
	 */
	public final void transform(Matrix oldMatrix, Matrix newMatrix)
	{
		try {
			Matrix invMatrix = new Matrix();
			oldMatrix.invert(invMatrix);
			invMatrix.mapRect(rect); // rect는 화폭에서의 좌표에로 변화한다.
			
			invMatrix.mapRect(limitRect);
			
			newMatrix.mapRect(rect); // 확대된 화폭에서의 rect좌표
			newMatrix.mapRect(limitRect);
						
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 기정주위직사각형를 되돌려준다.
	 */
	public final float getLeft()
	{
		return rect.left;
	}

	public final float getTop()
	{
		return rect.top;
	}

	public final float getRight()
	{
		return rect.right;
	}

	public final float getBottom()
	{
		return rect.bottom;
	}

	public final float getWidth()
	{
		// Width and height come from the pending box, unlike getLeft and its siblings, which read
		// the committed one.
		return getCurrentRect().width();
	}

	public final float getHeight()
	{
		return getCurrentRect().height();
	}

	/**
	 * 현재직사각형의 복사본을 되돌려준다.
	 */
	public final RectF getRect()
	{
		return new RectF(rect.left, rect.top, rect.right, rect.bottom);
	}
	
	/**
	 * 리스작업의 수행여부를 되돌려준다.
	 */
	public final boolean isDragging()
	{
		return dragState != 1 && dragState != -1; // 제지,이동자국모드를 제외하고는 true로 되돌려준다.
	}
	
	public final boolean isAtCorner() {
		// Right and top bits together mean the touch landed within 15 px of the top-right corner,
		// where the close mark is drawn.
		return showClose && (dragState & 8) != 0 && (dragState & 16) != 0; 
	}
	
	public final boolean isIdle() {
		return dragState == -1;
	}

	/**
	 * 변화되는 중에서의 현재직사각형을 되돌린다.
	 * 변화되는 중에서의 치수를 되돌려준다.
	 */
	public final RectF getCurrentRect()
	{
		float rx1 = rect.left, ry1 = rect.top;
		float rx2 = rect.right, ry2 = rect.bottom;

		// Resize states never contain bit 2, so the move and resize branches never mix.
		if ((dragState & 2) != 0) // 이동작업
		{
			rx1 += offsetX;
			rx2 += offsetX;
			ry1 += offsetY;
			ry2 += offsetY;
		}
		else if (resizable) // 크기조정작업
		{
			// adjustX and adjustY turn an offset on one axis into the matching change on the other
			// at the current width-to-height ratio.
			float deltaX = offsetX, deltaY = offsetY;
			float adjustX = rect.width() * deltaY / rect.height();
			float adjustY = rect.height() * deltaX / rect.width();

			if ((dragState & 4) != 0) // 왼쪽변
				rx1 += deltaX;
			if ((dragState & 8) != 0) // 오른쪽변
				rx2 += deltaX;
			if ((dragState & 0x10) != 0) // 웃쪽변
				ry1 += deltaY;
			if ((dragState & 0x20) != 0) // 아래쪽변
				ry2 += deltaY;

			// The opposite edge moves the other way and the crossing edges split the adjustment,
			// so the box scales about its centre: a 100x50 box with a left offset of 10 moves left
			// +10, right -10, top +5, bottom -5, giving 80x40.
			if (keepAspect) {
				if ((dragState & 4) != 0) {
					ry1 += adjustY;
					ry2 -= adjustY;
					rx2 -= deltaX;
				}

				if ((dragState & 8) != 0) {
					ry1 -= adjustY;
					ry2 += adjustY;
					rx1 -= deltaX;
				}

				if ((dragState & 0x10) != 0) {
					rx1 += adjustX;
					rx2 -= adjustX;
					ry2 -= deltaY;
				}

				if ((dragState & 0x20) != 0) {
					rx1 -= adjustX;
					rx2 += adjustX;
					ry1 -= deltaY;
				}
			}
		}

		return new RectF(rx1, ry1, rx2, ry2);
	}
	
	/**
	 * 변화시뮬레이션절차를 마감하고 변화를 확정한다
	 */
	public final void applyChanges()
	{
		if (isIdle())
			return;
		
		// Same arithmetic as getCurrentRect, written into rect; keep the two in step, or the drawn
		// and committed boxes differ.
		if ((dragState & 2) != 0) // 이동작업
		{
			rect.left += offsetX;
			rect.right += offsetX;
			rect.top += offsetY;
			rect.bottom += offsetY;
		}
		else if (resizable) // 크기조정작업
		{
			float deltaX = offsetX, deltaY = offsetY;
			float adjustX = rect.width() * deltaY / rect.height();
			float adjustY = rect.height() * deltaX / rect.width();

			if ((dragState & 4) != 0) // 왼쪽변
				rect.left += deltaX;
			if ((dragState & 8) != 0) // 오른쪽변
				rect.right += deltaX;
			if ((dragState & 0x10) != 0) // 웃쪽변
				rect.top += deltaY;
			if ((dragState & 0x20) != 0) // 아래쪽변
				rect.bottom += deltaY;

			if (keepAspect) {
				if ((dragState & 4) != 0) {
					rect.top += adjustY;
					rect.bottom -= adjustY;
					rect.right -= deltaX;
				}

				if ((dragState & 8) != 0) {
					rect.top -= adjustY;
					rect.bottom += adjustY;
					rect.left -= deltaX;
				}

				if ((dragState & 0x10) != 0) {
					rect.left += adjustX;
					rect.right -= adjustX;
					rect.bottom -= deltaY;
				}

				if ((dragState & 0x20) != 0) {
					rect.left -= adjustX;
					rect.right += adjustX;
					rect.top -= deltaY;
				}
			}
		}
		
		// State 1 keeps the box drawn, but moves have no effect until the next onTouchDown.
		dragState = 1; // 이동자국모드로 돌아가기 위해
		offsetX = 0;
		offsetY = 0;
	}

	public final void onTouchDown(float px, float py)
	{
		// Every touch starts at state 1 whatever came before, so an idle view touched here becomes
		// visible; callers that must keep a view hidden check isIdle first.
		dragState = 1;
		offsetX = offsetY = 0;
		touchPoint.x = px;
		touchPoint.y = py;

		if (resizable) {
			// An edge counts as hit within 15 px, and only when the touch also lies within its
			// span widened by 15 px; near a corner two bits are set.
			boolean yLimit = (py >= rect.top - 15.0f && py < rect.bottom + 15.0f);
			boolean xLimit = (px >= rect.left - 15.0f && px < rect.right + 15.0f);
			
			if (Math.abs(rect.left - px) < 15.0f && yLimit == true)
				dragState |= 4; // Resize Left
			if (Math.abs(rect.right - px) < 15.0f && yLimit == true)
				dragState |= 8; // Resize Right
			if (Math.abs(rect.top - py) < 15.0f && xLimit == true)
				dragState |= 0x10; // Resize Top
			if (Math.abs(rect.bottom - py) < 15.0f && xLimit == true)
				dragState |= 0x20; // Resize Bottom
		}

		// Move is chosen only when no edge was hit, the point is inside and moving is allowed;
		// otherwise the state stays 1.
		if (dragState == 1 && rect.contains(px, py) && movable)
			dragState = 2; // Drag move
	}

	/**
	 * 터치이동때의 처리함수
	 */
	public final void onTouchMove(float px, float py)
	{
		if (isIdle() || isAtCorner())
			return;
				
		// Deltas are the total distance from touch down, so each call replaces the offset instead
		// of adding to it.
		float deltaX = px - touchPoint.x;
		float deltaY = py - touchPoint.y;
		
		// An axis whose move would leave limitRect keeps its last accepted offset, so the box
		// stops at the limit.
		if (dragState == 2) {
			if (rect.left + deltaX >= limitRect.left && rect.right + deltaX < limitRect.right)
				offsetX = deltaX;
			
			if (rect.top  + deltaY >= limitRect.top && rect.bottom + deltaY < limitRect.bottom)		
				offsetY = deltaY;
		} 
		
		// A resize is refused once width would drop to 50 or height to 30, or the moved edge would
		// cross limitRect; the earlier offset then stays.
		if ((dragState & 4) != 0 && rect.right - rect.left - deltaX > 50.0f && rect.left + deltaX >= limitRect.left)
			offsetX = deltaX;		
		if ((dragState & 8) != 0 && rect.right - rect.left + deltaX > 50.0f && rect.right + deltaX <= limitRect.right)
			offsetX = deltaX;		
		if ((dragState & 0x10) != 0 && rect.bottom - rect.top - deltaY > 30.0f && rect.top + deltaY >= limitRect.top)
			offsetY = deltaY;		
		if ((dragState & 0x20) != 0 && rect.bottom - rect.top + deltaY > 30.0f && rect.bottom + deltaY <= limitRect.bottom)
			offsetY = deltaY;
	}
	
}
