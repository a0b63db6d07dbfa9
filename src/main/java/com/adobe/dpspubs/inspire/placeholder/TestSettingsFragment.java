/*
 * Debug settings screen that shows one row per CheckboxSetting constant, each with a label and a
 * checkbox bound to a boolean preference of the same name. The constructor injects
 * PreferencesService through the application graph before any view exists. onCreateView builds a
 * full-screen ListView once and reuses it on later calls. DownloadListAdapter reads each row's
 * checked state from the service and writes it back as soon as the box is toggled.
 */
package com.adobe.dpspubs.inspire.placeholder;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.utils.PreferencesService;

import javax.inject.Inject;

public class TestSettingsFragment extends Fragment {
    @Inject
    PreferencesService _preferencesService;

    /**
     * Cached across onCreateView calls so the list and its adapter are built only once per
     * fragment instance.
     */
    private ListView _view = null;
    private DownloadListAdapter _adapter = null;

    /**
     * inject fills _preferencesService here, which the adapter's getView depends on.
     */
    public TestSettingsFragment() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A reused view may still be attached to its old container; Android throws if a view with
        // a parent is added elsewhere, so it is detached first.
        if(_view != null) {
            if(_view.getParent() instanceof ViewGroup) {
                ((ViewGroup)_view.getParent()).removeView(_view);
            }
            return _view;
        }
        _adapter = new DownloadListAdapter();
        _view = new ListView(getActivity().getApplicationContext());
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _view.setLayoutParams(lp);
        _view.setAdapter(_adapter);
        _view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            }
        });

        return _view;
    }

    public class DownloadListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Row count equals the number of enum constants, five here, in declaration order.
            return CheckboxSetting.values().length;
        }

        @Override
        public CheckboxSetting getItem(int position) {
            return CheckboxSetting.values()[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();

            final CheckboxSetting setting = getItem(position);

            // <LinearLayout style="horizontal">
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            AbsListView.LayoutParams llp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            layout.setLayoutParams(llp);

            // <TextView>
            TextView view = new TextView(context);
            // Zero width with weight 1 lets the label take all space the checkbox does not need,
            // pushing the checkbox to the right edge.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            layout.addView(view, lp);
            if(setting != null) {
                view.setText(setting.name);

                // <Checkbox>
                CheckBox checkbox = new CheckBox(context);
                // The preference key is the setting's string name with default false; for
                // ENABLE_PEEKABOO_VIEW the key "EnablePeekabooView" starts unchecked if never set,
                // and the null check avoids unboxing a null Boolean.
                Boolean enabled = _preferencesService.getBoolean(setting.name, false);
                checkbox.setChecked(enabled != null && enabled);

                LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layout.addView(checkbox, lp1);
                // A focusable child inside a list row keeps the ListView from delivering row
                // clicks, so focus is turned off.
                checkbox.setFocusable(false);
                checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Written on every toggle under the same key that was read, so the stored
                        // value tracks the box without a save step.
                        _preferencesService.setBoolean(setting.name, isChecked);
                    }
                });
                // </Checkbox>
            }

            // Text size is in scaled pixels; the 20 of vertical padding is in raw pixels.
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            view.setPadding(0, 20, 0, 20);
            // </TextView>
            // </LinearLayout>

            return layout;
        }
    }

    /**
     * Constant order sets row order; adding a constant adds a row and a new preference key taken
     * from its name string.
     */
    private enum CheckboxSetting {
        FILL_SCREEN("EnableArticleFillScreen"),
        SKIP_COLLECTION_BROWSE_PAGE("SkipCollectionBrowsePage"),
        ENABLE_TILE_DOWNLOAD_UI("EnableTileDownloadUi"),
        ENABLE_PEEKABOO_VIEW("EnablePeekabooView"),
        ENABLE_EXPLICIT_DOWNLOAD("EnableExplicitDownload");

        public final String name;

     CheckboxSetting(String name) {
            this.name = name;
        }
    }
}
