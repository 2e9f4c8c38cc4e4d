/*
 * A dialog filled with a grid of fixed color swatches that reports the picked color to a listener.
 * The constructor builds the content once and hands it to Dlg as its pane, so Dlg's resize limits
 * apply to it. Hovering a swatch makes it glow. A click that did not move since the press stores
 * the swatch color and passes it to the listener given to show. Any click inside the content pane,
 * including a swatch click bubbling up, hides the dialog.
 */
package com.garvolin.lib.fx.gui.dlg;

import com.garvolin.lib.fx.gui.FxEffects;
import com.garvolin.lib.observe.SingleObserver;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

public class DlgColorPicker extends Dlg {

    /**
     * Set by show(Scene, SingleObserver). While it is null, picks are stored but not reported.
     */
    private SingleObserver<Color> mListener;

    /**
     * Last picked color. It stays black until a swatch is clicked.
     */
    private Color mColor = Color.BLACK;

    private static class ColorInt {
        Color mColor;

        ColorInt(int red, int green, int blue) {
            // Each channel is scaled from 0..255 to 0..1, so 51 becomes 0.2. An alpha of 1.0 makes
            // the color opaque.
            mColor = new Color(((double) red / 255.0), ((double) green / 255.0), ((double) blue / 255.0), 1.0);
        }
    }

    /**
     * Palette in display order: entry i goes to column i % 12, row i / 12 of the grid.
     */
    private static ColorInt[] COLORS = new ColorInt[]{new ColorInt(255, 255, 255),
            new ColorInt(242, 242, 242), new ColorInt(230, 230, 230), new ColorInt(204, 204, 204),
            new ColorInt(179, 179, 179), new ColorInt(153, 153, 153), new ColorInt(128, 128, 128),
            new ColorInt(102, 102, 102), new ColorInt(77, 77, 77), new ColorInt(51, 51, 51),
            new ColorInt(26, 26, 26), new ColorInt(0, 0, 0), new ColorInt(0, 51, 51), new ColorInt(0, 26, 128),
            new ColorInt(26, 0, 104), new ColorInt(51, 0, 51), new ColorInt(77, 0, 26), new ColorInt(153, 0, 0),
            new ColorInt(153, 51, 0), new ColorInt(153, 77, 0), new ColorInt(153, 102, 0), new ColorInt(153, 153, 0),
            new ColorInt(102, 102, 0), new ColorInt(0, 51, 0), new ColorInt(26, 77, 77), new ColorInt(26, 51, 153),
            new ColorInt(51, 26, 128), new ColorInt(77, 26, 77), new ColorInt(102, 26, 51), new ColorInt(179, 26, 26),
            new ColorInt(179, 77, 26), new ColorInt(179, 102, 26), new ColorInt(179, 128, 26),
            new ColorInt(179, 179, 26), new ColorInt(128, 128, 26), new ColorInt(26, 77, 26), new ColorInt(51, 102, 102),
            new ColorInt(51, 77, 179), new ColorInt(77, 51, 153), new ColorInt(102, 51, 102), new ColorInt(128, 51, 77),
            new ColorInt(204, 51, 51), new ColorInt(204, 102, 51), new ColorInt(204, 128, 51),
            new ColorInt(204, 153, 51), new ColorInt(204, 204, 51), new ColorInt(153, 153, 51),
            new ColorInt(51, 102, 51), new ColorInt(77, 128, 128), new ColorInt(77, 102, 204), new ColorInt(102, 77, 179),
            new ColorInt(128, 77, 128), new ColorInt(153, 77, 102), new ColorInt(230, 77, 77), new ColorInt(230, 128, 77),
            new ColorInt(230, 153, 77), new ColorInt(230, 179, 77), new ColorInt(230, 230, 77), new ColorInt(179, 179, 77),
            new ColorInt(77, 128, 77), new ColorInt(102, 153, 153), new ColorInt(102, 128, 230),
            new ColorInt(128, 102, 204), new ColorInt(153, 102, 153), new ColorInt(179, 102, 128),
            new ColorInt(255, 102, 102), new ColorInt(255, 153, 102), new ColorInt(255, 179, 102),
            new ColorInt(255, 204, 102), new ColorInt(255, 255, 77), new ColorInt(204, 204, 102),
            new ColorInt(102, 153, 102), new ColorInt(128, 179, 179), new ColorInt(128, 153, 255),
            new ColorInt(153, 128, 230), new ColorInt(179, 128, 179), new ColorInt(204, 128, 153),
            new ColorInt(255, 128, 128), new ColorInt(255, 153, 128), new ColorInt(255, 204, 128),
            new ColorInt(255, 230, 102), new ColorInt(255, 255, 102), new ColorInt(230, 230, 128),
            new ColorInt(128, 179, 128), new ColorInt(153, 204, 204), new ColorInt(153, 179, 255),
            new ColorInt(179, 153, 255), new ColorInt(204, 153, 204), new ColorInt(230, 153, 179),
            new ColorInt(255, 153, 153), new ColorInt(255, 179, 128), new ColorInt(255, 204, 153),
            new ColorInt(255, 230, 128), new ColorInt(255, 255, 128), new ColorInt(230, 230, 153),
            new ColorInt(153, 204, 153), new ColorInt(179, 230, 230), new ColorInt(179, 204, 255),
            new ColorInt(204, 179, 255), new ColorInt(230, 179, 230), new ColorInt(230, 179, 204),
            new ColorInt(255, 179, 179), new ColorInt(255, 179, 153), new ColorInt(255, 230, 179),
            new ColorInt(255, 230, 153), new ColorInt(255, 255, 153), new ColorInt(230, 230, 179),
            new ColorInt(179, 230, 179), new ColorInt(204, 255, 255), new ColorInt(204, 230, 255),
            new ColorInt(230, 204, 255), new ColorInt(255, 204, 255),
            new ColorInt(255, 204, 230), new ColorInt(255, 204, 204), new ColorInt(255, 204, 179),
            new ColorInt(255, 230, 204), new ColorInt(255, 255, 179), new ColorInt(255, 255, 204),
            new ColorInt(230, 230, 204), new ColorInt(204, 255, 204)};

    /**
     * Building the content here means getPane is non-null from construction, so the background
     * listeners can size it.
     */
    public DlgColorPicker() {
        // load content
        setPane(getContent());
    }

    private Pane getContent() {
        FlowPane pane = new FlowPane();
        // A vertical flow with centered alignment keeps the single grid centered in the space Dlg
        // allows.
        pane.setOrientation(Orientation.VERTICAL);
        pane.setColumnHalignment(HPos.CENTER);
        pane.setRowValignment(VPos.CENTER);
        pane.setAlignment(Pos.CENTER);

        GridPane mGridPane = new GridPane();
        mGridPane.setHgap(2);
        mGridPane.setVgap(2);
        // Starts unbounded. Dlg's resize listeners replace these limits with the background
        // ratios, because the grid is the pane's only child and is a Region.
        mGridPane.setMaxWidth(Double.MAX_VALUE);
        mGridPane.setMaxHeight(Double.MAX_VALUE);

        // The dark background shows through the 2-pixel gaps as lines between swatches.
        mGridPane.setBackground(FxEffects.BLACK_BACKGROUND);
        mGridPane.setEffect(FxEffects.DROP_SHADOW);

        int i = 0;
        for (ColorInt color: COLORS) {
            Rectangle rectangle = new Rectangle(20, 20);
            rectangle.setFill(color.mColor);

            // Hover feedback: the glow is set on enter and cleared on exit.
            rectangle.setOnMouseEntered(new EventHandler<Event>() {
                @Override
                public void handle(Event event) {
                    rectangle.setEffect(FxEffects.GLOW);
                }
            });

            rectangle.setOnMouseExited(new EventHandler<Event>() {
                @Override
                public void handle(Event event) {
                    rectangle.setEffect(null);
                }
            });

            rectangle.setOnMouseClicked(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    // A press that moved before release does not count as a pick, so drags leave
                    // the color unchanged. The event still bubbles to the pane's click handler.
                    if (!event.isStillSincePress()) return;

                    mColor = color.mColor;

                    if (mListener != null) {
                        mListener.update(mColor);
                    }
                }
            });

            // Example: i = 13 lands in column 1, row 1.
            mGridPane.add(rectangle, i % 12, i / 12);
            i++;
        }

        // The swatch handlers do not consume clicks, so every click in the content reaches here
        // and closes the dialog, whether or not it picked a color.
        pane.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                hide();
            }
        });

        pane.getChildren().add(mGridPane);

        return pane;
    }

    /**
     * Here one returns the result of the Dialog.
     */
    public void show(Scene scene, SingleObserver<Color> listener) {
        // The base show only queues the attach on the FX thread. The listener set next replaces
        // any earlier one, so later picks are reported to it.
        super.show(scene);
        mListener = listener;
    }
}
