package com.fendavan.sdk.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * One analytics event: a name and optional properties, sent in batches by RokoLogger.
 */
public class Event {

    public String name;

    public Map<String, Object> properties;

    public Event(String name) {
        this.name = name;
    }

    public Event(String name, Map<String, Object> properties) {
        this.name = name;
        this.properties = properties;
    }

    /**
     * Adds a property and returns this event, so calls can be chained.
     */
    public Event set(String key, Object value) {
        if (properties == null) {
            properties = new HashMap<>();
        }
        properties.put(key, value);
        return this;
    }
}
