import com.garvolin.lib.fx.gui.FxDialog;
import com.garvolin.lib.fx.gui.FxTitledBorder;
import com.garvolin.lib.fx.gui.chart.BarChart;
import com.garvolin.lib.fx.gui.chart.TraceData;
import com.garvolin.lib.fx.gui.chart.TraceGroup;
import com.garvolin.lib.fx.gui.gauge.LinearGauge;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

/** LinearGauge, BarChart and FxTitledBorder in one window, with an FxDialog over it. */
public class ControlsExample {
    public static void main(String[] args) {
        Platform.startup(() -> {
            LinearGauge gauge = new LinearGauge();
            gauge.setName("Output");
            gauge.setUnit("V");
            gauge.setSegements(new double[] {22, 26, 30}, new Color[] {Color.ORANGE, Color.GREEN, Color.RED});
            gauge.setValue(24.3);
            gauge.setPrefSize(120, 300);

            TraceGroup group = new TraceGroup("Load", new TraceData[] {new TraceData("Load %", Color.STEELBLUE)});
            double[] load = {35, 60, 80, 45, 20};
            for (int hour = 0; hour < load.length; hour++) group.addPointNoUpdate(hour, new double[] {load[hour]});
            BarChart chart = new BarChart();
            chart.addTraceGroup(group);
            chart.setPrefSize(360, 300);

            Stage stage = new Stage();
            stage.setTitle("Library controls");
            stage.setScene(new Scene(new HBox(8, new FxTitledBorder("LinearGauge", gauge), new FxTitledBorder("BarChart", chart)), 540, 340));
            stage.show();

            FxDialog<Void> dialog = new FxDialog<>() {};
            dialog.setTitle("FxDialog");
            dialog.setContentText("An FxDialog, centred over the window.");
            dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
            dialog.getDialogPane().setPrefWidth(320);
            dialog.show();
        });
    }
}
