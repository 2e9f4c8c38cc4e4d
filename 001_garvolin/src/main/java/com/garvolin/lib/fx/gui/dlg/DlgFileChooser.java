/*
 * Shows a folder browser for picking a file to open or a name to save under, and reports the
 * result to a SingleObserver when the dialog hides. Each call to showFilesInPane rebuilds the
 * whole view from mCurrentFile: the header row, then a parent or roots entry, then the folders,
 * then the files that pass the extension filter. Showing the dialog refreshes the cached drive
 * roots and lists the current folder. Hiding it passes mSelectedFile to the listener. The setters
 * for initial directory, file name and filters should be called before showOpenDialog or
 * showSaveDialog, because the listing built on show reads them.
 */
package com.garvolin.lib.fx.gui.dlg;

import com.garvolin.lib.fx.gui.Controls;
import com.garvolin.lib.fx.gui.FxEffects;
import com.garvolin.lib.fx.gui.SvgIcons;
import com.garvolin.lib.locale.Bundle;
import com.garvolin.lib.observe.SingleObserver;
import com.garvolin.lib.service.BaseService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Duration;

public class DlgFileChooser extends Dlg {
	private BorderPane mTopPane = new BorderPane();
	private VBox mFilesPane = new VBox(2);
	private Button mBtnSave = Controls.getBtn(new SvgIcons.Ok().setColor(Color.GREEN));
	private Label mLblPath = new Label();
	private Button mBtnClose = Controls.getBtn(new SvgIcons.Close().setColor(Color.RED));
	private TextField mTextFileName = new TextField();

	private boolean mIsSaveDialog = false;
	private String[] mExts;
	private File mCurrentFile;
	private File mSelectedFile = null;
	private boolean mShowHidenFileAndFolder = false;
	/**
	 * Receives mSelectedFile from the hide observer, and receives null when the dialog was closed
	 * without a choice.
	 */
	private SingleObserver<File> mListener;

	/**
	 * Static, so all chooser instances share one roots list; each show clears it and refills it
	 * with roots that exist and are directories.
	 */
	static List<File> mRoots = new ArrayList<File>();
	private Button mBtnNewFolder = Controls.getBtn(new SvgIcons.NewFolder());
	private Button mBtnHome = Controls.getBtn(new SvgIcons.Home());

	public DlgFileChooser() {
		// Starts in the service's default directory until setInitialDirectory or the home button
		// changes it.
		mCurrentFile = new File(BaseService.get().getDefaultDir());

		Pane pane = getContent();
		setPane(pane);
		getEventShow().addObserver((obs) -> {
			File[] roots = File.listRoots();
			mRoots.clear();
			if (roots != null) {
				for (File root : roots) {
					if (root.exists() && root.isDirectory()) {
						mRoots.add(root);
					}
				}
			}
			showFilesInPane(false);
		});
		getEventHide().addObserver((obs) -> {
			if (mListener != null)
				mListener.update(mSelectedFile);
		});
	}

	public void showOpenDialog(Scene scene, SingleObserver<File> listener) {
		mListener = listener;
		// The mode is set before show, so the listing built when the dialog appears lays out the
		// matching header.
		mIsSaveDialog = false;
		super.show(scene);
	}

	public void showSaveDialog(Scene scene, SingleObserver<File> listener) {
		mListener = listener;
		mIsSaveDialog = true;
		super.show(scene);
	}

	/**
	 * A null argument leaves the current folder unchanged, a directory is used as its absolute
	 * path, and any other path is replaced by its parent folder.
	 */
	public void setInitialDirectory(File file) {
		if (file == null)
			return;
		if (file.isDirectory()) {
			mCurrentFile = new File(file.getAbsolutePath());
		} else {
			mCurrentFile = new File(file.getAbsoluteFile().getParentFile().getAbsolutePath());
		}
	}

	public void setInitialFileName(String name) {
		mTextFileName.setText(name);
	}

	public void setExtentionFilters(String[] exts) {
		mExts = exts;
	}

	private Pane getContent() {
		BorderPane pane = new BorderPane();
		pane.setTop(mTopPane);
		pane.setBackground(FxEffects.DEFAULT_BACKGROUND);
		pane.setBorder(FxEffects.SOLID_BORDER);

		ScrollPane scrollPane = new ScrollPane(mFilesPane);
		scrollPane.setFitToHeight(true);
		scrollPane.setFitToWidth(true);
		pane.setCenter(scrollPane);

		mTextFileName.setBorder(FxEffects.SOLID_BORDER);
		mTextFileName.setMinHeight(32);
		mTextFileName.setMaxWidth(Double.MAX_VALUE);
		BorderPane.setMargin(mTextFileName, new Insets(2, 2, 2, 2));
		BorderPane.setMargin(mLblPath, new Insets(2, 2, 2, 2));
		BorderPane.setMargin(mBtnClose, new Insets(2, 2, 2, 2));
		mBtnClose.setPadding(new Insets(2, 2, 2, 2));
		mBtnClose.setOnMouseClicked(event -> {
			// Ignores a click that ends a drag, such as a scroll gesture, so only a real tap
			// closes the dialog.
			if (!event.isStillSincePress())
				return;
			mSelectedFile = null;
			hide();
		});

		BorderPane.setMargin(mBtnSave, new Insets(2, 2, 2, 2));
		mBtnSave.setPadding(new Insets(2));
		mBtnSave.setOnMouseClicked(event -> {
			// In save mode an empty or null name shows an info notice and keeps the dialog open.
			if (mIsSaveDialog) {
				String name = mTextFileName.getText();
				boolean mIsFileNameValid = true;
				if (name == null)
					mIsFileNameValid = false;
				else if (name.length() <= 0)
					mIsFileNameValid = false;

				if (!mIsFileNameValid) {
					DlgNotification.showNotification(getScene(), DlgNotification.Type.INFO, Bundle.getString("com.garvolin.lib.fx.dlg.file.chooser.save.file"),
							     Bundle.getString("com.garvolin.lib.fx.dlg.file.chooser.invalid.file.name"));
					return;
				}
				if (mExts != null) {
					if (!hasMatchingExtention(name)) {
						// Only the first filter is appended; with filters {"txt","csv"}, "report"
						// becomes "report.txt", while "DATA.CSV" is kept because the match ignores
						// case.
						name = name + "." + mExts[0];
					}
				}

				File file = new File(mCurrentFile, name);
				// Overwriting needs a YES from the confirm notice; any other answer leaves the
				// dialog open with no selection.
				if (file.exists()) {
					DlgNotification.showNotification(getScene(), DlgNotification.Type.CONFIRM, Bundle.getString("com.garvolin.lib.fx.dlg.file.chooser.save.file"),
						     Bundle.getString("com.garvolin.lib.fx.dlg.file.chooser.file.already.exists.continue"),
						     (action) -> {
						     	if (action == DlgNotification.Action.YES) {
						     		mSelectedFile = file;
						     		hide();
						     	}
						     });
				} else {
					mSelectedFile = file;
					hide();
				}
			} else {
				mSelectedFile = null;
				hide();
			}
		});

		Tooltip mBtnNewFolderTp = new Tooltip(Bundle.getString("com.garvolin.lib.fx.dlg.file.chooser.new.folder"));
		mBtnNewFolderTp.setShowDuration(Duration.minutes(1));
		mBtnNewFolder.setTooltip(mBtnNewFolderTp);
		mBtnNewFolder.setPadding(new Insets(2));
		mBtnNewFolder.setOnMouseClicked(event -> {
			DlgStringInput dlg = new DlgStringInput();
			dlg.show(getScene(), Bundle.getString("com.garvolin.lib.fx.dlg.file.chooser.folder.name"), "", (value) -> {
				// Creates the folder inside the folder being shown, then relists so the new entry
				// appears.
				File newfolder = new File(mCurrentFile, value);
				newfolder.mkdir();
				showFilesInPane(false);
			});
		});

		Tooltip mBtnHomeTp = new Tooltip(Bundle.getString("com.garvolin.lib.fx.dlg.file.chooser.new.folder"));
		mBtnHomeTp.setShowDuration(Duration.minutes(1));
		mBtnHome.setTooltip(mBtnHomeTp);
		mBtnHome.setPadding(new Insets(2));
		mBtnHome.setOnMouseClicked(event -> {
			// Jumps back to the default directory, as the constructor does.
			mCurrentFile = new File(BaseService.get().getDefaultDir());
			showFilesInPane(false);
		});

		return pane;
	}

	/**
	 * A null name or no filters counts as a match. The test needs the dot: with filter "txt",
	 * "a.TXT" matches but "atxt" does not.
	 */
	private boolean hasMatchingExtention(String name) {
		if (name == null)
			return true;
		if (mExts == null)
			return true;

		String lowerCaseName = name.toLowerCase();
		for (String ext : mExts) {
			if (lowerCaseName.endsWith("." + ext.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * When showRoots is true, only the cached roots are listed and the method returns early;
	 * otherwise the current folder is listed.
	 */
	private void showFilesInPane(boolean showRoots) {
		if (mCurrentFile == null)
			mCurrentFile = new File("/");

		// walk up to the nearest existing directory, falling back to "/"
		while (!mCurrentFile.exists() || !mCurrentFile.isDirectory()) {
			// For example, if /home/u/gone/sub is missing, the walk goes up through /home/u/gone
			// to /home/u.
			mCurrentFile = mCurrentFile.getParentFile();
			if (mCurrentFile == null)
				mCurrentFile = new File("/");
		}
		mLblPath.setText(mCurrentFile.getAbsolutePath());
		// The header is rebuilt on every call, so a change of mode takes effect on the next
		// listing.
		mTopPane.getChildren().clear();
		if (mIsSaveDialog) {
			mTopPane.setLeft(mBtnSave);
			mTopPane.setCenter(mLblPath);
			mTopPane.setRight(mBtnClose);

			BorderPane paneBottom = new BorderPane();
			Label label = new Label(Bundle.getString("com.garvolin.lib.fx.dlg.file.chooser.file.name"));
			label.setMaxHeight(Double.MAX_VALUE);
			paneBottom.setLeft(label);

			paneBottom.setCenter(mTextFileName);
			HBox btnPane = new HBox(2);
			btnPane.setPadding(new Insets(2));

			btnPane.getChildren().add(mBtnHome);
			btnPane.getChildren().add(mBtnNewFolder);

			paneBottom.setRight(btnPane);
			mTopPane.setBottom(paneBottom);

		} else {
			mTopPane.setCenter(mLblPath);
			mTopPane.setRight(mBtnClose);

		}

		mFilesPane.getChildren().clear();
		File[] files = null;
		if (showRoots) {
			for (File root : mRoots) {
				Button btn = new Button();
				btn.setMnemonicParsing(false);
				btn.setAlignment(Pos.CENTER_LEFT);
				btn.setMaxWidth(Double.MAX_VALUE);
				btn.setGraphic(new SvgIcons.Folder());
				btn.setText(" " + root.getAbsolutePath());
				mFilesPane.getChildren().add(btn);
				btn.setOnMouseClicked(event -> {
					if (!event.isStillSincePress())
						return;
					mCurrentFile = root;
					showFilesInPane(false);
				});
			}
			return;
		}
		// listFiles gives null for a folder that cannot be read, and that is treated as an empty
		// folder.
		files = mCurrentFile.listFiles();
		if (files == null)
			files = new File[0];
		// File's natural order sorts by path name, so entries appear alphabetically within each
		// group.
		Arrays.sort(files);
		File parent = mCurrentFile.getParentFile();

		// Below a root, ".." moves up one level; at a root it opens the roots list, so the user
		// can switch drives.
		if (parent != null) {
			Button btn = new Button();
			btn.setMnemonicParsing(false);
			btn.setAlignment(Pos.CENTER_LEFT);
			btn.setMaxWidth(Double.MAX_VALUE);
			btn.setGraphic(new SvgIcons.Parent());
			btn.setText(" ..");
			mFilesPane.getChildren().add(btn);
			btn.setOnMouseClicked(event -> {
				if (event.isStillSincePress()) {
					mCurrentFile = parent;
					showFilesInPane(false);
				}
			});
		} else {
			// The root that was reached stays the current directory. With no cached roots,
			// nothing more is listed.
			mCurrentFile = mCurrentFile.getAbsoluteFile();
			if (mRoots.size() > 0) {
				{
					Button btn = new Button();
					btn.setMnemonicParsing(false);
					btn.setAlignment(Pos.CENTER_LEFT);
					btn.setMaxWidth(Double.MAX_VALUE);
					btn.setGraphic(new SvgIcons.Parent());
					btn.setText(" ..");
					mFilesPane.getChildren().add(btn);
					btn.setOnMouseClicked(event -> {
						if (event.isStillSincePress())
							showFilesInPane(true);
					});
				}
			} else
				return;
		}

		// The first pass adds folders, which the extension filter never hides, so they always come
		// before files.
		for (File file : files) {
			if (file.isHidden() && !mShowHidenFileAndFolder)
				continue;
			if (file.isDirectory()) {
				Button btn = new Button();
				btn.setMnemonicParsing(false);
				btn.setAlignment(Pos.CENTER_LEFT);
				btn.setMaxWidth(Double.MAX_VALUE);
				btn.setGraphic(new SvgIcons.Folder());
				btn.setText(" " + file.getName());
				mFilesPane.getChildren().add(btn);
				btn.setOnMouseClicked(event -> {
					if (event.isStillSincePress()) {
						mCurrentFile = file;
						showFilesInPane(false);
					}
				});
			}
		}

		// The second pass adds plain files that match the filter; hidden entries are skipped
		// unless mShowHidenFileAndFolder is set.
		for (File file : files) {
			if (file.isHidden() && !mShowHidenFileAndFolder)
				continue;
			if (file.isDirectory())
				continue;
			if (hasMatchingExtention(file.getName())) {
				Button btn = new Button();
				btn.setMnemonicParsing(false);
				btn.setAlignment(Pos.CENTER_LEFT);
				btn.setMaxWidth(Double.MAX_VALUE);
				btn.setText(" " + file.getName());
				btn.setGraphic(new SvgIcons.File());
				mFilesPane.getChildren().add(btn);
				btn.setOnMouseClicked(event -> {
					if (event.isStillSincePress()) {
						// In save mode a click only copies the name into the text field, so the
						// user can edit it before saving; in open mode it selects the file and
						// closes.
						if (mIsSaveDialog) {
							mTextFileName.setText(file.getName());
						} else {
							mSelectedFile = file;
							hide();
						}
					}
				});
			}
		}
	}

}
