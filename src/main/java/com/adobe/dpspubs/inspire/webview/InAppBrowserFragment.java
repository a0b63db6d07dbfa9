/*
 * Shows a web page inside the app, with back, forward, cancel/refresh and open-externally buttons
 * placed in the activity's action bar. The URL and an optional article ID come from the hosting
 * activity's intent extras, and the article, if found, goes to the factory that builds the
 * WebViewClient. A private WebChromeClient feeds load progress into the progress bar and the
 * button states. The inflated view is kept across onCreateView calls so the loaded page survives,
 * while the action bar is rebuilt each time.
 */
package com.adobe.dpspubs.inspire.webview;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.utils.ExternalIntentHandler;
import com.adobe.dpspubs.inspire.web.WebViewUtils;

import java.sql.SQLException;

import javax.inject.Inject;

/**
 * A Fragment which wraps a {@link WebView} which can display HTML pages from the web.
 */
public class InAppBrowserFragment extends Fragment {

    @Inject
    WebViewClientFactory _webViewClientFactory;

    @Inject
    WebViewUtils _webViewUtils;

    @Inject
    ExternalIntentHandler _externalIntentHandler;


    /**
     * The {@link ViewGroup} which contains all elements of the view state.
     */
    private ViewGroup _containerView = null;

    /**
     * The {@link WebView} that can display HTML content from the web.
     */
    private WebView _webView = null;

    /**
     * The {@link ProgressBar} which displays progress statistics while loading the page.
     */
    private ProgressBar _progressBar = null;

    /**
     * The Back navigation button in the Toolbar.
     */
    private ImageButton _backButton = null;

    /**
     * The Forward navigation button in the Toolbar.
     */
    private ImageButton _forwardButton = null;

    /**
     * The Cancel/Refresh button in the Toolbar.
     */
    private ImageButton _cancelRefreshButton = null;

    /**
     * The External Browser button in the Toolbar.
     */
    private ImageButton _externalButton = null;

    /**
     * The URL of the page loaded in this view.
     */
    private String _url = null;

    /**
     * The ID of the article initiating the opening of this View.
     */
    private String _articleId = null;

    /**
     * Click listener for cancel and refresh button if the page is loading,
     * cancel the load, or if the page is loaded reload the page.
     */
    private final View.OnClickListener _cancelRefreshClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View view) {

            // Progress 100 means the load is complete, so the button reloads. Any lower value
            // means a load is in progress, so it is stopped.
            if (_webView.getProgress() == 100) {
                _webView.reload();
            } else {
                _webView.stopLoading();
            }
        }
    };

    /**
     * Click listener for the back button. Navigate back through the navigation stack.
     */
    private final View.OnClickListener _goBackClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View view) {

            // onProgressChanged refreshes the buttons again as the new page loads.
            _webView.goBack();

            // Update the navigation buttons, just in case the click changed them.
     		updateNavigationButtons();
        }
    };

    /**
     * Click listener for the forward button. Navigate forward through the navigation stack.
     */
    private final View.OnClickListener _goForwardClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View view) {
            _webView.goForward();

            // Update the navigation buttons, just in case the click changed them.
     		updateNavigationButtons();
        }
    };

    /**
     * Click listener for the open in external browser button. Open the URL in a Web browser outside
     * the app.
     */
    private final View.OnClickListener _openExternalClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View view) {
            // Uses the WebView's current URL rather than _url, so the page reached by navigating
            // inside the view is the one opened.
            _externalIntentHandler.handleUri(Uri.parse(_webView.getUrl()));
        }
    };


    /**
     * Creates the fragment and injects its dependencies.
     */
    public InAppBrowserFragment() {
        final MainApplication app = MainApplication.getApplication();
        // Injecting in the constructor makes the factory and utilities available before
        // onCreateView uses them.
        app.getApplicationGraph().inject(this);
    }

    /**
     * Requires onCreateView to have run, because _webView is used here without a null check.
     */
    @Override
    public void onDestroy() {

        // Cleanup the  WebView
        _webView.loadUrl("about:blank");

        super.onDestroy();
    }

    /**
     * Inflate the layout for this fragment.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        // A non-null container means the view was built by an earlier call. It is detached from
        // its old parent because a view can belong to only one parent at a time.
        if (_containerView != null) {

            // If the view is being reused, make sure it is not already inflated elsewhere
            if (_containerView.getParent() instanceof ViewGroup) {
                ((ViewGroup) _containerView.getParent()).removeView(_containerView);
            }

            // Update the actionbar, just in case the device has been rotated
            updateActionBar(inflater);

        } else {
            // Inflate the view directly from the AppContext so it is not bound to a particular activity.
            final LayoutInflater localInflater = (LayoutInflater) MainApplication.getAppContext().
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no root, so no parent layout params are applied and the same view can
            // later be added to any container.
            _containerView = (ViewGroup) localInflater.inflate(R.layout.fragment_in_app_browser, null);

            _webView = (WebView) _containerView.findViewById(R.id.in_app_browser_web_view);
            _progressBar = (ProgressBar) _containerView.findViewById(R.id.in_app_browser_progress);

            // Must follow the WebView lookup, because updateActionBar reads the WebView's history
            // and progress.
            updateActionBar(localInflater);

            // Configure the WebView
            _webViewUtils.applyViewerConfig(_webView);

            // The following settings allow the user to zoom into the web page.
            _webView.getSettings().setLoadWithOverviewMode(true);
            // A wide viewport together with overview mode lays the page out at its full width and
            // zooms out to fit. Pinch zoom works while the on-screen zoom buttons stay hidden.
            _webView.getSettings().setUseWideViewPort(true);
            _webView.getSettings().setSupportZoom(true);
            _webView.getSettings().setBuiltInZoomControls(true);
            _webView.getSettings().setDisplayZoomControls(false);

            // Requires the activity's intent to carry extras; the article ID may be absent.
            final Bundle bundle = getActivity().getIntent().getExtras();
            _url = bundle.getString("url");
            _articleId = bundle.getString("articleId");

            Article article = null;

            // Without an article ID, or when the query fails or finds no row, article stays null
            // and the factory receives null.
            if (_articleId != null) {

                // Article database access is serialized on this shared lock.
                synchronized (Article.DATABASE_LOCK) {

                    try {
                        article = Article.getDao().queryForId(_articleId);
                    } catch (final SQLException sqle) {
                        DpsLog.e(DpsLogCategory.DATABASE, sqle, "Failed to load Article from Database");
                    }
                }
            }

            // Set the client on the Web View
            final InAppBrowserClient inAppBrowserClient = _webViewClientFactory.createInAppBrowserClient(article);
            // Both clients are set before loadUrl, so the very first load already reports to them.
            _webView.setWebViewClient(inAppBrowserClient);

            // Set the chrome client on the Web View
            _webView.setWebChromeClient(_webChromeClient);

            // Load the Url in the Web View.
            _webView.loadUrl(_url);
        }

        return _containerView;
    }

    /**
     * Update the custom ActionBar, which contains the Back/Forward buttons and the progress button
     * with a choice between cancel and refresh. The buttons are configured with click listeners.
     */
    private void updateActionBar(final LayoutInflater inflater) {
        // Requires the hosting activity to be an AppCompatActivity that has a support action bar.
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // setDisplayOptions(0, mask) clears only the masked bit, so these two calls hide the home
        // icon and the title and leave other options unchanged.
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setDisplayShowCustomEnabled(true);
        // A fresh custom view is inflated on every call, so the button fields are reassigned and
        // their listeners attached again after the view is recreated.
        View actionBarView = inflater.inflate(R.layout.action_bar_in_app_browser, null);
        actionBar.setCustomView(actionBarView);

        _backButton = (ImageButton) actionBarView.findViewById(R.id.action_bar_in_app_back_button);
        _backButton.setOnClickListener(_goBackClickListener);

        _forwardButton = (ImageButton) actionBarView.findViewById(R.id.action_bar_in_app_forward_button);
        _forwardButton.setOnClickListener(_goForwardClickListener);

        updateNavigationButtons();

        _cancelRefreshButton = (ImageButton) actionBarView.findViewById(R.id.action_bar_in_app_cancel_refresh_button);
        _cancelRefreshButton.setOnClickListener(_cancelRefreshClickListener);

        // Brings the new cancel/refresh icon in line with whatever the WebView has already loaded.
        updateProgress(_webView.getProgress());

        _externalButton = (ImageButton) actionBarView.findViewById(R.id.action_bar_in_app_external_button);
        _externalButton.setOnClickListener(_openExternalClickListener);
    }

    /**
	 * Update the enabled state of the back and forward buttons in the Toolbar.
	 */
	private void updateNavigationButtons()
	{
		_backButton.setEnabled(_webView.canGoBack());
		_forwardButton.setEnabled(_webView.canGoForward());
	}

    /**
	 * Update the progress bar and cancel/refresh button to indicate the current loading status.
	 */
	private void updateProgress(int progress)
	{
        if(!isAdded()) {
            // avoid crashing the app when the progress gets updated after the fragment has been detached
            // from the activity which would result in a null reference to the current fragment context
            return;
        }

		// The cancel icon is set only when the bar goes from hidden to visible. For example,
		// progress 30 shows the bar with the cancel icon, 60 only moves the bar, and 100 hides it
		// and shows the refresh icon.
		if ((progress < 100) && (_progressBar.getVisibility() == View.GONE))
		{
			_progressBar.setVisibility(View.VISIBLE);
			_cancelRefreshButton.setImageResource(R.drawable.ic_clear_black);
            _cancelRefreshButton.setContentDescription(getResources().getString(R.string.cancel));
		}

		_progressBar.setProgress(progress);

		if (progress == 100)
		{
			_progressBar.setVisibility(View.GONE);
			_cancelRefreshButton.setImageResource(R.drawable.ic_refresh_black);
            _cancelRefreshButton.setContentDescription(getResources().getString(R.string.content_description_reload));
		}
	}

    /**
     * On pause notify the web view that it is about to be paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        // _webView stays null until onCreateView first runs, hence the checks here and in
        // onResume.
        if (_webView != null) {
            _webView.onPause();
        }
    }

    /**
     * On resume notify the web view that it is about to resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (_webView != null) {
            _webView.onResume();
        }
    }

    /**
     * This {@link WebChromeClient} monitors loading progress and updates the UI
     */
    private final WebChromeClient _webChromeClient = new WebChromeClient() {

    	// Instance field initializers run during construction, so this client exists before
    	// onCreateView assigns it. It is called repeatedly during each load, and it also refreshes
    	// the back and forward buttons because the history changes as pages load.
    	@Override
    	public void onProgressChanged(final WebView view, final int progress)
    	{
    		updateProgress(progress);
    		updateNavigationButtons();
    	}
    };
}
