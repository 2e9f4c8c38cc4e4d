/*
 * Supplies desktop behaviour for the base service. Text-field auto-completion does nothing. Images
 * are saved as PNG by copying their pixels into an AWT image and encoding it with Commons Imaging.
 * Files get their Swing system icon as a JavaFX image, cached in a static map.
 */
package com.garvolin.lib.fx.service;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;

import javax.swing.ImageIcon;
import javax.swing.filechooser.FileSystemView;

import org.apache.commons.imaging.ImageFormat;
import org.apache.commons.imaging.ImageFormats;
import org.apache.commons.imaging.Imaging;

public class DesktopBaseFxServiceProvider extends DefaultBaseFxServiceProvider {
	

	/**
	 * Keyed by the text after the last dot of the file name, case kept, with "" for names without
	 * an extension; the code shown only adds entries.
	 */
	private static final Map<String, Image> ICONS_CACHE = new HashMap<String, Image>();

	@Override
	public void bindTextFieldAutoCompletion(TextField txtField, List<String> suggestions) {
		// auto-completion is not supported on desktop
	}

	@Override
	public void saveImageToPngFile(File file, WritableImage image) {
		try {
			PixelReader pixelReader = image.getPixelReader();  
			BufferedImage bimg = new BufferedImage((int)image.getWidth(), (int)image.getHeight(), BufferedImage.TYPE_INT_ARGB);  
			for (int x = 0; x < image.getWidth(); x++) {  
				for (int y = 0; y < image.getHeight(); y++) {  
					// getArgb returns packed ARGB, the layout TYPE_INT_ARGB stores, so alpha
					// carries over unchanged.
					int argb = pixelReader.getArgb(x, y);  
					bimg.setRGB(x, y, argb);  
				}  
			}  
			ImageFormat format = ImageFormats.PNG;

			byte[] bytes;
			try {
				// The PNG is encoded fully in memory before the file is opened, so an encoding
				// failure never creates or truncates the target file.
				bytes = Imaging.writeImageToBytes(bimg, format);
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(bytes);
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			} 
		} catch (Exception e) {
		} 
	}

	@Override
	public Image getFileSystemImage(File file) {
		try {
			Image fxImage;
			int extIndex = file.getName().lastIndexOf(".");
			String ext;
			// Examples: "a.tar.gz" gives "gz" and ".bashrc" gives "bashrc", while "notes." and
			// "README" give "".
			if(extIndex>=0 && extIndex + 1<file.getName().length()) {
				ext=file.getName().substring(extIndex + 1);
			} else {
				ext="";
			}
			// system icons are cached per file extension
			fxImage = ICONS_CACHE.get(ext);
			if(fxImage == null) {
				// A failed cast or any other exception here makes the method return null and
				// caches nothing.
				ImageIcon icon = (ImageIcon)FileSystemView.getFileSystemView().getSystemIcon(file);
				BufferedImage bImg=new BufferedImage(icon.getIconWidth(),icon.getIconHeight(),BufferedImage.TYPE_INT_ARGB);
				Graphics2D g=bImg.createGraphics();
				g.drawImage(icon.getImage(),0,0,null);
				g.dispose();
				fxImage = SwingFXUtils.toFXImage(bImg, null);
				ICONS_CACHE.put(ext, fxImage);
			}
			return fxImage;
		} catch (Exception e) {
			return null;
		}
	}
	
}
