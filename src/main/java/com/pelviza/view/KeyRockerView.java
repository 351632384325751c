/*
 * Draws a circular stick with optional direction labels and turns the knob's direction into
 * presses of four key codes sent through MaxviewerCommunicator. onMeasure makes the view square
 * and sets its centre and radii, down() recentres the knob, and update() moves it within the ring.
 * moveRocker() maps the knob angle to one of eight 45-degree sectors. It sends key-down for that
 * sector's one or two keys and key-up for keys it lets go, recording held keys in four flags that
 * releaseKeys() later clears. Both key methods read the codes from an AutoKeyboardData that must
 * be set as the view's tag.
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

import com.pelviza.db.AutoKeyboardData;
import com.pelviza.input.MaxviewerGamepad;
import com.pelviza.maxviewer.MaxviewerCommunicator;
import com.pelviza.utils.StringUtils;
import com.pelviza.vegarena.R;

/**
 * A stick that drives four direction key codes instead of a gamepad. update() only moves the knob;
 * key events are sent only from moveRocker() and releaseKeys().
 */
public class KeyRockerView extends View {


    private String TAG = "KeyRockerView";

    //外围背景画笔
    private Paint outerCirclePaint;
    //摇动按钮画笔
    private Paint innerCirclePaint;
    //外圈装饰画笔
    private Paint lightPaint;

    /**
     * Draws the four direction labels and the mouse string at 60 px text size.
     */
    private Paint textPaint;

    //View尺寸
    private int size;

    //摇动按钮的中心X、Y轴
    private double innerCenterX;
    private double innerCenterY;

    //View的中点X、Y轴
    private float viewCenterX;
    /**
     * Integer half of the width on both axes; moveRocker measures the knob angle from this point.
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
    /**
     * Stop offsets shared by both outer colour sets, so each set holds three colours.
     */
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

    public KeyRockerView(Context context) {
        super(context);
        init();
    }

    public KeyRockerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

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
        //初始化透明度
        innerCirclePaint.setAlpha(130);
        //初始化按钮颜色
        innerCirclePaint.setColor(getResources().getColor(R.color.color_3299cc));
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

        // 初始化文本画笔
        textPaint = new Paint();
        textPaint.setTextSize(60);
        textPaint.setColor(getResources().getColor(R.color.color_CCCCCC));
        textPaint.setStrokeWidth(5);
    }

    /**
     * Each label is drawn only when non-empty; the empty defaults draw nothing.
     */
    private String topLabel = "";
    private String bottomLabel = "";
    private String leftLabel = "";
    private String rightLabel = "";

    /**
     * Parameters come in top, bottom, right, left order, so right precedes left. No redraw is
     * requested here, so new labels appear on the next draw.
     */
    public void setLabel(String topLabel, String bottomLabel, String rightLabel, String leftLabel) {
        this.bottomLabel = bottomLabel;
        this.topLabel = topLabel;
        this.rightLabel = rightLabel;
        this.leftLabel = leftLabel;
    }

    private String mouse = "";

    /**
     * A non-empty value is drawn on the next draw, centred horizontally on the same baseline as
     * the side labels.
     */
    public void setMouse(String m){
        this.mouse = m;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Same geometry as the gamepad stick: width 210 gives size 200, outer radius 100, knob
        // radius 40 and innerDistance 60.
        size = getMeasuredWidth() - 10;

        // The view is forced square using its width.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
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
        // The ring colour and background gradient are rebuilt from lightFlag on each draw.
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

        // 绘制文字
        int dx = (int) (getWidth() / 2 - textPaint.measureText("w") / 2);
        // ascent is negative, so subtracting half of descent plus ascent lowers the baseline and
        // centres text vertically. For example, ascent -56 and descent 15 on a 210 px view give
        // 105 + 20.5, cast to 125.
        int dy = (int) (getHeight() / 2 - (textPaint.descent() + textPaint.ascent()) / 2);

        // Fixed insets: top baseline at y 70, left label at x 40, right label ending 10 px from
        // the right edge, bottom baseline 40 px above the bottom.
        if (!StringUtils.isEmpty(topLabel))
            canvas.drawText(topLabel, dx, 70, textPaint);
        if (!StringUtils.isEmpty(leftLabel))
           canvas.drawText(leftLabel, 40, dy, textPaint);
        if (!StringUtils.isEmpty(rightLabel))
            canvas.drawText(rightLabel, (int) (getWidth() - textPaint.measureText(rightLabel) - 10), dy, textPaint);
        if (!StringUtils.isEmpty(bottomLabel))
            canvas.drawText(bottomLabel, dx, getHeight() - 40, textPaint);

        if (!StringUtils.isEmpty(mouse)){
            // Unlike the top and bottom labels, the mouse string is centred on its own measured
            // width.
            int mouseX = (int) (getWidth() / 2 - textPaint.measureText(mouse) / 2);
            canvas.drawText(mouse, mouseX, dy, textPaint);
        }
    }

    //按钮点击
    public void down() {
        // Recentres only the drawn knob; no key events are sent, so keys held by moveRocker stay
        // down until releaseKeys runs.
        innerCenterX = viewCenterX;
        innerCenterY = viewCenterY;
        invalidate();
    }

    //摇动视图
    public void update(float x, float y) {
        //按钮的移动
        if (Math.sqrt(Math.pow((x - viewCenterX), 2) + Math.pow((y - viewCenterY), 2)) < innerDistance) {
            // The knob follows a touch within innerDistance of the centre. Beyond that, the offset
            // is rescaled to length innerDistance in the same direction: with innerDistance 60, a
            // touch 120 px right of centre puts the knob 60 px right.
            innerCenterX = x;
            innerCenterY = y;
        } else {
            double dSum = Math.sqrt(Math.pow((x - viewCenterX), 2) + Math.pow((y - viewCenterY), 2));
            innerCenterX = innerDistance * (x - viewCenterX) / dSum + viewCenterX;
            innerCenterY = innerDistance * (y - viewCenterY) / dSum + viewCenterY;
        }
        invalidate();
    }

    private long lastTouchTime = 0;

    /**
     * Which direction keys moveRocker last sent down; these flags decide which key-up events
     * moveRocker and releaseKeys send.
     */
    private boolean topDown, bottomDown, rightDown, leftDown;

    // 按摇杆角度（8个方向）发送方向键按下/抬起
    public void moveRocker(){

        // Screen y grows downward, so the angle runs clockwise from the right: 0 is right, PI/2
        // down, PI left, 3PI/2 up.
        double y = innerCenterY - viewCenterY;
        double x = innerCenterX - viewCenterX;
        float angle = (float) Math.atan2(y, x);
        // atan2 returns -PI..PI, and adding 2PI maps it into 0..2PI. Example: a knob up-left at
        // offset (-1,-1) gives -3PI/4, which becomes 5PI/4 and falls in the 9PI/8..11PI/8 sector,
        // pressing top and left.
        if (angle < 0) {
            angle += Math.PI * 2;
        }

        // The tag must hold an AutoKeyboardData; any other type fails the cast, and a null tag
        // fails on the field reads.
        AutoKeyboardData data = ((AutoKeyboardData) getTag());

        int t = data.dirTCode;
        int b = data.dirBCode;
        int r = data.dirRCode;
        int l = data.dirLCode;

        // This sector is down-right. Diagonal sectors press both keys and release the two
        // opposite ones. Every call sends the key-down events again, even for keys already held.
        if (angle > (float) (Math.PI / 8) && angle <= (float) ((3 * Math.PI) / 8)) {
            // Each sector spans 45 degrees centred on a multiple of PI/4, exclusive at its lower
            // bound and inclusive at its upper; keys opposite the sector are released before its
            // own are pressed.
            if (topDown){
                MaxviewerCommunicator.communicator.KeyEvent(false, t, false, false, false);
                topDown = false;
            }
            if (leftDown){
                MaxviewerCommunicator.communicator.KeyEvent(false, l, false, false, false);
                leftDown = false;
            }
            MaxviewerCommunicator.communicator.KeyEvent(true, r, false, false, false);
            MaxviewerCommunicator.communicator.KeyEvent(true, b, false, false, false);
            rightDown = true;
            bottomDown = true;
        } else if (angle > (float) ((3 * Math.PI) / 8) && angle <= (float) ((5 * Math.PI) / 8)) {
            // Straight down (3PI/8..5PI/8): releases right and left and presses bottom alone.
            if (rightDown){
                MaxviewerCommunicator.communicator.KeyEvent(false, r, false, false, false);
                rightDown = false;
            }
            if (leftDown){
                MaxviewerCommunicator.communicator.KeyEvent(false, l, false, false, false);
                leftDown = false;
            }
            bottomDown = true;
            MaxviewerCommunicator.communicator.KeyEvent(true, b, false, false, false);
        } else if (angle > (float) (5 * Math.PI / 8) && angle <= (float) ((7 * Math.PI) / 8)) {
            // Down-left (5PI/8..7PI/8): releases top and right and presses bottom and left.
            if (topDown){
                MaxviewerCommunicator.communicator.KeyEvent(false, t, false, false, false);
                topDown = false;
            }
            if (rightDown){
                MaxviewerCommunicator.communicator.KeyEvent(false, r, false, false, false);
                rightDown = false;
            }
            MaxviewerCommunicator.communicator.KeyEvent(true, b, false, false, false);
            MaxviewerCommunicator.communicator.KeyEvent(true, l, false, false, false);
            bottomDown = true;
            leftDown = true;
        } else if (angle > (float) ((7 * Math.PI) / 8) && angle <= (float) ((9 * Math.PI) / 8)) {
            // Left (7PI/8..9PI/8): releases top and bottom and presses left alone.
            if (topDown){
                MaxviewerCommunicator.communicator.KeyEvent(false, t, false, false, false);
                topDown = false;
            }
            if (bottomDown){
                MaxviewerCommunicator.communicator.KeyEvent(false, b, false, false, false);
                bottomDown = false;
            }
            leftDown = true;
            MaxviewerCommunicator.communicator.KeyEvent(true, l, false, false, false);
        } else if (angle > (float) ((9 * Math.PI) / 8) && angle <= (float) ((11 * Math.PI) / 8)) {
            // Up-left (9PI/8..11PI/8): releases bottom and right and presses top and left.
            if (bottomDown){
                MaxviewerCommunicator.communicator.KeyEvent(false, b, false, false, false);
                bottomDown = false;
            }
            if (rightDown){
                MaxviewerCommunicator.communicator.KeyEvent(false, r, false, false, false);
                rightDown = false;
            }
            MaxviewerCommunicator.communicator.KeyEvent(true, t, false, false, false);
            MaxviewerCommunicator.communicator.KeyEvent(true, l, false, false, false);
            leftDown = true;
            topDown = true;
        } else if (angle > (float) ((11 * Math.PI) / 8) && angle <= (float) ((13 * Math.PI) / 8)) {
            // Up (11PI/8..13PI/8): releases right and left and presses top alone.
            if (rightDown){
                MaxviewerCommunicator.communicator.KeyEvent(false, r, false, false, false);
                rightDown = false;
            }
            if (leftDown){
                MaxviewerCommunicator.communicator.KeyEvent(false, l, false, false, false);
                leftDown = false;
            }
            topDown = true;
            MaxviewerCommunicator.communicator.KeyEvent(true, t, false, false, false);
        } else if (angle > (float) ((13 * Math.PI) / 8) && angle <= (float) ((15 * Math.PI) / 8)) {
            // Up-right (13PI/8..15PI/8): releases bottom and left and presses right and top.
            if (bottomDown){
                MaxviewerCommunicator.communicator.KeyEvent(false, b, false, false, false);
                bottomDown = false;
            }
            if (leftDown){
                MaxviewerCommunicator.communicator.KeyEvent(false, l, false, false, false);
                leftDown = false;
            }
            MaxviewerCommunicator.communicator.KeyEvent(true, r, false, false, false);
            MaxviewerCommunicator.communicator.KeyEvent(true, t, false, false, false);
            rightDown = true;
            topDown = true;
        } else if ((angle > (float) (-Math.PI / 8) && angle <= (float) (Math.PI / 8)) || angle > (float) ((15 * Math.PI) / 8)){
            // Right covers angles up to PI/8 and above 15PI/8, wrapping through 0. A knob at the
            // exact centre gives atan2(0,0) = 0 and lands here, pressing right.
            if (topDown){
                MaxviewerCommunicator.communicator.KeyEvent(false, t, false, false, false);
                topDown = false;
            }
            if (bottomDown){
                MaxviewerCommunicator.communicator.KeyEvent(false, b, false, false, false);
                bottomDown = false;
            }
            rightDown = true;
            MaxviewerCommunicator.communicator.KeyEvent(true, r, false, false, false);
        }
    }

    /**
     * Sends key-up only for keys whose flag is set and clears each flag, so a second call sends
     * nothing. It reads the same tag as moveRocker and needs it set.
     */
    public void releaseKeys(){
        AutoKeyboardData data = ((AutoKeyboardData) getTag());

        int t = data.dirTCode;
        int b = data.dirBCode;
        int r = data.dirRCode;
        int l = data.dirLCode;

        if (topDown){
            MaxviewerCommunicator.communicator.KeyEvent(false, t, false, false, false);
            topDown = false;
        }
        if (bottomDown){
            MaxviewerCommunicator.communicator.KeyEvent(false, b, false, false, false);
            bottomDown = false;
        }
        if (rightDown){
            MaxviewerCommunicator.communicator.KeyEvent(false, r, false, false, false);
            rightDown = false;
        }
        if (leftDown){
            MaxviewerCommunicator.communicator.KeyEvent(false, l, false, false, false);
            leftDown = false;
        }
    }
}
