package com.Renrivo.android.slitte;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.OnLoggedOutEvent;
import com.Renrivo.android.slitte.events.OnSelectTapEvent;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.manager.ActionBarManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.call.ChaynsUIActionFactory;
import com.Renrivo.android.slitte.widgets.CustomToolbar;
import com.github.penfeizhou.animation.apng.APNGDrawable;
import com.github.penfeizhou.animation.loader.AssetStreamLoader;
import com.squareup.otto.Subscribe;
import com.renrivo.javaLogger.Log;
import com.renrivo.loggerInterface.LogData;

import java.util.ArrayList;

/**
 * Hosts one NewURLFragment for the tab read from the launch intent. The activity closes on a tab
 * selection event, on logout, on a toolbar tap or on the home button.
 */
public class ChaynsIDActivity extends BaseFragmentWebActivity
{
    private static final String TAG = ChaynsIDActivity.class.getName();

    public static final String  INTENT_EXTRA_TAPP       = "INTENT_EXTRA_TAPP";
    public static final String  INTENT_EXTRA_ICON       = "INTENT_EXTRA_ICON";


    private TextView chaynsLogo;
    private TextView tvMenuHeaderUserName;

    private Tab tab;


    private ActionBarManager m_actionBarManager;

    private CustomToolbar tbChaynsID;

    private Object eventBusObject;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chaynsid);

        // ActionBarManager hinzufügen
        m_actionBarManager = new ActionBarManager(this, false,false);

        Bundle args = new Bundle();
        // This local shadows the field. handleIntent sets the field too, so both refer to the same
        // tab after this block.
        Tab tab = null;
        if (getIntent() != null )
        {
            tab = handleIntent(getIntent());
            if (tab != null)
            {
                // Load-on-first-show is set before the tab is put into the fragment arguments
                // under "TAB_ARGS_PARCEL".
                tab.setLoadOnFirstShow(true);
                args.putParcelable("TAB_ARGS_PARCEL", tab);
            }
        }


        // Without a tapp extra or an external URL there is nothing to show, so the activity closes
        // before any view is set up.
        if (tab == null)
        {
            finish();
            return;
        }


        tbChaynsID = findViewById(R.id.tbChaynsID);
        TextView tvToolbarTitle = tbChaynsID.findViewById(R.id.tvToolbarTitle);
        tbChaynsID.setCustomTitle(tvToolbarTitle);
        // The toolbar always shows the back label; setTitle below is overridden to keep it.
        tbChaynsID.setTitle(getResources().getString(R.string.STR_BACK));
        chaynsLogo = tbChaynsID.findViewById(R.id.itvChaynsIDKeyLoggedIn);
        chaynsLogo.setTextColor(ColorManager.getINSTANCE().getChaynsIDText());
        tvMenuHeaderUserName = tbChaynsID.findViewById(R.id.tvMenuHeaderUserName);
        tvMenuHeaderUserName.setTextColor(ColorManager.getINSTANCE().getChaynsIDText());
        setSupportActionBar(tbChaynsID);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Webview
        m_urlFragment = (NewURLFragment) NewURLFragment.instantiate(SlitteApp.Companion.getAppContext(), NewURLFragment.class.getName(), args);

        // add to subview
        getSupportFragmentManager().beginTransaction().add(R.id.llFragmentContainer, m_urlFragment).commit();

        rlWaitCursor = findViewById(R.id.rlWaitCursor);

        pbSlitteActivity = findViewById(R.id.pbSlitteActivity);
        // An APNG from the assets serves as the indeterminate wait animation.
        APNGDrawable drawable = new APNGDrawable(new AssetStreamLoader(this, "endless_white.png"));
        pbSlitteActivity.setIndeterminateDrawable(drawable);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this,R.color.fully_transparent)));

        // The subscribers live in their own object so the bus sees only these two handlers.
        // runOnUiThread makes finish run on the UI thread whichever thread posts the event.
        eventBusObject = new Object()
        {
            @Subscribe
            public void onSelectTapEvent(OnSelectTapEvent event)
            {
                runOnUiThread(ChaynsIDActivity.this::finish);
            }

            @Subscribe
            public void onLoggedOutEvent(OnLoggedOutEvent event)
            {
                runOnUiThread(ChaynsIDActivity.this::finish);
            }
        };

        // Tapping anywhere on the toolbar closes the activity, the same as the home button.
        tbChaynsID.setOnClickListener(v -> finish());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /** Override um zu verhindern, dass ein anderer Titel gesetzt wird */
    @Override
    public void setTitle(CharSequence title)
    {
        tbChaynsID.setTitle(getResources().getString(R.string.STR_BACK));
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        Log.v(TAG, "onNewIntent");
        super.onNewIntent(intent);
        // The returned tab is ignored here. handleIntent still replaces the tab field that onStop
        // reads, while the fragment keeps the tab it got in onCreate.
        handleIntent(intent);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        EventBus.getInstance().register(eventBusObject);


        m_actionBarManager.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        EventBus.getInstance().unregister(eventBusObject);
        m_actionBarManager.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (tab != null)
        {
            int tappID = tab.getTappID();
            if (tappID != 0)
                Log.v(TAG, "onStop", new LogData().add("currentTappId", tappID));
            // The timestamp is recorded for every tab; a tappID of 0 only skips the log line.
            TabManager.getINSTANCE().setCurrentTappSelected(System.currentTimeMillis());
        }

        // Otto throws when an object that is not registered is unregistered, so that case is
        // caught.
        try
        {
            EventBus.getInstance().unregister(eventBusObject);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //<editor-fold desc="ActivityForResult">

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        Log.v(TAG, "onActivityResult", new LogData()
                                                    .add("requestCode", requestCode)
                                                    .add("resultCode", resultCode)
        );
        super.onActivityResult(requestCode, resultCode, intent);

        // The string result of an internal URL is passed to the web view, but only while fragment
        // and web view exist.
        if (requestCode == ChaynsUIActionFactory.INTERNAL_URL_CLOSE_RESULT && intent != null)
        {
            String resultObject = intent.getExtras().getString("BUNDLE_RESULT_OBJECT");

            if (m_urlFragment != null && m_urlFragment.getWebView() != null)
                m_urlFragment.getWebView().closeInternalFired(resultObject);
        }

        // Speech recognition result: the list of matches on RESULT_OK, otherwise null, so the web
        // side gets an answer either way.
        if (requestCode == 684)
        {
            if (resultCode == RESULT_OK && intent != null)
            {
                ArrayList<String> matches = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (m_urlFragment != null && m_urlFragment.getWebView() != null)
                    m_urlFragment.getWebView().fireSpeechToTextCallback(matches);
            }
            else
            {
                // we send back null
                if (m_urlFragment != null && m_urlFragment.getWebView() != null)
                    m_urlFragment.getWebView().fireSpeechToTextCallback(null);
            }
        }
    }
    //</editor-fold>

    /**
     * Liest den Tab aus dem Intent
     * @param intent
     */
    private Tab handleIntent(Intent intent)
    {
        // Precedence: an external URL extra replaces any tapp extra with a new Tab, and the icon
        // extra applies to whichever tab results. The result, possibly null, is also stored in the
        // field.
        Log.v(TAG, "handleIntent");

        Tab tab = null;

        if (intent.hasExtra(INTENT_EXTRA_TAPP))
        {
            tab = intent.getParcelableExtra(INTENT_EXTRA_TAPP);
        }

        // When called from onCreate this runs before setSupportActionBar, so the action bar may
        // still be null and the title extra is then skipped.
        if (intent.hasExtra("INTENT_EXTRA_TITLE") && getSupportActionBar() != null)
        {
            getSupportActionBar().setTitle(intent.getStringExtra("INTENT_EXTRA_TITLE"));
        }

        if (intent.hasExtra("INTENT_EXTRA_URL_EXTERN"))
        {
            tab = new Tab();
            tab.setUrl(intent.getStringExtra("INTENT_EXTRA_URL_EXTERN"));
        }

        if (tab != null && intent.hasExtra(INTENT_EXTRA_ICON))
        {
            tab.setIcon(intent.getStringExtra(INTENT_EXTRA_ICON));
        }

        this.tab = tab;

        return tab;
    }

    public void recalculateViews() {

    }

}
