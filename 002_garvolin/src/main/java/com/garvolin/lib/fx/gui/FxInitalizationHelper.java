/*
 * Configures and starts a JavaFX application through one lazily created shared instance. Chained
 * setters choose the update server, the window icons and the splash image.
 * commonStaticAppInitialization sets system properties, starts logging and the base services, and
 * logs a start banner. commonStageInitialization restores or defaults the window geometry, shows a
 * splash scene, and installs global exception and close handlers. After a short delay it hands
 * control to the updater or to the caller's callback. The setters must run before
 * commonStageInitialization, because that method reads the icon and URL fields when it builds the
 * stage and the updater.
 */
package com.garvolin.lib.fx.gui;

import com.garvolin.lib.fx.service.BaseFxService;
import com.garvolin.lib.fx.updater.UpdaterFx;
import com.garvolin.lib.log.Logger;
import com.garvolin.lib.service.BaseService;
import com.garvolin.lib.service.ServicePlatform;
import com.garvolin.lib.settings.Settings;
import com.garvolin.lib.utils.TlnResourcesUtils;
import com.garvolin.lib.utils.Version;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;
import javafx.stage.Screen;
import javafx.stage.Stage;

@SuppressWarnings("unused")
public class FxInitalizationHelper {

    /**
     * Created by the first get() call and returned by every later one.
     */
    private static FxInitalizationHelper sSingleInstance = null;
    /**
     * Default update server; replaced by setUpdateUrl or useDefaultUpdateUrl, and handed to
     * UpdaterFx on desktop.
     */
    private String mUpdateUrl = "http://internal.updates.example/releases";
    /**
     * Window icon used only when addAppIcon was never called.
     */
    private Image mDefaultAppIcon = new Image(TlnFxUtils.class.getResourceAsStream("/com/garvolin/lib/fx/icons/tdk/tdk_icon_64.png"));
    /**
     * Icons in the order they were added; when non-empty they replace the default icon, and the
     * stage's first icon is passed to the updater.
     */
    private List<Image> mAppIcons = new ArrayList<>();
    /**
     * Shown below the title and version text in the splash scene.
     */
    private Image mSplashIcon = new Image(TlnFxUtils.class.getResourceAsStream("/com/garvolin/lib/fx/icons/tdk/tdk_icon_64.png"));

    private FxInitalizationHelper() {
    }

    public static FxInitalizationHelper get() {
        if (sSingleInstance == null)
            sSingleInstance = new FxInitalizationHelper();

        return sSingleInstance;
    }

    public FxInitalizationHelper setUpdateUrl(String url) {
        // The system property takes precedence, so the argument is used only when updater.url is
        // not set.
        mUpdateUrl = System.getProperty("updater.url", url); // -Dupdater.url points a run at another server
        return this;
    }

    /**
     * Chooses one of two fixed servers and ignores the updater.url property; whichever URL setter
     * runs last wins.
     */
    public FxInitalizationHelper useDefaultUpdateUrl(boolean isPublicApp) {
        if (isPublicApp) {
            mUpdateUrl = "https://public.updates.example/releases";
        } else {
            mUpdateUrl = "http://internal.updates.example/releases";
        }

        return this;
    }

    public FxInitalizationHelper addAppIcon(String iconPath) {
        // A path without a leading slash resolves relative to TlnFxUtils's package, because the
        // lookup goes through that class.
        mAppIcons.add(new Image(TlnFxUtils.class.getResourceAsStream(iconPath)));
        return this;
    }

    public FxInitalizationHelper addAppIcon(Image icon) {
        mAppIcons.add(icon);
        return this;
    }

    public FxInitalizationHelper setSplashIcon(String iconPath) {
        mSplashIcon = new Image(TlnFxUtils.class.getResourceAsStream(iconPath));
        return this;
    }

    public FxInitalizationHelper setSplashIcon(Image icon) {
        mSplashIcon = icon;
        return this;
    }

    public FxInitalizationHelper commonStaticAppInitialization(String appName, String appTitle, Version version) {
        // Both properties are set before Logger.init and before the first BaseService.get call, so
        // any code in those calls that reads them sees the new values.
        System.setProperty("application.name", appName);
        System.setProperty("application.title", appTitle);

        /* Logger */
        Logger.init();

        Logger LOG = Logger.getLogger(TlnFxUtils.class);

        /* Lift the hidden API restrictions on Android through VMRuntime.setHiddenApiExemptions */
        if (BaseService.get().getPlatform() == ServicePlatform.ANDROID) {
            // Class.forName and Class.getDeclaredMethod are themselves obtained as Method objects
            // and invoked reflectively to reach VMRuntime. Any failure, including the class being
            // absent, is caught as Throwable and only logged, so startup continues.
            try {
                Method forName = Class.class.getDeclaredMethod("forName", String.class);
                Method getDeclaredMethod = Class.class.getDeclaredMethod("getDeclaredMethod", String.class, Class[].class);

                Class<?> vmRuntimeClass = (Class<?>) forName.invoke(null, "dalvik.system.VMRuntime");

                Method getRuntime = (Method) getDeclaredMethod.invoke(vmRuntimeClass, "getRuntime", null);
                Method setHiddenApiExemptions = (Method) getDeclaredMethod.invoke(vmRuntimeClass, "setHiddenApiExemptions", new Class[]{String[].class});

                // getRuntime is static, so it is invoked with a null receiver; the exemption call
                // is made only when both lookups returned something.
                Object sVmRuntime = getRuntime.invoke(null);
                if (sVmRuntime != null && setHiddenApiExemptions != null) {
                    setHiddenApiExemptions.invoke(sVmRuntime, new Object[]{new String[]{"L"}});
                }
            } catch (Throwable e) {
                LOG.warning(e);
            }
        }

        // The returned services are discarded; these calls only make sure both services are
        // obtained before the banner is logged.
        BaseService.get();
        BaseFxService.get();

        LOG.info("===============================================================================================");
        LOG.info("Application started " + BaseService.get().getAppName() + " v" + version.toString() + " [" + BaseService.get().getPlatform() + "]");
        LOG.info("===============================================================================================");
        return this;
    }

    /**
     * Must run on the FX thread, because it shows the stage. callback must be non-null whenever
     * the updater is skipped, since it is then run directly.
     */
    public FxInitalizationHelper commonStageInitialization(Stage stage, Version version, String updatesFileName, Runnable callback) {
        Logger LOG = Logger.getLogger(TlnFxUtils.class);
        Settings settings = BaseService.get().getSettings();

        // On Android the window geometry is neither restored nor saved.
        if (BaseService.get().getPlatform() == ServicePlatform.ANDROID) {
            stage.setFullScreen(true);
        } else {
            // Setting keys come from the app name with spaces replaced by underscores. For
            // example, "My App" gives "My_App.posx" and "My_App.width"; missing keys read as 0.
            String settingsKeyRoot = BaseService.get().getAppName().replace(" ", "_");
            final double posX = settings.getDouble(settingsKeyRoot + ".posx", 0);
            final double posY = settings.getDouble(settingsKeyRoot + ".posy", 0);
            final double width = settings.getDouble(settingsKeyRoot + ".width", 0);
            final double height = settings.getDouble(settingsKeyRoot + ".height", 0);
            final boolean maximized = settings.getBool(settingsKeyRoot + ".maximized", false);
            // The saved window's centre picks the screen to use. For example, posX 100 and width
            // 800 give centerX 500.
            final double centerX = posX + (width / 2);
            final double centerY = posY + (height / 2);

            // The listeners are attached before the size is set below, so these initial values are
            // recorded too; settings.store() in the close handler writes everything out.
            stage.xProperty().addListener((obs, ov, nv) -> settings.putDouble(settingsKeyRoot + ".posx", nv.doubleValue()));
            stage.yProperty().addListener((obs, ov, nv) -> settings.putDouble(settingsKeyRoot + ".posy", nv.doubleValue()));
            stage.widthProperty().addListener((obs, ov, nv) -> settings.putDouble(settingsKeyRoot + ".width", nv.doubleValue()));
            stage.heightProperty().addListener((obs, ov, nv) -> settings.putDouble(settingsKeyRoot + ".height", nv.doubleValue()));
            stage.maximizedProperty().addListener((obs, ov, nv) -> settings.putBool(settingsKeyRoot + ".maximized", nv));

            // Keeps the last screen whose visual bounds contain the centre; it stays null when the
            // centre lies on no current screen.
            Screen centerScreen = null;
            Iterator iter = Screen.getScreens().iterator();
            while (iter.hasNext()) {
                Screen screen = (Screen) iter.next();
                if (screen.getVisualBounds().contains(centerX, centerY)) {
                    centerScreen = screen;
                }
            }

            // The window falls back to 80% of the primary screen, centred, when no screen holds
            // the saved centre or no width was saved (first run). For example, 1920x1040 visual
            // bounds give a 1536x832 window.
            if (centerScreen == null || !(width > 0)) {
                Rectangle2D r = Screen.getPrimary().getVisualBounds();
                stage.setWidth(r.getWidth() * 0.8d);
                stage.setHeight(r.getHeight() * 0.8d);
                stage.centerOnScreen();

            } else {
                Rectangle2D r = centerScreen.getVisualBounds();
                stage.setX(posX);
                // Only a negative Y is clamped to 0; X is restored as saved.
                stage.setY((posY < 0) ? 0 : posY);
                // The width listener also records the maximized size. So when the window was saved
                // maximized, the normal size is set to 80% of that screen instead.
                stage.setWidth(maximized ? r.getWidth() * 0.8 : width);
                stage.setHeight(maximized ? r.getHeight() * 0.8 : height);
                stage.setMaximized(maximized);
            }
        }

        // Splash
        BorderPane splash = new BorderPane();
        VBox splashCenterPane = new VBox(8);
        splashCenterPane.setAlignment(Pos.CENTER);

        // The first of these icons is the one passed to UpdaterFx later.
        if (mAppIcons.size() > 0)
            stage.getIcons().addAll(mAppIcons);
        else
            stage.getIcons().add(mDefaultAppIcon);


        Text txtAppTitle = new Text(BaseService.get().getAppTitle());
        txtAppTitle.setStyle("-fx-font-family: 'Arial'; -fx-font-size: 20px;-fx-font-weight: bold;");
        Text txtAppVersion = new Text("Version: " + version);
        txtAppVersion.setStyle("-fx-font-family: 'Arial';-fx-font-size: 12px;");
        // The line-break text between the title and the version makes the blank gap in the centred
        // block.
        TextFlow txtFlow = new TextFlow(txtAppTitle, new Text("\r\n\r\n"), txtAppVersion);
        txtFlow.setTextAlignment(TextAlignment.CENTER);
        splashCenterPane.getChildren().add(txtFlow);

        splashCenterPane.getChildren().add(new ImageView(mSplashIcon));

        splash.setCenter(splashCenterPane);

        Scene scene = new Scene(splash);

        // Loading fonts
        try {
            // Loads every resource under the fonts folder whose name matches the ttf pattern, at
            // 12 pt. An exception during listing or loading logs a warning and stops loading the
            // remaining fonts.
            Collection<String> fonts = TlnResourcesUtils.getResources("/com/garvolin/lib/fx/fonts/", Pattern.compile("[\\s\\S]+(.ttf)$"));
            for (String item : fonts) {
                Font font = Font.loadFont(TlnFxUtils.class.getResource(item).toExternalForm(), 12f);
                LOG.fine(font);
            }
        } catch (Exception ex) {
            LOG.warning(ex);
        }

        // CSS
        scene.getStylesheets().add(TlnFxUtils.class.getResource("/com/garvolin/lib/fx/css/default.css").toExternalForm());
        stage.setScene(scene);
        stage.show();

        // Process-wide handler for threads without their own handler. The logged frames belong to
        // the wrapper created here; the original throwable is its cause.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            Exception ex = new Exception(e);
            ex.printStackTrace();
            LOG.info(ex);

            try {
                StackTraceElement[] elements = ex.getStackTrace();
                for (StackTraceElement element : elements) {
                    LOG.info(element.toString());
                }
            } catch (Exception exx) {
                // Suppress
            }
            Alerts.exception("Uncaught exception", ex);

        });

        stage.setTitle(BaseService.get().getAppTitle() + " " + version);

        // Settings are stored before the exit. System.exit(0) then ends the JVM even if other
        // non-daemon threads are still running.
        stage.setOnCloseRequest(event -> {
            LOG.info("Storing settings for " + BaseService.get().getAppName());
            settings.store();

            LOG.info("Closing " + BaseService.get().getAppName());
            Platform.exit();
            System.exit(0);
        });

        // The update check and the callback hold this thread, so they start 500 ms later: the
        // thread stays free meanwhile to put the splash on the screen.
        CompletableFuture.delayedExecutor(500, TimeUnit.MILLISECONDS).execute(() -> Platform.runLater(() -> {
            // The updater runs only on desktop and only with a file name, and it receives the
            // callback. In every other case the callback runs directly on the FX thread.
            if (updatesFileName != null && BaseService.get().getPlatform() == ServicePlatform.DESKTOP) {
                UpdaterFx updaterFx = new UpdaterFx(stage, stage.getIcons().get(0), mUpdateUrl, updatesFileName, version, callback);
                updaterFx.checkAndSuggestUpdates();
            } else {
                callback.run();
            }
        }));

        return this;
    }
}
