/*
 * Converts Word documents to PDF by running a bundled VBScript with the Windows cscript host,
 * either for one file or for a whole folder. Both public methods go through executeScript. It
 * copies the script resource to a temp file, starts cscript with the script path and the absolute
 * source and destination paths as arguments, and blocks until the script exits.
 */
package com.garvolin.lib.pdf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class TlnPdfTool
{
    public static void convertWordToPdf(File srcFile, File dstFile)
    {
        executeScript("/com/garvolin/lib/pdf/ConvertWordToPdf.vbs", srcFile, dstFile);
    }

    public static void batchConvertWordToPdf(File srcFolder, File dstFolder)
    {
        executeScript("/com/garvolin/lib/pdf/BatchConvertWordToPDF.vbs", srcFolder, dstFolder);
    }

    private static void executeScript(String scriptResourcePath, File src, File dst)
    {
        InputStream scriptStream = null;

        try
        {
            // Try to get the VBScript resource directly from the JAR
            scriptStream = TlnPdfTool.class.getResourceAsStream(scriptResourcePath);

            if (scriptStream == null)
            {
                // If resource is not found, throw an exception
                throw new RuntimeException("VBScript resource not found: " + scriptResourcePath);
            }

            // Write the resource to a temporary file for execution
            Path tempScriptPath = Files.createTempFile("ConvertWordToPDF", ".vbs");
            File tempScriptFile = tempScriptPath.toFile();
            // The temp file is removed only when the JVM exits, so each conversion leaves one
            // script file behind until then.
            tempScriptFile.deleteOnExit();

            // The output stream is closed before cscript starts, so the script file is fully
            // written when it runs.
            try (FileOutputStream out = new FileOutputStream(tempScriptFile))
            {
                byte[] buffer = new byte[1024];
                int bytesRead;
                // Copies the script in chunks of 1024 bytes until read returns -1 at the end of
                // the resource.
                while ((bytesRead = scriptStream.read(buffer)) != -1)
                {
                    out.write(buffer, 0, bytesRead);
                }
            }

            // Run the copied temporary file using cscript (for VBScript execution)
            ProcessBuilder processBuilder = new ProcessBuilder(
                    "cscript", "//nologo", tempScriptFile.getAbsolutePath(),
                    src.getAbsolutePath(), dst.getAbsolutePath());

            Process process = processBuilder.start();

            // Wait for the process to complete and check the exit code
            int exitCode = process.waitFor();
            // A non-zero exit code from the script counts as a failed conversion.
            if (exitCode != 0)
            {
                throw new RuntimeException("Conversion failed with exit code: " + exitCode);
            }
        }
        catch (Exception e)
        {
            // Everything is wrapped here, including the missing-resource and exit-code exceptions,
            // so callers always get "Error during conversion" with the real cause attached.
            throw new RuntimeException("Error during conversion", e);
        }
        finally
        {
            // The resource stream is closed on every path, and any failure while closing it is
            // ignored.
            if (scriptStream != null)
            {
                try
                {
                    scriptStream.close();
                }
                catch (Exception ignored)
                {
                }
            }
        }
    }
}
