/*
 * Inflates a fixed layout of DragScaleView keys, linked to their labels by index, and keeps a copy
 * of each key's layout params as its default. It then applies any stored "deskCommon" rows through
 * DeskHandlerFragment.reDrawView. While a key is dragged, onPositionChange lights the delete icon,
 * and fingerUp hides a key that is dropped on it. Save writes one row per key with
 * MoveKeyActivity.viewsInfo: it inserts all rows on the first save and updates each row after
 * that. One instance is kept in a static field until releaseEditFragment clears it.
 */
package com.pelviza.fragment;

import android.app.Fragment;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelviza.Interface.DeskHandlerInterface;
import com.pelviza.Interface.OnPositionChangeListener;
import com.pelviza.activity.MoveKeyActivity;
import com.pelviza.db.DBSQLManager;
import com.pelviza.db.GameKeyInfoData;
import com.pelviza.vegarena.R;
import com.pelviza.view.DragScaleView;

import java.util.ArrayList;

/**
 * Edits the layout of the on-screen gamepad that DeskHandlerFragment shows: keys are dragged,
 * scaled, or dropped on the delete icon to hide them. The layout is stored under "deskCommon" with
 * DeskHandlerFragment's labels; save and cancel both go back to the gamepad.
 */
public class EditDeskHandlerFragment extends Fragment implements View.OnClickListener, OnPositionChangeListener {

    /**
     * Single shared instance, returned by newInstance until releaseEditFragment sets it back to
     * null.
     */
    private static EditDeskHandlerFragment fragment;
    private static DeskHandlerInterface handlerInterface;
    private static final String TYPE = "deskCommon";
    /**
     * Must stay in the same order as KEY_IDS, since index i pairs a label with its view.
     */
    private static final String[] LABELS = {"lt", "lb", "rt", "rb", "btnA", "btnB", "btnX", "btnY",
            "btnBack", "btnStart", "direction"};
    private static final int[] KEY_IDS = {R.id.iv_key_lt, R.id.iv_key_lb, R.id.iv_key_rt, R.id.iv_key_rb,
            R.id.iv_key_a, R.id.iv_key_b, R.id.iv_key_x, R.id.iv_key_y, R.id.key_back, R.id.key_start,
            R.id.key_direction};

    private final DragScaleView[] keys = new DragScaleView[LABELS.length];
    private final RelativeLayout.LayoutParams[] defaultParams = new RelativeLayout.LayoutParams[LABELS.length];
    private ImageView ivDelete, ivDeleteNormal;
    // True when no "deskCommon" rows exist yet, so the first save inserts instead of updating.
    private boolean addViewDataToDb;

    public static EditDeskHandlerFragment newInstance(DeskHandlerInterface deskHandlerInterface) {
        if (fragment == null) {
            fragment = new EditDeskHandlerFragment();
        }
        handlerInterface = deskHandlerInterface;
        return fragment;
    }

    public static void releaseEditFragment() {
        fragment = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_desk_handler, container, false);
        ivDelete = view.findViewById(R.id.iv_delete_freeview);
        ivDeleteNormal = view.findViewById(R.id.iv_delete_normal);
        for (int i = 0; i < keys.length; i++) {
            keys[i] = view.findViewById(KEY_IDS[i]);
            keys[i].setTag(LABELS[i]);
            keys[i].setOnPositionChangeListener(this);
            // Copied before the stored layout is applied, so restore goes back to the layout
            // file's positions and not to the saved ones.
            defaultParams[i] = new RelativeLayout.LayoutParams((RelativeLayout.LayoutParams) keys[i].getLayoutParams());
        }
        view.findViewById(R.id.tv_save_desk_key).setOnClickListener(this);
        view.findViewById(R.id.tv_cancel_desk_key).setOnClickListener(this);
        view.findViewById(R.id.tv_restore_desk_key).setOnClickListener(this);

        ArrayList<GameKeyInfoData> viewList = DBSQLManager.getDBManager(getActivity()).queryGameView(TYPE);
        // An empty result means the first save must insert the rows; otherwise each existing row
        // is updated.
        addViewDataToDb = viewList.size() == 0;
        for (GameKeyInfoData data : viewList) {
            // Rows whose label is not in LABELS are skipped.
            DragScaleView key = keyByLabel(data.label);
            if (key != null) {
                DeskHandlerFragment.reDrawView(key, data);
            }
        }
        return view;
    }

    private DragScaleView keyByLabel(String label) {
        for (int i = 0; i < LABELS.length; i++) {
            if (LABELS[i].equals(label)) {
                return keys[i];
            }
        }
        return null;
    }

    private void saveLayout() {
        ArrayList<GameKeyInfoData> viewInfo = new ArrayList<>();
        for (int i = 0; i < keys.length; i++) {
            // One row per key, in LABELS order, taken from the key's current on-screen state.
            viewInfo.add(MoveKeyActivity.viewsInfo(keys[i], LABELS[i], TYPE));
        }
        DBSQLManager manager = DBSQLManager.getDBManager(getActivity());
        if (addViewDataToDb) {
            manager.insertGameInfo(viewInfo);
            // Later saves in this view then update the rows just inserted instead of inserting
            // them a second time.
            addViewDataToDb = false;
        } else {
            for (GameKeyInfoData info : viewInfo) {
                manager.updateGameKey(info, TYPE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_save_desk_key) {
            saveLayout();
            handlerInterface.editHandler(1);
        } else if (id == R.id.tv_cancel_desk_key) {
            handlerInterface.editHandler(1);
        } else if (id == R.id.tv_restore_desk_key) {
            // Back to the default layout, hidden keys shown again; nothing is stored until save.
            for (int i = 0; i < keys.length; i++) {
                // A fresh copy each time, so later drags change the key's own params and never the
                // stored default.
                keys[i].setLayoutParams(new RelativeLayout.LayoutParams(defaultParams[i]));
                keys[i].setScaleX(1f);
                keys[i].setScaleY(1f);
                keys[i].setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean inDeleteArea(int x, int y) {
        // The icon's bounds in its parent. Rect.contains includes the left and top edges and
        // excludes the right and bottom ones.
        Rect rect = new Rect(ivDelete.getLeft(), ivDelete.getTop(), ivDelete.getRight(), ivDelete.getBottom());
        return rect.contains(x, y);
    }

    @Override
    public void onPositionChange(String tag, int left, int top, int right, int bottom) {
        // Lit when the key's bottom corners or its centre are over the delete icon.
        boolean over = inDeleteArea(left, bottom) || inDeleteArea(right, bottom)
                || inDeleteArea(left + (right - left) / 2, top + (bottom - top) / 2);
        ivDelete.setVisibility(over ? View.VISIBLE : View.INVISIBLE);
        ivDeleteNormal.setVisibility(over ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void fingerUp(String tag) {
        DragScaleView key = keyByLabel(tag);
        // Dropped while the icon was lit: INVISIBLE hides the key but keeps its space in the
        // layout.
        if (key != null && ivDelete.getVisibility() == View.VISIBLE) {
            key.setVisibility(View.INVISIBLE);
        }
        // The icons are reset after every drop, whether or not a key was hidden.
        ivDelete.setVisibility(View.INVISIBLE);
        ivDeleteNormal.setVisibility(View.VISIBLE);
    }
}
