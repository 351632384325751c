/*
 * Shows the share screen for the current desktop: newInstance packs the machine code, verification
 * code, QR text and a codes-hidden flag into the argument bundle, and onCreateView reads them back
 * to fill the two labels and draw the QR image. The close label hands control back to the host
 * activity through FragmentSendData.
 */
package com.pelviza.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelviza.Interface.FragmentSendData;
import com.pelviza.maxviewer.MaxviewerCommunicator;
import com.pelviza.utils.StringUtils;
import com.pelviza.vegarena.R;

/**
 * Shares the desktop: its machine code and verification code, and a QR code a phone scans to
 * connect. The QR text is the one given, or else the current session's RemoteDesktopQRcodeGet().
 * Closing goes through the activity's FragmentSendData.
 */
public class ShareFragment extends Fragment {

    private static final String MACHINE_CODE = "machineCode";
    private static final String VERIFICATION_CODE = "verificationCode";
    private static final String QR_TEXT = "qrText";
    private static final String ONLY_QR = "onlyQr";

    /**
     * The values travel through setArguments rather than fields, so they are still there when the
     * system recreates the fragment from its saved state.
     */
    public static ShareFragment newInstance(String machineCode, String verificationCode, String qrText, boolean onlyQr) {
        ShareFragment fragment = new ShareFragment();
        Bundle args = new Bundle();
        args.putString(MACHINE_CODE, machineCode);
        args.putString(VERIFICATION_CODE, verificationCode);
        args.putString(QR_TEXT, qrText);
        args.putBoolean(ONLY_QR, onlyQr);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share, container, false);
        // A fragment built without newInstance has no arguments; the empty Bundle then gives null
        // for both codes, false for ONLY_QR and an empty QR text, so the session's QR text is
        // used.
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        TextView machine = view.findViewById(R.id.tv_share_machine);
        TextView verification = view.findViewById(R.id.tv_share_verification);
        ImageView qr = view.findViewById(R.id.iv_share_qr);
        machine.setText(args.getString(MACHINE_CODE));
        verification.setText(args.getString(VERIFICATION_CODE));
        // The codes are left out when only the QR code is to be shown.
        view.findViewById(R.id.ll_share_codes).setVisibility(args.getBoolean(ONLY_QR) ? View.GONE : View.VISIBLE);
        String qrText = args.getString(QR_TEXT);
        // A null or empty given text falls back to the running session's QR text, so newInstance
        // callers may pass null for qrText.
        if (StringUtils.isEmpty(qrText)) {
            qrText = MaxviewerCommunicator.RemoteDesktopQRcodeGet();
        }
        // If the session has no QR text either, the image view keeps whatever the layout put
        // there.
        if (!StringUtils.isEmpty(qrText)) {
            StringUtils.createQRImage(qrText, qr);
        }
        view.findViewById(R.id.tv_share_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity() is null once the fragment is detached, and instanceof is then
                // false, so a late click is ignored, as it is when the host does not implement
                // FragmentSendData.
                if (getActivity() instanceof FragmentSendData) {
                    ((FragmentSendData) getActivity()).closeShareFragment();
                }
            }
        });
        return view;
    }
}
