/*
 * Decides what closing the application should do: exit, minimize or cancel. showAlertPrompt first
 * reads two persisted settings, each keyed by this class's name plus a suffix. If the prompt is
 * turned off, it returns the remembered choice at once; otherwise it shows a confirmation dialog
 * with three buttons and a checkbox. Picking exit or minimize stores that choice as the remembered
 * method, and the checkbox writes the prompt setting the moment it changes.
 */
package com.garvolin.powercmc.view.alerts;

import com.garvolin.lib.fx.gui.TlnFxUtils;
import com.garvolin.lib.locale.Bundle;
import com.garvolin.lib.service.BaseService;

import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.VBox;

public class AppExitAlert {

    /**
     * CANCEL is returned whenever the dialog is closed without picking exit or minimize.
     */
    public enum USER_ACTION{
        CANCEL, EXIT, MINIMIZE;
    }

    public USER_ACTION showAlertPrompt(){
        final boolean isShowPromptOnExit = BaseService.get().getSettings().getBool(
                AppExitAlert.class.getName() + "." + "showPromptOnExit", true);
        final String stringAppExitMethod = BaseService.get().getSettings().getString(
                AppExitAlert.class.getName() + "." + "appExitMethod", "exit");

        // With the prompt disabled, the stored method decides and the comparison ignores case; any
        // value other than "minimize" falls back to EXIT, e.g. a stored "Minimize" gives MINIMIZE
        // and "quit" gives EXIT.
        if(!isShowPromptOnExit) {
            if(stringAppExitMethod.equalsIgnoreCase("exit")){
                return USER_ACTION.EXIT;
            }else if(stringAppExitMethod.equalsIgnoreCase("minimize")){
                return USER_ACTION.MINIMIZE;
            }else {
                return USER_ACTION.EXIT;
            }
        }//---------------------------------------------------------------------

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(Bundle.getString("powercmc.app.exit.alert.title"));
        alert.setHeaderText(Bundle.getString("powercmc.app.exit.alert.header"));
        alert.initOwner(TlnFxUtils.getCurrentWindow());

        ButtonType exitButton = new ButtonType(
                Bundle.getString("powercmc.app.exit.alert.exit.btn"),
                ButtonBar.ButtonData.LEFT);
        ButtonType minimizeButton = new ButtonType(
                Bundle.getString("powercmc.app.exit.alert.min.to.tray.btn"),
                ButtonBar.ButtonData.LEFT);
        ButtonType cancelButton = new ButtonType(
                Bundle.getString("powercmc.app.exit.alert.cancel.btn"),
                ButtonBar.ButtonData.CANCEL_CLOSE);
        alert.getButtonTypes().setAll(exitButton, minimizeButton, cancelButton);

        //ckx for show every time
        CheckBox showPromptOnExit
                = new CheckBox(Bundle.getString("powercmc.app.exit.alert.prompt.on.exit.ckx"));
        // Execution only reaches here when the setting is true, so the box always starts checked;
        // selecting it before the listener is attached means this initial set writes nothing.
        showPromptOnExit.setSelected(isShowPromptOnExit);
        // Writes through on every toggle, so unchecking takes effect even if the user then cancels
        // the dialog.
        showPromptOnExit.selectedProperty().addListener(
                (obs, oldValue, newValue)
                        -> BaseService.get().getSettings().putBool(AppExitAlert.class.getName()
                        + "." + "showPromptOnExit", newValue));

        VBox dialogContent = new VBox();
        dialogContent.setSpacing(10);
        dialogContent.getChildren().add(showPromptOnExit);
        alert.getDialogPane().setContent(dialogContent);

        Optional<ButtonType> result = alert.showAndWait();
        // An empty result (dialog closed from its window) and the cancel button both fall through
        // to CANCEL without touching the stored method.
        if (result.isPresent()) {
            if (result.get() == exitButton) {
                //Exit the application
                BaseService.get().getSettings().putString(AppExitAlert.class.getName()
                        + "." + "appExitMethod", "exit");
                return USER_ACTION.EXIT;
            } else if (result.get() == minimizeButton) {
                //Minimize the application
                BaseService.get().getSettings().putString(AppExitAlert.class.getName()
                        + "." + "appExitMethod", "minimize");
                return USER_ACTION.MINIMIZE;
            }
        }
        return USER_ACTION.CANCEL;
    }
}
