package com.obsalin.watch2.Iflytek.UI.Base;

import android.support.v4.app.Fragment;

/**
 * The app's fragments.
 */
public class BaseFragment extends Fragment {
}
