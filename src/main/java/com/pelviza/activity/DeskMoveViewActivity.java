/*
 * Shows a two-step desk guide: tapping the first step's next button hides the floating-view guide
 * layout and reveals the settings guide layout. Views are looked up once in initView, called from
 * onCreate after the content view is set. Both next buttons get their own instance of one listener
 * class, which branches on the clicked view's id.
 */
package com.pelviza.activity;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelviza.vegarena.R;

public class DeskMoveViewActivity extends Activity {

    TextView tvLogo, tvMouse, tvKeyboard, tvGame, tvSetting, tvDisconnect, tvContract;
    LinearLayout itemLayout;
    String TAG = "DeskMoveViewActivity";
    private TextView nextFloat, nextSet;
    private RelativeLayout rlFloat, rlSet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_desk_move_view);
        initView();
    }

    /**
     * Must run after setContentView, since findViewById returns null before the layout is inflated
     * and setOnClickListener would then throw.
     */
    private void initView() {
        rlFloat = findViewById(R.id.rl_desk_guide);
        rlSet = findViewById(R.id.rl_desk_guide_set);
        nextFloat = findViewById(R.id.tv_next);
        nextSet = findViewById(R.id.tv_next_set);

        nextSet.setOnClickListener(new viewClick());
        nextFloat.setOnClickListener(new viewClick());
    }


    /**
     * Loads iconfont.ttf from assets and applies it to seven text views so their characters render
     * as icons; each id must exist in the current layout or its setTypeface call throws.
     */
    public void initIconFont() {
        tvLogo = findViewById(R.id.tv_logo);
        tvMouse = findViewById(R.id.tv_mouse_icon);
        tvKeyboard = findViewById(R.id.tv_keyboard_icon);
        tvGame = findViewById(R.id.tv_gamepad_icon);
        tvSetting = findViewById(R.id.tv_setting_icon);
        tvDisconnect = findViewById(R.id.tv_disconnect_icon);
        tvContract = findViewById(R.id.tv_contract_logo);

        Typeface typeface = Typeface.createFromAsset(getAssets(), "iconfont.ttf");

        tvLogo.setTypeface(typeface);
        tvMouse.setTypeface(typeface);
        tvKeyboard.setTypeface(typeface);
        tvGame.setTypeface(typeface);
        tvSetting.setTypeface(typeface);
        tvDisconnect.setTypeface(typeface);
        tvContract.setTypeface(typeface);

    }

    /**
     * Holds no state, so what a click does depends only on the id of the view that was tapped.
     */
    class viewClick implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.tv_next) {
                rlFloat.setVisibility(View.GONE);
                rlSet.setVisibility(View.VISIBLE);
                Log.e("tag", "onClick: set");
            } else if (id == R.id.tv_next_set) {
                Log.e("tag", "onClick: 回到桌面");
            }
        }
    }
}
