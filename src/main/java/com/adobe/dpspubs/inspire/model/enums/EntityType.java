/*
 * Maps each kind of entity to two names, and parses either name back.
 */
package com.adobe.dpspubs.inspire.model.enums;

import com.adobe.dpspubs.inspire.model.Entity;

/**
 * The kinds of entity. toString() gives the model's type name (Entity.getType(), the prefix of
 * its id); toEdsIdString() gives the delivery service's name, used in URNs and hrefs.
 */
public enum EntityType {
    ARTICLE("Article", "article"),
    BANNER("Banner", "banner"),
    DYNAMIC_BANNER("DynamicBanner", "dynamicBanner"),
    VIEW("Collection", "view"),
    /**
     * Shares "view" with VIEW, so parse("view") gives VIEW, the earlier constant. Only
     * "FilteredCollection" gives this one.
     */
    FILTERED_COLLECTION("FilteredCollection", "view"),
    PUBLICATION("Publication", "publication"),
    LAYOUT("Layout", "layout"),
    CARD_TEMPLATE("CardTemplate", "cardTemplate");

    private final String _typeName;
    private final String _edsId;

    EntityType(String typeName, String edsId) {
        _typeName = typeName;
        _edsId = edsId;
    }

    /**
     * Accepts the delivery service's name or the model's type name, in any case ("article",
     * "view", "Collection" ...). Returns null when nothing matches.
     */
    public static EntityType parse(String value) {
        for (EntityType type : values()) {
            // The first match in declaration order wins. null matches nothing, so the result is
            // null.
            if (type._edsId.equalsIgnoreCase(value) || type._typeName.equalsIgnoreCase(value)) {
                return type;
            }
        }
        return null;
    }

    public static EntityType parse(Entity<?> entity) {
        // Goes through getType(), so an entity with an unknown type gives null.
        return entity == null ? null : parse(entity.getType());
    }

    public String toEdsIdString() {
        return _edsId;
    }

    @Override
    public String toString() {
        return _typeName;
    }
}
