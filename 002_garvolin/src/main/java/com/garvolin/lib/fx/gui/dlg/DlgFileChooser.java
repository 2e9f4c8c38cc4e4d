/*
 * Lets the user pick a file to open, or a directory and name to save under, by browsing
 * directories shown as a column of buttons inside a Dlg. A show method records the listener and
 * the mode. The dialog's show event then rebuilds the shared list of file-system roots and calls
 * showFilesInPane, and every navigation click calls it again from mCurrentFile. The result travels
 * through mSelectedFile: buttons set or clear it and call hide, and the hide event hands it to the
 * listener, so null means no file was chosen. Set the initial directory, file name and extension
 * filters before showing, because the listing is built on show.
 */
package com.garvolin.lib.fx.gui.dlg;

import com.garvolin.lib.fx.gui.Controls;
import com.garvolin.lib.fx.gui.FxEffects;
import com.garvolin.lib.fx.gui.SvgIcons;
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

public class DlgFileChooser extends Dlg {

	private BorderPane mTopPane = new BorderPane();
	private VBox mFilesPane = new VBox(2.0);
	private Button mBtnSave = Controls.getBtn(new SvgIcons.Ok().setColor(Color.GREEN));
	private Label mLblPath = new Label();
	private Button mBtnClose = Controls.getBtn(new SvgIcons.Close().setColor(Color.RED));
	private TextField mTextFileName = new TextField();
	/**
	 * Picks the top-pane layout, and decides what the confirm button and file clicks do; only the
	 * two show methods set it.
	 */
	private boolean mIsSaveDialog = false;
	/**
	 * Extensions without the leading dot, matched case-insensitively; the first one is appended to
	 * save names that match none of them, and null turns filtering off.
	 */
	private String[] mExts;
	/**
	 * Directory being listed; each navigation replaces it and then rebuilds the listing.
	 */
	private File mCurrentFile;
	/**
	 * Handed to the listener on hide; null when the dialog was closed without a choice.
	 */
	private File mSelectedFile = null;
	private boolean mShowHidenFileAndFolder = false;
	private SingleObserver<File> mListener;
	/**
	 * Static, so one root list is shared by every instance and rebuilt whenever any chooser is
	 * shown.
	 */
	static List<File> mRoots = new ArrayList<>();
	private Button mBtnNewFolder = Controls.getBtn(new SvgIcons.NewFolder());
	private Button mBtnHome = Controls.getBtn(new SvgIcons.Home());

	public DlgFileChooser() {
		mCurrentFile = new File(BaseService.get().getDefaultDir());
		setPane(getContent());
		getEventShow().addObserver(obs -> {

			// File.listRoots can return null, and roots that are missing or are not directories
			// are dropped.
			File[] roots = File.listRoots();
			mRoots.clear();
			if(roots != null) {
				for(File root : roots) {
					if(!root.exists()) continue;
					if(!root.isDirectory()) continue;
					mRoots.add(root);
				}
			}

			// Starts in mCurrentFile rather than in the roots view.
			showFilesInPane(false);
		});
		getEventHide().addObserver(obs -> {
			if(mListener != null) {
				mListener.update(mSelectedFile);
			}
		});
	}

	public void showOpenDialog(Scene scene, SingleObserver<File> listener) {
		mListener = listener;
		mIsSaveDialog = false;
		super.show(scene);
	}

	public void showSaveDialog(Scene parent, SingleObserver<File> l) {
		mListener = l;
		mIsSaveDialog = true;
		super.show(parent);
	}

	/**
	 * A directory is used as given; anything else, including a path that does not exist, falls
	 * back to its parent, e.g. /home/u/doc.txt opens /home/u.
	 */
	public void setInitialDirectory(File file) {
		if(file == null) return;
		if(file.isDirectory()) mCurrentFile = new File(file.getAbsolutePath());
		else mCurrentFile = new File(file.getAbsoluteFile().getParentFile().getAbsolutePath());
	}

	public void setInitialFileName(String name) {
		mTextFileName.setText(name);
	}

	/**
	 * Entries are expected without a dot, e.g. {"txt","csv"}, since matching prepends the dot
	 * itself.
	 */
	public void setExtentionFilters(String[] ext) {
		mExts = ext;
	}

	// PANE *******************************************************************************************************************************************
	private Pane getContent() {
		// MAIN PANE
		BorderPane pane = new BorderPane();
		pane.setTop(mTopPane);
		pane.setBackground(FxEffects.DEFAULT_BACKGROUND);
		pane.setBorder(FxEffects.SOLID_BORDER);

		// CENTER PANE
		ScrollPane scrollPane = new ScrollPane(mFilesPane);
		scrollPane.setFitToHeight(true);
		scrollPane.setFitToWidth(true);
		pane.setCenter(scrollPane);

		{ // TopPane
			mTextFileName.setBorder(FxEffects.SOLID_BORDER);
			mTextFileName.setMinHeight(32.0);
			mTextFileName.setMaxWidth(Double.MAX_VALUE);
			BorderPane.setMargin(mTextFileName, new Insets(2.0, 2.0, 2.0, 2.0));
			BorderPane.setMargin(mLblPath, new Insets(2.0, 2.0, 2.0, 2.0));

			BorderPane.setMargin(mBtnClose, new Insets(2.0, 2.0, 2.0, 2.0));
			mBtnClose.setPadding(new Insets(2.0, 2.0, 2.0, 2.0));
			mBtnClose.setOnMouseClicked(event-> {
				// Ignores clicks where the mouse moved after the press, so a drag does not close
				// the dialog.
				if(!event.isStillSincePress()) return;
				mSelectedFile = null;
				hide();
			});

			BorderPane.setMargin(mBtnSave, new Insets(2.0, 2.0, 2.0, 2.0));
			mBtnSave.setPadding(new Insets(2.0));
			mBtnSave.setOnMouseClicked(event->{
				if(mIsSaveDialog) {


					String name = mTextFileName.getText();

					// check fileName is valid
					boolean mIsFileNameValid = true;
					// Only a null or empty name is rejected; the dialog stays open after the
					// notice.
					if(name == null) mIsFileNameValid = false;
					else if(name.length() <=0) mIsFileNameValid = false;
					if(!mIsFileNameValid) {
						DlgNotification.showNotification(getScene(), DlgNotification.Type.INFO,
								com.garvolin.lib.locale.Bundle.getString("com.garvolin.lib.fx.dlg.file.chooser.save.file"),
								com.garvolin.lib.locale.Bundle.getString("com.garvolin.lib.fx.dlg.file.chooser.invalid.file.name"));
						return;
					}

					// check extention is valid
					if(mExts != null) {
						boolean extentionIsValid = hasMatchingExtention(name);
						// E.g. "report" with filters {"txt","csv"} becomes "report.txt", while
						// "report.CSV" is kept as typed.
						if(!extentionIsValid) name = name + "." + mExts[0]+ "";
					}

					// The name is resolved against the directory currently listed.
					File file = new File(mCurrentFile, name );
					// For an existing file, only a YES answer selects it and closes; any other
					// answer leaves the chooser open.
					if( file.exists() ) DlgNotification.showNotification(getScene(), DlgNotification.Type.CONFIRM,
							com.garvolin.lib.locale.Bundle.getString("com.garvolin.lib.fx.dlg.file.chooser.save.file"),
							com.garvolin.lib.locale.Bundle.getString("com.garvolin.lib.fx.dlg.file.chooser.file.already.exists.continue"),
							action -> {
								if(action == DlgNotification.Action.YES) {
									mSelectedFile = file;
									hide();
								}
							});
					else {
						mSelectedFile = file;
						hide();
					}
				} else {
					// In open mode this button returns no file; files are chosen by clicking them
					// in the list.
					mSelectedFile = null;
					hide();
				}
			});

			mBtnNewFolder.setTooltip(new Tooltip(com.garvolin.lib.locale.Bundle.getString("com.garvolin.lib.fx.dlg.file.chooser.new.folder")));
			mBtnNewFolder.setPadding(new Insets(2.0));
			mBtnNewFolder.setOnMouseClicked(event->{

				new DlgStringInput().show(getScene(),
						com.garvolin.lib.locale.Bundle.getString("com.garvolin.lib.fx.dlg.file.chooser.folder.name"),
						"",
						value->{
							// The new folder is created inside the listed directory, and the
							// listing is rebuilt so it appears.
							new File(mCurrentFile, value).mkdir();
							showFilesInPane(false);
						});
			});
			mBtnHome.setTooltip(new Tooltip(com.garvolin.lib.locale.Bundle.getString("com.garvolin.lib.fx.dlg.file.chooser.new.folder")));
			mBtnHome.setPadding(new Insets(2.0));
			mBtnHome.setOnMouseClicked(event->{
				// Jumps back to the service's default directory, the same start used by the
				// constructor.
				mCurrentFile = new File(BaseService.get().getDefaultDir());
				showFilesInPane(false);
			});
		}

		return pane;
	}

	/**
	 * A null name or no filter counts as a match; otherwise e.g. "Data.TXT" with {"txt"} matches
	 * because both sides are lowercased before the ".txt" suffix test.
	 */
	private boolean hasMatchingExtention(String fileName) {
		if(fileName == null) return true;
		if(mExts == null) return true;

		String name = fileName.toLowerCase();
		for(String ext : mExts) {
			ext = "." + ext.toLowerCase();
			if(name.endsWith(ext)) return true;
		}
		return false;
	}

	/**
	 * Rebuilds the top pane for the current mode, then lists either the recorded roots (showRoots
	 * true) or a ".." entry followed by the folders and then the files of mCurrentFile.
	 */
	private void showFilesInPane(boolean showRoots) {
		// Also reached when walking up runs out of parents, so the walk ends at "/" at the latest.
		if(mCurrentFile == null) mCurrentFile = new File("/");
		// Recurses upward, e.g. a deleted /a/b/c is shown as /a/b if that exists.
		if(!mCurrentFile.exists() || !mCurrentFile.isDirectory()) { // walk up until an existing directory is found
			mCurrentFile = mCurrentFile.getParentFile();
			showFilesInPane(showRoots);
			return;
		} else {
			// To the central pane
			{
				// Top Pane
				mLblPath.setText(mCurrentFile.getAbsolutePath());
				// Cleared first because the mode, and with it the layout, can differ between
				// shows.
				mTopPane.getChildren().clear();
				if(mIsSaveDialog) {
					mTopPane.setLeft(mBtnSave);
					mTopPane.setCenter(mLblPath);
					mTopPane.setRight(mBtnClose);
					BorderPane paneBottom = new BorderPane();
					Label label = new Label(com.garvolin.lib.locale.Bundle.getString("com.garvolin.lib.fx.dlg.file.chooser.file.name"));
					label.setMaxHeight(Double.MAX_VALUE);
					paneBottom.setLeft(label);
					paneBottom.setCenter(mTextFileName);

					HBox btnPane = new HBox(2.0);
					btnPane.setPadding(new Insets(2.0));
					btnPane.getChildren().add(mBtnHome);
					btnPane.getChildren().add(mBtnNewFolder);

					paneBottom.setRight(btnPane);
					mTopPane.setBottom(paneBottom);

				}
				else {
					mTopPane.setCenter(mLblPath);
					mTopPane.setRight(mBtnClose);
				}

				// Folders and Files pane
				mFilesPane.getChildren().clear();
			}

			// Roots view, reached from the ".." entry of a root directory; each root button opens
			// that root.
			if(showRoots) {
				for(File root : mRoots) {
					Button btn = new Button();
					btn.setMnemonicParsing(false);
					btn.setAlignment(Pos.CENTER_LEFT);
					btn.setMaxWidth(Double.MAX_VALUE);
					btn.setGraphic(new SvgIcons.Folder());
					btn.setText(" " + root.getAbsolutePath());
					mFilesPane.getChildren().add(btn);
					btn.setOnMouseClicked(event->{
						if(!event.isStillSincePress()) return;
						mCurrentFile = root;
						showFilesInPane(false);
					});
				}
				return;
			}
			File[] files = mCurrentFile.listFiles();
			// listFiles returns null for unreadable directories or on I/O errors, which then list
			// as empty.
			if(files == null) files = new File[] {};
			// Sorted in File's natural pathname order, so folders and files each come out in that
			// order.
			Arrays.sort(files);


			// Parent folder
			File parent = mCurrentFile.getParentFile();
			// Below a root, ".." opens the parent directory.
			if(parent != null) {
				Button btn = new Button();
				btn.setMnemonicParsing(false);
				btn.setAlignment(Pos.CENTER_LEFT);
				btn.setMaxWidth(Double.MAX_VALUE);
				btn.setGraphic(new SvgIcons.Parent());
				btn.setText(" ..");
				mFilesPane.getChildren().add(btn);
				btn.setOnMouseClicked(event->{
					if(!event.isStillSincePress()) return;
					mCurrentFile = parent;
					showFilesInPane(false);
				});
			} else  {
				// At a root, ".." switches to the list of all roots instead.
				mCurrentFile = mCurrentFile.getAbsoluteFile();
				if(mRoots.size() <= 0) return;
				Button btn = new Button();
				btn.setMnemonicParsing(false);
				btn.setAlignment(Pos.CENTER_LEFT);
				btn.setMaxWidth(Double.MAX_VALUE);
				btn.setGraphic(new SvgIcons.Parent());
				btn.setText(" ..");
				mFilesPane.getChildren().add(btn);
				btn.setOnMouseClicked(event->{
					if(!event.isStillSincePress()) return;
					showFilesInPane(true);
				});
			}

			// Folders
			for(File file : files) {
				// Hidden entries are skipped while mShowHidenFileAndFolder is false.
				if(file.isHidden() && !mShowHidenFileAndFolder) continue;
				if(!file.isDirectory()) continue;
				Button btn = new Button();
				btn.setMnemonicParsing(false);
				btn.setAlignment(Pos.CENTER_LEFT);
				btn.setMaxWidth(Double.MAX_VALUE);
				btn.setGraphic(new SvgIcons.Folder());
				btn.setText(" " + file.getName());
				mFilesPane.getChildren().add(btn);
				btn.setOnMouseClicked(event->{
					if(!event.isStillSincePress()) return;
					mCurrentFile = file;
					showFilesInPane(false);
				});
			}
			// Files
			for(File file : files) {
				if(file.isHidden() && !mShowHidenFileAndFolder) continue;
				if(file.isDirectory()) continue;
				// The extension filter applies only to files; folders are always listed so
				// navigation stays possible.
				if(!hasMatchingExtention(file.getName())) continue;
				Button btn = new Button();
				btn.setMnemonicParsing(false);
				btn.setAlignment(Pos.CENTER_LEFT);
				btn.setMaxWidth(Double.MAX_VALUE);
				btn.setText(" " + file.getName());
				btn.setGraphic(new SvgIcons.File());
				mFilesPane.getChildren().add(btn);
				btn.setOnMouseClicked(event->{
					if(!event.isStillSincePress()) return;
					// In save mode a click only copies the name into the field; in open mode it
					// selects the file and closes.
					if(mIsSaveDialog) mTextFileName.setText(file.getName());
					else {
						mSelectedFile = file;
						hide();
					}
				});

			}
		}
	}

}
