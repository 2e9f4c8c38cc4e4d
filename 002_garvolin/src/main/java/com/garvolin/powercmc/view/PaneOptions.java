/*
 * Builds the options screen: a title bar over a scrollable tab pane with two icon-only tabs. One
 * tab lists the software version and has a button that opens the open-source licence dialog; the
 * other offers colour-theme buttons. A theme click passes the button's text fill colour to
 * changeStyle, which writes that colour into a small CSS file under the user's home folder and
 * reloads the scene's stylesheets so the new base colour takes effect. Tab and button icons take
 * their colour from a hidden label so that they follow the stylesheet.
 */
package com.garvolin.powercmc.view;

import com.garvolin.lib.fx.gui.TabCustom;
import com.garvolin.lib.locale.Bundle;
import com.garvolin.powercmc.model.SwInfo;
import com.garvolin.powercmc.view.common.DlgMbLicencesPublication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Paint;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignI;
import org.kordamp.ikonli.materialdesign2.MaterialDesignL;
import org.kordamp.ikonli.materialdesign2.MaterialDesignM;

public class PaneOptions extends BorderPane
{
	/**
	 * One dialog instance is created with the pane and reused for every click of the licence
	 * button.
	 */
	private final DlgMbLicencesPublication mDlgMbLicencesPublication = new DlgMbLicencesPublication();

	public PaneOptions() 
	{
		initComponents();
	}

	/**
	 * Create internal items components.
	 */
	private void initComponents() 
	{
		setTop(initTopPane());
		setCenter(new ScrollPane(initCenterPane()));
	}

	private HBox initTopPane()
	{
		HBox topPane = new HBox();
		Label devicesLabel = new Label("Options");
		devicesLabel.getStyleClass().add("titleLabel");
		topPane.getStyleClass().add("titlebar");
		topPane.getChildren().add(devicesLabel);

		return topPane;
	}
	
	private Pane initCenterPane() 
	{
		BorderPane wrappingPane = new BorderPane();
		wrappingPane.setMaxWidth(Double.MAX_VALUE);
		
		TabPane tabPane = new TabPane();
		tabPane.setTabMinWidth(Double.MAX_VALUE);
		tabPane.setTabMinWidth(75d);
		tabPane.setTabMaxHeight(150);
		tabPane.setTabMaxWidth(300d);
		tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
		wrappingPane.setCenter(tabPane);
		wrappingPane.getStyleClass().add("generic-pane");

		GridPane pane = new GridPane();
		pane.setPadding(new Insets(4.0));
		pane.setHgap(4.0);
		pane.setVgap(4.0);
		// x and y are the grid column and row; y advances after each row so the next entry lands
		// below.
		int x = 0;
		int y = 0;
		
		// Never shown: this label only carries the 'baseValues' style, so its CSS text fill can
		// drive the icon colours bound below. It sits in column 3 of the first row.
		Label dummyLabel = new Label(Bundle.getString("powercmc.software.version"));
		dummyLabel.setVisible(false);
		dummyLabel.getStyleClass().add("baseValues");
		pane.add(dummyLabel, x + 3, y);
		// Software information
		Label lbl = new Label(Bundle.getString("powercmc.software.information"));
		lbl.getStyleClass().add("labelSectionLabel");
		pane.add(lbl, x, y);
		y++;
		Label lbl1 = new Label(Bundle.getString("powercmc.software.version"));
		Label lbl2 = new Label("v" + SwInfo.getVersion());
		pane.add(lbl1, x, y);
		pane.add(lbl2, x + 1, y);
		y++;
		Label lbl3 = new Label(Bundle.getString("powercmc.open.source.licences"));
		Button control = new Button("");
		control.setGraphic(FontIcon.of(MaterialDesignL.LICENSE, 25, View.BUTTONS_COLOR));
		((FontIcon) control.getGraphic()).iconColorProperty().bind(dummyLabel.textFillProperty());
		control.setOnAction(event -> mDlgMbLicencesPublication.show(getScene()));
		pane.add(lbl3, x, y);
		pane.add(control, x + 1, y);
		y++;
      	
		Tab tab = new TabCustom("", pane);
		tab.setGraphic(FontIcon.of(MaterialDesignI.INFORMATION_OUTLINE, 50, View.BUTTONS_COLOR));
		((FontIcon) tab.getGraphic()).iconColorProperty().bind(dummyLabel.textFillProperty());
		tab.setClosable(false);
		tab.setTooltip(new Tooltip(Bundle.getString("powercmc.software.information.tooltip")));
		tabPane.getTabs().add(tab);
		
		tab = new TabCustom("", initStylePane());
		tab.setGraphic(FontIcon.of(MaterialDesignM.MONITOR_DASHBOARD, 50, View.BUTTONS_COLOR));
		((FontIcon) tab.getGraphic()).iconColorProperty().bind(dummyLabel.textFillProperty());
		tab.setClosable(false);
		tab.setTooltip(new Tooltip(Bundle.getString("powercmc.software.app.preferences.tooltip")));
		tabPane.getTabs().add(tab);
		
		return wrappingPane;
	}

	private Pane initStylePane()
	{
		VBox vPane = new VBox(5d);
		// Software Theme
		Label lbl = new Label(Bundle.getString("powercmc.software.themes"));
		lbl.getStyleClass().add("labelSectionLabel");
		HBox pane = new HBox(20d);

        new FlowPane(10d, 2d);
		
	    Button tdkBlue = new Button();
	    Button secondBlue = new Button();
	    Button green = new Button();
	    Button violet = new Button();
	    Button red = new Button();
	    Button black = new Button();
	    // Set buissnes logique
	    tdkBlue.getStyleClass().add("button_theme");
	    // The colour appears twice in the inline style: as the visible background, and as the text
	    // fill that the click handler reads back as a Paint. The button has no text, so the text
	    // fill only carries the colour.
	    tdkBlue.setStyle("-fx-background-color:#0046ad; -fx-text-fill:#0046ad;");
	    tdkBlue.setTooltip(new Tooltip(Bundle.getString("powercmc.software.app.preferences.tdk.blue")));
	    // Reading textFillProperty at click time returns the colour parsed from the inline style,
	    // here #0046ad.
	    tdkBlue.setOnAction(e -> changeStyle(this,tdkBlue.textFillProperty().getValue()) );

	    secondBlue.getStyleClass().add("button_theme");
	    secondBlue.setStyle("-fx-background-color:#334069; -fx-text-fill:#334069;");
	    secondBlue.setTooltip(new Tooltip(Bundle.getString("powercmc.software.app.preferences.blue")));
	    secondBlue.setOnAction(e -> changeStyle(this,secondBlue.textFillProperty().getValue()) );
	    
	    green.getStyleClass().add("button_theme");
	    green.setStyle("-fx-background-color:#45ac92; -fx-text-fill:#45ac92;");
	    green.setTooltip(new Tooltip(Bundle.getString("powercmc.software.app.preferences.green")));
	    green.setOnAction(e -> changeStyle(this,green.textFillProperty().getValue()) );
	    
	    violet.getStyleClass().add("button_theme");
	    violet.setStyle("-fx-background-color:#682a6c; -fx-text-fill:#682a6c;");
	    violet.setTooltip(new Tooltip(Bundle.getString("powercmc.software.app.preferences.violet")));
	    violet.setOnAction(e -> changeStyle(this,violet.textFillProperty().getValue()) );
	    
	    red.getStyleClass().add("button_theme");
	    red.setStyle("-fx-background-color:#a21636; -fx-text-fill:#a21636;");
	    red.setTooltip(new Tooltip(Bundle.getString("powercmc.software.app.preferences.red")));
	    red.setOnAction(e -> changeStyle(this,red.textFillProperty().getValue()) );

	    black.getStyleClass().add("button_theme");
	    black.setStyle("-fx-background-color:#000000; -fx-text-fill:#000000;");
	    black.setTooltip(new Tooltip(Bundle.getString("powercmc.software.app.preferences.black")));
	    black.setOnAction(e -> changeStyle(this,black.textFillProperty().getValue()) );
	    
		pane.getChildren().addAll(tdkBlue, secondBlue, violet, red, black);
		
		vPane.getChildren().addAll(lbl,pane);
		return vPane;
	}
	
    /**
     * Writes the chosen colour to disk and applies it to the node's scene. The node must be in a
     * scene with a window; otherwise it throws IllegalStateException and nothing is written.
     */
    private void changeStyle(Node node,Paint coloroCode)
	{
    	if ((node.getScene() != null) && (node.getScene().getWindow() != null)) {
			final String BASE_FOLDER = "TLN/PowerCMC/";
			// The file is <user home>/TLN/PowerCMC/TLN_styleBaseColor.css; the parent folder is
			// created only when the file does not exist yet.
			String filePath = new String(System.getProperty("user.home") + "/" + BASE_FOLDER);
			
			File css_file = new File(filePath + "TLN_styleBaseColor.css");
			try {
				if (!css_file.exists()) {
				    Path folderPath = Paths.get(filePath);
				    // Create internal folder if not existing
				    if(!Files.exists(folderPath)) {
					    // Not existing
					    File folder = new File(filePath);
						folder.mkdirs();
				    }
				}
	
				// FileWriter without append overwrites the file, so it holds only the latest
				// choice.
				FileWriter writer = new FileWriter(css_file);
				// Color.toString() gives '0x' plus RRGGBBAA hex, and substring(2, 8) keeps RRGGBB:
				// #0046ad gives '0x0046adff', then '0046ad', written as APP_BASE_COLOR:#0046ad
				// inside .root. Alpha is dropped.
				String css = new String(".root{\nAPP_BASE_COLOR:#" + coloroCode.toString().substring(2, 8)
						+ ";\n}");
				writer.write(css);
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Create style sheet
			filePath = "file:///" + css_file.getAbsolutePath().replace("\\", "/");
	        // Clearing first drops any colour file added by an earlier click. The base sheet is
	        // added before the colour file so that, for rules of equal specificity, the colour
	        // file's .root definition comes later and takes precedence.
	        node.getScene().getStylesheets().clear();
	        node.getScene().getStylesheets().add("com/garvolin/powercmc/stylesheet/TLN_style.css");
	        node.getScene().getStylesheets().add(filePath);
		} else {
			throw new IllegalStateException("Cannot show popup. The node must be attached to a scene/window.");
		}
	}
}
