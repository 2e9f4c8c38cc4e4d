package com.garvolin.lib.fx.updater;

import com.garvolin.lib.log.Logger;
import com.garvolin.lib.updater.Release;
import com.garvolin.lib.updater.Updater;
import com.garvolin.lib.utils.Version;

import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.stage.Window;

/**
 * JavaFX front end for Updater that shows progress, error and suggestion dialogs owned by the
 * given window.
 */
public class UpdaterFx extends Updater {
	static final Logger LOG = Logger.getLogger(UpdaterFx.class);
	
	private final Window mWindow;
	private final Image mIcon;
	private final Runnable mCallback;

	/**
	 * Constructor
	 * @param window window which is this updater dialogs owner
	 * @param icon icon to be displayed on updater dialogs
	 * @param serverAddress address of the releases server
	 * @param releaseFileName name of the releases file
	 * @param actualVersion currently installed version
	 * @param callback called if no update is available
	 */
	public UpdaterFx(Window window, Image icon, String serverAddress, String releaseFileName, Version actualVersion, Runnable callback) {
		super(serverAddress, releaseFileName, actualVersion);
		this.mWindow = window;
		this.mIcon = icon;
		this.mCallback = callback;
	}

	@Override
	public void checkAndSuggestUpdates() {
		// Create download progress dialog
		DlgUpdateProgress dlgProgress = new DlgUpdateProgress(mIcon);
		dlgProgress.initOwner(mWindow);
		// Closing the progress dialog cancels the running download.
		dlgProgress.setOnCloseRequest((event)-> {
			cancelDownload();
		});
		    
		//register here gui observers
		getObservable().addObserverGui((observable, arg) -> {
				switch(arg.getType()) {
				case DOWNLOAD_COMPLETED:
					LOG.info("Download completed "+arg.getArg());
					break;
				case DOWNLOAD_FAILED:
					LOG.info("Download failed "+arg.getArg());
					dlgProgress.close();
					DlgError dlgError = new DlgError(mIcon, arg.getArg().toString());
					dlgError.showAndWait();
					break;
				case DOWNLOAD_STARTED:
					dlgProgress.show();
					break;
				case DOWNLOAD_UPDATE:
					int[] values = (int[])arg.getArg();
					// The values are done and total. The cast avoids integer division; for
					// example, {512, 2048} gives 0.25.
					dlgProgress.setProgress((double)values[0]/values[1]);
					break;
				case FINISHED:
					LOG.fine("No update: "+arg.getArg());
					if(mCallback != null) {
						// The callback is queued on the JavaFX thread and runs only when the check
						// ends with FINISHED.
						Platform.runLater(mCallback);
					}
					break;
				default:
					break;
				}
			});
		
		//call super
		super.checkAndSuggestUpdates();
	}
	
	
	@Override
	protected boolean suggestUpdate(Release latestRelease, List<Release> releases) {
		LOG.info("Suggesting update");
		DlgSuggestUpdate dlg = new DlgSuggestUpdate(mIcon, mActualVersion, latestRelease, releases);
		dlg.initOwner(mWindow);
		dlg.setOnCloseRequest((event)->{
			dlg.close();
		});
		Optional<ButtonType> result = dlg.showAndWait();
		// Only the YES button accepts the update; any other button declines it.
		return result.get()==ButtonType.YES;
	}
	
	@Override
	protected void performUpdate(Release release) {
		//run the update on a background thread
		new Thread(()->{
			super.performUpdate(release);
		},"Perform update").start();
	}
	

}
