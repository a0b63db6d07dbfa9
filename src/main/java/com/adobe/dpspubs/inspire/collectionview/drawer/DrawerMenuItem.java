package com.adobe.dpspubs.inspire.collectionview.drawer;

/**
 * Menu item holder
 */

public class DrawerMenuItem {
    /**
     * Types of menu items.
     */
    public enum ItemType {
        /**
         * Branding image
         */
        BRANDING_IMAGE,
        /**
         * Collection Element (Collection or article)
         */
        COLLECTION_ELEMENT,
        /**
         * Sign in panel.
         */
        SIGN_IN,
        /**
         * Settings panel
         */
        SETTINGS,
        /**
         * My projects panel.
         */
        MY_PROJECTS,
        /**
         * Used to separate items.
         */
        DIVIDER,
        /**
         * Test activity entry.
         */
        TEST_ACTIVITY;
    }

    /**
     * Type of this menu item.
     */
    public final ItemType type;
    /**
     * Extra data for the item, depending on its type.
     */
    public final Object extra;

    /**
     * construct menu items.
     *
     * @param type menu item type
     * @param extra extra data for the item
     */
    public DrawerMenuItem(final ItemType type, final Object extra) {

        this.type = type;
        this.extra = extra;
    }

    /**
     * Construct the menu item without the custom data.
     *
     * @param type menu item type
     */
    public DrawerMenuItem(final ItemType type) {
        this.type = type;
        // Types like DIVIDER and SETTINGS carry no data. COLLECTION_ELEMENT expects a
        // CollectionElement, SIGN_IN expects an AuthenticationModel, and BRANDING_IMAGE expects
        // the logo href string.
        extra = null;
    }
}
