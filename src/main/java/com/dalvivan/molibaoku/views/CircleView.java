package com.dalvivan.molibaoku.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The home tab's ring: the three kinds of earnings (share, task, apprentice) as arcs, with the
 * total and the balance in the middle.
 */
public class CircleView extends View {

	private static final int[] ARC_COLORS = { 0xFFFF8A00, 0xFF2DB84D, 0xFF01B0F3 };

	private String mCurrentNum = "0.00";
	private String mDrawingNum = "0.00";
	private float[] mAngles = new float[3];
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleView(Context context) {
		super(context);
	}

	public CircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The total earnings shown in the middle. */
	public void setCurrentNum(String num) {
		mCurrentNum = num;
		invalidate();
	}

	/** The balance that can be withdrawn, shown under the total. */
	public void setDrawingNum(String num) {
		mDrawingNum = num;
		invalidate();
	}

	/** The arcs of share, task and apprentice earnings, in degrees. */
	public void setAngle(float share, float task, float disciple) {
		mAngles = new float[] { share, task, disciple };
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float size = Math.min(getWidth(), getHeight());
		if (size <= 0) {
			return;
		}
		float stroke = size / 12;
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float r = size / 2 - stroke;
		RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(stroke);
		mPaint.setColor(0xFFE0E0E0);
		canvas.drawCircle(cx, cy, r, mPaint);
		float start = -90;
		for (int i = 0; i < mAngles.length; i++) {
			mPaint.setColor(ARC_COLORS[i]);
			canvas.drawArc(oval, start, mAngles[i], false, mPaint);
			start += mAngles[i];
		}
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setColor(0xFF333333);
		mPaint.setTextSize(size / 8);
		canvas.drawText(String.valueOf(mCurrentNum), cx, cy, mPaint);
		mPaint.setColor(Color.GRAY);
		mPaint.setTextSize(size / 14);
		canvas.drawText("可提现 " + mDrawingNum, cx, cy + size / 7, mPaint);
	}
}
