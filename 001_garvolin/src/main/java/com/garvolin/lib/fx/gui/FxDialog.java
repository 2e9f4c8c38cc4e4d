/*
 * Base dialog that is resizable, 800 pixels wide by default, and on display centers itself over
 * another open window and copies that window's icons. The constructor is protected, so the class
 * is meant to be subclassed. The type parameter T is not used by the dialog, whose result type is
 * Object.
 */
package com.garvolin.lib.fx.gui;

import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Dialog;
import javafx.stage.Stage;
import javafx.stage.Window;

public class FxDialog<T> extends Dialog<Object>{  
    protected FxDialog() {
        Window dialogWindow = getDialogPane().getScene().getWindow();
        ((Stage)dialogWindow).setResizable(true);
        getDialogPane().setPrefWidth(800);
        
        // Center the dialog over the first other window and take over its icons
        setOnShown(event -> {
            try {
                List<Window> windows = Window.getWindows();
                Window dialogWin = getDialogPane().getScene().getWindow();
                Window parentWindow = null;
                
                // The first open window that is not the dialog becomes the parent, so with several
                // windows the choice follows the order of Window.getWindows.
                for (Window window : windows) {
                    if (window != dialogWin) {
                        parentWindow = window;
                        break;
                    }
                }
                
                if (parentWindow != null) {
                    // The parent's center is captured once, when the dialog is shown.
                    final double centerX = parentWindow.getX() + parentWindow.getWidth() / 2;
                    final double centerY = parentWindow.getY() + parentWindow.getHeight() / 2;
                    
                    // Places the dialog so its center matches the parent's: a parent at x 100 with
                    // width 1000 gives centerX 600, and an 800-wide dialog then gets x 200.
                    ChangeListener<Number> listener = new ChangeListener<Number>() {
                        public void changed(ObservableValue<? extends Number> obs, Number ov, Number nv) {
                            dialogWin.setX(centerX - dialogWin.getWidth() / 2);
                            dialogWin.setY(centerY - dialogWin.getHeight() / 2);
                            
                            if (obs != null) {
                                obs.removeListener(this);
                            }
                        }
                    };
                    
                    ((Stage)dialogWin).getIcons().addAll(((Stage)parentWindow).getIcons());
                    // Called directly with a null observable, it positions the dialog once using
                    // its current size and removes no listener.
                    listener.changed(null, 0, 0);
                }
            } catch (Exception e) {
            }
        });
    }
}
