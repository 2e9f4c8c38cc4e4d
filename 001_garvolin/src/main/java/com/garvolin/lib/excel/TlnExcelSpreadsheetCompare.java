/*
 * Launches an external spreadsheet comparison tool on two files through a launcher executable, and
 * echoes the tool's console output with prefixes. Both executable paths are built once from
 * environment variables when the class loads. isAvailable checks only the launcher, so callers
 * should test it before calling compare.
 */
package com.garvolin.lib.excel;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class TlnExcelSpreadsheetCompare {
	
	/**
	 * If ProgramFiles is unset, getenv returns null and the path begins with the text "null", so
	 * the file does not exist and isAvailable returns false.
	 */
	private static File sAppVlpExeFile = new File(System.getenv("ProgramFiles") + "\\Microsoft Office\\root\\Client\\AppVLP.exe");
	/**
	 * The tool sits under the 32-bit program folder and isAvailable does not check it; compare
	 * passes it to the launcher as its first argument.
	 */
	private static File sSpreadhSheetCompareExeFile = new File(System.getenv("ProgramFiles(x86)") + "\\Microsoft Office\\Office16\\DCF\\SPREADSHEETCOMPARE.EXE");
	
	public static boolean isAvailable() {
		return sAppVlpExeFile.exists();
	}
	
    /**
     * Blocks until the tool exits. Standard output and standard error are read concurrently, and
     * any exception is printed, not thrown.
     */
    public static void compare(File file1, File file2) {
        try {
            // Prepare the command and arguments
            List<String> command = new ArrayList<>();
            // The launcher comes first and takes the tool path and both file paths as arguments;
            // absolute paths keep them independent of the child's working directory.
            command.add(sAppVlpExeFile.getAbsolutePath());
            command.add(sSpreadhSheetCompareExeFile.getAbsolutePath());
            command.add(file1.getAbsolutePath());
            command.add(file2.getAbsolutePath());

            // Create a ProcessBuilder
            ProcessBuilder builder = new ProcessBuilder(command);

            // Start the process
            Process process = builder.start();

            // Read the standard output
            Thread outReader = new Thread(() -> {
                // Draining stdout on its own thread while this thread drains stderr keeps either
                // pipe from filling and stalling the child.
                try (BufferedReader stdOut = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = stdOut.readLine()) != null) {
                        System.out.println("[SpreadsheetCompare - OUT] " + line);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });
            outReader.start();

            // Read the standard error
            try (BufferedReader stdErr = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                String line;
                while ((line = stdErr.readLine()) != null) {
                    System.err.println("[SpreadsheetCompare - ERR] " + line);
                }
            }

            // Joining makes every stdout line print before the exit-code message.
            outReader.join();

            // Wait for the process to complete
            int exitCode = process.waitFor();
            System.out.println("Spreadsheet Compare exited with code: " + exitCode);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
