package com.garvolin.lib.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.garvolin.lib.log.Logger;

/**
 * Runs a command line and gathers its exit code and standard output.
 */
public class TlnCliUtils {

	static final Logger LOG = Logger.getLogger(TlnCliUtils.class);

	public static class Result {
		private final int mReturnCode;
		private final String mStdOut;

		public Result(int returnCode, String stdOut) {
			mReturnCode = returnCode;
			mStdOut = stdOut;
		}

		public int getReturnCode() {
			return mReturnCode;
		}

		public String getStdOut() {
			return mStdOut;
		}
	}

	public Result sendCmd(String exe, String[] args) {
		List<String> cmd = new ArrayList<>();
		cmd.add(exe);
		cmd.addAll(Arrays.asList(args));
		return sendCmd(cmd.toArray(new String[0]));
	}

	/**
	 * A command that cannot be started gives return code -1 and empty output.
	 */
	public Result sendCmd(String[] cmdLine) {
		try {
			Process process = new ProcessBuilder(cmdLine).redirectErrorStream(true).start();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = process.getInputStream()) {
				in.transferTo(out);
			}
			return new Result(process.waitFor(), out.toString(Charset.defaultCharset()));
		} catch (IOException e) {
			LOG.info(e);
			return new Result(-1, "");
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return new Result(-1, "");
		}
	}
}
