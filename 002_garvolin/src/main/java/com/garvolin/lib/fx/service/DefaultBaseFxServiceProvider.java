/*
 * Implements the dialogs with JavaFX choosers, or with DlgFileChooser when mUseCustomFileChooser
 * is set, and remembers the last folder per caller in BaseService settings. Every file overload
 * funnels into the list-and-initial-name showFileChooser, which starts in the stored or default
 * directory and stores the chosen file's parent. The blocking variants wrap the callback form with
 * a one-slot queue. Image, autocompletion and screen methods are no-ops here.
 */
package com.garvolin.lib.fx.service;

import com.garvolin.lib.fx.gui.dlg.DlgFileChooser;
import com.garvolin.lib.observe.SingleObserver;
import com.garvolin.lib.service.BaseService;
import com.garvolin.lib.settings.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.scene.Scene;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class DefaultBaseFxServiceProvider implements BaseFxServiceProvider {


    /**
     * Walks the stack outward and uses the first frame outside this package, so each calling class
     * and method keeps its own folder. Overload hops and subclasses in this package are skipped.
     * For example, a call from app.MainView.onExport yields
     * app.MainView_onExport.fileChooserDefaultDir.
     */
    private String generateDefaultPathKey() {
        for (final StackTraceElement item : new Exception().getStackTrace()) {
            if (!item.getClassName().startsWith("com.garvolin.lib.fx.service")) {
                return item.getClassName() + "_" + item.getMethodName() + ".fileChooserDefaultDir";
            }
        }
        return "default.fileChooserDefaultDir";
    }

    /**
     * Turns each desc/ext pair into an ExtensionFilter and adds the glob prefix when it is
     * missing: "png" becomes "*.png", while "*.jpg" is kept. The loop runs over descs, so exts
     * needs at least as many entries.
     */
    @Override
    public void showFileChooser(final Scene scene, final boolean open, final String[] descs, final String[] exts, final String initialFileNmae, final ShowFileListener listener) {
        List<FileChooser.ExtensionFilter> extFilters = new ArrayList<>();
        for (int i = 0; i < descs.length; i++) {
            String ext = exts[i];
            if (!ext.startsWith("*.")) {
                ext = "*." + ext;
            }
            extFilters.add(new FileChooser.ExtensionFilter(descs[i], ext));
        }
        showFileChooser(scene, open, extFilters, initialFileNmae, listener);
    }

    @Override
    public void showFileChooser(final Scene scene, final boolean open, final String[] descs, final String[] exts, final ShowFileListener listener) {
        showFileChooser(scene, open, descs, exts, null, listener);
    }

    @Override
    public void showFileChooser(final Scene scene, final boolean open, final List<FileChooser.ExtensionFilter> extFilters, final ShowFileListener listener) {
        showFileChooser(scene, open, extFilters, null, listener);
    }

    /**
     * Public switch read on every call; the default, false, uses the JavaFX FileChooser.
     */
    public boolean mUseCustomFileChooser = false;

    @Override
    public void showFileChooser(final Scene scene, final boolean open, final List<FileChooser.ExtensionFilter> extFilters, final String initialFileNmae, final ShowFileListener listener) {
        String key = generateDefaultPathKey();
        if (mUseCustomFileChooser) {
            DlgFileChooser chooser = new DlgFileChooser();
            // A folder stored under this key overrides the service default; without settings,
            // nothing is remembered.
            String defaultDir = BaseService.get().getDefaultDir();
            Settings settings = BaseService.get().getSettings();
            if (settings != null)
                defaultDir = settings.getString(key, defaultDir);
            chooser.setInitialDirectory(new File(defaultDir));
            List<String> exts = new ArrayList<>();
            // The custom dialog takes a flat list of patterns, so filter descriptions are dropped
            // and the extensions of all filters are merged.
            for (FileChooser.ExtensionFilter filter : extFilters) {
                for (String ext : filter.getExtensions()) {
                    exts.add(ext);
                }
            }
            chooser.setExtentionFilters(exts.toArray(new String[0]));
            // Runs when the custom dialog reports a result. It stores the folder of the chosen
            // file under the key, then passes the file, or null, to the listener.
            SingleObserver<File> simpleFileChooserListener = (file) -> {
                if (file != null && settings != null) {
                    settings.putString(key, file.getParentFile().getAbsolutePath());
                }
                if (listener != null) {
                    listener.onFileSelected(file);
                }
            };
            if (initialFileNmae != null)
                chooser.setInitialFileName(initialFileNmae);
            if (open)
                chooser.showOpenDialog(scene, simpleFileChooserListener);
            else
                chooser.showSaveDialog(scene, simpleFileChooserListener);
        } else {
            File file = null;
            FileChooser chooser = new javafx.stage.FileChooser();
            if (extFilters != null)
                chooser.getExtensionFilters().addAll(extFilters);
            String defaultDir = BaseService.get().getDefaultDir();
            Settings settings = BaseService.get().getSettings();
            if (settings != null)
                defaultDir = settings.getString(key, BaseService.get().getDefaultDir());
            File dir = new File(defaultDir);
            // A remembered path that is no longer a directory is not applied, so the chooser opens
            // at its own start location.
            if (dir.isDirectory()) {
                chooser.setInitialDirectory(dir);
            }
            if (initialFileNmae != null)
                chooser.setInitialFileName(initialFileNmae);
            // The JavaFX dialog is modal and returns only after the user picks or cancels, so the
            // listener runs before this method returns.
            if (open)
                file = chooser.showOpenDialog(scene.getWindow());
            else
                file = chooser.showSaveDialog(scene.getWindow());
            // Storing the parent means the next dialog for the same caller opens there: choosing
            // /data/out/a.png stores /data/out.
            if (file != null && settings != null) {
                settings.putString(key, file.getParentFile().getAbsolutePath());
            }
            if (listener != null) {
                listener.onFileSelected(file);
            }
        }

    }

    @Override
    public File showFileChooserBlocking(final Scene scene, final boolean open, final String[] descs, final String[] exts, final String initialFileNmae) {
        List<FileChooser.ExtensionFilter> extFilters = new ArrayList<>();
        for (int i = 0; i < descs.length; i++) {
            String ext = exts[i];
            if (!ext.startsWith("*.")) {
                ext = "*." + ext;
            }
            extFilters.add(new FileChooser.ExtensionFilter(descs[i], ext));
        }
        return showFileChooserBlocking(scene, open, extFilters, initialFileNmae);
    }

    @Override
    public File showFileChooserBlocking(final Scene scene, final boolean open, final String[] descs, final String[] exts) {
        return showFileChooserBlocking(scene, open, descs, exts, null);
    }

    @Override
    public File showFileChooserBlocking(final Scene scene, final boolean open, final List<FileChooser.ExtensionFilter> extFilters) {
        return showFileChooserBlocking(scene, open, extFilters, null);
    }

    @Override
    public File showFileChooserBlocking(final Scene scene, final boolean open, final List<FileChooser.ExtensionFilter> extFilters, final String initialFileNmae) {
        // The listener fills a one-slot queue and take() waits for it. Optional is needed because
        // the queue cannot hold null, so a cancel still ends the wait. Any exception, such as an
        // interrupt, yields null.
        final BlockingQueue<Optional<File>> queue = new ArrayBlockingQueue<>(1);
        showFileChooser(scene, open, extFilters, initialFileNmae, f -> queue.offer(Optional.ofNullable(f)));
        try {
            return queue.take().orElse(null);
        } catch (final Exception e) {
            return null;
        }
    }

    @Override
    public void showFolderChooser(Scene scene, ShowFileListener listener) {
        // Keys the folder by the immediate caller's class name and source line, taken from the
        // second stack frame. Calls made through showFolderChooserBlocking all see that method as
        // the caller and so share one key.
        String key = new Exception().getStackTrace()[1].getClassName() + new Exception().getStackTrace()[1].getLineNumber() + ".folderChooserDefaultDir";
        File file = null;
        javafx.stage.DirectoryChooser chooser = new javafx.stage.DirectoryChooser();
        String defaultDir = BaseService.get().getDefaultDir();
        Settings settings = BaseService.get().getSettings();
        if (settings != null)
            defaultDir = settings.getString(key, BaseService.get().getDefaultDir());
        File dir = new File(defaultDir);
        if (dir.isDirectory()) {
            chooser.setInitialDirectory(dir);
        }
        file = chooser.showDialog(scene.getWindow());
        if (file != null && settings != null) {
            // Unlike the file chooser, this stores the chosen folder itself, not its parent.
            settings.putString(key, file.getAbsolutePath());
        }
        if (listener != null) {
            listener.onFileSelected(file);
        }


    }

    @Override
    public File showFolderChooserBlocking(final Scene scene) {
        final BlockingQueue<Optional<File>> queue = new ArrayBlockingQueue<>(1);
        showFolderChooser(scene, f -> queue.offer(Optional.ofNullable(f)));
        try {
            return queue.take().orElse(null);
        } catch (final Exception e) {
            return null;
        }
    }


    /**
     * Does nothing here; DesktopBaseFxServiceProvider overrides the PNG and icon methods.
     */
    @Override
    public void bindTextFieldAutoCompletion(TextField txtCity, List<String> cityList) {

    }

    @Override
    public void saveImageToPngFile(File chosenFile, WritableImage img) {

    }

    @Override
    public void setKeepScreenOn(boolean value) {

    }

    @Override
    public Image getFileSystemImage(File file) {
        return null;
    }

    /**
     * Public so an application can supply its own HostServices. While it is null, showUrl fills it
     * from a new anonymous Application and reuses that afterwards.
     */
    public HostServices mHostSevices;

    @Override
    public void showUrl(String uri) {
        if (mHostSevices == null) {

            Application app = new Application() {

                @Override
                public void start(Stage primaryStage) throws Exception {

                }
            };
            mHostSevices = app.getHostServices();

        }
        mHostSevices.showDocument(uri);
    }
}
