/*
 * Serves as the JavaFX entry point of the application. A static block configures the shared
 * initialization helper with an update location, splash and window icons, and the name and version
 * as soon as the class loads. On Windows it also changes the JSSE trust-store system properties.
 * start then registers the locale bundle and hands stage setup to the helper, with a callback that
 * builds the main view around an MbFunctions instance and styles the scene.
 */
package com.garvolin.powercmc;

import com.garvolin.lib.fx.gui.FxInitalizationHelper;
import com.garvolin.lib.locale.Bundle;
import com.garvolin.lib.modbus.MbFunctions;
import com.garvolin.lib.utils.OsInfo;
import com.garvolin.powercmc.model.SwInfo;
import com.garvolin.powercmc.view.View;

import javafx.application.Application;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

public class PowerCmc extends Application
{
   /**
    * Runs once at class load, before launch constructs an instance, so these settings are in place
    * before start.
    */
   static
   {
      FxInitalizationHelper.get()
         .setUpdateUrl("https://updates.example/releases")
            .setSplashIcon("/com/garvolin/powercmc/img/PowerCMC_Icon_256x256.png")
            .addAppIcon("/com/garvolin/powercmc/img/PowerCMC_Icon_16x16.png")
            .addAppIcon("/com/garvolin/powercmc/img/PowerCMC_Icon_24x24.png")
            .addAppIcon("/com/garvolin/powercmc/img/PowerCMC_Icon_32x32.png")
            .addAppIcon("/com/garvolin/powercmc/img/PowerCMC_Icon_48x48.png")
            .addAppIcon("/com/garvolin/powercmc/img/PowerCMC_Icon_64x64.png")
            .addAppIcon("/com/garvolin/powercmc/img/PowerCMC_Icon_96x96.png")
            .addAppIcon("/com/garvolin/powercmc/img/PowerCMC_Icon_128x128.png")
            .addAppIcon("/com/garvolin/powercmc/img/PowerCMC_Icon_192x192.png")
            .addAppIcon("/com/garvolin/powercmc/img/PowerCMC_Icon_256x256.png")
            .addAppIcon("/com/garvolin/powercmc/img/PowerCMC_Icon_512x512.png")
            .commonStaticAppInitialization("PowerCMC","Acme PowerCMC",SwInfo.getVersion());

      // Ne garder que le RootStore Windows et couper l'accès à cacerts Java
      if(OsInfo.getOsName() == OsInfo.OS.WINDOWS)
         {
         // Setting these at class load puts them in place before start runs any code that might
         // open TLS connections.
         System.setProperty("javax.net.ssl.trustStore", "NUL");
         System.setProperty("javax.net.ssl.trustStoreType", "Windows-ROOT");
         }
   }

   @Override
   public void start(Stage stage) throws Exception
   {
      Bundle.addBundle("com.garvolin.powercmc.locale.locale");
      // The callback calls stage.getScene() directly, so the helper must have attached a scene to
      // the stage before it runs the callback.
      FxInitalizationHelper.get().commonStageInitialization(stage,SwInfo.getVersion(), "Releases_PowerCMC.xml",() ->
         {
         // Init specific
         MbFunctions mbFunctions = new MbFunctions();
         // The view is given the MbFunctions instance created just above.
         View view = new View(mbFunctions);
         stage.getScene().setRoot(new StackPane(view));
         stage.getScene().setFill(Color.WHITE);
         stage.getScene().getStylesheets().add("com/garvolin/powercmc/stylesheet/TLN_style.css");
         view.getBaseColor();
         });
   }

   public static void main(String[] args)
   {
      // launch starts the JavaFX runtime, creates a PowerCmc instance and calls start on the
      // application thread.
      launch(args);
   }
}
