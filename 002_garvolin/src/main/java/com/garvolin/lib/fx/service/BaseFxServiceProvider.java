/*
 * Declares the platform services reached through BaseFxService.get(): file, save and folder
 * dialogs, text-field autocompletion, PNG export, keep-screen-on, file-type icons and opening a
 * URL. Dialog methods come in pairs. The callback form reports the picked File to a
 * ShowFileListener, and the Blocking form returns it directly. Overloads take either parallel
 * description and extension arrays or ready ExtensionFilter lists, with an optional initial file
 * name.
 */
package com.garvolin.lib.fx.service;

import java.io.File;
import java.util.List;

import javafx.scene.Scene;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.stage.FileChooser;

public interface BaseFxServiceProvider {

    /**
     * descs and exts are matched by index, giving one filter per pair; open chooses an open dialog
     * rather than a save dialog.
     */
    void showFileChooser(final Scene scene, final boolean open, final String[] descs, final String[] exts, final String initialFileNmae, final ShowFileListener listener);

    void showFileChooser(final Scene scene, final boolean open, final String[] descs, final String[] exts, final ShowFileListener listener);

    void showFileChooser(final Scene scene, final boolean open, final List<FileChooser.ExtensionFilter> extFilters, final ShowFileListener listener);

    void showFileChooser(final Scene scene, final boolean open, final List<FileChooser.ExtensionFilter> extFilters, final String initialFileNmae, final ShowFileListener listener);

    File showFileChooserBlocking(final Scene scene, final boolean open, final String[] descs, final String[] exts, final String initialFileNmae);

    File showFileChooserBlocking(final Scene scene, final boolean open, final String[] descs, final String[] exts);

    File showFileChooserBlocking(final Scene scene, final boolean open, final List<FileChooser.ExtensionFilter> extFilters);

    File showFileChooserBlocking(final Scene scene, final boolean open, final List<FileChooser.ExtensionFilter> extFilters, final String initialFileNmae);

    void showFolderChooser(final Scene scene, final ShowFileListener listener);

    File showFolderChooserBlocking(final Scene scene);

    void bindTextFieldAutoCompletion(final TextField txtCity, final List<String> cityList);

    void saveImageToPngFile(final File chosenFile, final WritableImage img);

    void setKeepScreenOn(final boolean value);

    Image getFileSystemImage(final File file);

    void showUrl(final String uri);


    /**
     * Receives the chosen file; in the default provider it gets null when the dialog is cancelled.
     */
    public interface ShowFileListener {
        void onFileSelected(File selectedFile);
    }
}
