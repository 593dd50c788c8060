/*
 * Abstract base for list fragments that show items of type T for one tab and load further pages as
 * the user scrolls to the end. A header view above the items shows the tab's headline and hint
 * text. onTabChanged and onServerData fetch the tab again from TabManager by its tapp ID, then
 * refresh the header, or rebuild the list when the subclass's listValide rejects it. Subclasses
 * supply the adapter through initializeAdapter and setAdapter, fetch pages in getItems, and map
 * clicks to intents, which clickItem starts. onCreate reads the tab argument, onActivityCreated
 * builds the header and adapter, and initFragment enables paging.
 */
package com.Renrivo.android.slitte.fragments.base;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.IChaynsWebView;
import com.Renrivo.android.utils.thread.TaskExecutor;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.util.ArrayList;

/**
 * A ListFragment showing a List of given Type
 *
 * @param <T> what to show
 */
public abstract class BaseListTappFragment<T> extends BaseListFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, IChaynsWebView.CallBridge {
    private static final String TAG = BaseListTappFragment.class.getName();
    private ArrayAdapter<T> m_adapter = null;
    private Tab m_tab = null;
    /**
     * True from the start of loadMoreItems until its onPostExecute, so onScroll does not start a
     * second page load while one is running.
     */
    private boolean m_loadingMore = false;
    private View m_headerView = null;
    /**
     * Set at the end of onActivityCreated. Together with m_initFragmentCalled it decides whether
     * the scroll listener is attached there or later in initFragment.
     */
    private boolean m_init = false;
    private boolean m_initFragmentCalled = false;
    /**
     * Page size passed as the limit to getItems on each load.
     */
    private int m_listLoadingItemsLimit = 20;
    /**
     * Header plus footer count, recorded after the adapter is set. onScroll subtracts it to turn
     * list view positions into adapter item counts.
     */
    private int m_headerViewCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across activity recreation, so m_adapter and m_headerView can
        // already be set when onActivityCreated runs again.
        setRetainInstance(true);
        Bundle bundle = getArguments();
        if (bundle != null) {
            try {
                // m_tab stays null if the argument is missing or cannot be read. The exception is
                // logged and creation continues.
                m_tab = bundle.getParcelable("TAB_ARGS_PARCEL");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "onCreate", new LogData().add("ex_message", e.getMessage()));
            }
        }
        EventBus.getInstance().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tapp_list, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.v(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        //prevent that each item has margin
        getListView().setDividerHeight(0);

        if (m_tab != null) {
            // Replaces the parceled tab with TabManager's current copy when one exists.
            Tab tapp = TabManager.getINSTANCE().getTapp(m_tab.getTappID());
            if (tapp != null)
                m_tab = tapp;
        }

        if (android.os.Build.VERSION.SDK_INT >= 11)
            getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);

        // On first creation a new header is inflated. With a retained adapter, the existing header
        // view is attached to the new ListView. Either way the header is added before initListView
        // sets the adapter.
        if (m_adapter == null) {
            m_headerView = LayoutInflater.from(getLifecycleActivity()).inflate(R.layout.item_eticket_infotext, null);
            getListView().addHeaderView(m_headerView);
            addHintTextHeader();
        } else {
            getListView().addHeaderView(m_headerView);
            addHintTextHeader();
        }


        //remove the functionality from the scrollbar
        getListView().setHorizontalScrollBarEnabled(false);
        getListView().setVerticalScrollBarEnabled(false);
        getListView().setOnItemClickListener(this);
        getListView().setOnItemLongClickListener(this);
        getListView().setSelector(R.color.list_selector_transparent);


        //update list view adapter
        initListView();
        getListView().setVisibility(View.VISIBLE);


        // Attaches the scroll listener if initFragment already ran or this is the first creation.
        // On a later recreation without initFragment, paging waits until initFragment is called.
        if (m_initFragmentCalled || !m_init) {
            getListView().setOnScrollListener(this);
        }
        m_init = true;
    }

    @Override
    public void onResume() {
        super.onResume();


    }


    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Called when the Fragment is shown
     */
    public void initFragment() {
        Log.v(TAG, "initFragment");

        m_initFragmentCalled = true;
        // The listener can be set only once the list view exists. Before that, the
        // m_initFragmentCalled flag lets onActivityCreated attach it instead.
        if (m_init) {
            try {
                getListView().setOnScrollListener(this);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing without an activity. initializeAdapter is expected to set m_adapter through
     * setAdapter before it is handed to setListAdapter.
     */
    private void initListView() {
        if (getLifecycleActivity() == null)
            return;

        //set Adapter
        initializeAdapter();

        addHintTextHeader();
        setListAdapter(m_adapter);

        if (getListView() != null)
            m_headerViewCount = getListView().getHeaderViewsCount() + getListView().getFooterViewsCount();

    }

    /**
     * Inflates and attaches a header if none exists yet. Each text view is shown only when the
     * tab's text is non-empty and is hidden with GONE otherwise. Any exception, including one from
     * a null m_tab, is printed and leaves the header as it was.
     */
    private void addHintTextHeader() {
        try {

            if (m_headerView == null) {
                m_headerView = LayoutInflater.from(getLifecycleActivity()).inflate(R.layout.item_eticket_infotext, null);
                getListView().addHeaderView(m_headerView);
            }

            TextView hint = (TextView) m_headerView.findViewById(R.id.tvText);
            hint.setTextColor(ColorManager.getINSTANCE().getBodyText());
            // if hint text set, show it
            if (m_tab.getHintText() != null && !TextUtils.isEmpty(m_tab.getHintText())) {
                hint.setText(m_tab.getHintText());
                hint.setVisibility(View.VISIBLE);
            } else {
                hint.setVisibility(View.GONE);
            }

            TextView headLine = (TextView) m_headerView.findViewById(R.id.tvHeadline);
            headLine.setTextColor(ColorManager.getINSTANCE().getTitle());
            if (m_tab.getHeadline() != null && !TextUtils.isEmpty(m_tab.getHeadline())) {
                headLine.setText(m_tab.getHeadline());
                headLine.setVisibility(View.VISIBLE);
            } else {
                headLine.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Expects m_tab to be set. The tab is adopted and the header refreshed on the UI thread if
     * hint, intro or headline differ while both values are set, or if headline or hint switched
     * between null and non-null. A change of intro text between null and non-null is not counted.
     * The comparisons ignore case, so "News" and "news" count as equal and nothing happens.
     */
    public void onTabChanged() {
        Tab tapp = TabManager.getINSTANCE().getTapp(m_tab.getTappID());

        if (tapp == null)
            return;

        boolean noApiUpdateNecessary =
                ((tapp.getHintText() != null
                        && m_tab.getHintText() != null
                        && !tapp.getHintText().equalsIgnoreCase(m_tab.getHintText())) ||
                        (tapp.getIntroText() != null
                                && m_tab.getIntroText() != null
                                && !tapp.getIntroText().equalsIgnoreCase(m_tab.getIntroText())) ||
                        (tapp.getHeadline() != null
                                && m_tab.getHeadline() != null
                                && !tapp.getHeadline().equalsIgnoreCase(m_tab.getHeadline())) ||
                        (tapp.getHeadline() == null
                                && m_tab.getHeadline() != null) ||
                        (tapp.getHeadline() != null
                                && m_tab.getHeadline() == null) ||
                        (tapp.getHintText() == null
                                && m_tab.getHintText() != null) ||
                        (tapp.getHintText() != null
                                && m_tab.getHintText() == null));
        if (noApiUpdateNecessary) {
            m_tab = tapp;

            if (getLifecycleActivity() != null)
                getLifecycleActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addHintTextHeader();
                    }
                });


        }
    }

    /**
     * will be called when the server Data changed
     */
    public void onServerData() {
        Log.v(TAG, "onServerData");

        // Returns early without an activity, an adapter, a tab, or a tab in TabManager for this
        // ID.
        if (getLifecycleActivity() == null || m_adapter == null)
            return;

        if (getLifecycleActivity() == null || m_tab == null)
            return;

        final Tab newTab = TabManager.getINSTANCE().getTapp(m_tab.getTappID());
        if (newTab == null)
            return;


        if (getLifecycleActivity() != null)
            getLifecycleActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {


                    //if new list invalide ->
                    if (!listValide(newTab)) {
                        m_tab = newTab;
                        if (getView() != null) {
                            initListView();
                            checkItems();
                        }
                    }

                    //check if relevant data changed
                    else {
                        // As in onTabChanged, a change of headline or hint between null and
                        // non-null is counted too.
                        boolean m_isTappDataChanged =
                                ((newTab.getHintText() != null
                                        && m_tab.getHintText() != null
                                        && !newTab.getHintText().equalsIgnoreCase(m_tab.getHintText())) ||
                                        (newTab.getIntroText() != null
                                                && m_tab.getIntroText() != null
                                                && !newTab.getIntroText().equalsIgnoreCase(m_tab.getIntroText())) ||
                                        (newTab.getHeadline() != null
                                                && m_tab.getHeadline() != null
                                                && !newTab.getHeadline().equalsIgnoreCase(m_tab.getHeadline())) ||
                                        ((newTab.getHeadline() == null) != (m_tab.getHeadline() == null)) ||
                                        ((newTab.getHintText() == null) != (m_tab.getHintText() == null)));

                        if (m_isTappDataChanged) {

                            m_tab = newTab;

                            addHintTextHeader();
                        }
                    }
                    // m_tab becomes newTab on every path, so later comparisons use the latest tab
                    // even when the header was not redrawn.
                    m_tab = newTab;
                }
            });


    }

    protected Tab getTab() {
        return m_tab;
    }

    protected void setAdapter(ArrayAdapter<T> adapter) {
        this.m_adapter = adapter;
    }

    protected ArrayAdapter<T> getAdapter() {
        return m_adapter;
    }

    //<editor-fold desc="Adapter and Item Definitons">

    /**
     * check if list is valide
     *
     * @return true if the current list is still valid for the given tab
     */
    protected abstract boolean listValide(Tab ov);

    /**
     * check items. Used if list is no longer valide
     */
    protected abstract void checkItems();

    /**
     * initializes the adapter
     */
    protected abstract void initializeAdapter();

    /**
     * return if the items are the same
     */
    protected abstract boolean isSameItem(T item1, T item2);

    /**
     * Load items in the background
     *
     * @return the loaded items
     */
    protected abstract ArrayList<T> getItems(int offset, int limit);

    /**
     * item clicks in list
     *
     * @return the intent to start, or null
     */
    protected abstract Intent onListItemClick(T clickedObject);

    /**
     * long click in list
     *
     * @return the intent to start, or null
     */
    protected abstract Intent onListItemLongClick(T clickedObject);
    //</editor-fold>

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header rows take the first positions, so their count is subtracted to get the adapter
        // index. With one header, list position 3 is adapter item 2. Clicks on the header are
        // ignored.
        if (position >= getListView().getHeaderViewsCount()) {
            clickItem(onListItemClick(m_adapter.getItem(position - getListView().getHeaderViewsCount())), view);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        // Example with one header and no footer: first visible 15, visible 6, total 21 gives
        // lastPosition 20, which equals 21 - 1. This loads 20 more items starting at offset 20.
        int lastPosition = firstVisibleItem + visibleItemCount - m_headerViewCount;

        if (lastPosition == totalItemCount - m_headerViewCount && !m_loadingMore && m_adapter != null) {
            loadMoreItems(lastPosition, m_listLoadingItemsLimit);
        }
    }

    /**
     * getItems runs off the UI thread through TaskExecutor, with offset and limit arriving as
     * params[0] and params[1]. Results are appended on the UI thread.
     */
    private void loadMoreItems(final int offset, final int limit) {
        Log.v(TAG, "loadMoreItems", new LogData().add("offset", offset).add("limit", limit));
        m_loadingMore = true;


        TaskExecutor.executeAsyncTask(new AsyncTask<Integer, Void, ArrayList<T>>() {


            @Override
            protected ArrayList<T> doInBackground(Integer... params) {
                m_loadingMore = true;

                return getItems(params[0], params[1]);

            }

            @Override
            protected void onPostExecute(ArrayList<T> ts) {
                if (ts != null && ts.size() > 0) {
                    // ArrayAdapter.addAll exists only from API 11. Older versions add the items
                    // one at a time.
                    if (android.os.Build.VERSION.SDK_INT >= 11) {
                        m_adapter.addAll(ts);
                    } else {
                        for (T t : ts)
                            m_adapter.add(t);
                    }
                    m_adapter.notifyDataSetChanged();
                }
                // Cleared even for a null or empty result, so the next scroll event at the end of
                // the list requests the same offset again.
                m_loadingMore = false;
            }
        }, offset, limit);

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returns true only when an item row was long-clicked, consuming the event. A long click
        // on the header returns false.
        Log.v(TAG, "onItemLongClick", new LogData().add("position", position).add("id", id));

        if (position >= getListView().getHeaderViewsCount()) {
            clickItem(onListItemLongClick(m_adapter.getItem(position - getListView().getHeaderViewsCount())), view);
            return true;
        }
        return false;
    }

    private void clickItem(Intent intentExtra, View view) {
        // A null intent from the subclass means no activity is started. From API 16 the activity
        // scales up from the clicked view's bounds.
        if (intentExtra != null) {

            if (android.os.Build.VERSION.SDK_INT >= 16) {
                ActivityOptions options = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                getLifecycleActivity().startActivity(intentExtra, options.toBundle());
            } else {
                getLifecycleActivity().startActivity(intentExtra);
            }
        }
    }

    @Override
    public int getFABMargin() {
        return 0;
    }
}
