/*
 * Builds a dialog where the user picks which fields appear as chart traces, with one tab per
 * top-level field group and a label and checkbox for each field. The constructor builds the whole
 * tree once. getContent filters the top-level fields by attribute, and addFieldsToPanel walks each
 * group's children recursively, placing subgroups in titled panes. Each checkbox writes straight
 * into the visible-fields list passed to the constructor, so the caller's list changes while the
 * user clicks. show re-syncs every checkbox from that list, because it may have changed while the
 * dialog was hidden.
 */
package com.garvolin.powercmc.view.common;

import com.garvolin.lib.fx.gui.Controls;
import com.garvolin.lib.fx.gui.FxEffects;
import com.garvolin.lib.fx.gui.FxTitledPane;
import com.garvolin.lib.fx.gui.dlg.Dlg;
import com.garvolin.lib.locale.Bundle;
import com.garvolin.lib.modbus.table.MbAttribute;
import com.garvolin.lib.modbus.table.MbField;
import com.garvolin.lib.modbus.table.MbFieldGroup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignC;

public class DlgChartSelectTraces extends Dlg {

	// Services and model
	private final List<MbField> mAvaialbleFields;
	private final List<MbField> mVisibleFields;
	/**
	 * One checkbox per field, kept so show can reselect them; if a field occurs twice in the tree,
	 * only its last checkbox stays in this map.
	 */
	private final Map<MbField, CheckBox> mMapCheckBoxes = new HashMap<>();
	/**
	 * When false, fields marked IS_MANUFACTURER are left out, together with everything under them.
	 */
	private final boolean mIsShowMfr;

	// GUI elements
	private TabPane mTabPane;
	/**
	 * Grid that receives FIELD rows. Each tab starts with its own grid and each SUBGROUP replaces
	 * it, so a field lands in the grid of the most recent subgroup before it, or in the tab grid.
	 */
	GridPane mLocalPane = new GridPane();

	private final static int ICON_SIZE = 35;
	private final static int BUTTON_SIZE = 50;

	public DlgChartSelectTraces(List<MbField> avaialbleFields, ObservableList<MbField> visibleFields,
			boolean showMfr) {
		mAvaialbleFields = avaialbleFields;
		mVisibleFields = visibleFields;
		mIsShowMfr = showMfr;
		setPane(getContent());
	}

	private Pane getContent() {
		FlowPane pane = new FlowPane();
		pane.setOrientation(Orientation.VERTICAL);
		pane.setColumnHalignment(HPos.CENTER);
		pane.setRowValignment(VPos.CENTER);
		pane.setAlignment(Pos.CENTER);

		BorderPane borderPane = new BorderPane();
		borderPane.setBackground(FxEffects.DEFAULT_BACKGROUND);
		borderPane.setEffect(FxEffects.DROP_SHADOW);
		borderPane.setPadding(new Insets(2));
		pane.getChildren().add(borderPane);

		{
			BorderPane btnPane = new BorderPane();
			Button btnOk = Controls.getBtn(FontIcon.of(MaterialDesignC.CHECK_BOLD, ICON_SIZE, Color.GREEN), BUTTON_SIZE, BUTTON_SIZE);
			btnOk.getStyleClass().add("commandButton");
			btnOk.setOnAction(event -> {
				hide();
			});
			btnPane.setLeft(btnOk);

			Label lblTitle = new Label(Bundle.getString("powercmc.common.chart.select.trace"));
			btnPane.setCenter(lblTitle);
			borderPane.setTop(btnPane);
		}

		mTabPane = new TabPane();

		for (MbField groupField : mAvaialbleFields) {

			// Skips fields not marked for charting, and manufacturer fields unless mIsShowMfr is
			// set; a skipped group hides all its children.
			if (!groupField.getAttributes().contains(MbAttribute.IS_SHOW_CHART) 
					|| (groupField.getAttributes().contains(MbAttribute.IS_MANUFACTURER) && !mIsShowMfr)) {
				continue;
			}

			GridPane gridPane;

			// Only groups become tabs; a plain top-level field that passes the filter gets no row.
			if (groupField instanceof MbFieldGroup) {
				gridPane = new GridPane();
				gridPane.setPadding(new Insets(8));
				gridPane.setVgap(4);
				gridPane.setHgap(8);
				int row = 0;
				// Point mLocalPane at the new tab grid before recursing, so FIELD rows that come
				// before any subgroup land in this tab and not in a grid left from the previous
				// tab.
				mLocalPane = gridPane;
				
				
				row = addFieldsToPanel(gridPane, ((MbFieldGroup) groupField).getChildrens(), row);

				Tab tab = new Tab(groupField.getLocaleName(), new ScrollPane(gridPane));
				tab.setClosable(false);
				mTabPane.getTabs().add(tab);
			}
		}

		borderPane.setCenter(mTabPane);

		return pane;
	}

	/**
	 * Adds each child to mLocalPane and returns the next free row of the grid written last. row
	 * counts rows inside the current target grid and restarts at 0 when a subgroup opens a new
	 * grid. Example: two fields followed by a subgroup with one field give rows 0 and 1 in the tab
	 * grid, row 0 in the subgroup grid, and a return of 1.
	 */
	private int addFieldsToPanel(final GridPane pane, List<MbField> fields, int row) {
		int rowCounter = 0;
		int colCounter = 0;

		for (MbField field : fields) {
			switch (field.getFieldType()) {
			case FIELD:
				
				Label lbl = new Label(field.getLocaleName());
				mLocalPane.add(lbl, 0, row);

				CheckBox checkBox = new CheckBox();
				mMapCheckBoxes.put(field, checkBox);
				checkBox.setSelected(mVisibleFields.contains(field));
				// Checking adds the field only if it is absent, so the list holds no duplicates;
				// unchecking removes it.
				checkBox.selectedProperty().addListener((obs, oldValue, newValue) -> {
					if (newValue) {
						if (!mVisibleFields.contains(field)) {
							mVisibleFields.add(field);
						}
					}
					else {
						mVisibleFields.remove(field);
					}
				});

				mLocalPane.add(checkBox, 1, row);

				row++;
				break;

			case SUBGROUP:
				FxTitledPane subGroupPane = new FxTitledPane();
				subGroupPane.setText(field.getLocaleName());
				subGroupPane.setMaxWidth(Double.MAX_VALUE);

				// This grid, with 85% and 10% columns, receives the FIELD rows that follow,
				// including later siblings after the subgroup's own children, until another
				// SUBGROUP replaces it.
				mLocalPane = new GridPane();
				mLocalPane.setHgap(5);
				mLocalPane.setVgap(5);

				ColumnConstraints col1 = new ColumnConstraints();
				col1.setPercentWidth(85);
				ColumnConstraints col2 = new ColumnConstraints();
				col2.setPercentWidth(10);
				mLocalPane.getColumnConstraints().addAll(col1, col2);
				mLocalPane.setPrefWidth(425);

				subGroupPane.setContent(mLocalPane);

				// The row comes from getRowCount and not from row, because row tracks the inner
				// grid. pane is always the tab grid passed down, so nested subgroups are stacked
				// flat in the tab, and colCounter stays 0.
				pane.add(subGroupPane, colCounter, pane.getRowCount());

				rowCounter++;
				row = 0;

				// Recursive add pane
				row = addFieldsToPanel(pane, field.getChildrens(), row);

				break;

			default:
				break;
			}
		}

		return row;
	}

	@Override
	public void show(final Scene scene) {
		super.show(scene);

		// Update checkboxes
		for (Map.Entry<MbField, CheckBox> entry : mMapCheckBoxes.entrySet()) {
			// Runs after showing so that changes made elsewhere appear. setSelected fires the
			// listener only on a real change, and that listener then re-applies the state the list
			// already has.
			if (mVisibleFields.contains(entry.getKey())) {
				entry.getValue().setSelected(true);
			}
			else {
				entry.getValue().setSelected(false);
			}
		}
	}
}
