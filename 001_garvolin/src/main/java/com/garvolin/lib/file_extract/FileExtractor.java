/*
 * Copies a resource folder or file that sits next to a class into a destination folder, whether
 * the classes run from a jar or from an unpacked directory. The public entry point finds where the
 * class was loaded from. For a jar it opens the archive and copies each entry under a name prefix;
 * otherwise it resolves the resource through the class loader and walks the folder breadth-first.
 * Both paths end in extractFile, which does the byte copy. Errors are printed and swallowed, so
 * callers get no signal of failure.
 */
package com.garvolin.lib.file_extract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class FileExtractor {
    
    /**
     * srcPath serves as a jar entry name prefix in one branch and as a class-loader resource name
     * in the other, so it should be relative and use forward slashes.
     */
    public static void extractFiles(Class<?> classForPath, String srcPath, File dst) {
        try {
            if (classForPath == null) {
                // A null class falls back to this class, so the location searched is this
                // library's own code.
                classForPath = new FileExtractor().getClass();
            }
            
            // Inside a jar this looks like "file:/C:/app/my%20lib.jar!/com/garvolin/lib/", which
            // becomes "C:/app/my lib.jar". Only %20 is decoded; other escapes stay as they are.
            String s = classForPath.getResource("").getPath();
            
            // The "jar!" marker separates a jar URL from a plain directory path.
            if (s.contains("jar!")) {
                // Cutting at the last "!" and removing "file:" leaves the jar's filesystem path.
                // The slash before a drive letter is dropped so the path opens on Windows.
                s = s.substring(0, s.lastIndexOf("!"));
                s = s.substring("file:".length());
                if (s.matches("/[A-Za-z]:.*")) {
                    s = s.substring(1);
                }
                s = s.replaceAll("%20", " ");
                
                // The archive is closed in finally even when extraction throws.
                JarFile jf = new JarFile(s);
                try {
                    extractFiles(jf, srcPath, dst);
                } finally {
                    jf.close();
                }
            } else {
                // This branch looks the resource up by name on the class loader, not relative to
                // classForPath. A missing resource gives null, the next line then throws, and the
                // catch prints it.
                URL resource = FileExtractor.class.getClassLoader().getResource(srcPath);
                extractFiles(new File(resource.getFile()), dst);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void extractFiles(String srcPath, File dst) {
        extractFiles((Class<?>) null, srcPath, dst);
    }
    
    /**
     * For a directory src, its contents land directly under dst with their relative paths, but src
     * itself does not. A single file is copied under its own name.
     */
    private static void extractFiles(File src, File dst) {
        if (src.isDirectory()) {
            List<File> folders = new ArrayList<File>();
            // The +1 skips the separator: with src "/res", the child "/res/sub/a.txt" yields
            // "sub/a.txt".
            int relativePathBeginIndex = src.getAbsolutePath().length() + 1;
            
            src.mkdirs();
            folders.add(src);
            
            // folders works as a FIFO queue: each pass takes the first entry and appends
            // subdirectories, which gives breadth-first order.
            while (folders.size() > 0) {
                File[] files = folders.get(0).listFiles();
                folders.remove(0);
                
                // listFiles returns null on an I/O error, so such folders are skipped.
                if (files != null) {
                    for (File file : files) {
                        System.out.println("Extracting  " + file);
                        
                        if (file.isDirectory()) {
                            // Creating the mirrored folder up front keeps empty folders in the
                            // output.
                            new File(dst, file.getAbsolutePath().substring(relativePathBeginIndex)).mkdirs();
                            folders.add(file);
                        } else {
                            try {
                                extractFile(new FileInputStream(file), new File(dst, file.getAbsolutePath().substring(relativePathBeginIndex)));
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        } else {
            try {
                extractFile(new FileInputStream(src), new File(dst, src.getName()));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Every entry is logged in archive order, but only names starting with sourcePath are copied,
     * and the rest of each name becomes the path under dst.
     */
    private static void extractFiles(JarFile jf, String sourcePath, File dst) {
        dst.mkdirs();
        
        Enumeration<JarEntry> entries = jf.entries();
        while (entries.hasMoreElements()) {
            JarEntry je = entries.nextElement();
            
            System.out.println("Extracting " + je);
            
            if (je.getName().startsWith(sourcePath)) {
                // With sourcePath "res/", the entry "res/img/a.png" becomes "img/a.png", and the
                // folder entry "res/" itself maps to dst.
                String relativePath = je.getName().substring(sourcePath.length());
                
                if (je.isDirectory()) {
                    new File(dst.getAbsolutePath() + "/" + relativePath).mkdirs();
                } else {
                    try {
                        extractFile(jf.getInputStream(je), new File(dst.getAbsolutePath() + "/" + relativePath));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    
    /**
     * Copies the stream to dst in 8 KB chunks and creates the parent folders first. It returns
     * false for a null stream or a failed copy. Both streams are closed whether or not it succeeds.
     */
    private static boolean extractFile(InputStream is, File dst) {
        if (is == null) {
            return false;
        }
        
        try {
            dst.getParentFile().mkdirs();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Listing is in the resource clause closes the caller's stream here, so passing a stream
        // hands its ownership to this method.
        try (is; FileOutputStream os = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int len;
            
            while (true) {
                // read returns -1 at end of stream; a zero-length read writes nothing and loops
                // again.
                len = is.read(buffer);
                
                if (len < 0) {
                    break;
                }
                
                os.write(buffer, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
            
            return false;
        }
        
        return true;
    }
}
