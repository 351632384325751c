/*
 * Draws a circular thumbstick and reports the knob's offset to a gamepad as left or right thumb
 * values. onMeasure makes the view square and derives its centre and radii. down() recentres the
 * knob, and update() moves it toward a touch, clamps it inside the ring, scales the offset into
 * thumb values and redraws.
 */
package com.pelviza.view;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.pelviza.input.MaxviewerGamepad;
import com.pelviza.vegarena.R;

public class GameRockerView extends View {


    private String TAG = "GameRockerView";

    //外围背景画笔
    private Paint outerCirclePaint;
    //摇动按钮画笔
    private Paint innerCirclePaint;
    //外圈装饰画笔
    private Paint lightPaint;

    //View尺寸
    private int size;

    //摇动按钮的中心X、Y轴
    private double innerCenterX;
    /**
     * Together with innerCenterX, this is the knob centre in view pixels; it is a double because
     * update computes it by scaling a direction vector.
     */
    private double innerCenterY;

    //View的中点X、Y轴
    private float viewCenterX;
    /**
     * Integer half of the width, set in onMeasure; both axes use the width because the view is
     * square.
     */
    private float viewCenterY;

    //外围圆的半径
    private int outerCircleRadius;
    //摇动按钮的半径
    private int innerCircleRadius;

    //外圈装饰正常颜色
    private int[] outColors = {0x66363842, 0x80363842, 0xCC131417};
    //外圈装饰是否高亮
    public boolean lightFlag = false;
    float[] outPositions = {0, 0.3f, 1};

    //摇动按钮颜色
    private int[] innerColors = {0xFF44474F, 0xFF16181B};

    //外圈装饰高亮后颜色
    private int[] outLightColors = {Color.TRANSPARENT, 0x1A1BDDF8, 0x591BDDF8};

    //摇动按钮的最大移动距离
    private int innerDistance;

    private boolean leftFlag;

    private MaxviewerGamepad gamepad;

    private int deviceID;

    private long lastTouchTime = 0;

    public GameRockerView(Context context) {
        super(context);
        init();
    }

    public GameRockerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Binds the target gamepad; this must run before the first update, which reports through it
     * with no null check.
     */
    public void setGamepadDevice(MaxviewerGamepad gamepad, int deviceID, boolean left){
        this.gamepad = gamepad;
        this.deviceID = deviceID;
        this.leftFlag = left;
    }

    private void init() {
        //初始化摇动背景画笔
        outerCirclePaint = new Paint();
        //设置摇动背景画笔抗锯齿
        outerCirclePaint.setAntiAlias(true);
        //设置模糊效果
        outerCirclePaint.setMaskFilter(new BlurMaskFilter(50, BlurMaskFilter.Blur.INNER));

        //初始化摇动按钮
        innerCirclePaint = new Paint();
        //初始化按钮颜色
        innerCirclePaint.setColor(getResources().getColor(R.color.color_blue_txt));
        //初始化透明度
        innerCirclePaint.setAlpha(130);
        //设置按钮抗锯齿
        innerCirclePaint.setAntiAlias(true);

        //初始化外圈装饰画笔
        lightPaint = new Paint();
        //设置宽度
        lightPaint.setStrokeWidth(9);
        //设置抗锯齿
        lightPaint.setAntiAlias(true);
        //空心
        lightPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The 10 px trimmed leaves 5 px each side for the outer half of the 9 px ring stroke.
        // Example: width 210 gives size 200, outer radius 100, knob radius 40 and innerDistance
        // 60.
        size = getMeasuredWidth() - 10;

        // Height is forced to the width, so the view is always square whatever height the parent
        // offers.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
        // Integer division: an odd width such as 211 puts the centre at 105, not 105.5.
        innerCenterX = getMeasuredWidth() / 2;
        innerCenterY = getMeasuredWidth() / 2;
        viewCenterX = getMeasuredWidth() / 2;
        viewCenterY = getMeasuredWidth() / 2;

        //计算外圈半径，摇动按钮半径
        outerCircleRadius = size / 2;
        innerCircleRadius = size / 5;
        //计算摇动按钮的最大移动距离
        innerDistance = outerCircleRadius - innerCircleRadius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Shaders are rebuilt from lightFlag on every draw, so changing the public flag shows only
        // after the next redraw.
        if (lightFlag){
            //外圈装饰高亮后画笔颜色
            lightPaint.setColor(getResources().getColor(R.color.light_blue));
            //外部背景分层径向渐变
            outerCirclePaint.setShader(new RadialGradient(viewCenterX, viewCenterY, outerCircleRadius, outLightColors, outPositions, Shader.TileMode.CLAMP));
        } else {
            lightPaint.setColor(getResources().getColor(R.color.light_out));
            //外部背景分层径向渐变
            outerCirclePaint.setShader(new RadialGradient(viewCenterX, viewCenterY, outerCircleRadius, outColors, outPositions, Shader.TileMode.CLAMP));
        }
        //绘制背景圆
        canvas.drawCircle(viewCenterX, viewCenterY, outerCircleRadius, outerCirclePaint);
        //绘制外圈装饰圈
        canvas.drawCircle(viewCenterX, viewCenterY, outerCircleRadius, lightPaint);
        //绘制摇动按钮圆
        canvas.drawCircle((float) innerCenterX, (float) innerCenterY, innerCircleRadius, innerCirclePaint);

    }

    //按钮点击
    public void down() {
        // Only the drawn knob returns to centre; no thumb value is sent, so the gamepad keeps its
        // last reported offset until the next update.
        innerCenterX = viewCenterX;
        innerCenterY = viewCenterY;
        invalidate();
    }

    //摇动视图
    public void update(float x, float y) {
        //按钮的移动
        if (Math.sqrt(Math.pow((x - viewCenterX), 2) + Math.pow((y - viewCenterY), 2)) < innerDistance) {
            // Inside the travel radius the knob follows the touch exactly: with centre 105 and
            // innerDistance 60, a touch at (135,145) is 50 px away, so the knob sits there.
            innerCenterX = x;
            innerCenterY = y;
        } else {
            // Outside it, the offset is scaled to length innerDistance along the same direction: a
            // touch at (225,105) is 120 px away and is clamped to (165,105).
            double dSum = Math.sqrt(Math.pow((x - viewCenterX), 2) + Math.pow((y - viewCenterY), 2));
            innerCenterX = innerDistance * (x - viewCenterX) / dSum + viewCenterX;
            innerCenterY = innerDistance * (y - viewCenterY) / dSum + viewCenterY;
        }
        // Dividing by innerDistance gives each axis a value in -1..1, with y positive downward;
        // the two examples above report (0.5, 0.667) and (1.0, 0).
        if (leftFlag)
            gamepad.onLeftThumb(deviceID, (float)(innerCenterX - viewCenterX) / innerDistance, (float)(innerCenterY - viewCenterY) / innerDistance);
        else
            gamepad.onRightThumb(deviceID, (float)(innerCenterX - viewCenterX) / innerDistance, (float)(innerCenterY - viewCenterY) / innerDistance);
        invalidate();
    }
}
