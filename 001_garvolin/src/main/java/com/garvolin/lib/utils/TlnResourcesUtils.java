package com.garvolin.lib.utils;

import com.garvolin.lib.log.Logger;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Utils for java resource files
 */
public class TlnResourcesUtils {

	private static final Logger LOG = Logger.getLogger(TlnResourcesUtils.class);

	/**
	 * Empty class whose getResource("") resolves to this package's location, showing whether it
	 * was loaded from a jar.
	 */
	private static class Loader {}

	/**
	 * Path from resources root to root folder
	 * @return list of resources paths in the given root folder
	 */
	public static List<String> getResources(String root) {
		return getResources(root, null);
	}
	
	/**
	 * Path from resources root to root folder
	 * @param pattern Use null to get them all, otherwise use a pattern to get just some of them
	 * @return list of resources paths in the given root folder that match the given pattern
	 */
	public static List<String> getResources(String root, Pattern pattern) {
		//Check if running in a jar
		String path = new Loader().getClass().getResource("").getPath();
		if(path.contains("jar!")) {
			try {				
				LOG.fine("Loading from jar");
				// Example: "file:/C:/app/lib.jar!/com/garvolin/lib/utils/" becomes
				// "file:/C:/app/lib.jar", then "C:/app/lib.jar" after the prefix is stripped.
				path = path.substring(0, path.lastIndexOf("!")); //cut at end where root starts
				path = path.substring("file:".length()); //strip the "file:" prefix
				if(path.matches("/[A-Za-z]:.*")) {
					path = path.substring(1); //drop the slash before a drive letter
				}
				path = path.replaceAll("%20", " "); //fix space in folder name
				try (ZipFile zf = new ZipFile(path)) {
					return getResources(zf, root, pattern);
				}
			} catch (Exception e) {
				LOG.info(e);
				return new ArrayList<>();
			}
		} else {
			LOG.fine("Loading from file system");
			URL resource = TlnResourcesUtils.class.getResource(root);
			if(resource==null) {
				return new ArrayList<>();
			}
			return getResources(new File(resource.getFile()), root, pattern);
		}
	}

	//========== HELPER METHODS ===========================================
	 private static List<String> getResources(ZipFile zf, String root, Pattern pattern) {
	    	List<String> result = new ArrayList<>();
    		//List all files in jar
	        String startsWith = root;
	        if(startsWith.startsWith("/")) {
	        	startsWith = startsWith.substring(1); //zip entry names have no leading "/"
	        }
    		Enumeration<? extends ZipEntry> entries = zf.entries();	        
    		LOG.fine("Entries: " + entries);
    		while (entries.hasMoreElements()) {
            	ZipEntry je = entries.nextElement();
            	if(je.getName().length()<startsWith.length()){
            		continue;
            	} else {
            		// Only files under root are kept. Directory entries are skipped, so results
            		// hold files only.
            		if (!je.getName().startsWith(startsWith)) {
            			continue;
            		} else if (je.isDirectory()) {
            			continue;
            		}
            	}

    			//Add to results if it matches the given pattern
    			String resourceName = root+je.getName().substring(startsWith.length());
				// Names are rebuilt from root as given, so a leading "/" is kept: root "/img" and
				// entry "img/a.png" give "/img/a.png". The pattern must match the whole name.
				if(pattern==null) {
					result.add(resourceName);
				} else {
    			    if(pattern.matcher(resourceName).matches()){
    	    			result.add(resourceName);				
    			    }
				}
            }	    	
	    	return result;
	 }
	 
	 private static List<String> getResources(File rootFolder, String rootPath, Pattern pattern) {
		 List<String> result = new ArrayList<>();
		 if(!rootFolder.isDirectory()) {
			 return result;
		 }

		 //List all files recursively
		 List<File> folders = new ArrayList<>();
		 // The +1 skips the separator after the root folder. A "/" is added only when rootPath
		 // does not already end in one: "/img/" + "a.png", "/img" + "/" + "a.png".
		 int relativePathBeginIndex = rootFolder.getAbsolutePath().length()+1;
		 rootFolder.mkdirs();
		 folders.add(rootFolder);
		 // Breadth-first walk using the list as a queue. listFiles gives null on an I/O error,
		 // which is skipped.
		 while(folders.size()>0) {
			 File[] files = folders.get(0).listFiles();
			 folders.remove(0);
			 if(files==null) {
				 //no files here
				 continue;
			 }
			 for(File file : files) {
				 if(file.isDirectory()) {
					 folders.add(file);
				 } else {
					 //Add to results if it matches the given pattern
					 String resourceName = rootPath+(rootPath.endsWith("/") ? "" : "/")+file.getAbsolutePath().substring(relativePathBeginIndex);
					 if(pattern==null) {
						result.add(resourceName);
					 } else {
						if(pattern.matcher(resourceName).matches()){
							result.add(resourceName);
						}
					 }
				 }
			 }
		 }

		 return result;  		
	 }
}
