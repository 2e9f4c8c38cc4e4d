/*
 * Runs the desktop program in two phases. main parses the arguments and configures the chosen
 * brand before JavaFX launches. The brand settings are the data folder, device list, images,
 * stylesheet, shortcut name, update settings and icon settings. start then installs the tray icon,
 * hands the stage to a shared helper with a callback that builds the view, and applies the
 * auto-start mode. The static ArgumentParser carries the parsed flags from main into start, so
 * parse must run before launch.
 */
package com.garvolin.powercmc;

import com.garvolin.lib.devices.BrandOptions;
import com.garvolin.lib.devices.Devices;
import com.garvolin.lib.fx.gui.FxInitalizationHelper;
import com.garvolin.lib.locale.Bundle;
import com.garvolin.lib.modbus.MbFunctions;
import com.garvolin.lib.service.BaseService;
import com.garvolin.lib.utils.OsInfo;
import com.garvolin.powercmc.data.DiagnosticsData;
import com.garvolin.powercmc.fxml.maintabs.objects.EnumStartupMode;
import com.garvolin.powercmc.model.SwInfo;
import com.garvolin.powercmc.model.SwObjects;
import com.garvolin.powercmc.view.View;
import com.garvolin.powercmc.view.alerts.AppExitAlert;

import java.io.File;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

/**
 * PowerCmc project main class file which initiates the application settings,
 * resources, views and models.
 *
 */
public class PowerCmc extends Application {

	static {
		// Runs when the class loads, before main, so the program's locale strings are registered
		// before any text is looked up.
		Bundle.addBundle("com.garvolin.powercmc.locale.locale");
	}

	private static final String TDK_DATA_PATH = System.getProperty("user.home") + "/TLN/PowerCMC/";
	private static final String WIELAND_DATA_PATH = System.getProperty("user.home") + "/Wieland/wiposPLAN/";

	/**
	 * Set only inside the brand switch below; getCurrentExecutablePath looks for a file of this
	 * name next to the jar.
	 */
	private static String sBrandExe;

	private static final ArgumentParser ARGUMENT_PARSER = new ArgumentParser();
	private static final TraySetup      TRAY_SETUP      = new TraySetup();

	/**
	 * Common static initializations.
	 */
	private static void CommonAppInitialization(String[] args) {

		// Parsing sets the brand in BrandOptions, which the switch below reads; a brand without a
		// case here gets no data folder, images or executable name.
		ARGUMENT_PARSER.parse(args);

		switch (BrandOptions.sBrand) {
		case TDK:
			BaseService.get().setDataRootDir(TDK_DATA_PATH);
			sBrandExe = "TDK-LAMBDA-DIN-RAIL-POWERCMC.exe";
			BrandOptions.setBrandDeviceList(Devices.getPowerCmcTDKDevices());
			BrandOptions.setBrandGenericImage(new Image("/com/garvolin/lib/devices/image/GenericImgUPS.png"));
			BrandOptions.setBrandStylesheet("com/garvolin/powercmc/stylesheet/TLN_style.css");
			BrandOptions.setGenericURL("");

			BrandOptions.setLnkFileName("PowerCMC.lnk");

			// The helper receives the update location, the splash icon and one app icon per size,
			// then runs its static initialization with the program name, display name and version.
			FxInitalizationHelper.get().setUpdateUrl("https://updates.example/releases_powercmc").setSplashIcon("/com/garvolin/powercmc/img/tdk/PowerCMC_Icon_256x256.png").addAppIcon("/com/garvolin/powercmc/img/tdk/PowerCMC_Icon_16x16.png").addAppIcon("/com/garvolin/powercmc/img/tdk/PowerCMC_Icon_24x24.png").addAppIcon("/com/garvolin/powercmc/img/tdk/PowerCMC_Icon_32x32.png").addAppIcon("/com/garvolin/powercmc/img/tdk/PowerCMC_Icon_48x48.png").addAppIcon("/com/garvolin/powercmc/img/tdk/PowerCMC_Icon_64x64.png").addAppIcon("/com/garvolin/powercmc/img/tdk/PowerCMC_Icon_96x96.png").addAppIcon("/com/garvolin/powercmc/img/tdk/PowerCMC_Icon_128x128.png").addAppIcon("/com/garvolin/powercmc/img/tdk/PowerCMC_Icon_192x192.png").addAppIcon("/com/garvolin/powercmc/img/tdk/PowerCMC_Icon_256x256.png").addAppIcon("/com/garvolin/powercmc/img/tdk/PowerCMC_Icon_512x512.png").commonStaticAppInitialization("PowerCMC", "TDK-Lambda PowerCMC", SwInfo.getVersion());

			BaseService.get().getSettings().getString("com.garvolin.powercmc.fxml.maintabs.FXOptionsController.themeColour", "0046ad");
			break;

		case WIELAND:
			BaseService.get().setDataRootDir(WIELAND_DATA_PATH);
			System.out.println(BaseService.get().getDataRootDir());
			sBrandExe = "wiposPLAN.exe";
			BrandOptions.setBrandDeviceList(Devices.getPowerCmcWielandDevices());
			BrandOptions.setBrandGenericImage(new Image("/com/garvolin/lib/devices/image/wieland/WielandGenericImgUPS_Cropped.png"));
			BrandOptions.setBrandStylesheet("com/garvolin/powercmc/stylesheet/TLN_style_wieland.css");
			BrandOptions.setGenericURL("https://products.example/en/products/electronic-interface/wipos-backup/");
			BrandOptions.setLnkFileName("wiposPlan.lnk");

			FxInitalizationHelper.get().setUpdateUrl("https://updates.example/releases_wiposplan").setSplashIcon("/com/garvolin/powercmc/img/wieland/wPowerCMC_Icon_256x256.png").addAppIcon("/com/garvolin/powercmc/img/wieland/wPowerCMC_Icon_16x16.png").addAppIcon("/com/garvolin/powercmc/img/wieland/wPowerCMC_Icon_24x24.png").addAppIcon("/com/garvolin/powercmc/img/wieland/wPowerCMC_Icon_32x32.png").addAppIcon("/com/garvolin/powercmc/img/wieland/wPowerCMC_Icon_48x48.png").addAppIcon("/com/garvolin/powercmc/img/wieland/wPowerCMC_Icon_64x64.png").addAppIcon("/com/garvolin/powercmc/img/wieland/wPowerCMC_Icon_96x96.png").addAppIcon("/com/garvolin/powercmc/img/wieland/wPowerCMC_Icon_128x128.png").addAppIcon("/com/garvolin/powercmc/img/wieland/wPowerCMC_Icon_192x192.png").addAppIcon("/com/garvolin/powercmc/img/wieland/wPowerCMC_Icon_256x256.png").addAppIcon("/com/garvolin/powercmc/img/wieland/wPowerCMC_Icon_512x512.png").commonStaticAppInitialization("PowerCMC", "wiposPLAN", SwInfo.getVersion());

			BaseService.get().getSettings().getString("com.garvolin.powercmc.fxml.maintabs.FXOptionsController.themeColour", "4ba02d");
			break;
		default:
			break;
		}

		// On Windows, the Windows-ROOT key store type makes TLS connections use the operating
		// system's root certificates instead of the Java runtime's own trust store file.
		if (OsInfo.OS.WINDOWS == OsInfo.getOsName()) {
			System.setProperty("javax.net.ssl.trustStore",     "NUL");
			System.setProperty("javax.net.ssl.trustStoreType", "Windows-ROOT");
		}
	}

	@Override
	public void start(Stage stage) throws Exception {

		// Without this, hiding the last window would end the JavaFX runtime, and neither the tray
		// icon nor the minimize choice on close could bring the window back.
		Platform.setImplicitExit(false);

		TRAY_SETUP.setupTrayIcon(stage);
		DiagnosticsData.sSwVersion = SwInfo.getVersion().toString();

		// Stays empty for a brand without a case.
		String releasesFileName = "";
		switch(BrandOptions.sBrand) {
		case TDK:
			releasesFileName = "ReleasesPowerCMC.xml";
			break;
		case WIELAND:
			releasesFileName = "ReleasesWiposPlan.xml";
			break;
		default:
			break;
		}

		// The callback sets the shared scene in SwObjects before constructing the View, then makes
		// the view the scene root and applies the brand stylesheet.
		FxInitalizationHelper.get().commonStageInitialization(stage, SwInfo.getVersion(), releasesFileName, () -> {

			MbFunctions mbFunctions = new MbFunctions();
			SwObjects.setGlobalScene(stage.getScene());

			View view = new View(mbFunctions, ARGUMENT_PARSER.isDeveloperMode());
			view.minWidth(1100.0);
			view.minHeight(800.0);

			stage.getScene().setRoot(new StackPane(view));

			// Consuming the event cancels the default close. Settings are stored whatever the user
			// picks. EXIT ends the process, MINIMIZE hides the window so that only the tray can
			// reopen it, and any other answer leaves it open.
			stage.setOnCloseRequest(event -> {
				event.consume();
				AppExitAlert.USER_ACTION userAction = new AppExitAlert().showAlertPrompt();

				BaseService.get().getSettings().store();
				switch (userAction) {
				case EXIT:
					System.exit(0);
					break;
				case MINIMIZE:
					stage.hide();
					break;
				default:
					break;
				}
			});

			stage.getScene().setFill(Color.WHITE);
			stage.setMinWidth(512);
			stage.setMinHeight(512);
			stage.setMaxHeight(Double.MAX_VALUE);
			stage.getScene().getStylesheets().add(BrandOptions.getBrandStylesheet());
		});

		// Applies only when started with --minimized. DISABLED is passed as the fallback for the
		// stored name, and for DISABLED this method neither shows nor iconifies the stage.
		if (ARGUMENT_PARSER.isAutoStarted()) {

			String sStartUpMode = BaseService.get().getSettings().getString("com.garvolin.powercmc.fxml.maintabs.FXSTPCSettings.runOnStartup", "Disabled");
			EnumStartupMode startUpMode = EnumStartupMode.lookupByName(sStartUpMode, EnumStartupMode.DISABLED);

			switch (startUpMode) {
			case ENABLED_MAXIMIZED:
				stage.show();
				break;
			case ENABLED_IN_TRAY:
				stage.setIconified(true);
				break;
			default:
				break;
			}
		}
	}

	public static void main(String[] args) {

		// Must precede launch so that the brand, data folder and parsed flags are in place when
		// start runs.
		CommonAppInitialization(args);
		launch(args);
	}

	/**
	 * Search for the current running application exe
	 * @return an absolute path to the executable or <code>null</code> on errors
	 */
	public static String getCurrentExecutablePath() {

		// Example: with a code source of C:\app\PowerCmc.jar and wiposPLAN.exe beside it, this
		// returns C:\app\wiposPLAN.exe. Without that file, it returns the jar path. A path not
		// ending in .jar in any letter case, such as a class folder, is returned unchanged. Any
		// exception is printed and gives null.
		try {
			File execFile = new File(PowerCmc.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			String execPath = execFile.getPath();

			if (!execPath.toLowerCase().endsWith(".jar")) {
				return execPath;
			}

			File execDir = new File(execPath).getParentFile();
			File execLnk = new File(execDir, sBrandExe);

			if (!execLnk.exists()) {
				return execPath;
			}

			return execLnk.getAbsolutePath();
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
