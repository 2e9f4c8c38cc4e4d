package com.garvolin.lib.settings;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Typed key/value settings. A get with a default stores the default when the key is absent, so the
 * first caller's default is the one kept. Every put tells the listeners. Nothing is kept between
 * runs until store() is called.
 */
public abstract class Settings {

	public enum Type {
		STRING, BOOLEAN, INT, DOUBLE
	}

	@FunctionalInterface
	public interface Listener {
		void onChanged(String key, Type type, Object value);
	}

	protected final Properties mValues = new Properties();
	private final List<Listener> mListeners = new CopyOnWriteArrayList<>();

	public abstract void store();

	public void addListener(Listener listener) {
		mListeners.add(listener);
	}

	public synchronized String getString(String key, String def) {
		String value = mValues.getProperty(key);
		if (value == null) {
			if (def != null) {
				mValues.setProperty(key, def);
			}
			return def;
		}
		return value;
	}

	public boolean getBool(String key, boolean def) {
		return Boolean.parseBoolean(getString(key, Boolean.toString(def)));
	}

	public int getInt(String key, int def) {
		try {
			return Integer.parseInt(getString(key, Integer.toString(def)));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public double getDouble(String key, double def) {
		try {
			return Double.parseDouble(getString(key, Double.toString(def)));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public void putString(String key, String value) {
		put(key, Type.STRING, value, value);
	}

	public void putBool(String key, boolean value) {
		put(key, Type.BOOLEAN, Boolean.toString(value), value);
	}

	public void putInt(String key, int value) {
		put(key, Type.INT, Integer.toString(value), value);
	}

	public void putDouble(String key, double value) {
		put(key, Type.DOUBLE, Double.toString(value), value);
	}

	private void put(String key, Type type, String text, Object value) {
		synchronized (this) {
			mValues.setProperty(key, text);
		}
		for (Listener listener : mListeners) {
			listener.onChanged(key, type, value);
		}
	}
}
