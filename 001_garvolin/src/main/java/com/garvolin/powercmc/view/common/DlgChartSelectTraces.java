/*
 * Lets the user pick which fields appear as chart traces: one tab per displayable field group,
 * each listing its fields with a checkbox. Checkboxes edit the caller's visible-field list
 * directly, adding on check and removing on uncheck. There is no separate apply step, so the OK
 * button only hides the dialog. The content is built once in the constructor, and show re-syncs
 * every checkbox from the list, so changes made to it elsewhere while the dialog was hidden appear
 * when it reopens.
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

    private final List<MbField> mAvailableFields;
    /**
     * Holds the caller's list itself, as passed to the constructor; the checkbox listeners mutate
     * it in place.
     */
    private final List<MbField> mVisibleFields;
    /**
     * One entry per FIELD checkbox, kept so show can re-select them all from mVisibleFields.
     */
    private final Map<MbField, CheckBox> mMapCheckBoxes = new HashMap<>();
    private final boolean mIsShowMfr;
    private TabPane mTabPane;

    /**
     * Grid that FIELD rows are currently added to; getContent and addFieldsToPanel reassign it
     * while building, so this initial grid is replaced before any field is added.
     */
    GridPane mLocalPane = new GridPane();

    private static final int ICON_SIZE = 35;
    private static final int BUTTON_SIZE = 50;


    public DlgChartSelectTraces(List<MbField> availableFields, ObservableList<MbField> visibleFields,
                                boolean showMfr) {
        mAvailableFields = availableFields;
        mVisibleFields = visibleFields;
        this.mIsShowMfr = showMfr;

        setPane(getContent());
    }



    private Pane getContent() {
        FlowPane pane = new FlowPane();
        pane.setOrientation(Orientation.VERTICAL);
        pane.setColumnHalignment(HPos.CENTER);
        pane.setRowValignment(VPos.CENTER);
        pane.setAlignment(Pos.CENTER);
        {
            BorderPane borderPane = new BorderPane();
            borderPane.setBackground(FxEffects.DEFAULT_BACKGROUND);
            borderPane.setEffect(FxEffects.DROP_SHADOW);
            borderPane.setPadding(new Insets(2));
            pane.getChildren().add(borderPane);

            //-----------------------------------------

            {
                BorderPane btnPane = new BorderPane();

                Button btnOk = Controls.getBtn(FontIcon.of(
                        MaterialDesignC.CHECK_BOLD, ICON_SIZE, Color.GREEN), BUTTON_SIZE, BUTTON_SIZE);
                btnOk.getStyleClass().add("commandButton");
                btnOk.setOnAction(event -> hide());
                btnPane.setLeft(btnOk);

                Label lblTitle = new Label(Bundle.getString("powercmc.common.chart.select.trace"));
                btnPane.setCenter(lblTitle);
                borderPane.setTop(btnPane);
            }

            //-----------------------------------------

            mTabPane = new TabPane();

            for (MbField groupField: mAvailableFields) {
                // A group gets a tab only if it is flagged for charts, is not a manufacturer group
                // (unless mIsShowMfr is set) and really is an MbFieldGroup; anything else is
                // skipped together with its children.
                if(!groupField.getAttributes().contains(MbAttribute.IS_SHOW_CHART)) {
                    continue;

                }else if(groupField.getAttributes().contains(MbAttribute.IS_MANUFACTURER) & !mIsShowMfr) {
                    continue;
                }else if(!(groupField instanceof MbFieldGroup)) {
                    continue;
                }
                GridPane gridPane = new GridPane();
                gridPane.setPadding(new Insets(8));
                gridPane.setVgap(4);
                gridPane.setHgap(8);

                // Points mLocalPane at this tab's grid so that fields listed before any subgroup
                // land here; without it they would go into a grid left over from the previous tab.
                mLocalPane = gridPane;
                int row = 0;
                row = addFieldsToPanel(gridPane, groupField.getChildren(), row);

                // Wrapping the grid in a ScrollPane lets a long field list scroll inside the tab.
                Tab tab = new Tab(groupField.getLocaleName(), new ScrollPane(gridPane));
                tab.setClosable(false);
                mTabPane.getTabs().add(tab);
            }

            borderPane.setCenter(mTabPane);
        }
        return pane;
    }//


    /**
     * FIELD entries always go into mLocalPane, the grid of the most recently created subgroup (or
     * the group's own grid before any subgroup), so the order of children decides where a field
     * lands.
     */
    private int addFieldsToPanel(GridPane pane, List<MbField> fields, int row) {

        int colCounter = 0;

        for (MbField field : fields) {
            // Field types other than SUBGROUP and FIELD add nothing.
            switch (field.getFieldType()) {
                case SUBGROUP:
                    // TitledPane for Subgroup
                    FxTitledPane subGroupPane = new FxTitledPane();
                    subGroupPane.setText(field.getLocaleName());
                    subGroupPane.setMaxWidth(Double.MAX_VALUE);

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
                    // colCounter stays 0, so each subgroup is appended in column 0 of the next
                    // free row of the grid passed in, stacking subgroups vertically in the tab.
                    pane.add(subGroupPane, colCounter, pane.getRowCount());

                    // Row numbering restarts at 0 inside the new subgroup grid. The recursion
                    // passes the same outer grid, so nested subgroups are stacked in the tab
                    // rather than inside this one, and the returned row is where later FIELD
                    // entries continue in the current mLocalPane.
                    row = 0;
                    row = addFieldsToPanel(pane, field.getChildren(), row);

                    break;
                case FIELD:
                    Label lbl = new Label(field.getLocaleName());
                    mLocalPane.add(lbl, 0, row);

                    CheckBox checkBox = new CheckBox();
                    mMapCheckBoxes.put(field, checkBox);
                    // The initial state mirrors the list at build time.
                    checkBox.setSelected(mVisibleFields.contains(field));
                    // Checking adds the field only if it is absent, so repeated selects never
                    // duplicate it; unchecking removes it.
                    checkBox.selectedProperty().addListener((obs, oldValue, newValue) -> {
                        if(newValue) {
                            if(!mVisibleFields.contains(field)) {
                                mVisibleFields.add(field);
                            }
                        }else {
                            mVisibleFields.remove(field);
                        }
                    });
                    mLocalPane.add(checkBox, 1, row);

                    row++;
                    break;
            }
        }

        // The returned row is the next free row in whichever grid mLocalPane last pointed at.
        return row;
    }//



    @Override
    public void show(Scene scene) {
        super.show(scene);

        //check or remove existing traces by checking existing list
        for(Map.Entry<MbField, CheckBox> entry: mMapCheckBoxes.entrySet()) {
            if(mVisibleFields.contains(entry.getKey())) {
                entry.getValue().setSelected(true);
            }else {
                entry.getValue().setSelected(false);
            }
        }
    }




}
