/*
 * Supplies the rows of the paywall offer list, one OfferItemView per Offer. The list starts as the
 * offers the entitlement service already holds for the element. setOffers can replace the whole
 * list, which redraws every row. Binding fills in the title, description and price text, registers
 * those views for paywall chrome styling, and calls init on the row. That init gives the row the
 * shared element, gesture flag and executor, so a tap purchases that row's offer. A null list
 * counts as empty.
 */
package com.adobe.dpspubs.inspire.collectionview.paywall;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.chrome.ChromeCustomization;
import com.adobe.dpspubs.inspire.chrome.ChromeTextView;
import com.adobe.dpspubs.inspire.chrome.ChromeViewType;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.inspire.entitlement.Offer;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Strings;

import java.util.List;

public class OffersAdapter extends RecyclerView.Adapter<OffersAdapter.OffersViewHolder> {

    @SuppressWarnings("rawtypes")
    private final ContentElement _element;
    private final boolean _customGesturesEnabled;

    private List<Offer> _offers = null;
    private final BackgroundExecutor _executor;
    private ChromeCustomization _chromeCustomization;

    public OffersAdapter(@SuppressWarnings("rawtypes") ContentElement element, boolean customGesturesEnabled,
                         EntitlementService entitlementService, BackgroundExecutor executor,
                         ChromeCustomization chromeCustomization) {
        _element = element;
        _customGesturesEnabled = customGesturesEnabled;
        _executor = executor;
        // The result is kept as given; if it is null, getItemCount reports 0 until setOffers
        // supplies a list.
        _offers = entitlementService.getExistingOffers(_element);
        _chromeCustomization = chromeCustomization;
    }

    public void setOffers(List<Offer> offers) {
        _offers = offers;
        // Rebinds every visible row, because the new list may differ at any position and no
        // per-item changes are computed.
        this.notifyDataSetChanged();
    }

    @Override
    public OffersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.view_offers_item, parent, false);
        return new OffersViewHolder(view);
    }

    @Override
    public void onBindViewHolder(OffersViewHolder holder, int position) {
        // Guards a position past the end of the list; for example, position 3 in a list of 3
        // offers falls to the else branch.
        if (null != _offers && position < _offers.size()) {
            Offer offer = _offers.get(position);
            holder.titleView.setText(offer.label);
            // Visibility is set on every bind because holders are recycled: a null or ""
            // description hides the view, and a row that hid it before must show it again for a
            // non-empty one.
            holder.descriptionView.setVisibility(Strings.isNullOrEmpty(offer.description) ? View.GONE : View.VISIBLE);
            holder.descriptionView.setText(offer.description);
            holder.priceView.setText(offer.price);

            _chromeCustomization.registerViews(ChromeViewType.PAYWALL_STYLE, holder.titleView,
                    holder.descriptionView, holder.priceView);

            ((OfferItemView) holder.itemView).init(_element, offer, _customGesturesEnabled,
                    _executor);
        } else {
            // A recycled holder still shows its previous offer, so its text is cleared and the
            // description is hidden instead of leaving stale data.
            holder.titleView.setText(null);
            holder.descriptionView.setVisibility(View.GONE);
            holder.priceView.setText(null);
            DpsLog.e(DpsLogCategory.OFFERS, "Offer does not exist for position %d", position);
        }
    }

    @Override
    public int getItemCount() {
        return null == _offers ? 0 : _offers.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position returns the same type, so any holder created by onCreateViewHolder can be
        // reused for any row.
        return 1;
    }

    /**
     * Caches the three text views of one row so binding does not search the view tree again.
     */
    public static class OffersViewHolder extends RecyclerView.ViewHolder {
        public final ChromeTextView titleView;
        public final ChromeTextView descriptionView;
        public final ChromeTextView priceView;

        /**
         * The casts require view_offers_item to hold ChromeTextViews under these ids;
         * onBindViewHolder also casts the root view to OfferItemView.
         */
        public OffersViewHolder(View view) {
            super(view);
            titleView = (ChromeTextView) view.findViewById(R.id.offers_item_title);
            descriptionView = (ChromeTextView) view.findViewById(R.id.offers_item_description);
            priceView = (ChromeTextView) view.findViewById(R.id.offers_item_price);
        }
    }
}
