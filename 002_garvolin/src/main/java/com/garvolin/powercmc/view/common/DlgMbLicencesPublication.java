/*
 * Shows the bundled third-party licence HTML page in a WebView, below a title bar with a close
 * button. The constructor builds the content first and then sets the minimum width and height
 * ratios of 0.7 and 0.8. The page is loaded once at construction, and later shows reuse the same
 * view.
 */
package com.garvolin.powercmc.view.common;

import com.garvolin.lib.fx.gui.Controls;
import com.garvolin.lib.fx.gui.FxEffects;
import com.garvolin.lib.fx.gui.dlg.Dlg;
import com.garvolin.lib.locale.Bundle;
import com.garvolin.lib.log.Logger;
import com.garvolin.powercmc.view.View;

import java.net.URL;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignC;

public class DlgMbLicencesPublication extends Dlg {

	static final Logger LOG = Logger.getLogger(DlgMbLicencesPublication.class);

	/** Constructor */
	public DlgMbLicencesPublication() {
		setPane(getContent());
		setMinWidthRatio(0.7f);
		setMinHeightRatio(0.8f);
	}

	/**
	 * Creates UI pane.
	 */
	private Pane getContent() {

		// Flow pane - allow automatically resize components
		FlowPane pane = new FlowPane();
		pane.setOrientation(Orientation.VERTICAL);
		pane.setColumnHalignment(HPos.CENTER);
		pane.setRowValignment(VPos.CENTER);
		pane.setAlignment(Pos.CENTER);
		{
			// Border pane - dialog title and buttons
			BorderPane borderPane = new BorderPane();
			borderPane.setEffect(FxEffects.DROP_SHADOW);
			borderPane.setPadding(new Insets(2));
			pane.getChildren().add(borderPane);

			// Upper section - buttons and title
			BorderPane topPane = new BorderPane();
			{
				Button btnClose = Controls.getBtn(FontIcon.of(MaterialDesignC.CLOSE, 30, View.BUTTONS_COLOR));
				// Close only hides, so the same instance and its loaded page can be shown again.
				btnClose.setOnAction(event -> hide());
				topPane.setRight(btnClose);

				Label lblTitle = new Label(Bundle.getString("powercmc.open.source.licences"));
				topPane.setCenter(lblTitle);

				topPane.setStyle("-fx-background-color: SECTION_HEADER_COLOR; -fx-text-fill: white;");
				borderPane.setTop(topPane);
			}

			// Central part
			VBox centralSection = new VBox();
			borderPane.setCenter(centralSection);
			{
				WebView webView = new WebView();

				// Absolute classpath path. If the resource is absent, getResource returns null and
				// the next line throws, so the constructor fails.
				URL url = getClass().getResource("/com/garvolin/powercmc/librariesInfo/third-party-license.html");
				// WebEngine.load starts loading in the background; the call returns before the
				// page has rendered.
				webView.getEngine().load(url.toString());
				centralSection.getChildren().add(webView);
			}
		}

		return pane;
	}
}
