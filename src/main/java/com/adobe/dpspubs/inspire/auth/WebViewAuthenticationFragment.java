package com.adobe.dpspubs.inspire.auth;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.analytics.AnalyticsTracker;
import com.adobe.dpspubs.inspire.chrome.ChromeAlertDialog;
import com.adobe.dpspubs.inspire.chrome.ChromeCustomization;
import com.adobe.dpspubs.inspire.chrome.ChromeStyleDescriptor;
import com.adobe.dpspubs.inspire.chrome.ChromeTextView;
import com.adobe.dpspubs.inspire.chrome.ChromeViewType;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;
import com.adobe.dpspubs.inspire.utils.FontUtils;
import com.adobe.dpspubs.inspire.utils.HttpUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.web.WebViewUtils;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

public class WebViewAuthenticationFragment extends DialogFragment {
  /**
   * This stays null until onCreateView runs. finishAuthentication relies on it already being set.
   */
  protected WebView _webViewAuth = null;
  private ChromeTextView _closeButton = null;
  private LinearLayout _view = null;
  /**
   * The navigation-bar style is read once in the constructor and may be null. onCreateView checks
   * it for null, and the error alert is passed it as is.
   */
  private ChromeStyleDescriptor _ccsd = null;

  @Inject
  EntitlementService _entitlementService;

  @Inject
  DeviceUtils _deviceUtils;

  @Inject
  AnalyticsTracker _analyticsTracker;

  @Inject
  WebViewUtils _webViewUtils;

  @Inject
  BackgroundExecutor _executor;

  @Inject
  HttpUtils _httpUtils;

  @Inject
  ChromeCustomization _chromeCustomization;

  @Inject
  FontUtils _fontUtils;

  public WebViewAuthenticationFragment() {
    // Injection must run first, because the next lines use _chromeCustomization, which is null
    // until injected.
    MainApplication.getApplication().getApplicationGraph().inject(this);

    setStyle(DialogFragment.STYLE_NO_TITLE, R.style.WebAuthenticationDialog);
    _ccsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    _view = (LinearLayout)inflater.inflate(R.layout.view_authentication_web_view, container);

    setStyle(DialogFragment.STYLE_NO_TITLE, R.style.WebAuthenticationDialog);

    if (_ccsd != null) {
      if (_ccsd.backgroundColor != null) {
        // backgroundColor is a boxed value. The null check prevents an unboxing failure when the
        // style sets no color.
        _view.setBackgroundColor((int)_ccsd.backgroundColor);
      }

      if (_ccsd.backgroundOpacity != null) {
        _view.setAlpha(_ccsd.backgroundOpacity);
      }
    }

    _webViewAuth = (WebView)_view.findViewById(R.id.authentication_view);
    _webViewUtils.applyViewerConfig(_webViewAuth, true);

    _webViewAuth.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true tells the WebView that the app handled the navigation. Ordinary URLs are
        // loaded explicitly and return true, while the callback returns false after
        // finishAuthentication runs.
        boolean handled = true;

        if (url.contains("aemm://auth")) {
          finishAuthentication(url);
          handled = false;
        } else {
          view.loadUrl(url);
        }

        return handled;
      }

      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
      }

      @SuppressWarnings ("deprecation")
      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
      }

      @Override
      public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
      }
    });

    // The client is installed before the first load, so the callback is caught even when the very
    // first navigation redirects to it.
    _webViewAuth.loadUrl(buildAuthenticationUrl());

    // Set up close button
    _closeButton = (ChromeTextView)_view.findViewById(R.id.auth_close);
    _closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // dismissAllowingStateLoss lets the close button work even after the activity has saved
        // its state.
        dismissAllowingStateLoss();
      }
    });

    // Registering the close button gives it the same navigation-bar styling as the dialog
    // background.
    _chromeCustomization.registerViews(ChromeViewType.NAVIGATION_BAR_STYLE, _closeButton);

    return _view;
  }

  private void finishAuthentication(String callbackUrl) {
    // Hiding the WebView first keeps the callback URL's page from being shown while the dialog
    // closes.
    _webViewAuth.setVisibility(View.INVISIBLE);

    Uri uri = Uri.parse(callbackUrl);
    String errorCode = uri.getQueryParameter("errorCode");
    String requestId = uri.getQueryParameter("requestId");

    // An absent or empty errorCode means success. For example, "errorCode=error" shows the alert
    // and logs an error, "user_cancelled" only logs at info level, and any other code shows the
    // alert and logs it as unknown.
    if (!Strings.isNullOrEmpty(errorCode)) {
      String errorMessage = uri.getQueryParameter("errorMessage");
      if ("user_cancelled".equals(errorCode)) {
        DpsLog.i(DpsLogCategory.AUTHENTICATION, "Web auth cancelled by user. %s: %s. RequestId: %s)", errorCode, errorMessage, requestId);
      } else {
        // Shown on the activity's window: an application context has no window to show a dialog in.
        new ChromeAlertDialog(getActivity(), _ccsd, _fontUtils)
            .setMessage(R.string.authenticationWebError)
            .setPositiveButton(R.string.alert_ok, null)
            .create().show();

        if ("error".equals(errorCode)) {
          DpsLog.e(DpsLogCategory.AUTHENTICATION, "Web auth error. %s: %s. RequestId: %s)", errorCode, errorMessage, requestId);
        } else {
          DpsLog.e(DpsLogCategory.AUTHENTICATION, "Unknown web auth error. %s: %s. RequestId: %s)", errorCode, errorMessage, requestId);
        }
      }
    } else {
      DpsLog.i(DpsLogCategory.AUTHENTICATION, "Web auth success. RequestId: %s)", requestId);
    }

    // The dialog closes on every outcome, including cancel and error.
    dismissAllowingStateLoss();

    // The refresh runs for every outcome, off the UI thread. Non-entitlements are cleared before
    // project info is refreshed. An IOException is only logged, and other exceptions are left to
    // the executor.
    _executor.execute(new Runnable() {
      @Override
      public void run() {
        _entitlementService.clearNonEntitlements();

        try {
          _entitlementService.refreshProjectInfo();
        } catch (IOException e) {
          DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Integrators refresh failed");
        }
      }
    });
  }

  protected String buildAuthenticationUrl() {
    Map<String, String> vars = new HashMap<>();
    vars.put("uuid", _analyticsTracker.getDeviceId());
    vars.put("bundleVersion", _deviceUtils.getMarketingVersion());
    vars.put("bundleId", _entitlementService.getBundleId());
    // The redirect value names the three query parameters that finishAuthentication reads from the
    // callback.
    vars.put("redirectUrl", "aemm://auth{?errorCode,errorMessage,requestId}");

    // The base URL comes from the entitlement service, and its template variables are filled from
    // the map above.
    return _httpUtils.expandTemplates(_entitlementService.getWebAuthenticationBaseURL(), vars);
  }

  public static void showAuthenticationDialog(Activity activity) {
    // A null activity leaves fm null, which makes the call do nothing.
    FragmentManager fm = (activity == null ? null : activity.getFragmentManager());

    if (fm != null) {
      Fragment fragment = fm.findFragmentByTag("WebViewAuthenticationFragment");

      // The fixed tag keeps a second dialog from being added while one is already shown.
      if (fragment == null) {
        WebViewAuthenticationFragment auth = new WebViewAuthenticationFragment();
        auth.show(fm, "WebViewAuthenticationFragment");
        // Running the pending transaction at once registers the tag immediately, so a second call
        // made straight away finds the existing fragment.
        fm.executePendingTransactions();
      }
    }
  }
}
