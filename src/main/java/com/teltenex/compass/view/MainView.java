/*
 * Draws a fixed, layered dial picture from six bitmap resources: a dial with a needle, two stacked
 * knobs at the left edge, and a frame with an inner image centred on it. The constructors decode
 * the bitmaps, and computePositions then derives the offsets that centre each child image on its
 * parent. onDraw places every image using those offsets, fractions of a fixed 250×450 dp reference
 * size set in onMeasure, and small density-scaled nudges. Detaching recycles and nulls the
 * bitmaps, and onDraw reloads them if they are gone.
 */
package com.teltenex.compass.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.teltenex.compass.R;

public class MainView extends View {

	Paint paint = new Paint();

	private int scaledWidth;
	private int scaledHeight;

	public Bitmap dialBitmap;
	public Bitmap needleBitmap;
	public Bitmap knobLeftBitmap;
	public Bitmap knobRightBitmap;
	public Bitmap frameBitmap;
	public Bitmap innerBitmap;

	// 罗盘位置（x轴）
	public int dialX = 0;

	public int needleX;
	// 罗盘位置（y轴）
	int dialY = 0;

	// 指针位置（y轴）
	int needleY;

	int pad = 0;

	// 旋钮位置
	public int knobLeftY = 0;
	public int knobRightY;

	// 设备的密度
	float density;
	public int baseX = 0;

	public int frameX = 350;
	public int frameY = 0;
	public int innerX;
	public int innerY;

	/**
	 * computePositions reads bitmap sizes, so it must run after loadBitmaps.
	 */
	public MainView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadDensity();
		loadBitmaps();
		computePositions();
	}

	public MainView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		loadDensity();
		loadBitmaps();
		computePositions();
	}

	private void loadBitmaps() {
		// 方盘
		dialBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.dialback);

		// 指针
		needleBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.dialblackpoint);

		knobLeftBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.dialgamma);
		knobRightBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.dialbeta);
		innerBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.dialalpha);
		frameBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.dialfront);
	}

	private void computePositions() {
		// 指针位置
		needleX = dialX + dialBitmap.getWidth() / 2 - needleBitmap.getWidth()
				/ 2;
		needleX = dialBitmap.getWidth() / 2 - needleBitmap.getWidth() / 2;
		needleY = dialY + dialBitmap.getHeight() / 2
				- needleBitmap.getHeight() / 2;

		// 旋钮位置
		int knobLeftHalfWidth = knobLeftBitmap.getWidth() / 2;
		int knobRightHalfWidth = knobRightBitmap.getWidth() / 2;

		// The half-widths cancel, so frameX ends up equal to baseX (0 by default), replacing the
		// field's initial 350.
		frameX = baseX + frameBitmap.getWidth() / 2 - frameBitmap.getWidth() / 2;

		// Centres the right knob vertically on the left one, e.g. heights 100 and 60 with
		// knobLeftY 0 give 0 + 50 - 30 = 20.
		knobRightY = knobLeftY + knobLeftBitmap.getHeight() / 2
				- knobRightBitmap.getHeight() / 2;

		// Centres the inner image on the frame, e.g. frame 300 wide and inner 200 wide with baseX
		// 0 give innerX = 150 - 100 = 50.
		innerX = baseX + frameBitmap.getWidth() / 2 - innerBitmap.getWidth()
				/ 2;
		innerY = frameY + frameBitmap.getHeight() / 2
				- innerBitmap.getHeight() / 2;
	}

	/**
	 * 加载设备密度
	 */
	private void loadDensity() {
		final DisplayMetrics displayMetrics = getContext().getResources()
				.getDisplayMetrics();
		density = displayMetrics.density;
	}

	/**
	 * Nulling each field after recycling lets onDraw detect that the bitmaps are gone.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		dialBitmap.recycle();
		dialBitmap = null;

		needleBitmap.recycle();
		needleBitmap = null;

		knobLeftBitmap.recycle();
		knobLeftBitmap = null;

		knobRightBitmap.recycle();
		knobRightBitmap = null;

		innerBitmap.recycle();
		innerBitmap = null;

		frameBitmap.recycle();
		frameBitmap = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// After a detach, a null dialBitmap triggers a reload of all six bitmaps before drawing.
		if (dialBitmap == null)
			loadBitmaps();

		// 设置style为STROKE描边
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		// scaledWidth and scaledHeight stay 0 until onMeasure runs. At density 2 they are 500 and
		// 900, so the dial is drawn at x = 100 + 0 + 10 = 110 and y = 100.
		canvas.drawBitmap(dialBitmap, scaledWidth / 5 + dialX + 5 * density, scaledHeight / 9 + dialY, paint);
		canvas.drawBitmap(needleBitmap, scaledWidth / 5 + needleX + 4 * density, scaledHeight / 9 + needleY,
				paint);

		// 画旋钮
		canvas.drawBitmap(knobLeftBitmap, 5 * density, scaledHeight / 4
				+ scaledHeight / 24 + knobLeftY - 10 * density, paint);
		canvas.drawBitmap(knobRightBitmap, 6 * density, scaledHeight / 4
				+ scaledHeight / 24 + knobRightY - 10 * density, paint);

		// 画表盘
		canvas.drawBitmap(frameBitmap, scaledWidth / 5 + frameX - 5 * density, scaledHeight / 4 + frameY - 5 * density, paint);

		canvas.drawBitmap(innerBitmap, scaledWidth / 5 + innerX - 6 * density, scaledHeight / 4 + innerY - 5 * density, paint);

		paint.setColor(Color.GRAY);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec,
			final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Fixed 250×450 dp reference size used only as a drawing offset base. The view's actual
		// size still comes from super.onMeasure.
		scaledWidth = (int) (250.0f * density);
		scaledHeight = (int) (450.0f * density);
	}

}
