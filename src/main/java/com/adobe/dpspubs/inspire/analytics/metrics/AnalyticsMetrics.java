/*
 * Base store for analytics values, where every key is prefixed with the subclass's getPrefix. For
 * example, setData("name", x) in a subclass with prefix dps.ad. writes dps.ad.name. Null values
 * and whitespace-only strings remove the key instead of being stored. getMapForObject hands out
 * the map instance itself, so later writes show through it.
 */
package com.adobe.dpspubs.inspire.analytics.metrics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

abstract class AnalyticsMetrics {
    protected Map<String, Object> _metrics;

    protected AnalyticsMetrics() {
        _metrics = new ConcurrentHashMap<>();
    }

    public Object getData(String key) {
        return _metrics.get(getPrefix() + key);
    }

    /**
     * Removes the key on null or on a string that trims to empty; for example, "  " clears the
     * entry. Any other value, including a non-string, is stored as given.
     */
    public void setData(String key, Object data) {
        String nullString = "";
        boolean removeMetric = false;

        if (data == null) {
            removeMetric = true;
        } else if ((data instanceof String) && ((String) data).trim()
                                                              .equals(nullString)) {
            removeMetric = true;
        }

        if (removeMetric) {
            _metrics.remove(getPrefix() + key);
        } else {
            _metrics.put(getPrefix() + key, data);
        }
    }
    
    protected void clearMetrics() {
        _metrics.clear();
    }
    
    public Map<String, Object> getMapForObject() {
        return _metrics;
    }
    
    /**
     * Returns the stored name only when it is a String; a missing or non-string value gives null.
     */
    public String getPageName() {
        Object name = getData("name");
        String nameString = null;
        if(name instanceof String) {
            nameString = (String) name;
        }
        return nameString;
    }
    
    abstract public String getPrefix();
}
