/*
 * Hosts InAppBrowserFragment under a toolbar and swaps in a fresh fragment whenever a new link
 * arrives, so the fragment always reads the current intent's extras. Injection happens in the
 * constructor, before onCreate, through the application's Dagger graph.
 */
package com.adobe.dpspubs.inspire;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.adobe.dpspubs.inspire.utils.DpsActivity;
import com.adobe.dpspubs.inspire.webview.InAppBrowserFragment;

/**
 * Shows a web page inside the app (started by UriUtils.handleUri). The InAppBrowserFragment reads
 * the page from this activity's intent extras: "url", and "articleId" or "dynamicBannerId" and
 * "sharedResourceIds" for the content that holds the link.
 */
public class InAppBrowserActivity extends DpsActivity
{
    public InAppBrowserActivity()
    {
        // Runs at construction, so MainApplication.onCreate must already have built the graph;
        // Android creates the Application before any activity.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_browser);

        // The fragment puts its back, forward, reload and open outside buttons in this action bar.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // After a restart the fragment manager brings back the fragment it had.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.in_app_browser_container, new InAppBrowserFragment())
                    .commit();
        }
    }

    /**
     * UriUtils brings a running browser to the front for the next link; it then shows that link.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Without this, getIntent would still return the first intent and the new fragment would
        // load the old link again.
        setIntent(intent);
        // replace, not add, so the previous page's fragment is removed rather than left stacked
        // under the new one.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.in_app_browser_container, new InAppBrowserFragment())
                .commit();
    }
}
