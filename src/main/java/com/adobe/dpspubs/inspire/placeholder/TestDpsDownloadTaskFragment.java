/*
 * Shows a debug list of fixed sample downloads and lets the user start, pause, resume and cancel
 * each one through the injected download manager. The list adapter builds one row per enum
 * constant, and each row's button handlers drive an idle, downloading and paused state machine
 * kept on the constant itself. Each started task is stored in a concurrent map from task to
 * sample, so the shared response callback can find the row an event belongs to. Every callback
 * passes its widget changes to the UI thread. Completed, cancelled or failed tasks are removed
 * from the map, and their sample returns to idle.
 */
package com.adobe.dpspubs.inspire.placeholder;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.downloadmanager.DpsDownloadManager;
import com.adobe.dpspubs.inspire.downloadmanager.DpsDownloadTask;
import com.adobe.dpspubs.inspire.downloadmanager.DpsDownloadTaskStatus;
import com.adobe.dpspubs.inspire.downloadmanager.IDpsDownloadTaskResponse;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import java.io.File;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

/**
 * <p>This fragment allows to test the download manager.</p>
 * 
 */
public class TestDpsDownloadTaskFragment extends Fragment
{
    /**
     * The Download button cycles IDLE to DOWNLOADING to PAUSED and back to DOWNLOADING; Cancel and
     * the succeeded, cancelled and failed events return a sample to IDLE.
     */
    private enum DownloadState {
        IDLE,
        DOWNLOADING,
        PAUSED
    }

    /**
     * Each constant holds a display name, a source URL, a temporary path and a destination path.
     * Enum constants are single shared instances, so the mutable fields below are shared by every
     * instance of this fragment and outlive any one list view. Download_11 and Download_12 carry
     * the same name, source and paths as Download_2.
     */
    private enum SampleDownload {
        Download_1("Download_1_50M",   "http://download.thinkbroadband.com/50MB.zip",      "/storage/emulated/0/TestDpsDownloadTask/temp/Download_1_50M.zip", "/storage/emulated/0/TestDpsDownloadTask/Download_1_50M.zip"),
        Download_2("Download_2_20M",   "http://download.thinkbroadband.com/20MB.zip",      "/storage/emulated/0/TestDpsDownloadTask/temp/Download_2_20M.zip", "/storage/emulated/0/TestDpsDownloadTask/Download_2_20M.zip"),
        Download_3("Download_3_50M",   "http://download.thinkbroadband.com/50MB.zip",      "/storage/emulated/0/TestDpsDownloadTask/temp/Download_3_50M.zip", "/storage/emulated/0/TestDpsDownloadTask/Download_3_50M.zip"),
        Download_4("Download_4_10M",   "http://download.thinkbroadband.com/10MB.zip",      "/storage/emulated/0/TestDpsDownloadTask/temp/Download_4_10M.zip", "/storage/emulated/0/TestDpsDownloadTask/Download_4_10M.zip"),
        Download_5("Download_5_20M",   "http://download.thinkbroadband.com/20MB.zip",      "/storage/emulated/0/TestDpsDownloadTask/temp/Download_5_20M.zip", "/storage/emulated/0/TestDpsDownloadTask/Download_5_20M.zip"),
        Download_6("Download_6_5M",	   "http://download.thinkbroadband.com/5MB.zip",       "/storage/emulated/0/TestDpsDownloadTask/temp/Download_6_5M.zip", "/storage/emulated/0/TestDpsDownloadTask/Download_6_5M.zip"),
        Download_7("Download_7_5M",    "http://download.thinkbroadband.com/5MB.zip",       "/storage/emulated/0/TestDpsDownloadTask/temp/Download_7_5M.zip", "/storage/emulated/0/TestDpsDownloadTask/Download_7_5M.zip"),
        Download_8("Download_8_10M",   "http://download.thinkbroadband.com/10MB.zip",      "/storage/emulated/0/TestDpsDownloadTask/temp/Download_8_10M.zip", "/storage/emulated/0/TestDpsDownloadTask/Download_8_10M.zip"),
        Download_9("Download_9_10M",   "http://download.thinkbroadband.com/10MB.zip",      "/storage/emulated/0/TestDpsDownloadTask/temp/Download_9_10M.zip", "/storage/emulated/0/TestDpsDownloadTask/Download_9_10M.zip"),
        Download_10("Download_10_5M",  "http://download.thinkbroadband.com/5MB.zip",       "/storage/emulated/0/TestDpsDownloadTask/temp/Download_10_5M.zip", "/storage/emulated/0/TestDpsDownloadTask/Download_10_5M.zip"),

        Download_11("Download_2_20M",   "http://download.thinkbroadband.com/20MB.zip",      "/storage/emulated/0/TestDpsDownloadTask/temp/Download_2_20M.zip", "/storage/emulated/0/TestDpsDownloadTask/Download_2_20M.zip"),
        Download_12("Download_2_20M",   "http://download.thinkbroadband.com/20MB.zip",      "/storage/emulated/0/TestDpsDownloadTask/temp/Download_2_20M.zip", "/storage/emulated/0/TestDpsDownloadTask/Download_2_20M.zip");

        /**
         * Widgets of the row most recently built for this sample; each new row overwrites them,
         * and the callbacks update whichever widgets are stored here.
         */
        public Button downloadButton = null;
        public Button cancelButton = null;
        public TextView textView = null;
        public DownloadState state = DownloadState.IDLE;
        /**
         * Null while idle; set when a download is created and cleared again when the task
         * finishes, is cancelled or fails.
         */
        public DpsDownloadTask task = null;
        public final String name;
        public final String from;
        public final String temp;
        public final String to;

        /**
         * 
         * Constructor for a SampleDownload
         * @param name download name
         * @param from URL
         * @param temp temporary file
         * @param to destination file
         */
        SampleDownload(String name, String from, String temp, String to) {
            this.name = name;
            this.from = from;
            this.temp = temp;
            this.to = to;
        }
    }

    // Injected Fields:
    @Inject ThreadUtils _threadUtils;
    /**
     * Both injected fields are filled by the constructor, before any view, click or callback can
     * use them.
     */
    @Inject DpsDownloadManager _downloadManager;

    /**
     * Kept across onCreateView calls, so the same ListView and adapter are returned each time
     * instead of being rebuilt.
     */
    private ListView _view = null;
    private DownloadListAdapter _adapter = null;

    // This field links DpsDownloadTasks to the Downloads associated with it.
    private Map<DpsDownloadTask, SampleDownload> _downloadTaskMap = new ConcurrentHashMap<DpsDownloadTask, SampleDownload>();

    /**
     * Constructor
     */
    public TestDpsDownloadTaskFragment()
    {
        // Injects through the application graph here so that the fields exist as soon as the
        // fragment is constructed.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /* 
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ListView view = null;
        // A view can have only one parent, and adding a view that already has one throws
        // IllegalStateException, so a reused list is detached from its old container first.
        if (null != _view) {
            // We've previously created _view, so now we just need to unhook it from whatever
            // container it is currently in.
            if (_view.getParent() instanceof ViewGroup) {
                ((ViewGroup)_view.getParent()).removeView(_view);
            }
            view = _view;
        } else {
            // _view has not yet been created, so we need to create it.
            _adapter = new DownloadListAdapter();
            // Built with the application context, so the list keeps no reference to the activity
            // it was first shown in.
            _view = new ListView(getActivity().getApplicationContext());
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            _view.setLayoutParams(lp);
            _view.setAdapter(_adapter);
            view = _view;
        }
        return view;
    }

    /**
     * List adapter for the downloads.
     *
     */
    public class DownloadListAdapter extends BaseAdapter
    {
        @Override
        public int getCount() {
            // One row per constant, 12 in all.
            return SampleDownload.values().length;
        }

        @Override
        public SampleDownload getItem(int position) {
            return SampleDownload.values()[position];
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so ids cannot be used to tell rows apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored, so every call builds a new row and a new pair of buttons.
            Context context = parent.getContext();

            LinearLayout cellLayout = new LinearLayout(context);
            cellLayout.setOrientation(LinearLayout.HORIZONTAL);
            LayoutParams llp = new AbsListView.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            cellLayout.setLayoutParams(llp);

            final TextView view = new TextView(context);
            // Width 0 with weight 1 lets the label take whatever width the two buttons leave.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            cellLayout.addView(view, lp);

            final SampleDownload download = getItem(position);

            if (null != download) {
                view.setText(download.name);

                final Button downloadButton = new Button(context);
                downloadButton.setText("Download");
                lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                cellLayout.addView(downloadButton, lp);
                // Buttons inside a ListView row take focus by default and then block clicks on the
                // row itself, so focus is turned off.
                downloadButton.setFocusable(false);
                downloadButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // The state is moved to DOWNLOADING before the task is created; if any
                        // step throws, it is set back to IDLE and the label shows "(failed)".
                        if (download.state == DownloadState.IDLE) {
                            download.state = DownloadState.DOWNLOADING;
                            downloadButton.setText("Pause");
                            try {
                                URL from = new URL(download.from);
                                File temp = new File(download.temp);
                                File to = new File(download.to);
                                download.task = _downloadManager.createDownload(from, temp, to, null, null, _response);
                                download.task.start();
                                // The mapping is what lets the response callbacks find this sample
                                // from the task they receive.
                                _downloadTaskMap.put(download.task, download);
                            }
                            catch (Exception ignored) {
                                download.state = DownloadState.IDLE;
                                downloadButton.setText("Download");
                                download.task = null;
                                view.setText(download.name + "(failed)");
                            }
                        } else if (download.state == DownloadState.DOWNLOADING) {
                            // Pause
                            download.state = DownloadState.PAUSED;
                            downloadButton.setText("Resume");
                            // Pause and resume only flip the state and label when no task exists.
                            if (download.task != null) {
                                download.task.pause();
                            }
                        } else if (download.state == DownloadState.PAUSED) {
                            // Resume
                            download.state = DownloadState.DOWNLOADING;
                            downloadButton.setText("Pause");
                            if (download.task != null) {
                                download.task.resume();
                            }
                        }
                    }
                });

                final Button cancelButton = new Button(context);
                cancelButton.setText("Cancel");
                lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                cellLayout.addView(cancelButton, lp);
                cancelButton.setFocusable(false);
                cancelButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // Cancel resets the state and label at once, from any state; the map entry
                        // and task reference are cleared later by onTaskDone when the task reports
                        // CANCELLED.
                        download.state = DownloadState.IDLE;
                        downloadButton.setText("Download");
                        if (download.task != null) {
                            download.task.cancel();
                        }
                    }
                });

                // Stored so that the response callbacks can relabel this row.
                download.downloadButton = downloadButton;
                download.cancelButton = cancelButton;
                download.textView = view;
            }
            // Size is in scaled pixels, while setPadding takes raw pixels (20 above and below).
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            view.setPadding(0, 20, 0, 20);

            return cellLayout;
        }
    }

    // Callback that shows the state of each download task in its list row.
    private final IDpsDownloadTaskResponse _response = new IDpsDownloadTaskResponse()
    {
        @Override
        public void onTaskStarted(final DpsDownloadTask downloadTask) {
            // Tasks not yet in the map get null here, and their event is ignored.
            final SampleDownload download = _downloadTaskMap.get(downloadTask);
            if (null != download) {
                // The label change is passed to _threadUtils.runOnUiThread rather than made on the
                // calling thread.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String desc = download.name + "(started)";
                        download.textView.setText(desc);
                    }});
            }
        }
        /*
         * Shows the bytes received so far against the expected total.
         * @param downloadTask 
         * @param bytesReceived bytes received till now
         * @param bytesEstimatedExpected estimated expected bytes
         */
        @Override
        public void onTaskProgress(DpsDownloadTask downloadTask, final long bytesReceived, final long bytesEstimatedExpected) {
            final SampleDownload download = _downloadTaskMap.get(downloadTask);
            if (null != download) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Shows raw byte counts without scaling, e.g. 1048576 of 5242880 bytes
                        // gives "Download_6_5M(1048576/5242880)".
                        String desc = download.name + "(" + bytesReceived + "/" + bytesEstimatedExpected + ")";
                        download.textView.setText(desc);
                    }});
            }
        }

        @Override
        public void onTaskDone(DpsDownloadTask downloadTask, final DpsDownloadTaskStatus taskStatus, Throwable err) {
            // Same lookup as the other callbacks; a task missing from the map produces no change.
            final SampleDownload download = TestDpsDownloadTaskFragment.this._downloadTaskMap.get(downloadTask);
            if (null != download) {
                TestDpsDownloadTaskFragment.this._threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String desc = download.name;
                        // SUCCEEDED, CANCELLED and FAILED each unmap the task, cancel it, drop the
                        // reference and return the sample to IDLE. PAUSED only adds a suffix and
                        // keeps the state and mapping for a later resume. Any other status shows
                        // just the name.
                        if( taskStatus == DpsDownloadTaskStatus.SUCCEEDED) {
                            desc += "(completed)";
                            download.state = DownloadState.IDLE;
                            download.downloadButton.setText("Download");
                            // The map entry is removed before the task field is nulled, because
                            // download.task is the key.
                            _downloadTaskMap.remove(download.task);
                            download.task.cancel();
                            download.task = null;
                        }
                        else if(taskStatus == DpsDownloadTaskStatus.PAUSED) {
                            desc += "(paused)";
                        }
                        else if(taskStatus == DpsDownloadTaskStatus.CANCELLED) {
                            desc += "(cancelled)";
                            download.state = DownloadState.IDLE;
                            download.downloadButton.setText("Download");
                            _downloadTaskMap.remove(download.task);
                            download.task.cancel();
                            download.task = null;
                        }
                        else if(taskStatus == DpsDownloadTaskStatus.FAILED) {
                            desc += "(failed)";
                            download.state = DownloadState.IDLE;
                            download.downloadButton.setText("Download");
                            _downloadTaskMap.remove(download.task);
                            download.task.cancel();
                            download.task = null;
                        }
                        // Set last so that the label carries the suffix chosen above.
                        download.textView.setText(desc);
                    }});
            }
        }
    };
}
