/*
 * Paints the whole view with a vertical six-stop linear gradient, rebuilt from colors and
 * positions on each draw.
 */
package com.pelviza.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

public class GradientColorTextView extends TextView {
	private Paint mPaint;

	private int[] colors = {0xFF33343B, 0xFF3F4047, 0xFF5C5E68, 0xFF42444D, 0xFF393A40, 0xFF393A40};
	float[] positions = {0, 0.03f, 0.07f, 0.4f, 0.74f, 0.76f};

	public GradientColorTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		invalidate();
	}

	/**
	 * The new array must hold six colors to match positions, or LinearGradient throws
	 * IllegalArgumentException.
	 */
	public void setColor(int[] colors) {
		this.colors = colors;
		invalidate();
	}

	/**
	 * super.onDraw is never called, so only the gradient rectangle is painted, not the TextView's
	 * text.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		invalidate();
		//渐变效果
		int width = getWidth();//取得画布的宽
		int height = getHeight();//取得画布的高
		//纵向线性渐变
		LinearGradient linearGradient = new LinearGradient(0, 0, 0, height, colors, positions, Shader.TileMode.CLAMP);
		mPaint = new Paint();//New一个画笔
		mPaint.setShader(linearGradient);//把线性渐变导入画笔
		canvas.drawRect(0, 0, width, height, mPaint);//矩形的宽,高
	}
}
