package com.adobe.dpspubs.inspire.preflightview;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.proofing.ProofingService;
import com.adobe.dpspubs.inspire.utils.DpsActivity;
import com.adobe.dpspubs.inspire.utils.PreferencesService;
import com.adobe.dpspubs.inspire.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Hosts the projects fragment behind a side drawer that holds the profile row and the legal links.
 */
public class PreflightDrawerActivity extends DpsActivity {
    // Side drawer widgets
    private DrawerLayout _drawerLayout;
    private RecyclerView _drawerList;
    private ActionBarDrawerToggle _drawerToggle;
    private Toolbar _toolbar;
    private TextView _title;
    // Custom adapter
    private PreflightDrawerAdapter _drawerAdapter;
    // Options for the drawer
    private List<Pair<String, Uri>> _drawerOptions;

    // Preferences service to store extra's that will allow auto-navigate when user opens app
    @Inject
    PreferencesService _preferencesService;

    public PreflightDrawerActivity() {
        // Injecting in the constructor sets _preferencesService before onStart reads it. The
        // application graph must exist before this activity is created.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preflight_drawer);

        // Widgets of the drawer
        _drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        _drawerList = (RecyclerView) findViewById(R.id.left_drawer);

        // Adapter for the drawer
        // Legal contents of the drawer
        _drawerOptions = new ArrayList<>();
        // The order of these entries is the order of the menu rows, which start at adapter
        // position 1 because position 0 is the profile row.
        _drawerOptions.add(new Pair<String, Uri>(getResources()
                .getString(R.string.preflight_drawer_terms_of_use),
                UriUtils.stringToAndroidUri(getResources().getString(R.string.preflight_drawer_terms_of_use_url))));
        _drawerOptions.add(new Pair<String, Uri>(getResources()
                .getString(R.string.preflight_drawer_privacy_policy),
                UriUtils.stringToAndroidUri(getResources().getString(R.string.preflight_drawer_privacy_policy_url))));
        _drawerOptions.add(new Pair<String, Uri>(getResources()
                .getString(R.string.preflight_drawer_third_party_notices),
                UriUtils.stringToAndroidUri(getResources().getString(R.string.preflight_drawer_third_party_notices_url))));
        // The drawer's size does not depend on its contents, so RecyclerView can skip relayout
        // when the adapter changes.
        _drawerList.setHasFixedSize(true);

        // Use a linear layout manager for the entire drawer
        _drawerList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets the activity itself, because the profile row's click casts its context
        // to Activity.
        _drawerAdapter = new PreflightDrawerAdapter(_drawerOptions, PreflightDrawerActivity.this);
        _drawerList.setAdapter(_drawerAdapter);

        // Create the toolbar for the drawer
        _toolbar = (Toolbar) findViewById(R.id.drawer_toolbar);
        setSupportActionBar(_toolbar);
        // getSupportActionBar only returns the toolbar after setSupportActionBar above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        _title = (TextView) findViewById(R.id.drawer_title);
        _title.setText(R.string.preflight_my_projects);

        // Set up the toggle to open and close the drawer
        _drawerToggle = new ActionBarDrawerToggle(this, _drawerLayout, _toolbar, R.string.openDrawer, R.string.closeDrawer);
        _drawerToggle.setDrawerIndicatorEnabled(true);
        _drawerLayout.setDrawerListener(_drawerToggle);

        // Replace the frame layout with PreflightProjectsFragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        PreflightProjectsFragment preflightFragment = new PreflightProjectsFragment();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.preflight_fragment_container, preflightFragment, "projects_fragment_tag");
        transaction.commit();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A stored publication triggers auto-navigation to that collection. The stored orientation
        // is passed as-is and may be null.
        if (_preferencesService.getString("PreflightPublication") != null) {
            PreflightNavigator.goToCollectionActivity(
                    PreflightDrawerActivity.this,
                    _preferencesService.getString("PreflightPublication"),
                    _preferencesService.getString("PreflightOrientation")
            );
        }

        // Check if there is a cancelled auth. User will be redirected to log in during onStart
        if (!AdobeAuthManager.sharedAuthManager().isAuthenticated()) {
            // Detaching the adapter keeps the profile row, which reads the signed-in user's
            // profile, from binding while no user is authenticated.
            _drawerList.setAdapter(null);
            PreflightNavigator.goToLoginActivity(PreflightDrawerActivity.this);
        }

        // Proofing lets desktop tools find this device and ask for the signed-in account; it runs
        // while a signed-in user has the project list, and nothing else starts it.
        if (AdobeAuthManager.sharedAuthManager().isAuthenticated()) {
            startService(new Intent(this, ProofingService.class).setAction("dps.action.ENABLE_PROOFING"));
        }

        // Need to notify the adapter of any changes that occurred since onStart
        _drawerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        _drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle needs configuration changes to keep its drawer indicator in step.
        _drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Back closes the drawer if it is open
        if (_drawerLayout.isDrawerOpen(_drawerList)) {
            _drawerLayout.closeDrawer(_drawerList);
        } else {
            super.onBackPressed();
        }
    }
}
