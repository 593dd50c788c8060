package com.Renrivo.android.slitte;

import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.web.ChaynsSwipeToRefreshWebView;

/**
 * A screen that hosts one NewURLFragment (m_urlFragment, put into llFragmentContainer by the subclass). The web calls
 * for re-rendering and pull-to-refresh act on that fragment's web view.
 */
public abstract class BaseFragmentWebActivity extends BaseFragmentActivity
{
    protected NewURLFragment m_urlFragment;

    public void forceRerenderWebview()
    {
        if (m_urlFragment != null)
            m_urlFragment.forceRerenderWebview();
    }

    /** False while there is no fragment or no web view yet. */
    public boolean isPTREnabled()
    {
        return m_urlFragment != null && m_urlFragment.getRefreshableViewEnabled();
    }

    /** Posted to the view, as the navigation manager does for the main screen's tapps. */
    public void pulltoRefresh(Boolean enabled)
    {
        final ChaynsSwipeToRefreshWebView view = m_urlFragment != null ? m_urlFragment.getRefreshableView() : null;
        if (view != null)
            view.post(() -> view.setEnabled(enabled));
    }
}
