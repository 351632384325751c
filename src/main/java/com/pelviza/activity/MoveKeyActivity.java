/*
 * Lets the user drag and scale nine on-screen game control views, then saves their bounds, scale
 * and visibility to a database under the type "common". On creation the saved "common" layout is
 * applied if one exists. The first time the window gains focus with no "old" rows stored, the
 * current layout is stored as an "old" baseline that the restore button can reapply. Every control
 * reports drags to onPositionChange and release to fingerUp, which together highlight a delete
 * icon and hide a control dropped on it. Each control is matched to its stored row by the label
 * string it was tagged with.
 */
package com.pelviza.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelviza.Interface.OnPositionChangeListener;
import com.pelviza.db.DBSQLManager;
import com.pelviza.db.GameKeyInfoData;
import com.pelviza.utils.StringUtils;
import com.pelviza.vegarena.R;
import com.pelviza.view.DragScaleView;

import java.util.ArrayList;

public class MoveKeyActivity extends Activity implements View.OnClickListener, OnPositionChangeListener {

    private String TAG = "MoveKeyActivity";
    private DragScaleView lt, lb, rt, rb;
    private DragScaleView dir;
    private DragScaleView keyA, keyB, keyX, keyY;
    private TextView save, cancel, restore, recover;
    private RelativeLayout rlParent;
    private ImageView ivDelete, ivDeleteNormal;
    /**
     * Right edge of the parent layout, refreshed on each window focus change; being static, it
     * holds the value from the latest focus change of any instance.
     */
    public static int parentRight;
    private final String btnLt = "lt";
    private final String btnLb = "lb";
    private final String btnRt = "rt";
    private final String btnRb = "rb";
    private final String btnDir = "direction";
    private final String btnA = "btnA";
    private final String btnB = "btnB";
    private final String btnX = "btnX";
    private final String btnY = "btnY";
    /**
     * Rows loaded for type "common"; the recover button reapplies them.
     */
    private ArrayList<GameKeyInfoData> viewList = new ArrayList<>();
    /**
     * Baseline rows of type "old", either loaded from the database or captured on first focus; the
     * restore button reapplies them.
     */
    private ArrayList<GameKeyInfoData> oldList = new ArrayList<>();
    /**
     * True when no "common" rows existed at load, so the first save inserts rows instead of
     * updating them.
     */
    private boolean AddViewDataToDb = false;
    /**
     * True when no "old" rows existed at load; cleared once the baseline snapshot has been
     * written.
     */
    private boolean saveOldData = false;
    /**
     * Result code passed back by setResult on save; read from the "from" extra, defaulting to 0.
     */
    public int from;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_move_key);
        initView();
    }

    /**
     * UI 加载完成后
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Done here rather than in onCreate because view positions are only meaningful after
        // layout; clearing the flag keeps the snapshot from being inserted again on later focus
        // changes.
        if (hasFocus && saveOldData) {//保存旧数据
            ArrayList<GameKeyInfoData> oldinfo = getViewInfo("old");
            DBSQLManager.getDBManager(MoveKeyActivity.this).insertGameInfo(oldinfo);
            saveOldData = false;
            oldList = oldinfo;
        }

        parentRight = rlParent.getRight();

    }

    public void initView() {

        Intent intent = getIntent();
        if (intent != null) {
            from = intent.getIntExtra("from", 0);
        }

        save = findViewById(R.id.save_move_key);
        cancel = findViewById(R.id.cancle_move_key);
        restore = findViewById(R.id.restore_move_key);
        recover = findViewById(R.id.recover_move_key);
        lt = findViewById(R.id.move_key_lt);
        lb = findViewById(R.id.move_key_lb);
        rt = findViewById(R.id.iv_key_rt);
        rb = findViewById(R.id.iv_key_rb);
        dir = findViewById(R.id.key_direction);

        keyA = findViewById(R.id.iv_key_a);
        keyB = findViewById(R.id.iv_key_b);
        keyX = findViewById(R.id.iv_key_x);
        keyY = findViewById(R.id.iv_key_y);

        rlParent = findViewById(R.id.rl_game_parent);
        ivDelete = findViewById(R.id.iv_delete_freeview);
        ivDeleteNormal = findViewById(R.id.iv_delete_normal);

        lt.setTag(btnLt);
        lb.setTag(btnLb);
        rt.setTag(btnRt);
        rb.setTag(btnRb);
        dir.setTag(btnDir);
        keyA.setTag(btnA);
        keyB.setTag(btnB);
        keyX.setTag(btnX);
        keyY.setTag(btnY);

        lt.setOnPositionChangeListener(this);
        lb.setOnPositionChangeListener(this);
        rt.setOnPositionChangeListener(this);
        rb.setOnPositionChangeListener(this);
        dir.setOnPositionChangeListener(this);

        keyA.setOnPositionChangeListener(this);
        keyB.setOnPositionChangeListener(this);
        keyX.setOnPositionChangeListener(this);
        keyY.setOnPositionChangeListener(this);

        save.setOnClickListener(this);
        cancel.setOnClickListener(this);
        restore.setOnClickListener(this);
        recover.setOnClickListener(this);
        // Called last, after every view is found and tagged, because layoutView writes layout
        // params into those fields.
        queryDBData();

    }

    /**
     * Tests a point against the delete icon's layout bounds, which are in its parent's
     * coordinates, so the point must be in that same space.
     */
    private boolean inDeleteArea(int x, int y) {

        Rect rect = new Rect();
        rect.left = ivDelete.getLeft();
        rect.right = ivDelete.getRight();
        rect.top = ivDelete.getTop();
        rect.bottom = ivDelete.getBottom();

        return rect.contains(x, y);
    }

    /**
     * 从view上获取数据
     */
    public ArrayList<GameKeyInfoData> getViewInfo(String type) {

        // Always returns nine rows in a fixed order, one per control, each stamped with the given
        // type.
        ArrayList<GameKeyInfoData> viewInfo = new ArrayList<>();

        viewInfo.add(viewsInfo(lt, btnLt, type));
        viewInfo.add(viewsInfo(lb, btnLb, type));
        viewInfo.add(viewsInfo(rt, btnRt, type));
        viewInfo.add(viewsInfo(rb, btnRb, type));
        viewInfo.add(viewsInfo(dir, btnDir, type));

        viewInfo.add(viewsInfo(keyA, btnA, type));
        viewInfo.add(viewsInfo(keyB, btnB, type));
        viewInfo.add(viewsInfo(keyX, btnX, type));
        viewInfo.add(viewsInfo(keyY, btnY, type));

        return viewInfo;
    }

    /**
     * ViewInfo
     */
    public static GameKeyInfoData viewsInfo(DragScaleView view, String label, String type) {

        // getX and getY include any translation applied while dragging, whereas the four edge
        // fields are the layout bounds; visible is stored as 0 for VISIBLE and 1 for INVISIBLE or
        // GONE.
        GameKeyInfoData info = new GameKeyInfoData();
        info.label = label;
        info.getX = (int) view.getX();
        info.getY = (int) view.getY();
        info.bottomPos = view.getBottom();
        info.topPos = view.getTop();
        info.rightPos = view.getRight();
        info.leftPos = view.getLeft();
        info.type = type;
        // Scales are stored as text by string concatenation, e.g. 1.5f becomes "1.5", and are
        // parsed back with Float.parseFloat in reDrawView.
        info.scaleX = "" + view.getScaleX();
        info.scaleY = "" + view.getScaleY();
        if (view.getVisibility() == View.VISIBLE) {
            info.visible = 0;
        } else
            info.visible = 1;
        return info;
    }

    private void queryDBData() {
        viewList.clear();
        oldList.clear();
        viewList = DBSQLManager.getDBManager(MoveKeyActivity.this).queryGameView("common");
        oldList = DBSQLManager.getDBManager(MoveKeyActivity.this).queryGameView("old");
        // An empty "common" result keeps the layout from XML and marks the first save as an
        // insert.
        if (viewList.size() > 0) {
            layoutView(viewList);
        } else {
            AddViewDataToDb = true;
        }
        if (oldList.size() == 0) {
            saveOldData = true;
        }


    }

    /**
     * 布置view 位置
     */
    private void layoutView(ArrayList<GameKeyInfoData> viewList) {
        // Rows whose label matches no control are ignored; if two rows share a label, the later
        // one wins.
        for (int i = 0; i < viewList.size(); i++) {
            GameKeyInfoData temp = viewList.get(i);

            if (btnLt.equals(temp.label))
                reDrawView(lt, temp);
            else if (btnLb.equals(temp.label))
                reDrawView(lb, temp);
            else if (btnRt.equals(temp.label))
                reDrawView(rt, temp);
            else if (btnRb.equals(temp.label))
                reDrawView(rb, temp);
            else if (btnDir.equals(temp.label))
                reDrawView(dir, temp);
            else if (btnA.equals(temp.label))
                reDrawView(keyA, temp);
            else if (btnB.equals(temp.label))
                reDrawView(keyB, temp);
            else if (btnX.equals(temp.label))
                reDrawView(keyX, temp);
            else if (btnY.equals(temp.label))
                reDrawView(keyY, temp);
        }
    }

    /**
     * view 位置布置
     */
    public static void reDrawView(View view, GameKeyInfoData gameKeyInfoData) {

        // The absolute values of the stored edges give only the size, e.g. left 100 and right 250
        // give width 150; the position comes from the stored x and y, applied as left and top
        // margins.
        int myRight = Math.abs(gameKeyInfoData.rightPos);
        int myLeft = Math.abs(gameKeyInfoData.leftPos);
        int myTop = Math.abs(gameKeyInfoData.topPos);
        int myBottom = Math.abs(gameKeyInfoData.bottomPos);

        int width = myRight - myLeft;
        int height = myBottom - myTop;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        layoutParams.topMargin = gameKeyInfoData.getY;
        layoutParams.leftMargin = gameKeyInfoData.getX;
        view.setLayoutParams(layoutParams);
        // Only 1 hides the view, and it uses GONE even if the view was INVISIBLE when saved; any
        // other value shows it.
        if (gameKeyInfoData.visible == 1) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
        // Scale is restored only when the scaleX text is present, and scaleY is parsed alongside
        // it.
        if (!StringUtils.isEmpty(gameKeyInfoData.scaleX)) {
            view.setScaleX(Float.parseFloat(gameKeyInfoData.scaleX));
            view.setScaleY(Float.parseFloat(gameKeyInfoData.scaleY));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.save_move_key) {
            ArrayList<GameKeyInfoData> viewInfo = getViewInfo("common");

            // The insert happens once; clearing the flag makes any later save in the same session
            // update the rows instead.
            if (AddViewDataToDb) {// 数据库为空 插入新数据

                DBSQLManager.getDBManager(MoveKeyActivity.this).insertGameInfo(viewInfo);
                AddViewDataToDb = false;
            } else {
                for (int j = 0; j < viewInfo.size(); j++) {
                    DBSQLManager.getDBManager(MoveKeyActivity.this).updateGameKey(viewInfo.get(j), "common");
                }
            }
            // The result code is the value of the "from" extra, 0 if absent; no data intent is
            // attached.
            setResult(from);
            finish();

        } else if (id == R.id.cancle_move_key) {
            finish();
        } else if (id == R.id.recover_move_key) {
            // Reapplies the "common" rows loaded at start, discarding unsaved drags; nothing
            // happens if none were saved.
            if (viewList.size() > 0) {
                layoutView(viewList);
            }
        } else if (id == R.id.restore_move_key) {
            // Reapplies the "old" baseline to the views; it reaches the "common" rows only if the
            // user then saves.
            if (oldList.size() > 0) {
                layoutView(oldList);
            }
        }
    }

    @Override
    public void onPositionChange(String label, int left, int top, int right, int bottom) {

        // The control counts as over the delete icon if its bottom-left corner, bottom-right
        // corner or centre falls inside it; e.g. left 10, top 20, right 110, bottom 80 checks
        // (10,80), (110,80) and (60,50).
        if (inDeleteArea(left, bottom) || inDeleteArea(right, bottom) ||
                inDeleteArea(left + (right - left) / 2, top + (bottom - top) / 2)) {
            // This visibility is the state fingerUp reads to decide whether to hide the released
            // control.
            ivDelete.setVisibility(View.VISIBLE);
            ivDeleteNormal.setVisibility(View.INVISIBLE);
        } else {
            ivDelete.setVisibility(View.INVISIBLE);
            ivDeleteNormal.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void fingerUp(String label) {

        // Maps the reported label back to its view; a label matching none of the nine tags yields
        // null.
        DragScaleView dragScaleView = label.equals(btnA) ? keyA : label.equals(btnB) ? keyB : label.equals(btnX) ? keyX :
                label.equals(btnY) ? keyY : label.equals(btnLt) ? lt : label.equals(btnLb) ? lb : label.equals(btnRt) ?
                rt : label.equals(btnRb) ? rb : label.equals(btnDir) ? dir : null;
        // Hidden with INVISIBLE, which viewsInfo saves as visible 1, so a reload restores the
        // control as GONE.
        if (ivDelete.getVisibility() == View.VISIBLE) {
            dragScaleView.setVisibility(View.INVISIBLE);
        }
        // Resets the icon pair after every release so the next drag starts unhighlighted.
        ivDelete.setVisibility(View.INVISIBLE);
        ivDeleteNormal.setVisibility(View.VISIBLE);

    }
}
