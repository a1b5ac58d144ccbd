/*
 * Draws a three-node diagram on a solid blue background: a left circle A, a large middle circle B
 * and an upper-right circle C, joined by two lines, each with an optional white label centered on
 * it. Every position and radius comes from a 640-by-471 reference layout scaled to fit the
 * measured size, and onDraw recomputes them on each pass. The setters store a label or image id
 * and request a redraw. onDraw also records each circle's center and inner radius in arrays that
 * callers fetch through the getters and pass to isInCircle for touch hit-testing.
 */
package com.dalvivan.molibaoku.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class AcceptApprenticeRelationView extends View {

	private static final String TAG = AcceptApprenticeRelationView.class
			.getSimpleName();
	/**
	 * -1 means no id was set. onDraw only compares this against -1, and the check-earn label is
	 * drawn only when it differs.
	 */
	private int mContactsImageResourceId = -1;
	private String mCheckEarnText;
	private String mAcceptApprenticeText;
	private String mApprenticesText;
	
	public AcceptApprenticeRelationView(Context context) {
		super(context);
	}

	public AcceptApprenticeRelationView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AcceptApprenticeRelationView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Each setter stores its value and calls postInvalidate, which may be called off the UI
	 * thread, so the next onDraw picks up the new value.
	 */
	public void setContactsImageResource(int id) {
		mContactsImageResourceId = id;
		postInvalidate();
	}
	
	public void setAcceptApprenticeText(String str){
		mAcceptApprenticeText = str;
		postInvalidate();
	}
	
	public void setApprenticesText(String str){
		mApprenticesText = str;
		postInvalidate();
	}
	
	public void setCheckEarnText(String str){
		mCheckEarnText = str;
		postInvalidate();
	}
	
	/**
	 * Each array holds {centerX, centerY, innerRadius} in view pixels, the shape isInCircle(x, y,
	 * int[]) expects. They stay null until the first onDraw with a positive measured width, so the
	 * getters return null before then.
	 */
	private int[] mCircleA;
	private int[] mCircleB;
	private int[] mCircleC;

	public int[] getCircleA(){
		return mCircleA;
	}
	
	public int[] getCircleB(){
		return mCircleB;
	}
	
	public int[] getCircleC(){
		return mCircleC;
	}
	/**
	 * @description 宽-高的测量
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The size set here is replaced right after by setMeasuredDimension with the sizes worked
		// out from the specs.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// 获取宽-测量规则的模式和大小
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);

		// 获取高-测量规则的模式和大小
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// 根据模式和大小进行适应性的测量
		int width = measureWidth(widthMode, widthSize);
		int height = measureHeight(heightMode, heightSize);

		// 设置宽-高
		setMeasuredDimension(width, height);

	}

	/**
	 * @description 测量模式
	 *              MeasureSpec.EXACTLY(确定模式)、MeasureSpec.AT_MOST(最多模式)、MeasureSpec.UNSPECIFIED(不确定模式）
	 *              ，根据三种模式进行测量 EXACTLY：设置具体大小，如100dp或者match_parent，对应这种模式
	 *              AT_MOST：使用wrap_content时对应的模式，对应的size是parent的剩余空间
	 *              UNSPECIFIED：一般用于系统内部，表示没有限制，view想要多大就多大
	 * @param widthMode
	 * @param widthSize
	 * @return
	 */
	private int measureWidth(int widthMode, int widthSize) {
		int result = 0;
		// UNSPECIFIED leaves result at 0, so a parent that imposes no width limit gets a width of
		// 0, and onDraw then draws nothing.
		switch (widthMode) {
		case MeasureSpec.EXACTLY:
		case MeasureSpec.AT_MOST:
			result = widthSize;
			break;
		case MeasureSpec.UNSPECIFIED:
			// do nothing 暂不处理
			break;
		}
		return result;
	}

	/**
	 * @description 测量高
	 * @param heightMode
	 * @param heightSize
	 * @return
	 */
	private int measureHeight(int heightMode, int heightSize) {
		int result = 0;
		// An UNSPECIFIED height likewise yields 0.
		switch (heightMode) {
		case MeasureSpec.EXACTLY:
		case MeasureSpec.AT_MOST:
			result = heightSize;
			break;
		case MeasureSpec.UNSPECIFIED:
			// do nothing 暂不处理
			break;
		}
		return result;

	}

	/**
	 * @description 绘制过程
	 */
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// 获取绘制视图的宽-高
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		// Only width is tested. With width 0 not even the background is drawn, and the circle
		// arrays keep their previous values.
		if(width > 0){
		// 这里的坐标皆以640 * 471 图片为标准 计算缩放比例
		int absoluteWidth = width;
		// 0.7359375 is 471/640, so the figure spans the full width at the reference aspect ratio
		// and is centered vertically. For example, at 640x600 absoluteHeight is 471 and top is
		// (600-471)/2 = 64.
		int absoluteHeight = (int) (0.7359375F * absoluteWidth);
		int absoluteLeft = 0;
		int absoluteTop = (height - absoluteHeight)/2;
		// When that height does not fit inside 10 px margins, the size is derived from the height
		// instead, using 1.358811, close to 640/471. For example, at 640x400: 471 > 380, so top is
		// 10, height 380, width (int)(1.358811*380) = 516, left (640-516)/2 = 62.
		if(absoluteHeight > (height - 20)){//高度还不够
			absoluteTop = 10;
			absoluteHeight = height - 20;
			absoluteWidth = (int) (1.358811F * absoluteHeight);
			absoluteLeft = (width - absoluteWidth)/2;
		}
		
		int zeroColor = 0xFF01B0F3;
		int circleLineColor = 0xFF33C0F6;
		// 设置线宽
		int circleLineWidth = getValue640(5, absoluteWidth);
		// 文字大小
		int textSize = getValue640(28, absoluteWidth);
		// 文字颜色
		int textColor = Color.WHITE;
		// 画笔设置
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		//文字属性
		paint.setTextSize(textSize);
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		// ascent is negative, so bottom - ascent is the full line height. The label code uses it
		// to push baselines down so the text sits around each circle's center.
		float textHeight = fontMetrics.bottom - fontMetrics.ascent;
		
		// 左边缩放圆心A 半径57  内圆半径47
		int cXA = absoluteLeft +  getValue640((float)87 , absoluteWidth);
		int cYA = absoluteTop +  getValue640((float)212 , absoluteWidth);
		int rA = getValue640((float)57 , absoluteWidth);
		int rA_Color = 0xFF33C0F6;
		int rAs = getValue640((float)47 , absoluteWidth);
		int rAs_Color = 0xFF5CCDF7;
		// The arrays are rebuilt on every draw so the getters reflect the latest size. They store
		// the inner radius rAs, so a touch in the outer ring does not count as a hit.
		mCircleA = new int[3];
		mCircleA[0] = cXA;
		mCircleA[1] = cYA;
		mCircleA[2] = rAs;
		//绘制文字
		int tXA = 0;
		int tYA = 0;
		Rect rectA = null;
		// Only the presence of an id matters here. rectA is a 50-unit square around center A, and
		// its being non-null later gates the A label.
		if(mContactsImageResourceId != -1){//如果绘制图片
			//绘制矩形
			int mRectRadius = getValue640((float)50/(float)2 , absoluteWidth);
			rectA = new Rect(cXA - mRectRadius, cYA - mRectRadius, cXA + mRectRadius, cYA + mRectRadius);
		}
		if(mCheckEarnText != null){
			int textWidth = (int) paint.measureText(mCheckEarnText);
			// Subtracting half the measured width centers the label horizontally, and the baseline
			// sits a third of a line height below the center.
			tXA = cXA -  textWidth/2;
			tYA = (int) (cYA + textHeight/3);
		
		}
		
		//中间圆心B 半径146 内圆半径116  最内圆半径96
		int cXB = absoluteLeft +  getValue640((float)308 , absoluteWidth);
		int cYB = absoluteTop +  getValue640((float)327 , absoluteWidth);
		int rB = getValue640((float)146 , absoluteWidth);
		int rB_Color = 0xFF33C0F6;
		int rBs = getValue640((float)116 , absoluteWidth);
		int rBs_Color = 0xFF5CCDF7;
		int rBss = getValue640((float)96 , absoluteWidth);
		int rBss_Color = 0xFF7DD7F9;
		
		mCircleB = new int[3];
		mCircleB[0] = cXB;
		mCircleB[1] = cYB;
		// B records its innermost radius rBss, the smallest of its three rings.
		mCircleB[2] = rBss;
		
		//绘制文字
		int tWidthB = 0;
		int tXB = 0;
		int tYB = 0;
		if(mAcceptApprenticeText != null){
			tWidthB = (int) paint.measureText(mAcceptApprenticeText);
			tXB = cXB -  tWidthB/2;
			// (1 + textHeight)/2 puts the baseline about half a line below the center. For
			// example, textHeight 37 gives an offset of 19 px.
			tYB = (int) (cYB + (1 + textHeight)/2);
		}
		
		//右边圆心C 半径87 内圆半径69 
		int cXC = absoluteLeft + getValue640((float)521 , absoluteWidth);
		int cYC = absoluteTop +  getValue640((float)87 , absoluteWidth);
		int rC = getValue640((float)87 , absoluteWidth);
		int rC_Color = 0xFF33C0F6;
		int rCs = getValue640((float)69 , absoluteWidth);
		int rCs_Color = 0xFF5CCDF7;
		
		mCircleC = new int[3];
		mCircleC[0] = cXC;
		mCircleC[1] = cYC;
		mCircleC[2] = rCs;
		//绘制文字
		int tXC = 0;
		int tYC = 0;
		if(mApprenticesText != null){
			int textWidthC = (int) paint.measureText(mApprenticesText);
			tXC = cXC -  textWidthC/2;
			tYC = (int) (cYC + (1 + textHeight)/2);
		}
		
		
		// 绘制颜色  
		canvas.drawColor(zeroColor);
		// 绘制线条 
		paint.setStrokeWidth(circleLineWidth);
		paint.setColor(circleLineColor);
		canvas.drawLine(cXA, cYA, cXB, cYB, paint);
		canvas.drawLine(cXB, cYB, cXC, cYC, paint);
		
		// 绘制圆
		paint.setStrokeWidth(0);
//		绘制外圆A
		paint.setColor(rA_Color);
		canvas.drawCircle(cXA, cYA, rA, paint);
		paint.setColor(rAs_Color);
		canvas.drawCircle(cXA, cYA, rAs, paint);

		//绘制文字
		if(rectA != null && mCheckEarnText != null){
			paint.setColor(textColor);
			canvas.drawText(mCheckEarnText, tXA, tYA, paint);
		}
		
		// 绘制圆
//		中圆B
		paint.setColor(rB_Color);
		canvas.drawCircle(cXB, cYB, rB, paint);
		paint.setColor(rBs_Color);
		canvas.drawCircle(cXB, cYB, rBs, paint);
		paint.setColor(rBss_Color);
		canvas.drawCircle(cXB, cYB, rBss, paint);
		
		// tWidthB stays 0 for null text and for text that measures 0 wide, such as an empty
		// string, so either case skips the B label.
		if(tWidthB > 0){
			paint.setColor(textColor);
			canvas.drawText(mAcceptApprenticeText, tXB, tYB, paint);
		}
		
//		右圆C
		paint.setColor(rC_Color);
		canvas.drawCircle(cXC, cYC, rC, paint);
		paint.setColor(rCs_Color);
		canvas.drawCircle(cXC, cYC, rCs, paint);
		
		//绘制文字
		if(mApprenticesText != null){
			paint.setColor(textColor);
			canvas.drawText(mApprenticesText, tXC, tYC, paint);
		}
		
		
		}
	}

	/**
	 * @description 转换为基于640屏的值
	 * @param px
	 * @return
	 */
	private int getValue640(float px, float absoluteWidth) {
		// Maps a coordinate on the 640-wide reference to pixels, truncating the result. For
		// example, 87 on a 1080-wide layout gives 87/640*1080 = 146.8, which becomes 146.
		return (int) (px / 640 * absoluteWidth);
	}
	
	/**
	 * 功能描述：判断一个点是否在一个圆之内
	 * @param x  点的x坐标
	 * @param y 点的y坐标
	 * @param mCircle 
	 * @return  true 在园内，false在园外
	 */
	public static boolean isInCircle(int x,int y,int[] mCircle)
	{
		// The comparison is strict, so a point exactly on the radius counts as outside. mCircle
		// must be {cx, cy, r}, such as a getter array, and a null array throws.
		return Math.pow(Math.abs(x-mCircle[0]), 2)+Math.pow(Math.abs(y-mCircle[1]), 2)<Math.pow(mCircle[2], 2);
	}
	
	/**
	 * 功能描述：判断一个点是否在一个圆之内
	 * @param x  点的x坐标
	 * @param y 点的y坐标
	 * @param cX
	 * @param cY
	 * @param R
	 * @return
	 */
	public static boolean isInCircle(int x,int y,int cX,int cY,int R)
	{
		// The same strict test, with the center and radius passed separately.
		return Math.pow(Math.abs(x-cX), 2)+Math.pow(Math.abs(y-cY), 2)<Math.pow(R, 2);
	}
	
	/**
	 * 获取字符串总长度
	 * @param paint
	 * @param str
	 * @return
	 */
	 public static float getFontlength(Paint paint, String str)
	 {
          return paint.measureText(str);
	 }

	/**
	 * 测量文字的高度
	 * @param paint
	 * @return
	 */
	 public static float getFontHeight(Paint paint)
	 {
          Paint.FontMetrics fm = paint.getFontMetrics();
          // descent - ascent is never larger than the bottom - ascent used in onDraw, since
          // descent lies at or above bottom.
          return fm.descent -fm.ascent;
	 }

	 /**
	  * return  the height above the baseline of the font, as a negative value (e.g. -ascent = baseline - top)
	  * 文字距离基线的高度 
	  * @param paint
	  * @return
	  */
	 public static float getFontLeading(Paint paint)
	 {
          Paint.FontMetrics fm = paint.getFontMetrics();
          // Adds the font's leading to the height above the baseline; ascent is negative, so
          // subtracting it adds that height.
          return fm.leading - fm.ascent;
	 }

	 /**
	  * Get Density from Context Factor
	  * @param context
	  * @param dpValue
	  * @return
	  */
	 public static int dip2px(Context context, float dpValue) {
	     final float scale = context.getResources().getDisplayMetrics().density;
	     // Adding 0.5 before the int cast rounds to nearest for non-negative values. For example,
	     // 11 dp at density 1.5 gives 16.5 + 0.5 = 17 px.
	     return (int) (dpValue * scale + 0.5f);
	 }

	 /**
	  * Get Density from Context Factor
	  * @param context
	  * @param pxValue
	  * @return
	  */
	 public static int px2dip(Context context, float pxValue) {
	     final float scale = context.getResources().getDisplayMetrics().density;
	     // The inverse, with the same rounding: 25 px at density 1.5 gives 16.67 + 0.5, which
	     // becomes 17 dp.
	     return (int) (pxValue / scale + 0.5f);
	 }


}
