/*
 * A LinearLayout that hosts the drawer's vertical RecyclerView and wires it to a DrawerAdapter
 * built from injected services. The constructor injects the services from the application graph,
 * but the list is only found and configured in init, which must run after the child with id
 * drawer_list exists. Later calls reach the adapter through getDrawerAdapter, which returns null
 * until init has set _list. The view can also skip layout passes on request, and it saves and
 * restores scroll state through its layout manager.
 */
package com.adobe.dpspubs.inspire.collectionview.drawer;

import android.content.Context;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.auth.AuthenticationModel;
import com.adobe.dpspubs.inspire.chrome.ChromeCustomization;
import com.adobe.dpspubs.inspire.collectionview.CollectionContext;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

public class DrawerView extends LinearLayout
{
    /**
     * When true, onLayout skips the LinearLayout pass so children keep their current positions.
     */
    private boolean _suppressLayout = false;
    /**
     * Kept so init can hand the construction context to DrawerAdapter.
     */
    private Context _context;

    @Inject SettingsService _settingsService;
    @Inject ThreadUtils _threadUtils;
    @Inject BackgroundExecutor _executor;
    @Inject SignalFactory _signalFactory;
    @Inject AuthenticationModel _authModel;
    @Inject ChromeCustomization _chromeCustomization;

    LinearLayoutManager _layoutManager;
    RecyclerView _list;

    public DrawerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        _context = context;
        // Injecting here means every service field is set before init builds the adapter from
        // them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    public void init()
    {
        DpsLog.v(DpsLogCategory.DRAWER, "DrawerView@%x init", this.hashCode());

        // If the list child is not present yet this returns null and the next call to
        // setLayoutManager throws a NullPointerException.
        _list = (RecyclerView)findViewById(R.id.drawer_list);

        _layoutManager = new LinearLayoutManager(getContext());
        _layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        _list.setLayoutManager(_layoutManager);

        // The adapter receives the services from this view, so it shares the instances the
        // application graph injected.
        DrawerAdapter adapter = new DrawerAdapter(_context, _threadUtils, _signalFactory, _authModel, _settingsService, _executor, _chromeCustomization);
        _list.setAdapter(adapter);
    }

    public void setCollectionContext(CollectionContext collectionContext)
    {
        // Before init there is no adapter, so the context is dropped and only logged instead of
        // throwing.
        if (getDrawerAdapter() != null)
        {
            getDrawerAdapter().setCollectionContext(collectionContext);
        }
        else
        {
            DpsLog.wtf(DpsLogCategory.DRAWER, "DrawerView.setCollectionContext called before drawerView was initialized.");
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        if (!_suppressLayout)
        {
            super.onLayout(changed, l, t, r, b);
        }
    }

    public void scrollToSelectedItem()
    {
        if (this.getDrawerAdapter() != null)
        {
            int selectedIndex = this.getDrawerAdapter().getSelectedIndex();
            // The code treats -1 as no selection, in which case nothing scrolls.
            if (selectedIndex != -1)
            {
                DpsLog.v(DpsLogCategory.DRAWER, "DrawerView@%x >>> scrollToSelectedIndex %d", this.hashCode(), selectedIndex);
                // Only a selected item outside the fully visible range triggers a scroll; one
                // already visible is left alone.
                int firstIndex = _layoutManager.findFirstCompletelyVisibleItemPosition();
                int lastIndex = _layoutManager.findLastCompletelyVisibleItemPosition();
                // Scroll so the selected item ends up roughly in the middle of the visible range.
                if (selectedIndex < firstIndex)
                {
                    // With first 10, last 18 and selection 3, the target is 3 - 4 = -1, clamped to
                    // 0.
                    selectedIndex = Math.max(selectedIndex - ((lastIndex - firstIndex) / 2), 0);
                    _layoutManager.scrollToPosition(selectedIndex);
                }
                else if (selectedIndex > lastIndex)
                {
                    // With first 10, last 18 and selection 30, the target is 30 + 4 = 34, which
                    // the next line clamps to the last adapter position.
                    selectedIndex = selectedIndex + ((lastIndex - firstIndex) / 2);
                    selectedIndex = Math.min(selectedIndex, this.getDrawerAdapter().getItemCount() - 1);
                    _layoutManager.scrollToPosition(selectedIndex);
                }
            }
        }
    }

    public DrawerAdapter getDrawerAdapter()
    {
        // Casts whatever adapter the list holds, which init sets to a DrawerAdapter.
        return _list != null ? (DrawerAdapter) _list.getAdapter() : null;
    }

    public void setSuppressLayout(boolean suppressLayout)
    {
        DpsLog.v(DpsLogCategory.DRAWER, "DrawerView@%x suppressLayout=%s", this.hashCode(), suppressLayout);

        _suppressLayout = suppressLayout;
    }


    //-----------------------------------------------------------------------------------------
    // State Management
    //-----------------------------------------------------------------------------------------

    public Parcelable getDrawerState()
    {
        // Requires init to have run, since _layoutManager is null until then.
        return _layoutManager.onSaveInstanceState();
    }

    public void setDrawerState(Parcelable drawerState)
    {
        // The layout manager applies the restored scroll position on its next layout.
        _layoutManager.onRestoreInstanceState(drawerState);
    }
}
