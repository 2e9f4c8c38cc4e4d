/*
 * Chooses the tooltip and image path from the current brand, loads the image from the class path,
 * and adds an icon with a two-item menu to the system tray. The public method does the loading and
 * the static overload builds the icon and its listeners. The tooltip lives in a static field that
 * the static overload reads, so the brand must be chosen first.
 */
package com.garvolin.powercmc;

import com.garvolin.lib.devices.BrandOptions;
import com.garvolin.lib.devices.DeviceBrand;
import com.garvolin.lib.locale.Bundle;
import com.garvolin.lib.log.Logger;
import com.garvolin.lib.service.BaseService;

import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.InputStream;

import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * Installs a branded system tray icon. A click or the open item brings the stage to the front, and
 * the exit item stores the settings and ends the program.
 */
public class TraySetup {

	static final Logger LOG = Logger.getLogger(TraySetup.class);
	
	private static String trayIconTT;
	private String trayIconSrc;
	
	public void setupTrayIcon(Stage stage) {

		// Runs before the support check, so both fields are set before the static overload reads
		// trayIconTT.
		setupBrandedIcon();
		if (!SystemTray.isSupported()) {
			System.out.println("System tray not supported");
			return;
		}

		try {
			SystemTray tray = SystemTray.getSystemTray();

			// A resource that cannot be found gives a null stream, and the program then runs
			// without a tray icon.
			try (InputStream is = getClass().getResourceAsStream(trayIconSrc)) {

				if (is == null) {
					LOG.info("Icon resource not found");
					return;
				}

				// The image is built from the byte array, so the stream can close at the end of
				// the try block.
				byte[] iconBytes = is.readAllBytes();
				Image image = Toolkit.getDefaultToolkit().createImage(iconBytes);

				TrayIcon trayIcon = setupTrayIcon(stage, image, tray);

				// A failure here is caught by the outer handler and printed, and the program
				// carries on without a tray icon.
				tray.add(trayIcon);

			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static TrayIcon setupTrayIcon(Stage stage, Image image, SystemTray tray) {
		
		TrayIcon trayIcon = new TrayIcon(image, trayIconTT);
		trayIcon.setImageAutoSize(true);

		trayIcon.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Mouse listeners run on the AWT event thread, so the stage calls are passed to
				// the JavaFX thread with runLater.
				Platform.runLater(() -> {
					stage.show();
					stage.toFront();
				});
			}
		});

		PopupMenu popup = new PopupMenu();

		MenuItem openItem = new MenuItem(Bundle.getString("powercmc.common.tray.open"));
		MenuItem exitItem = new MenuItem(Bundle.getString("powercmc.common.tray.exit"));

		openItem.addActionListener(e -> Platform.runLater(() -> {
			stage.show();
			stage.toFront();
		}));

		exitItem.addActionListener(e -> {
			// Ending only the FX runtime would leave the program's worker threads running with no
			// window and no icon, so the whole program ends, as with the exit prompt.
			tray.remove(trayIcon);
			BaseService.get().getSettings().store();
			System.exit(0);
		});

		popup.add(openItem);
		popup.add(exitItem);
		trayIcon.setPopupMenu(popup);

		return trayIcon;
	}
	
    private void setupBrandedIcon() {
    	
    	DeviceBrand brand = BrandOptions.getDeviceBrand();
    	
    	// The default branch uses the same tooltip and icon as the first case.
    	switch(brand) {
    	case TDK:
    		trayIconTT = "PowerCMC";
    		trayIconSrc = "/com/garvolin/powercmc/img/tdk/PowerCMC_Icon_32x32.png";
    		break;
		case WIELAND:
			trayIconTT = "wiposPLAN";
			trayIconSrc = "/com/garvolin/powercmc/img/wieland/Wieland-Ball_32x32.png";
			break;
		default:
    		trayIconTT = "PowerCMC";
    		trayIconSrc = "/com/garvolin/powercmc/img/tdk/PowerCMC_Icon_32x32.png";
			break;
    	}
    }
}
