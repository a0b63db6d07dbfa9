/*
 * Feeds a RecyclerView with a mixed list of accounts, preflight publications and two error
 * markers, choosing a row layout from each item's class. getItemViewType maps the class to a code
 * from 0 to 3, onCreateViewHolder inflates the matching layout, and onBindViewHolder casts the
 * item back using that same code. Tapping a publication makes it the current publication, saves
 * its id and the current orientation to preferences, and opens the collection screen. Publication
 * rows watch their publication's logo-href signal and load the logo with Glide once an href is
 * known.
 */
package com.adobe.dpspubs.inspire.preflightview;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.preflight.MasterAccount;
import com.adobe.dpspubs.inspire.model.preflight.PreflightPublication;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;
import com.adobe.dpspubs.inspire.utils.PreferencesService;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

import javax.inject.Inject;

public class PreflightProjectsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, not copied, so whoever changes the list must notify the adapter. Entries
     * are MasterAccount, PreflightPublication, NoAccountsError or NoProjectsError instances.
     */
    private List<Object> _items;
    /**
     * Kept as an Activity rather than a plain Context, because the logo loader checks isDestroyed
     * on it and the click handler starts the collection screen from it.
     */
    private Activity _context;

    @Inject
    PreferencesService _preferencesService;

    @Inject
    SettingsService _settingsService;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    DeviceUtils _deviceUtils;

    public PreflightProjectsAdapter(Activity context,
                                    List<Object> items) {
        _context = context;
        _items = items;
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        // Codes match getItemViewType: 0 is the account header and 1 is the publication card.
        // Codes 2 and 3 share the error layout and differ only in the text set during binding.
        switch (viewType) {
            case 0:
                viewHolder = new AccountViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_project_header, parent, false));
                break;
            case 1:
                viewHolder = new PublicationViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_project_card, parent, false));
                break;
            case 2:
            case 3:
                viewHolder = new ErrorViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_project_error, parent, false));
                break;
            default:
                DpsLog.e(DpsLogCategory.PREFLIGHT, "Unknown view type for recycler view");
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder recyclerViewHolder, int position) {
        Object itemObject = _items.get(position);
        // The code is recomputed from the same item that onCreateViewHolder saw, so each cast
        // below matches the holder type created for that code.
        switch (getItemViewType(position)) {
            case 0:
                AccountViewHolder accountViewHolder = (AccountViewHolder) recyclerViewHolder;
                MasterAccount account = (MasterAccount) itemObject;
                accountViewHolder.accountView.setText(account.getTitle());
                break;
            case 1:
                final PublicationViewHolder publicationViewHolder =
                        (PublicationViewHolder) recyclerViewHolder;
                final PreflightPublication publication =
                        (PreflightPublication) itemObject;
                publicationViewHolder.nameView.setText(publication.getTitle());
                publicationViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The same id and orientation are written to preferences and passed as
                        // intent extras, under matching keys.
                        MainApplication.setPublication(publication.getEdsPublication());

                        _preferencesService.setString(
                                "PreflightOrientation", _deviceUtils.getCurrentOrientation().toString());
                        _preferencesService.setString("PreflightPublication", publication.getId());
                        PreflightNavigator.goToCollectionActivity(_context, publication.getId(), _deviceUtils.getCurrentOrientation().toString());
                    }
                });
                publicationViewHolder.setPublication(publication);
                // A publication that isn't marked recent is refreshed on every bind, so scrolling
                // its card back into view triggers another refresh.
                if (!publication.isRecent()) {
                    publication.refreshEdsPublication();
                }
                break;
            case 2:
                ErrorViewHolder accountErrorHolder = (ErrorViewHolder) recyclerViewHolder;
                accountErrorHolder.descriptionView.setText(R.string.preflight_error_no_accounts);
                break;
            case 3:
                ErrorViewHolder projectErrorHolder = (ErrorViewHolder) recyclerViewHolder;
                projectErrorHolder.descriptionView.setText(R.string.preflight_error_no_projects);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return _items.size();
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;
        Object item = _items.get(position);
        if (item instanceof MasterAccount) {
            viewType = 0;
        } else if (item instanceof PreflightPublication) {
            viewType = 1;
        } else if (item instanceof NoAccountsError) {
            viewType = 2;
        } else if (item instanceof NoProjectsError) {
            viewType = 3;
        } else {
            DpsLog.e(DpsLogCategory.PREFLIGHT, "Unknown object in recycler view");
            viewType = 0;
        }
        return viewType;
    }

    private static class AccountViewHolder extends RecyclerView.ViewHolder {

        public TextView accountView;

        public AccountViewHolder(View itemView) {
            super(itemView);
            accountView = (TextView) itemView.findViewById(R.id.account_name);
        }
    }

    /**
     * Non-static so that its handler and loadLogo can reach the adapter's _context,
     * _settingsService and _threadUtils.
     */
    private class PublicationViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;
        public ImageView logoView;
        /**
         * The publication currently bound to this row; the logo handler compares against it to
         * drop loads that arrive after the holder is rebound.
         */
        private PreflightPublication _publication;

        public PublicationViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.project_name);
            logoView = (ImageView) itemView.findViewById(R.id.project_logo);
        }

        private void setPublication(PreflightPublication publication) {
            // On rebind the handler is detached from the previous publication first, so a recycled
            // row stops reacting to logo changes of a row it no longer shows.
            if (_publication != null) {
                _publication.getLogoHrefChangedSignal().remove(_logoChangedHandler);
            }

            _publication = publication;
            _publication.getLogoHrefChangedSignal().add(_logoChangedHandler);
            // The placeholder is set before any load, so a recycled row doesn't keep the previous
            // publication's logo. With no href, Glide.clear cancels any load still aimed at this
            // view.
            logoView.setImageResource(R.drawable.preflight_placeholder);
            if (_publication.getLogoHref() != null) {
                loadLogo();
            } else {
                Glide.clear(logoView);
            }
        }

        private void loadLogo() {
            // Glide must not load into a destroyed activity
            if (!_context.isDestroyed()) {
                Glide.with(_context)
                        .load(_settingsService.createDeliveryUrlOnUiThread(_publication.getLogoHref()))
                        .fitCenter()
                        .animate(R.anim.abc_fade_in)
                        .placeholder(R.drawable.preflight_placeholder)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(logoView);
            }
        }

        /**
         * A null href is ignored and the placeholder stays. Otherwise the publication is captured
         * and the load is posted to the UI thread. If the row was rebound to another publication
         * before the post runs, the comparison fails and the stale load is skipped.
         */
        private Signal.Handler<String> _logoChangedHandler = new Signal.Handler<String>() {
            @Override
            public void onDispatch(String logoHref) {
                if (logoHref != null) {
                    final PreflightPublication publicationAtRequestTime = _publication;
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (_publication == publicationAtRequestTime) {
                                loadLogo();
                            }
                        }
                    });
                }
            }
        };
    }

    private static class ErrorViewHolder extends RecyclerView.ViewHolder {
        public TextView descriptionView;

        public ErrorViewHolder(View itemView) {
            super(itemView);
            descriptionView = (TextView) itemView.findViewById(R.id.error_description);
            // Lets links inside the error text respond to taps.
            descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Empty marker types: putting an instance in the item list shows the no-accounts or
     * no-projects error row at that position.
     */
    static class NoAccountsError {}
    static class NoProjectsError {}
}
