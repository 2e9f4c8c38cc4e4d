/*
 * Empty horizontal box; the constructor adds no children or styling.
 */
package com.garvolin.powercmc.view;

import javafx.scene.layout.HBox;

public class MenuBarView extends HBox
{
	public MenuBarView()
	{
	}
}
