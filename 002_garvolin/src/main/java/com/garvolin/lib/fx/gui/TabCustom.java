/*
 * A Tab that reports its selection changes to its content and to tabs nested inside that content.
 * Content implementing ISelection receives the new state. Each TabCustom found in a TabPane
 * anywhere below the content receives that state combined with its own selection. The search stops
 * at each nested TabPane and does not descend into its tabs' contents.
 */
package com.garvolin.lib.fx.gui;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

public class TabCustom extends Tab {

    /**
     * Implemented by tab content that wants to be told when its tab becomes selected or
     * deselected.
     */
    public interface ISelection {
        void onSelectionStateChanged(boolean isSelected);
    }

    public TabCustom() {
        super();
        init();

    }

    public TabCustom(String text) {
        super(text);
        init();
    }

    public TabCustom(String text, Node content) {
        super(text, content);
        init();
    }

    private void init() {
        // Installed by every constructor. The content is read at each change, so content set later
        // is still notified; a tab with no content does nothing.
        selectedProperty().addListener( (obs, ov, nv) -> {
            Node content = getContent();
            if( content == null )
                return;

            // Content that is both ISelection and a Parent is notified itself, and then its
            // descendants are searched.
            if( content instanceof ISelection) {
                ISelection selection = (ISelection) content;
                selection.onSelectionStateChanged(nv);
            }

            if( content instanceof Parent) {
                notifyChildrens((Parent)content, nv);
            }
        });
    }

    /**
     * Depth-first walk over the unmodifiable child lists. Plain Tab instances in a nested pane are
     * skipped.
     */
    private void notifyChildrens(Parent parent, Boolean nv) {
        ObservableList<Node> list = parent.getChildrenUnmodifiable();
        for( Node node : list ) {
            if(node instanceof TabPane) {
                TabPane tabPane = (TabPane) node;

                for( Tab tab : tabPane.getTabs()) {
                    if(tab instanceof TabCustom) {
                        Node content = tab.getContent();
                        if( content instanceof ISelection) {
                            ISelection selection = (ISelection) content;
                            // For example, deselecting the outer tab sends false to every nested
                            // ISelection, while selecting it sends true only to the nested pane's
                            // selected tab.
                            selection.onSelectionStateChanged(nv && tab.isSelected());
                        }
                    }
                }
            } else if( node instanceof Parent) {
                notifyChildrens((Parent)node, nv);
            }
        }
    }
}
