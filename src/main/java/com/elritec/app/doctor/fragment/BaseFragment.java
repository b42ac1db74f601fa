/*
 * Base of the main screen's tab fragments. MainTabActivity calls refreshView when the tab's data
 * changed; subclasses reload their list there.
 */
package com.elritec.app.doctor.fragment;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

    public void refreshView() {
    }
}
