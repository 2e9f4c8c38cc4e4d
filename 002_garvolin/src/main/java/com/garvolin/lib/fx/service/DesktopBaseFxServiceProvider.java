/*
 * Adds PNG export and file-type icons on top of DefaultBaseFxServiceProvider by converting between
 * JavaFX and AWT/Swing images; the dialogs are inherited unchanged.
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
    @Override
    public void bindTextFieldAutoCompletion(TextField txtCity, List<String> cityList) {
    }

    /**
     * Copies pixels one at a time into an ARGB BufferedImage of the same size, keeping alpha. It
     * then encodes PNG with Apache Commons Imaging, using no extra parameters, and writes the
     * bytes to chosenFile. Encoding and write errors are printed, other failures are ignored, and
     * nothing is returned or thrown to the caller.
     */
    @Override
    public void saveImageToPngFile(File chosenFile, WritableImage img) {
        try {

            PixelReader pixelReader = img.getPixelReader();
            BufferedImage bimg = new BufferedImage((int) img.getWidth(), (int) img.getHeight(), BufferedImage.TYPE_INT_ARGB);
            for (int x = 0; x < img.getWidth(); x++) {
                for (int y = 0; y < img.getHeight(); y++) {
                    int argb = pixelReader.getArgb(x, y);
                    bimg.setRGB(x, y, argb);
                }
            }
            ImageFormat format = ImageFormats.PNG;

            final Map<String, Object> params = new HashMap<>();
            try {
                final byte[] bytes = Imaging.writeImageToBytes(bimg, format, params);

                FileOutputStream fos = new FileOutputStream(chosenFile);
                fos.write(bytes);
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
        }
    }

    /**
     * Static, so all instances share the icons; the key is the extension, not the file.
     */
    private static final Map<String, Image> ICONS_CACHE = new HashMap<>();

    @Override
    public Image getFileSystemImage(File file) {
        try {
            // Takes the text after the last dot: "report.pdf" gives "pdf", while "Makefile" and
            // "name." give "", so such files share one icon. The lookup is case-sensitive, so
            // "PDF" and "pdf" are cached separately.
            int extIndex = file.getName().lastIndexOf(".");
            String ext = "";
            if (extIndex >= 0 && extIndex + 1 < file.getName().length())
                ext = file.getName().substring(extIndex + 1);
            Image o = ICONS_CACHE.get(ext);
            if (o == null) {


                //create an icon
                ImageIcon icon = (ImageIcon) FileSystemView.getFileSystemView().getSystemIcon(file);

                //draw the icon to an image
                BufferedImage bImg = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
                // Draws the Swing system icon into an ARGB image so that SwingFXUtils can convert
                // it to a JavaFX Image.
                Graphics2D graphics = bImg.createGraphics();
                graphics.drawImage(icon.getImage(), 0, 0, null);
                graphics.dispose();

                o = SwingFXUtils.toFXImage(bImg, null);
                ICONS_CACHE.put(ext, o);

            }
            return (Image) o;

        } catch (Exception e) {

            // Any failure, such as the system icon not being an ImageIcon, returns null and caches
            // nothing.
            return null;
        }

    }

}
