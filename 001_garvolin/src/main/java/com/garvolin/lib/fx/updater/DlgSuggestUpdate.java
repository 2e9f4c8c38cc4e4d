package com.garvolin.lib.fx.updater;

import com.garvolin.lib.updater.Release;
import com.garvolin.lib.utils.Version;

import java.util.List;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

/**
 * Offers the latest release, listing the changes of every release newer than the running one.
 * YES accepts the update, NO declines it.
 */
public class DlgSuggestUpdate extends Alert {

	public DlgSuggestUpdate(Image icon, Version actualVersion, Release latest, List<Release> releases) {
		super(AlertType.CONFIRMATION, "", ButtonType.YES, ButtonType.NO);
		setTitle("Update");
		setHeaderText("Version " + latest.getVersion() + " is available (installed: " + actualVersion
				+ "). Download and install it now?");
		StringBuilder text = new StringBuilder();
		for (Release release : releases) {
			if (Version.compareVersions(release.getVersion(), actualVersion) <= 0) {
				continue;
			}
			text.append(release.getVersion()).append(" (").append(release.getDate()).append(")\n");
			for (String change : release.getChanges()) {
				text.append("  - ").append(change).append('\n');
			}
		}
		TextArea area = new TextArea(text.toString());
		area.setEditable(false);
		area.setWrapText(true);
		getDialogPane().setContent(area);
		// Without it, some window managers shrink the dialog to a few lines of the list.
		getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		if (icon != null) {
			((Stage) getDialogPane().getScene().getWindow()).getIcons().add(icon);
		}
	}
}
