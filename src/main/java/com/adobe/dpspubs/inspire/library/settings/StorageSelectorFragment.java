/*
 * Shows a dialog that lists the device's storage locations and saves the one the user picks as the
 * selected location. After the constructor injects the fields, refreshUi fetches the location list
 * on the background executor and hands it to the UI thread. There it replaces _locations and tells
 * _storageAdapter to redraw. The storage-changed signal calls refreshUi again while the fragment
 * exists, and onActivityCreated runs the first load. A click stores or clears the selected volume
 * id and capacity through StorageUtils, then closes the dialog.
 */
package com.adobe.dpspubs.inspire.library.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.utils.FileUtils;
import com.adobe.dpspubs.inspire.utils.PreferencesService;
import com.adobe.dpspubs.inspire.utils.StorageLocation;
import com.adobe.dpspubs.inspire.utils.StorageUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Objects;

import java.util.List;

import javax.inject.Inject;

public class StorageSelectorFragment extends DialogFragment implements AdapterView.OnItemClickListener
{
    /**
     * These are set by the application graph in the constructor, so they are ready before any
     * lifecycle callback runs.
     */
    @Inject BackgroundExecutor _executor;
    @Inject StorageUtils _storageUtils;
    @Inject FileUtils _fileUtils;
    @Inject PreferencesService _preferencesService;

    private List<StorageLocation> _locations;
    /**
     * The handler is kept in a final field so that onDestroy can remove the same instance that
     * onCreate added.
     */
    private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>()
    {
        @Override
        public void onDispatch(Void data)
        {
            refreshUi();
        }
    };

    public StorageSelectorFragment()
    {
        // Injecting in the constructor covers both construction paths, the code that creates the
        // fragment and the framework re-creating it.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Re-query the locations whenever storage changes, until onDestroy removes the handler.
        _storageUtils.getStorageChangedSignal().add(_storageChangedHandler);
    }

    @Override
    public void onDestroy()
    {
        // Removing the handler stops the signal from keeping this fragment alive and refreshing it
        // after destruction.
        _storageUtils.getStorageChangedSignal().remove(_storageChangedHandler);
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // This is the first load of the list. Until it completes, _locations is null and the
        // dialog shows no rows.
        refreshUi();
    }

    public Dialog onCreateDialog(final Bundle state)
    {
        // The inflated root is cast straight to ListView, so the storage_selector layout must have
        // a ListView as its root.
        ListView listView = (ListView) LayoutInflater.from(getActivity()).inflate(R.layout.storage_selector, null);
        listView.setAdapter(_storageAdapter);
        listView.setOnItemClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.storage_location_dialog_title);
        builder.setView(listView);

        final AlertDialog dialog = builder.create();
        // A touch outside the dialog cancels it without changing the stored selection.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
    {
        // Only enabled, that is writable, rows reach here, because isEnabled below turns off
        // clicks on the others.
        final StorageLocation location = (StorageLocation) _storageAdapter.getItem(position);

        // if the internal location is selected, clear the storage preference
        if (location.isInternal())
        {
            // Setting both values to null removes any external selection. The internal location is
            // then represented by the absence of a stored volume.
            _storageUtils.setSelectedLocationVolumeId(null);
            _storageUtils.setSelectedLocationCapacity(null);
        }
        else
        {
            _storageUtils.setSelectedLocationVolumeId(location.getVolumeId());
            // The capacity is stored together with the volume id, using the location's total
            // bytes.
            _storageUtils.setSelectedLocationCapacity(location.getTotalBytes());
        }

        // This variant dismisses even after the activity has saved its state, where a plain
        // dismiss would throw.
        dismissAllowingStateLoss();
    }

    /**
     * Reads _locations, which is assigned on the UI thread right before notifyDataSetChanged runs,
     * so the list learns of each new value together with the data change.
     */
    BaseAdapter _storageAdapter = new BaseAdapter()
    {
        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            ViewHolder holder;
            // A null view means there is nothing to recycle. A new row is inflated and its child
            // views are cached in a ViewHolder tag, so recycled rows skip findViewById.
            if (view == null)
            {
                view = LayoutInflater.from(getActivity()).inflate(
                        R.layout.simple_list_item_2_single_choice, parent, false);

                holder = new ViewHolder();
                holder.titleView = (TextView) view.findViewById(R.id.text1);
                holder.sizeView = (TextView) view.findViewById(R.id.text2);
                holder.radioButton = (RadioButton) view.findViewById(R.id.radio);
                view.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) view.getTag();
            }

            final StorageLocation location = (StorageLocation) getItem(position);

            if (location.isInternal())
            {
                holder.titleView.setText(R.string.storage_location_internal);
            }
            else
            {
                // The two parts of the pair returned by getReadableFileSize fill the two
                // placeholders of the external-location string.
                holder.titleView.setText(String.format(getResources().getString(R.string.storage_location_external),
                        _fileUtils.getReadableFileSize(location.getTotalBytes()).first,
                        _fileUtils.getReadableFileSize(location.getTotalBytes()).second));
            }

            // A location that can't be written is shown as removed and dimmed to 40% opacity.
            // isEnabled also blocks clicks on it.
            if (location.canWrite())
            {
                holder.sizeView.setText(String.format(getResources().getString(R.string.storage_location_free_space),
                        _fileUtils.getReadableFileSize(location.getFreeBytes()).first,
                        _fileUtils.getReadableFileSize(location.getFreeBytes()).second));
                view.setAlpha(1f);
            }
            else
            {
                holder.sizeView.setText(getResources().getString(R.string.storage_location_removed));
                view.setAlpha(0.4f);
            }

            // Objects.equal treats two nulls as equal. A location with a null volume id is
            // therefore checked when no volume id is stored.
            if (Objects.equal(location.getVolumeId(), _storageUtils.getSelectedLocationVolumeId()))
            {
                holder.radioButton.setChecked(true);
            }
            else
            {
                holder.radioButton.setChecked(false);
            }

            return view;
        }

        @Override
        public long getItemId(int position)
        {
            // The id is just the position, because locations carry no stable id of their own here.
            return position;
        }

        @Override
        public Object getItem(int position)
        {
            return _locations.get(position);
        }

        @Override
        public int getCount()
        {
            // A null list, before the first refresh lands, yields zero rows instead of a
            // NullPointerException.
            return _locations == null ? 0 : _locations.size();
        }

        @Override
        public boolean isEnabled(int position)
        {
            return ((StorageLocation) getItem(position)).canWrite();
        }
    };

    /**
     * getLocations runs on the executor, off the UI thread. Only the finished list is handed back
     * to the UI thread.
     */
    private void refreshUi()
    {
        _executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                final List<StorageLocation> locations = _storageUtils.getLocations();

                // When the fragment is no longer attached, getActivity can return null. In that
                // case the result is dropped.
                if (isAdded())
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            _locations = locations;
                            _storageAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    /**
     * Caches a row's three child views. getView stores it as the view's tag.
     */
    class ViewHolder
    {
        TextView titleView;
        TextView sizeView;
        RadioButton radioButton;
    }
}
