/*
 * Offers three startup choices, each with display text read from Bundle by key when the enum
 * initializes; a static name-keyed map lets saved names be turned back into constants.
 */
package com.garvolin.powercmc.fxml.maintabs.objects;

import com.garvolin.lib.locale.Bundle;

import java.util.HashMap;
import java.util.Map;

public enum EnumStartupMode {
    DISABLED(Bundle.getString("powercmc.common.enum.disabled.string")),
    ENABLED_IN_TRAY(Bundle.getString("dush960.common.enum.enabled.minimized.to.tray")),
    ENABLED_MAXIMIZED(Bundle.getString("dush960.common.enum.enabled.maximized"));

    private final String mText;
    private static final Map<String, EnumStartupMode> MAP_NAME_ITEM;

    static {
        MAP_NAME_ITEM = new HashMap<>();
        for (EnumStartupMode item : values()) {
            MAP_NAME_ITEM.put(item.name(), item);
        }
    }

    EnumStartupMode(String text) {
        mText = text;
    }

    /**
     * Looks up by name(), not by toString(); "ENABLED_IN_TRAY" yields that constant, while any
     * unknown or null name returns defaultItem.
     */
    public static EnumStartupMode lookupByName(String name, EnumStartupMode defaultItem) {
        final EnumStartupMode item = MAP_NAME_ITEM.get(name);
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
