/*
 * Feeds the preflight drawer list from legal-option pairs, each holding a label and a Uri. It adds
 * two extra rows: a profile row at position 0 and a legal row at the last position. Each dataset
 * entry sits one position later than its own index. For example, three options make five items:
 * profile, options 0 to 2 at positions 1 to 3, and legal at position 4. The view type is the
 * layout resource id itself, so onCreateViewHolder inflates it directly and onBindViewHolder
 * branches on the same id.
 */
package com.adobe.dpspubs.inspire.preflightview;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.utils.UriUtils;

import java.util.List;

/**
 * The adapter keeps the caller's list by reference. Later changes to it show up once the adapter
 * is notified.
 */
public class PreflightDrawerAdapter extends RecyclerView.Adapter<PreflightDrawerAdapter.ViewHolder> {
    private final List<Pair<String, Uri>> _dataset;
    /**
     * Cast to Activity when the profile row is clicked, so callers must pass an Activity.
     */
    private final Context _context;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView _textView;

        public ViewHolder(View view) {
            super(view);
            _textView = (TextView) view.findViewById(R.id.option_text);
        }
    }

    /**
     * Extends ViewHolder so that onCreateViewHolder and onBindViewHolder can use one holder type
     * for every row.
     */
    public static class ProfileViewHolder extends ViewHolder {
        public final ImageView _profilePic;
        public final TextView _profileName;
        public final TextView _profileEmail;

        public ProfileViewHolder(View view) {
            super(view);
            _profilePic = (ImageView) view.findViewById(R.id.drawer_profile_picture);
            _profileName = (TextView) view.findViewById(R.id.drawer_profile_name);
            _profileEmail = (TextView) view.findViewById(R.id.drawer_profile_email);
        }
    }

    public PreflightDrawerAdapter(List<Pair<String, Uri>> dataset, Context context) {
        _dataset = dataset;
        _context = context;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is tested first. With an empty dataset there are two items: profile at 0 and
        // legal at 1.
        return position == 0 ? R.layout.drawer_preflight_profile_item :
                        position == getItemCount() - 1 ? R.layout.drawer_preflight_legal_item : R.layout.drawer_preflight_menu_item;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View view = LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);
        ViewHolder viewHolder;
        // Each holder wraps a layout found by id inside the inflated view, not the root. That
        // inner layout becomes itemView and receives the click listeners.
        if (viewType == R.layout.drawer_preflight_profile_item) {
            LinearLayout profileLayout = (LinearLayout) view.findViewById(R.id.drawer_profile_layout);
            viewHolder = new ProfileViewHolder(profileLayout);
        }
        else {
            RelativeLayout optionLayout = (RelativeLayout) view.findViewById(R.id.option_layout);
            viewHolder = new ViewHolder(optionLayout);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        int viewType = getItemViewType(position);
        if (viewType == R.layout.drawer_preflight_profile_item) {
            ProfileViewHolder profileHolder = (ProfileViewHolder) holder;
            // The profile is read from the auth manager on every bind, so the name and email
            // reflect the current user.
            AdobeAuthUserProfile profile = AdobeAuthManager.sharedAuthManager().getUserProfile();

            profileHolder._profileName.setText(profile.getDisplayName());
            profileHolder._profileEmail.setText(profile.getEmail());
            profileHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PreflightNavigator.goToProfileActivity((Activity) _context);
                }
            });

            updateProfilePicture();
        } else if (viewType == R.layout.drawer_preflight_legal_item) {
            // Nothing to bind
        } else if (viewType == R.layout.drawer_preflight_menu_item) {
            // Subtracts one to skip the profile row. Position 1 shows dataset entry 0.
            holder._textView.setText(_dataset.get(position - 1).first);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the position captured when the row was bound.
                    UriUtils.handleUri(null, null, _dataset.get(position - 1).second, false);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // The two extra rows are the profile header and the legal footer.
        return _dataset.size() + 2;
    }

    /**
     * Invoked at the end of every profile-row bind.
     */
    private void updateProfilePicture() {
    }
}
