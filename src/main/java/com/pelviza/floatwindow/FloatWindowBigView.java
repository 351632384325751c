/*
 * Builds the expanded floating menu: it inflates float_window_big, records its root's declared
 * size in static fields and, after layout, places five action buttons on an arc around whichever
 * back button matches FloatWindowSmallView.viewInL, hiding the other. Action clicks go to the
 * static floatClick listener with a numeric type, so setFloatClick must be called first. Back
 * clicks swap this window for the small one through MyWindowManager.
 */
package com.pelviza.floatwindow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;

import com.pelviza.vegarena.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 大悬浮窗口，按钮围绕返回按钮排成圆弧。
 */

public class FloatWindowBigView extends LinearLayout {

    /**
     * Overwritten by each new instance; it holds a pixel size only when the layout declares a
     * fixed one.
     */
    static public int viewWidth;

    /**
     * 记录大悬浮窗的高度
     */
    static public int viewHeight;

    /**
     * Shared by every instance, so the last listener set receives clicks from all of them.
     */
    private static FloatBoolClickListener floatClick;

    public static void setFloatClick(FloatBoolClickListener click){
        floatClick =  click;
    }

    /**
     * Type code of the most recent action click, shared across instances.
     */
    static private int type;
    Context mcontext;

    public FloatWindowBigView(final Context context) {
        super(context);
        mcontext = context;
        LayoutInflater.from(context).inflate(R.layout.float_window_big, this);
        View view = findViewById(R.id.big_window_layout);
        viewWidth = view.getLayoutParams().width;
        viewHeight = view.getLayoutParams().height;
        final Button back = findViewById(R.id.back);
        final Button back_right = findViewById(R.id.back_r);
        back_right.setOnClickListener(new childClick());
        back.setOnClickListener(new childClick());

        // The listener is never removed, so each layout pass hides the unused back button again
        // and re-places the buttons. Placement needs real view sizes, which exist only after
        // layout.
        back.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (FloatWindowSmallView.viewInL) {
                    back_right.setVisibility(View.GONE);
                    createCircleLayout(back, getChildView());
                } else {
                    back.setVisibility(View.GONE);
                    createCircleLayout(back_right, getChildView());
                }
            }
        });
    }

    /**
     * Slides a view up from one full height of itself below its final spot to that spot over 500
     * ms.
     */
    public static TranslateAnimation moveToViewLocation() {
        TranslateAnimation showAction = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        showAction.setDuration(500);
        return showAction;
    }


    /**
     * The radius is half the smaller side of parentView's parent, minus half the child's larger
     * side, so the child stays inside. Angle 0 is straight up, because y grows downward and the
     * code subtracts the cosine. Example: a 200 by 300 parent gives radius 100, and a 40 by 40
     * child gets 80; child 1 at 44 degrees lands about 56 px right of and 58 px above centre when
     * viewInL, mirrored left otherwise.
     */
    private void createCircleLayout(View parentView, List<View> child) {

        // 获得中心按钮在其父布局中的位置

        int[] parentLocation = new int[]{
                (int) parentView.getX(), (int) parentView.getY()
        };

        // 所有子元素应该摆放的最中心的位置，

        // 其实就是中心按钮的最中心

        Double centerX = parentLocation[0] + (double) (parentView.getWidth() / 2);

        Double centerY = parentLocation[1] + (double) (parentView.getHeight() / 2);

        // 获得可以摆放子元素的最大半径，其实就是父元素的半径

        Integer radius = (Math.min(((View) (parentView.getParent())).getWidth(),

                ((View) (parentView.getParent())).getHeight())) / 2;

        int childSize = child.size();

        int angle = 0;

        Double perAngle = angle / Double.valueOf(childSize);
        // The 220 degree span is divided by the child count, but i stops at count minus one, so
        // with five buttons the step is 44 degrees and the last sits at 176, just short of
        // straight down.
        if (FloatWindowSmallView.viewInL) {
            perAngle = 220 / Double.valueOf(childSize);
        } else {
            perAngle = -220 / Double.valueOf(childSize);
        }


        for (int i = 0; i < childSize; i++) {

            // 获得子元素

            View childView = child.get(i);

            // 获得子元素的实际应该放置的半径

            Integer childRadius = radius - Math.max(childView.getWidth(), childView.getHeight()) / 2;
            // 获得子元素放置角度

            // sin接收的参数为弧度，所以这里把度数转换成弧度

            Double childAngle = (perAngle * (Math.PI / 180)) * i;

            // 获得子元素放置位置的中心点

            Double childCenterX = centerX + Math.sin(childAngle) * childRadius;

                // 子元素的放置位置为中心点向上radius的位置

            Double childCenterY = centerY - Math.cos(childAngle) * childRadius;

                // 获得子元素的位置
            Double left = childCenterX - childView.getWidth()  / 2;
            Double top =  childCenterY - childView.getHeight() / 2;
            // Positions are truncated to whole pixels before being applied.
            childView.setX(left.intValue());
            childView.setY(top.intValue());
        }
    }

    /**
     * Gives each action button a new click handler and returns them in close_1 to close_5 order,
     * which is their order along the arc starting from the top.
     */
    private List<View> getChildView(){
        List<View> viewList = new ArrayList<>();
        Button butt_go_desktop = findViewById(R.id.close_1);
        Button butt_set = findViewById(R.id.close_2);
        Button butt_back_on = findViewById(R.id.close_3);
        Button butt_back_stop = findViewById(R.id.close_4);
        Button butt_go_home = findViewById(R.id.close_5);
        butt_go_desktop.setOnClickListener(new childClick());
        butt_set.setOnClickListener(new childClick());
        butt_back_on.setOnClickListener(new childClick());
        butt_back_stop.setOnClickListener(new childClick());
        butt_go_home.setOnClickListener(new childClick());

        viewList.add(butt_go_desktop);
        viewList.add(butt_set);
        viewList.add(butt_back_on);
        viewList.add(butt_back_stop);
        viewList.add(butt_go_home);


        return viewList;
    }


    /**
     * Maps close_1 to 2, close_2 to 3, close_3 to 1, close_4 to 4 and close_5 to 5 before calling
     * floatClick with the stored context. back and back_r remove the big window first and then
     * create the small one.
     */
    class childClick implements OnClickListener {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.close_5) {
                type = 5;
                floatClick.clickFloat(type, mcontext);

            } else if (id == R.id.close_1) {
                type = 2;
                floatClick.clickFloat(type, mcontext);

            } else if (id == R.id.close_2) {
                type = 3;
                floatClick.clickFloat(type, mcontext);

            } else if (id == R.id.close_3) {
                type = 1;
                floatClick.clickFloat(type, mcontext);

            } else if (id == R.id.close_4) {
                type = 4;
                floatClick.clickFloat(type, mcontext);

            } else if (id == R.id.back_r || id == R.id.back) {

                MyWindowManager.removeBigWindow(mcontext);
                MyWindowManager.createSmallWindow(mcontext);

            }

        }
    }
}
