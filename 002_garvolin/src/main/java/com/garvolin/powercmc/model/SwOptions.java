package com.garvolin.powercmc.model;

import com.garvolin.lib.fx.service.BaseFxService;
import com.garvolin.lib.service.BaseService;
import com.garvolin.lib.settings.Settings;

import javafx.beans.property.SimpleBooleanProperty;

/**
 * Holds the keep-screen-on option, loaded from and saved to the settings store when the class is
 * first used.
 */
public class SwOptions {
	private static final SimpleBooleanProperty sKeepScreenOn = new SimpleBooleanProperty();

	static {
		Settings settings = BaseService.get().getSettings();

		// Class.toString() gives "class com.garvolin.powercmc.model.SwOptions", so the stored key
		// becomes "class com.garvolin.powercmc.model.SwOptions.KeepScreenOn". Renaming or moving the
		// class changes the key and loses the saved value.
		String settingsKey = SwOptions.class.toString();
		final String key = settingsKey + ".KeepScreenOn";

		// The listener is attached before the stored value is applied, so loading also saves the
		// value and applies it. It fires only on a change: the property starts false, so a stored
		// false never calls setKeepScreenOn here.
		sKeepScreenOn.addListener((e, ov, nv) -> {
			settings.putBool(key, nv);
			BaseFxService.get().setKeepScreenOn(nv);
		});
		sKeepScreenOn.setValue(settings.getBool(key, true));
	}
	
	public static SimpleBooleanProperty getSkeepScreenOn() {
		return sKeepScreenOn;
	}
}
