/*
 * Stand-in for the zalmerex SDK's border-edit screen of the scan flow (commercial SDK, not served by
 * any registry). Finding and editing a page's borders is the SDK's licensed work; no licence is
 * validated here (ZalmeRex.init refuses), so the screen ends the flow with the licence error.
 */
package com.zalmerex.scanflow;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zalmerex.core.LicenseException;

public class BorderDetectionFragment extends Fragment {
    /** Request code under which the target fragment hears of the new borders. */
    public static final int RECROP_REQUEST_CODE = 12;

    public static BorderDetectionFragment newInstance(Page page, ScanConfiguration scanConfiguration, Fragment target) {
        Bundle args = new Bundle();
        args.putParcelable("page", page);
        args.putSerializable("scanConfiguration", scanConfiguration);
        BorderDetectionFragment fragment = new BorderDetectionFragment();
        fragment.setArguments(args);
        fragment.setTargetFragment(target, RECROP_REQUEST_CODE);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ScanActivity) requireActivity()).finishWithError(
                new LicenseException("Border detection needs a licensed SDK"));
    }
}
