/*
 * Shows the desktop's first-use guide, whose OK button asks the listener set through
 * setCloseInterface to close it.
 */
package com.pelviza.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelviza.Interface.ICloseGuideFragment;
import com.pelviza.vegarena.R;

/**
 * The first-use guide over the desktop. Its button closes it through closeGuide().
 */
public class DeskGuideFragment extends Fragment {

    /**
     * Set from outside after the fragment is created; until then the OK button does nothing.
     */
    private ICloseGuideFragment closeInterface;

    public void setCloseInterface(ICloseGuideFragment closeInterface) {
        this.closeInterface = closeInterface;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_desk_guide, container, false);
        view.findViewById(R.id.tv_guide_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null check lets the button be tapped before a listener is set.
                if (closeInterface != null) {
                    closeInterface.closeGuide();
                }
            }
        });
        return view;
    }
}
