package com.Renrivo.android.slitte.web;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.widgets.CounterFab;

/**
 * A tapp's web view inside a pull-to-refresh layout: pulling reloads the page, or asks a page that registered for
 * refresh requests; while the page loads the progress bar shows, and the tapp's placeholder is shown until the page has
 * loaded.
 */
public class ChaynsSwipeToRefreshWebView extends SwipeRefreshLayout {
    private final ChaynsWebView webView;

    public ChaynsSwipeToRefreshWebView(FragmentActivity activity, RelativeLayout placeholder, ProgressBar progressBar,
                                       CounterFab fab, ChaynsWebView.OnScrollWebViewCallback scrollCallback, Tab tab) {
        super(activity);
        webView = new ChaynsWebView(activity);
        webView.setTag(tab);
        webView.setOnScrollListener(scrollCallback);
        webView.setFloatingActionButton(fab);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        webView.setWebviewLoadedCallback(loaded -> {
            setRefreshing(false);
            if (progressBar != null) progressBar.setVisibility(View.GONE);
            if (placeholder != null && Boolean.TRUE.equals(loaded)) placeholder.setVisibility(View.GONE);
        });
        setOnRefreshListener(() -> {
            if (webView.fireCallback(ChaynsWebViewCallback.REFRESH_REQUESTED, null)) setRefreshing(false);
            else webView.reload();
        });
    }

    public ChaynsWebView getRefreshView() {
        return webView;
    }

    /** Turns pulling to refresh off (or on again). */
    public void disablePullToRefresh(boolean enable) {
        setEnabled(enable);
    }

    public void restoreState(Bundle state) {
        webView.restoreState(state);
    }
}
