/*
 * Shows a content pane as an overlay on a scene whose root is a StackPane, with a translucent
 * background pane beneath it. The background's width and height listeners limit the content pane
 * to set fractions of the background size. If the pane's only child is a Region, that child gets
 * the same limits. show and hide queue their work on the FX application thread, and hide removes
 * the nodes from the root that show's queued task recorded. Show and hide observers fire only when
 * that root really is a StackPane.
 */
package com.garvolin.lib.fx.gui.dlg;

import com.garvolin.lib.fx.gui.FxEffects;
import com.garvolin.lib.observe.EventObservable;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

/**
 * A dialog shown on top of a translucent background inside the scene's root StackPane.
 */
public class Dlg {

    /**
     * Content given through setPane. While it is null, the resize listeners do nothing.
     */
    private Pane mPane;

    private Scene mScene;
    /**
     * Set inside show's queued task on the FX thread and read later by hide, so hide acts on the
     * root the dialog was attached to.
     */
    private Parent mRoot;

    private Pane mBackgroundPane;

    /**
     * Fractions of the background's size. They are read only when the background resizes, so a
     * change here takes effect at the next resize.
     */
    private double mMaxWidthRatio = 0.9;
    private double mMaxHeightRatio = 0.9;
    private double mMinWidthRatio = 0;
    private double mMinHeightRatio = 0;

    private final EventObservable mEventShow = new EventObservable();
    private final EventObservable mEventHide = new EventObservable();

    public Dlg() {
        mBackgroundPane = new BorderPane();
        mBackgroundPane.setBackground(FxEffects.TRANSLUCID_BACKGROUND);
        mBackgroundPane.widthProperty().addListener((ObservableValue<? extends Number> observable, Number oldValue,
                                                     Number newValue) -> {
            if (mPane != null) {
                // Example: a background width of 1000 with ratios 0.9 and 0 gives the pane a max
                // width of 900 and a min width of 0.
                double max = mBackgroundPane.getWidth() * mMaxWidthRatio;
                double min = mBackgroundPane.getWidth() * mMinWidthRatio;

                mPane.setMaxWidth(max);
                mPane.setMinWidth(min);

                // A lone Region child gets the same limits. With more than one child, the children
                // keep their own sizes.
                if (mPane.getChildren().size() == 1) {
                    Node node = mPane.getChildren().get(0);
                    if (node instanceof Region) {
                        ((Region) node).setMaxWidth(max);
                        ((Region) node).setMinWidth(min);
                    }
                }
            }
        });
        mBackgroundPane.heightProperty().addListener((ObservableValue<? extends Number> observable, Number oldValue,
                                                      Number newValue) -> {
            if (mPane != null) {
                double max = mBackgroundPane.getHeight() * mMaxHeightRatio;
                double min = mBackgroundPane.getHeight() * mMinHeightRatio;

                mPane.setMaxHeight(max);
                mPane.setMinHeight(min);

                if (mPane.getChildren().size() == 1) {
                    Node node =  mPane.getChildren().get(0);
                    if (node instanceof Region) {
                        ((Region) node).setMaxHeight(max);
                        ((Region) node).setMinHeight(min);
                    }
                }
            }
        });
    }

    public void setPane(Pane pane) {
        mPane = pane;
    }

    public Pane getPane() {
        return mPane;
    }

    public Pane getBackgroundPane() {
        return mBackgroundPane;
    }

    public void setMaxWidthRatio(double maxWidthRatio) {
        mMaxWidthRatio = maxWidthRatio;
    }

    public void setMaxHeightRatio(double maxHeightRatio) {
        mMaxHeightRatio = maxHeightRatio;
    }

    public void setMinWidthRatio(double minWidthRatio) {
        mMinWidthRatio = minWidthRatio;
    }

    public void setMinHeightRatio(double minHeightRatio) {
        mMinHeightRatio = minHeightRatio;
    }

    public void show(Scene scene) {
        if (scene == null) return;

        mScene = scene;
        Platform.runLater(() -> {
            mRoot = mScene.getRoot();

            // Later StackPane children draw on top, so the background goes first and the pane
            // above it. Any other root type leaves the scene untouched and fires no show event.
            if (mRoot instanceof StackPane) {
                ((StackPane) mRoot).getChildren().add(mBackgroundPane);
                ((StackPane) mRoot).getChildren().add(mPane);
                mEventShow.notifyObservers();
            }
        });
    }

    public void hide() {
        // Returns early only if show was never given a scene. Tasks queued with runLater run in
        // order, so this one sees the mRoot set by an earlier show task.
        if (mScene == null) return;

        Platform.runLater(() -> {
            if (mRoot instanceof StackPane) {
                ((StackPane) mRoot).getChildren().remove(mBackgroundPane);
                ((StackPane) mRoot).getChildren().remove(mPane);
                mEventHide.notifyObservers();
            }
        });
    }

    public Scene getScene() {
        return mScene;
    }

    public EventObservable getEventShow() {
        return mEventShow;
    }

    public EventObservable getEventHide() {
        return mEventHide;
    }
}
