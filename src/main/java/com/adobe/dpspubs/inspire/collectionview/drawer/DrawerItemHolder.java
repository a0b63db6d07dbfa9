package com.adobe.dpspubs.inspire.collectionview.drawer;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.auth.AuthenticationModel;
import com.adobe.dpspubs.inspire.chrome.DrawerMenuItemView;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.Collection;
import com.adobe.dpspubs.inspire.model.ContentElement;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;

/**
 * Recycler holder for the Navigation drawer views.
 */
public class DrawerItemHolder extends RecyclerView.ViewHolder {

    private Selector<CollectionElement> _selector;
    private DrawerMenuItem _menuItem;
    private CollectionActivity _activity;
    private boolean _isSelected = false;

    private DrawerMenuItemView _itemView;

    /**
     * Constructor.
     *
     * @param itemView View created by the adapter
     * @param selector Selection handler.
     * @param activity Activity we're in
     */
    public DrawerItemHolder(final View itemView,
                            final Selector<CollectionElement> selector,
                            final CollectionActivity activity) {
        super(itemView);
        _selector = selector;
        _activity = activity;
        _itemView = null;
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Constructor for DrawerMenuItemView.
     *
     * @param itemView View created by the adapter
     * @param selector Selection handler.
     * @param activity Activity we're in
     */
    public DrawerItemHolder(final DrawerMenuItemView itemView,
                            final Selector<CollectionElement> selector,
                            final CollectionActivity activity) {
        super(itemView);
        _selector = selector;
        _activity = activity;
        _itemView = itemView;
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * This is called to display a MenuItem
     *
     * @param menuItem menuItem for the view.
     */
    public void bindMenuItem(final DrawerMenuItem menuItem) {
        _menuItem = menuItem;
        // The click posts this runnable rather than navigating directly, so navigation runs after
        // the current touch event finishes.
        _navTo = new Runnable() {
            @Override
            public void run() {
                _activity.onDrawerItemSelected(_menuItem);
            }
        };
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                itemView.post(_navTo);
            }
        });
        // The cast to TextView below assumes every non-divider, non-image type is inflated as the
        // text menu row.
        switch (_menuItem.type) {
            case COLLECTION_ELEMENT:
                CollectionElement e = (CollectionElement) menuItem.extra;
                if (e != null) {
                    ((TextView) itemView).setText(getContentElementText(e.getContentElement()));
                    // Holders are recycled, so the selection state has to be set explicitly for
                    // every bind.
                    if (_selector.isSelected(e)) {
                        select();
                    }
                    else {
                        deselect();
                    }
                }
                break;
            case SIGN_IN:
                AuthenticationModel a = (AuthenticationModel) menuItem.extra;
                if (a.isSignedIn()) {
                    ((TextView) itemView).setText(itemView.getResources().getText(R.string.menu_sign_out));
                }
                else {
                    ((TextView) itemView).setText(itemView.getResources().getText(R.string.menu_sign_in));
                }
                deselect();
                break;
            case SETTINGS:
                ((TextView) itemView).setText(itemView.getResources().getText(R.string.menu_settings));
                deselect();
                break;
            case TEST_ACTIVITY:
                ((TextView) itemView).setText("Test Activity");
                deselect();
                break;
            case MY_PROJECTS:
                ((TextView) itemView).setText(itemView.getResources().getText(R.string.preflight_drawer_my_projects));
                deselect();
                break;
            default:
                // Divider and image rows keep no click behaviour; the listener set above is still
                // attached, but the view is not clickable.
                itemView.setClickable(false);
                break;
        }
    }

    private Runnable _navTo;

    /**
     * Returns the display text for a content element, falling back to a type name.
     *
     * @param content content element to describe
     * @return text
     */
    private String getContentElementText(final ContentElement content) {
        // The short title wins over the title; empty strings count as missing.
        if (content.getShortTitle() != null && !content.getShortTitle().isEmpty()) {
            return content.getShortTitle();
        }
        else if (content.getTitle() != null && !content.getTitle().isEmpty()) {
            return content.getTitle();
        }
        else if (content instanceof Article) {
            return itemView.getResources().getText(R.string.menu_article_fallback).toString();
        }
        else if (content instanceof Collection) {
            return itemView.getResources().getText(R.string.menu_collection_fallback).toString();
        }
        else {
            return "";
        }
    }

    /**
     * Makes the drawer item view take on the selected styles. Does nothing if is already selected.
     */
    public void select() {
        // The flag makes repeated calls cheap. Holders without a DrawerMenuItemView only track the
        // flag.
        if (_isSelected == false) {
            _isSelected = true;
            if (_itemView != null) {
                _itemView.setSelectedWithDefault(ContextCompat.getColor(itemView.getContext(), R.color.menu_selected_item_background));
            }
        }
    }

    /**
     * Makes the drawer item view take on the deselected styles. Does nothing if DrawerItem is not
     * currently selected.
     */
    public void deselect() {
        // A holder that starts unselected is never restyled by deselect, because the flag is
        // already false.
        if (_isSelected == true) {
            _isSelected = false;
            if (_itemView != null) {
                _itemView.setDeselectedWithDefault(ContextCompat.getColor(itemView.getContext(), R.color.menu_background));
            }
        }
    }
}
