/*
 * Static JavaFX helpers. They find the focused window, fit table column widths by measuring text,
 * expand tree items, run code on the FX thread with fallbacks, attach right-click menus, format
 * colours as hex, and copy text to the clipboard. Column fitting measures text with two hidden
 * Text nodes shared by every call; it posts its work to the FX thread.
 */
package com.garvolin.lib.fx.gui;

import com.garvolin.lib.log.Logger;

import java.util.Iterator;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Window;

@SuppressWarnings("unused")
public class TlnFxUtils {
    static final Logger LOG = Logger.getLogger(TlnFxUtils.class);

    /**
     * Return currently focused windows
     *
     * @return the current Window or null when it's unknown
     */
    public static Window getCurrentWindow() {
        // Returns the first focused window in Window.getWindows() order, or null when no window
        // has focus.
        Iterator<Window> iter = Window.getWindows().iterator();
        while (iter.hasNext()) {
            Window window = iter.next();
            if (window.isFocused()) {
                return window;
            }
        }
        return null;
    }

    /**
     * Hidden node with the column-header style class, used only to measure header text.
     */
    private static Text sTextFontMeteringTableHeader = new Text();
    static {
        sTextFontMeteringTableHeader.setVisible(false);
        sTextFontMeteringTableHeader.getStyleClass().add("column-header");
        sTextFontMeteringTableHeader.applyCss();
    }

    /**
     * Hidden node with the table-row-cell style class, used only to measure cell text.
     */
    private static Text sTextFontMeteringTableCell = new Text();
    static {
        sTextFontMeteringTableCell.setVisible(false);
        sTextFontMeteringTableCell.getStyleClass().add("table-row-cell");
        sTextFontMeteringTableCell.applyCss();
    }

    /**
     * Method automatically change size of a column depending on their (figuratively speaking) "greed" (see code)
     *
     * @param tableView TableView Node
     */
    public static void autoFitTable(TableView tableView) {
        // The whole pass is posted to the FX thread, which also serialises use of the two shared
        // measuring nodes.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {

                double sizes[] = new double[tableView.getColumns().size()];
                boolean isFixedSize[] = new boolean[tableView.getColumns().size()];

                double columnsWidth = 0;
                double fixedColumnsWidth = 0;
                for (int nCol = 0; nCol < tableView.getColumns().size(); nCol++) {
                    TableColumn col = (TableColumn) tableView.getColumns().get(nCol);
                    // A FixedSizeTableColumn keeps its preferred width and is never resized; its
                    // width only shrinks the space left for the other columns.
                    isFixedSize[nCol] = col instanceof FixedSizeTableColumn;

                    sTextFontMeteringTableHeader.setText(col.getText() + "  ");

                    // Header text plus two spaces, plus 16 px, is each column's starting width.
                    double maxWidth = sTextFontMeteringTableHeader.getLayoutBounds().getWidth() + 16;

                    if (isFixedSize[nCol]) {
                        maxWidth = col.getPrefWidth();
                    } else {
                        // Every row is measured. Controls count as their minimum width, but at
                        // least 100 px; other values count as their toString width plus 16; nulls
                        // are ignored.
                        for (int nRow = 0; nRow < tableView.getItems().size(); nRow++) {
                            Object valueObject = col.getCellData(nRow);

                            double width = 0;
                            // If row value = NULL then width = 0
                            if (valueObject != null) {
                                if (valueObject instanceof Control) {
                                    Control controlRow = (Control) valueObject;

                                    // Controls take at least 100px
                                    width = controlRow.getMinWidth();
                                    if (width < 100) {
                                        width = 100;
                                    }
                                } else {
                                    sTextFontMeteringTableCell.setText(valueObject.toString());
                                    width = sTextFontMeteringTableCell.getLayoutBounds().getWidth() + 16;
                                }

                                if (maxWidth < width) {
                                    // Max width of column
                                    maxWidth = width;
                                }
                            }
                        }
                    }

                    // If column setVisible(false), then size columns = 0
                    if (!col.isVisible()) {
                        // A hidden column contributes nothing, and a hidden non-fixed column ends
                        // up with width 0.
                        maxWidth = 0;
                    }

                    if (isFixedSize[nCol])
                        fixedColumnsWidth += maxWidth;
                    else
                        columnsWidth += maxWidth;
                    sizes[nCol] = maxWidth;
                }

                double tableStandardSize = tableView.getWidth();
                double bufferGap = 20;
                // Scale factor that fits the other columns into the width left over. For example,
                // table 1000, fixed 180 and natural 400 give (1000-20-180)/400 = 2.0, so every
                // column doubles. A table not yet laid out has width 0, so kW drops to the 0.5
                // floor.
                double kW = (tableStandardSize - bufferGap - fixedColumnsWidth) / columnsWidth;

                // Limitation on reduction
                if (kW < 0.5) kW = 0.5;

                for (int nCol = 0; nCol < tableView.getColumns().size(); nCol++) {
                    TableColumn col = (TableColumn) tableView.getColumns().get(nCol);

                    double width = sizes[nCol];
                    width *= kW;

                    if (isFixedSize[nCol])
                        continue;

                    //-- Set column width.
                    col.setMinWidth(width);
                    col.setMaxWidth(width);
                    col.setPrefWidth(width);
                    col.setMinWidth(width / 4);
                    col.setMaxWidth(width * 1.5);
                }
            }
        });
    }

    /**
     * Expands the item and every non-leaf descendant recursively; null and leaf items are left
     * unchanged.
     */
    public static void expandTreeView(TreeItem<?> item) {
        if (item != null && !item.isLeaf()) {
            item.setExpanded(true);
            for (TreeItem<?> child : item.getChildren()) {
                expandTreeView(child);
            }
        }
    }

    public static void runOnGuiThreadAndWait(Runnable runnable) {
        // On the FX thread the runnable runs directly, because waiting on the latch there would
        // block the thread it waits for.
        if (Platform.isFxApplicationThread()) {
            runnable.run();
        } else {
            try {

            final CountDownLatch latch = new CountDownLatch(1);
            Platform.runLater( () -> {
                    try {
                        runnable.run();
                    } finally {
                        // countDown in finally releases the caller even when the runnable throws.
                        latch.countDown();
                    }
                });

                latch.await();
            } catch(InterruptedException ex) {
                // After an interrupt, the caller returns without waiting, and the runnable may
                // still run later on the FX thread.
                Thread.currentThread().interrupt();
                LOG.warning(ex);
            } catch(Exception ex) {
                LOG.warning(ex);
                // If posting fails (for example when the toolkit is not running), the runnable
                // runs on the calling thread instead.
                runnable.run();
            }
        }
    }

    /**
     * Same as runOnGuiThreadAndWait, but returns without waiting. When the toolkit is unavailable,
     * the runnable runs on the caller's thread.
     */
    public static void runOnGuiThread(Runnable runnable) {
        if (Platform.isFxApplicationThread()) {
            runnable.run();
        } else {
            try {
                Platform.runLater(runnable);
            } catch(IllegalStateException ex) {
                LOG.warning(ex);
                runnable.run();
            }
        }
    }

    /**
     * Always queued, even from the FX thread, so the runnable runs after the current event. When
     * posting fails it is only logged and the runnable never runs.
     */
    public static void runLaterOnGuiThread(Runnable runnable) {
        try {
            Platform.runLater(runnable);
        } catch(IllegalStateException ex) {
            LOG.warning(ex);
        }
    }

    public static void setNodeContextMenu(Node node, ContextMenu contextMenu) {
        // addEventHandler keeps any other click handlers on the node. A secondary click shows the
        // menu at the pointer, and any other click hides it.
        node.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            if( e.getButton() == MouseButton.SECONDARY ) {
                contextMenu.show(node, e.getScreenX(), e.getScreenY());
            } else {
                contextMenu.hide();
            }
        });
    }

    /**
     * Each 0..1 channel is scaled by 255 and truncated, and alpha is dropped; for example,
     * Color.gray(0.5) gives 127, so "#7F7F7F".
     */
    public static String toWebColorString(Color color) {
        return String.format( "#%02X%02X%02X",
                (int)( color.getRed() * 255 ),
                (int)( color.getGreen() * 255 ),
                (int)( color.getBlue() * 255 ) );
    }

    public static void copyToClipboard(String string) {
        // The whole system clipboard content is replaced with the plain string. JavaFX requires
        // this call on the FX thread.
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(string);
        clipboard.setContent(content);
    }
}
