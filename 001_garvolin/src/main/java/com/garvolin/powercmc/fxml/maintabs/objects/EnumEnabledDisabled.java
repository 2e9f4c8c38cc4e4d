/*
 * Defines an on/off choice whose display text is fetched from Bundle by key, and maps saved
 * constant names back to constants through a name-keyed map filled once in the static block.
 */
package com.garvolin.powercmc.fxml.maintabs.objects;

import com.garvolin.lib.locale.Bundle;

import java.util.HashMap;
import java.util.Map;

public enum EnumEnabledDisabled {
    ENABLED(Bundle.getString("powercmc.common.enum.enabled.string")),
    DISABLED(Bundle.getString("powercmc.common.enum.disabled.string"));

    private final String mText;
    private static final Map<String, EnumEnabledDisabled> MAP_NAME_ITEM;

    static {
        MAP_NAME_ITEM = new HashMap<>();
        for (EnumEnabledDisabled item : values()) {
            MAP_NAME_ITEM.put(item.name(), item);
        }
    }

    EnumEnabledDisabled(String text) {
        mText = text;
    }

    /**
     * Matching is exact and case-sensitive on name(), so "ENABLED" finds ENABLED, while "enabled",
     * null or the toString() text all fall back to defaultItem.
     */
    public static EnumEnabledDisabled lookupByName(String name, EnumEnabledDisabled defaultItem) {
        final EnumEnabledDisabled item = MAP_NAME_ITEM.get(name);
        if (item != null) {
            return item;
        }
        return defaultItem;
    }

    @Override
    public String toString() {
        return mText;
    }
}
