/*
 * Grid screen listing the user's master accounts, each followed by its publications or an
 * empty-state item. The constructor injects PreflightModel and ThreadUtils and snapshots the
 * model's account list. onCreateView inflates a swipe-to-refresh layout around a RecyclerView
 * whose grid gives single-span cells to one view type and full rows to the rest. While resumed,
 * the fragment listens on the model's account-refreshed signal. Each dispatch is moved to the UI
 * thread, where the account list is flattened into adapter items and a new adapter is installed.
 */
package com.adobe.dpspubs.inspire.preflightview;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.DimenRes;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.model.preflight.MasterAccount;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class PreflightProjectsFragment extends Fragment {
    @Inject
    PreflightModel _preflightModel;
    @Inject
    ThreadUtils _threadUtils;

    /**
     * Holds the most recent account list, first from the constructor and then from each refresh
     * dispatch; showProjectView reads it.
     */
    private List<MasterAccount> _accounts = null;

    private RecyclerView _projectsView = null;
    private RecyclerView.Adapter _projectsAdapter = null;
    private GridLayoutManager _projectsLayoutManager = null;
    private SwipeRefreshLayout _swipeRefreshLayout = null;

    public PreflightProjectsFragment()
    {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        // Must follow inject, because _preflightModel is null until the graph fills it.
        _accounts = _preflightModel.getAccounts();
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Column count comes from a resource; with 3, type-1 items sit three per row while account
        // headers and error items span all 3.
        final int columns = getResources().getInteger(R.integer.preflight_projects_columns);

        _swipeRefreshLayout = (SwipeRefreshLayout)inflater.inflate(R.layout.projects_screen, container, false);

        _swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                _preflightModel.refreshAccounts();
            }
        });

        _projectsView = (RecyclerView)_swipeRefreshLayout.findViewById(R.id.projects_view);

        _projectsLayoutManager = new GridLayoutManager(getActivity(), columns);
        GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // view type 1 takes a single span; every other type fills the whole row
                int spanSize = columns;
                switch(_projectsAdapter.getItemViewType(position)) {
                    case 1:
                        spanSize = 1;
                        break;
                }

                return spanSize;
            }
        };
        // Caching span indexes saves recomputing them for every position during layout.
        spanSizeLookup.setSpanIndexCacheEnabled(true);
        _projectsLayoutManager.setSpanSizeLookup(spanSizeLookup);
        _projectsView.setLayoutManager(_projectsLayoutManager);

        // The pixel size of R.dimen.item_offsets is applied around every item.
        _projectsView.addItemDecoration(new ItemOffsetDecoration(getActivity(), R.dimen.item_offsets));


        // The list is built here only if accounts were already loaded at construction; otherwise
        // it first appears when the refresh signal fires.
        if (_accounts!=null && !_accounts.isEmpty()){
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProjectView();
                }
            });

        }
        return _swipeRefreshLayout;
    }

    /**
     * A refresh is requested only for a signed-in user; the pull-to-refresh gesture calls
     * refreshAccounts without that check.
     */
    @Override public void onResume() {
        super.onResume();
        if (AdobeAuthManager.sharedAuthManager().isAuthenticated()) {
            _preflightModel.refreshAccounts();
        }
        // Added here and removed in onPause, so refresh results are handled only while the
        // fragment is resumed.
        _preflightModel.getAccountListRefreshedSignal().add(_accountListRefreshedHandler);
    }

    @Override public void onPause() {
        super.onPause();
        _preflightModel.getAccountListRefreshedSignal().remove(_accountListRefreshedHandler);
    }

    /**
     * Dispatches may come from any thread, so all view work is posted to the UI thread, and the
     * refresh spinner is stopped after the list is rebuilt.
     */
    private Signal.Handler<List<MasterAccount>> _accountListRefreshedHandler = new Signal.Handler<List<MasterAccount>>() {
        @Override public void onDispatch(final List<MasterAccount> data) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _accounts = data;
                    showProjectView();
                    _swipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    };


    /**
     * Flattens accounts into one item list. For account A with publications p1 and p2 and account
     * B with none, the list is [A, p1, p2, B, NoProjectsError]. A null or empty account list
     * yields only [NoAccountsError].
     */
    private void showProjectView() {
        List<Object> items = new ArrayList<Object>();

        if (_accounts!=null && !_accounts.isEmpty()){
            for (MasterAccount a: _accounts) {
                items.add(a);
                if (a.getPublications().isEmpty()){
                    items.add(new PreflightProjectsAdapter.NoProjectsError());
                }
                else{
                    items.addAll(a.getPublications());
                }
            }
        }
        else {
            items.add(new PreflightProjectsAdapter.NoAccountsError());
        }

        // The first call attaches an adapter. Later calls replace it through swapAdapter with
        // false, which leaves the current item views in place instead of recycling them all first.
        if (_projectsAdapter == null) {
            _projectsAdapter = new PreflightProjectsAdapter(getActivity(), items);
            _projectsView.setAdapter(_projectsAdapter);
        }
        else {
            _projectsAdapter = new PreflightProjectsAdapter(getActivity(), items);
            _projectsView.swapAdapter(_projectsAdapter, false);
        }
    }


    /**
     * Adds the same pixel margin on every side of each grid item.
     */
    private static class ItemOffsetDecoration extends RecyclerView.ItemDecoration {
        private int mItemOffset;

        public ItemOffsetDecoration(int itemOffset) {
            mItemOffset = itemOffset;
        }

        public ItemOffsetDecoration(Context context, @DimenRes int itemOffsetId) {
            this(context.getResources().getDimensionPixelSize(itemOffsetId));
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Overwrites the default zero offsets. Neighbouring items are therefore separated by
            // twice the offset, for example 16 px for an 8 px dimension.
            outRect.set(mItemOffset, mItemOffset, mItemOffset, mItemOffset);
        }
    }
}
