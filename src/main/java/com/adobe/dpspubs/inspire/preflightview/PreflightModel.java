/*
 * Application-wide singleton that holds the preflight master accounts and the publications each
 * one may open. On construction it loads the accounts stored by the entity factory.
 * refreshAccounts then fetches permissions over HTTP on the background executor, trims
 * publications by permission, persists the result and dispatches it through a signal.
 * isPublicationViewPermitted answers from the in-memory list, and showRevokeAccessPrompt shows a
 * non-cancelable dialog that resets the saved preflight choices. setAccounts is the one place the
 * list changes, and it replaces the stored table as well.
 */
package com.adobe.dpspubs.inspire.preflightview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIdentityManagementService;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.adobe.dpspubs.inspire.model.preflight.MasterAccount;
import com.adobe.dpspubs.inspire.model.preflight.PreflightPublication;
import com.adobe.dpspubs.inspire.persistence.PersistenceManager;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.AmasParser;
import com.adobe.dpspubs.inspire.utils.HttpUtils;
import com.adobe.dpspubs.inspire.utils.PreferencesService;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PreflightModel {
    @Inject BackgroundExecutor _executor;
    @Inject HttpUtils _httpUtils;
    @Inject AmasParser _amasParser;
    @Inject SettingsService _settingsService;
    @Inject EntityFactory _entityFactory;
    @Inject PersistenceManager _persistenceManager;
    @Inject PreferencesService _preferencesService;
    /**
     * Static field filled by the static injector; the constructor calls it, so static injection
     * must run before the first model is built.
     */
    @Inject static SignalFactory _signalFactory;

    /**
     * Null means no accounts are known; setAccounts replaces the whole list rather than changing
     * it in place.
     */
    private List<MasterAccount> _accounts = null;
    /**
     * True while a refresh is running; it stops overlapping refreshes and is cleared after the
     * result is dispatched.
     */
    private final AtomicBoolean _hasCalledForAmasPermission = new AtomicBoolean(false);
    private SignalFactory.SignalImpl<List<MasterAccount>> _accountsListRefreshed = null;
    private AlertDialog _alertDialog = null;
    /**
     * The activity the cached dialog was built for, so the dialog is rebuilt when a different
     * activity asks for it.
     */
    private Activity _activity = null;

    public PreflightModel() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _accountsListRefreshed = _signalFactory.createSignal();
        // Starts with the accounts already persisted, so callers see the last known list before
        // any refresh.
        _accounts = _entityFactory.getPreflightMasterAccounts();
    }

    public SignalFactory.SignalImpl<List<MasterAccount>> getAccountListRefreshedSignal() {
        return _accountsListRefreshed;
    }

    public List<MasterAccount> getAccounts() {
        return _accounts;
    }

    public void refreshAccounts() {
        // Only the caller that flips false to true starts a fetch; a call made while one is
        // running returns at once and gets its result through the shared signal.
        if (_hasCalledForAmasPermission.compareAndSet(false, true)) {
            AdobeAuthIdentityManagementService ims = AdobeAuthIdentityManagementService.getSharedInstance();
            // The token is read on the calling thread and captured for the background task.
            final String token = ims.getAccessToken();

            _executor.execute(new Runnable() {
                @Override
                public void run() {
                        try {
                            Request request = _httpUtils.createRequestBuilder()
                                    .url(_settingsService.getAuthEndpoint() + "/permissions")
                                    .addHeader("Authorization", "Bearer " + token)
                                    .addHeader("x-dps-api-key", "dps-int-Android-previewer")
                                    .build();

                            // Blocking call; it runs on the executor thread, so the caller is not
                            // held up.
                            Response response = _httpUtils.getHttpClient().newCall(request).execute();

                            ResponseBody body = response.body();
                            try {
                                if (response.isSuccessful()) {
                                    ArrayList<MasterAccount> accounts = _amasParser.parsePermissionResponse(body.byteStream());
                                    if (accounts != null) {
                                        for (MasterAccount account : accounts) {
                                            List<PreflightPublication> publications = account.getPublications();
                                            // Publications are sorted in their natural order
                                            // before filtering, so the survivors keep that order.
                                            Collections.sort(publications);
                                            // Non-admins keep only publications they hold at least one producer permission for
                                            if (!account.getPermissions().contains("master_admin")) {
                                                List<String> grantingPermissions = Arrays.asList(
                                                        "producer_content_add",
                                                        "producer_content_delete",
                                                        "producer_content_view",
                                                        "producer_content_publish",
                                                        "producer_preview",
                                                        "producer_layout_add",
                                                        "producer_layout_delete",
                                                        "producer_layout_view",
                                                        "producer_layout_publish"
                                                        );
                                                // Removal goes through the iterator so the list can
                                                // shrink during the loop. A publication with an
                                                // empty permission list is disjoint from the grant
                                                // list and is removed, and one holding
                                                // "producer_preview" stays.
                                                for (Iterator<PreflightPublication> iter = publications.iterator(); iter.hasNext();) {
                                                    PreflightPublication publication = iter.next();
                                                    if (Collections.disjoint(publication.getPermissions(), grantingPermissions)) {
                                                        iter.remove();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Stored even when the parser returned null, which clears both
                                    // the in-memory and the persisted accounts.
                                    setAccounts(accounts);
                                } else {
                                    // Only a 404 clears the accounts; any other failure code keeps
                                    // the previous list and is just logged.
                                    if (response.code() == 404) {
                                        setAccounts(null);
                                    }
                                    DpsLog.e(DpsLogCategory.PREFLIGHT, "Unsuccessful response code %s from AMAS", response.code());
                                }
                            } finally {
                                // The body is closed on both the success and the failure path; an
                                // error while closing is ignored.
                                if (body != null) {
                                    try {
                                        body.close();
                                    } catch (IOException e) {}
                                }
                            }
                        } catch (IOException e) {
                            DpsLog.e(DpsLogCategory.PREFLIGHT, e, "Failed to make AMAS call");
                        }
                    // Dispatch happens after success, 404, other codes and network errors alike,
                    // passing whatever _accounts now holds; resetting the flag afterwards lets the
                    // next refresh start.
                    _accountsListRefreshed.dispatch(_accounts);
                    _hasCalledForAmasPermission.set(false);
                }
            });
        }
    }

    public boolean isPublicationViewPermitted(String inProductId) {
        // A null ID, a null account list or an empty one all return false without scanning.
        if (inProductId == null || _accounts == null || _accounts.isEmpty()) {
            return false;
        }

        for (MasterAccount account : _accounts) {
            // Matches on publication ID across all accounts. For example, ID "p1" returns true if
            // any account still lists a publication with ID "p1" after the permission filter.
            for (PreflightPublication publication : account.getPublications()) {
                String publicationId = publication.getId();
                if (publicationId.equals(inProductId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void showRevokeAccessPrompt(final Activity activity) {
        // Reuses the existing dialog for the same activity and reshows it only if hidden; any
        // other activity gets a new dialog built for it.
        if (_alertDialog != null && Objects.equals(_activity, activity)) {
            if (! _alertDialog.isShowing()) {
                _alertDialog.show();
            }
        } else {
            _activity = activity;
            AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
            builder.setTitle(activity.getResources().getString(R.string.preflight_access_removed_title));
            builder.setMessage(activity.getResources().getString(R.string.preflight_access_removed_body));

            builder.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming forgets the saved orientation and publication, then sends the
                    // user to login or to the drawer depending on whether the auth session is
                    // still valid.
                    _preferencesService.setString("PreflightOrientation", null);
                    _preferencesService.setString("PreflightPublication", null);
                    if (!AdobeAuthManager.sharedAuthManager().isAuthenticated()) {
                        PreflightNavigator.goToLoginActivity(_activity);
                    } else {
                        PreflightNavigator.goToDrawerActivity(_activity);
                    }
                }
            });

            // The dialog can't be dismissed by back or an outside tap, so OK is the only way out.
            builder.setCancelable(false);
            _alertDialog = builder.show();
        }
    }

    public void clearAccounts() {
        setAccounts(null);
    }

    /**
     * Clears the persisted MasterAccount table when it exists, saves the new accounts in the
     * background, and then swaps the in-memory list. A failure while clearing is logged, and the
     * new accounts are still persisted and stored.
     */
    private void setAccounts(List<MasterAccount> accounts) {
        try {
            if (MasterAccount.getDao().isTableExists()) {
                _persistenceManager.clearTable(MasterAccount.class);
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.PREFLIGHT, e, "Error clearing MasterAccount table");
        }
        if (accounts != null) {
            for (MasterAccount a : accounts) {
                a.backgroundPersist();
            }
        }
        _accounts = accounts;
    }
}
