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

/**
 * Copies a resource folder to disk, whether the classes are loaded from a jar or from a plain
 * folder. All errors are printed, never thrown.
 */
public class FileExtractor {
	
	/**
	 * Extracts the folder srcPath (obtained from classloader resources) in the destination dst.
	 * Works with both classes running in IDE or in a packaged jar 
	 * @param srcPath source folder inside the resources
	 * @param dst destination folder
	 */
	public static void extractFiles(String srcPath, File dst){
		try {
			// It's jar packaged if there is a bang sign
			//(ex: in /path/to/application.jar!/my/subfolder/
			String resourcesLocation = ((new FileExtractor()).getClass().getResource("")).getPath();		
			// A class loaded from a jar reports a "file:...jar!/..." path; any other path is
			// treated as a folder on disk.
			if (resourcesLocation.contains("jar!")) {
				// Keeps everything before the last bang, so
				// "file:/C:/app/application.jar!/com/garvolin/" becomes "file:/C:/app/application.jar".
				resourcesLocation = resourcesLocation.substring(0,resourcesLocation.lastIndexOf("!"));
				//Remove file prefix
				resourcesLocation = resourcesLocation.substring("file:".length());
				if (resourcesLocation.matches("/[A-Za-z]:.*")) resourcesLocation = resourcesLocation.substring(1);
				// Replace possible %20 with spaces ..
				resourcesLocation = resourcesLocation.replaceAll("%20"," ");
				
				try (JarFile jf = new JarFile(resourcesLocation)) {
					extractFiles(jf, srcPath, dst);
				}
			}
			else { // Case class running in IDE
				// In the folder case srcPath is resolved through the class loader; a missing
				// resource ends in the catch below.
				URL src = FileExtractor.class.getClassLoader().getResource(srcPath);
				File file = new File(src.getFile());	
				
				extractFiles(file, dst);					
			}							
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}	
			
	private static void extractFiles(File srcFolder, File destFolder){
		
		if (srcFolder.isDirectory()) {
			List<File> folders = new ArrayList<>();
			
			// The +1 skips the separator, so "/res/a/b.txt" under "/res" gives the relative path
			// "a/b.txt".
			int relativePathBeginIndex = srcFolder.getAbsolutePath().length()+1;
			srcFolder.mkdirs();
			folders.add(srcFolder);
			
			// Breadth-first walk: the head of the queue is listed and removed, and subfolders are
			// appended. listFiles gives null for unreadable folders, which are skipped.
			while (folders.size()>0) {
				File[] files = folders.get(0).listFiles();
				folders.remove(0);
				if (files != null) {
					for (File file: files) {
						System.out.println("Extracting  "+file);
						if (file.isDirectory()) {
							new File(destFolder, file.getAbsolutePath().substring(relativePathBeginIndex)).mkdirs();
							folders.add(file);
						}
						else {
							try {
								extractFile(new FileInputStream(file), new File(destFolder, file.getAbsolutePath().substring(relativePathBeginIndex)));
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
						}
					}		
				}	
			}
			
		}
		else {
			try {
				extractFile(new FileInputStream(srcFolder), new File(destFolder, srcFolder.getName()));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	
	private static void extractFiles(JarFile jf, String sourcePath, File destFolder) {
		destFolder.mkdirs();  // Create folder also if no files will be found, this is up to the caller
		Enumeration<JarEntry> entries = jf.entries();
		while (entries.hasMoreElements()){
			JarEntry je = entries.nextElement();
			if (je.getName().startsWith(sourcePath)) {
				// Plain string prefix match: with sourcePath "res/", the entry "res/img/a.png"
				// gives "img/a.png".
				String relativePath = je.getName().substring(sourcePath.length());
				if (je.isDirectory()) {
					(new File(destFolder.getAbsolutePath()+"/"+relativePath)).mkdirs();
				}
				else {					
					try {
						extractFile(jf.getInputStream(je), new File(destFolder.getAbsolutePath()+"/"+relativePath));
					} catch (IOException e) {					
						e.printStackTrace();
					}
				}
			}		
		}
	}
	
	/**
	 * Copies the stream into destFile, creating parent folders, and closes both streams. Returns
	 * false on a null stream or any failure.
	 */
	private static boolean extractFile(InputStream is, File destFile){
		if (is == null) return false;
		
		try {
			destFile.getParentFile().mkdirs(); // Create all parent dirs
		} catch (Exception e) {
			e.printStackTrace();
		}				
		try (InputStream in = is; FileOutputStream fo = new FileOutputStream(destFile)) {
			byte[] buffer = new byte[8192];
			int len;
			// read returns -1 at end of stream. A zero-length read writes nothing and loops again.
			while ((len = is.read(buffer)) >= 0){
				fo.write(buffer, 0, len);
			}		
			is.close();
			fo.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
		
	}
}
