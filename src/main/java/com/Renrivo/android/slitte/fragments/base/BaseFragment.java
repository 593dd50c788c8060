package com.Renrivo.android.slitte.fragments.base;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.Renrivo.android.slitte.data.model.Tab;

/** Base of the tapp fragments: the tapp shown, whether the menu is open, and the activity it lives in. */
public class BaseFragment extends Fragment {
    protected Tab mTab;
    protected boolean menuOpend;

    public Tab getTab() {
        return mTab;
    }

    /** The activity the fragment is attached to (null when detached). */
    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }
}
