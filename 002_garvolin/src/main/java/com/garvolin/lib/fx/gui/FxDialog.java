/*
 * Base dialog whose window is resizable with an 800-pixel preferred width, and which, once shown,
 * copies the icons of another open window and centers itself on that window. The parent is simply
 * the first entry in the platform's window list that is not the dialog itself.
 */
package com.garvolin.lib.fx.gui;

import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Dialog;
import javafx.stage.Stage;
import javafx.stage.Window;

public class FxDialog<T> extends Dialog<Object> {
		
	protected FxDialog(){		
		Window dialogWindow = getDialogPane().getScene().getWindow();
		((Stage)dialogWindow).setResizable(true);
		getDialogPane().setPrefWidth(800);
		
		// Center the dialog on another open window and copy its icons
		setOnShown(event ->{
			try{
				List<Window> windows = Window.getWindows();
				Window dialogWindow2 = getDialogPane().getScene().getWindow();
				Window parentWindow=null;
				for (Window window:windows){
					// The first other window is taken, which need not be the owner or the focused
					// window.
					if (window!=dialogWindow2) {
						parentWindow = window;
						break;
					}												
				}
				
				if (parentWindow!=null){
					final double centerX = parentWindow.getX()+parentWindow.getWidth()/2;
					final double centerY = parentWindow.getY()+parentWindow.getHeight()/2;
					
					ChangeListener<Number> listener = new ChangeListener<Number>(){
						public void changed(
								ObservableValue<? extends Number> obs, Number ov,
								Number nv) {
							dialogWindow2.setX(centerX - dialogWindow2.getWidth()/2);
							dialogWindow2.setY(centerY - dialogWindow2.getHeight()/2);
							if (obs!=null) obs.removeListener(this);
						} 					
					};

					
					((Stage)dialogWindow2).getIcons().addAll(((Stage)parentWindow).getIcons());
					// Called directly with a null observable to position the dialog now; the null
					// check inside keeps it from trying to deregister a listener that was never
					// added.
					listener.changed(null, 0,0);
				} 
			}
			catch (Exception e){
				
			}
		});
	}
}
