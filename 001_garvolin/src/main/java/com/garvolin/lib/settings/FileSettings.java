package com.garvolin.lib.settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.garvolin.lib.log.Logger;

/**
 * Settings kept in a properties file, read when created (a missing file is no error) and written
 * by store().
 */
public class FileSettings extends Settings {

	static final Logger LOG = Logger.getLogger(FileSettings.class);

	private final File mFile;

	public FileSettings(File file) {
		mFile = file;
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				mValues.load(in);
			} catch (IOException e) {
				LOG.warning(e);
			}
		}
	}

	@Override
	public synchronized void store() {
		File parent = mFile.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		try (OutputStream out = new FileOutputStream(mFile)) {
			mValues.store(out, null);
		} catch (IOException e) {
			LOG.warning(e);
		}
	}
}
