/*
 * Runs a JavaFX settings tab that stores four choices: the startup mode, automatic shutdown, the
 * task timeout and a batch file path, and acts on a Modbus "PC shutdown" field. initialize wires
 * the controls to the settings store, starts a polling thread and loads an HTML timeline graph
 * into a WebView from resources extracted to a temp folder. While the serial port is connected,
 * the poller refreshes the fields reader, whose GUI callback calls refresh(). refresh() reads the
 * shutdown bit and, if automatic shutdown is enabled, queues customTask on the single task worker.
 * customTask runs the batch file under a timeout, appends failures to a log file and then shuts
 * the machine down unless it is a test run; getTaskLogsAsString reads that log back into
 * DiagnosticsData.
 */
package com.garvolin.powercmc.fxml.maintabs;

import com.garvolin.lib.devices.BrandOptions;
import com.garvolin.lib.file_extract.FileExtractor;
import com.garvolin.lib.locale.Bundle;
import com.garvolin.lib.log.Logger;
import com.garvolin.lib.modbus.MbFunctions;
import com.garvolin.lib.modbus.table.MbField;
import com.garvolin.lib.service.BaseService;
import com.garvolin.powercmc.PowerCmc;
import com.garvolin.powercmc.data.DiagnosticsData;
import com.garvolin.powercmc.fxml.maintabs.objects.EnumEnabledDisabled;
import com.garvolin.powercmc.fxml.maintabs.objects.EnumStartupMode;
import com.garvolin.powercmc.model.SwObjects;
import com.garvolin.powercmc.view.View;
import com.garvolin.powercmc.view.devices.FieldsReader;
import com.garvolin.powercmc.view.devices.WebEngineScripts;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javafx.collections.FXCollections;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;
import javafx.util.Duration;

public class FXSTPCSettings {
	static final Logger LOG = Logger.getLogger(FXSTPCSettings.class);
	@FXML public BorderPane mBorderPanePcSettings;
	@FXML public TitledPane mTitledPanePcSettings;
	@FXML public GridPane mGridPaneSettings;
	@FXML public ComboBox<EnumStartupMode> mRunOnStartupMode;
	@FXML public ComboBox<EnumEnabledDisabled> mAutomaticShutdown;
	@FXML public Spinner<Integer> mTaskExecutionTimeSpinner;
	@FXML public TextField mTaskField;
	@FXML public Button mSelectBatButton;
	@FXML public Button mTestBatButton;
	@FXML public Button mClearBatButton;
	@FXML public Label mRunOnStartupLabel;
	@FXML public Label mShutdownLabel;
	@FXML public Label mTaskTimeoutLabel;
	@FXML public Label mTaskToExecuteLabel;
	@FXML public TitledPane mPcSettingsGraphTitledPane;
	@FXML public BorderPane mWebViewWrapperBorderPane;
	@FXML public WebView mProcessGraphWebView;

	/**
	 * Static, so the newest initialize call owns it; it is also handed to SwObjects for code
	 * outside this class.
	 */
	private static WebEngine sWebEngine;
	/**
	 * Null after clearBatFile; after loading the settings it may name a path that is not a file,
	 * which is why customTask checks isFile() again before running.
	 */
	private File mBatFile =null;
	/**
	 * The same shortcut file name is used by createStartupShortcut and removeStartupShortcut, so
	 * removal deletes exactly what creation wrote.
	 */
	private static final String BRAND_SHORTCUT_LINK = BrandOptions.getLinkFileName();
	/**
	 * Computed when the class loads; on an operating system getShutdownCommand does not match, its
	 * exception makes class initialization fail.
	 */
	public static final List<String> SHUTDOWN_COMMAND = getShutdownCommand();
	/**
	 * Built by plain concatenation, with no separator added between the data root and the file
	 * name.
	 */
	private static final String TASK_FAIL_LOG_FILE = BaseService.get().getDataRootDir() + "TaskFailLog.txt";
	protected final FieldsReader mFieldsReader = new FieldsReader(BrandOptions.getDeviceModel().getMbTable(), View.sMbFunctions);
	private MbField mMbFieldPcShutdown;
	private MbFunctions mbFunctions;
	/**
	 * Set by refresh(); the polling thread compares it with the clock to skip a refresh when one
	 * happened within the last 450 ms.
	 */
	private long mLastFieldUpdateMs = 0;
	/**
	 * Set once the shutdown task has been queued; nothing in this class resets it, so here the
	 * trigger fires at most once per process.
	 */
	public static boolean sExecuteAlertActive = false;
	/**
	 * One daemon thread, so queued tasks run one at a time in submission order and do not keep the
	 * JVM alive.
	 */
	private final ExecutorService mTaskWorker = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "TaskWorker");
		t.setDaemon(true);
		return t;
	});
	@FXML public void initialize() {
		// Each refresh event reaches refresh() on the GUI thread, which reads the field registered
		// on the next line.
		mFieldsReader.getEventRefresh().addObserverGui(observable -> {refresh();});
		mMbFieldPcShutdown = mFieldsReader.addField("PC shutdown");
		/* Task Execution Time */
		mTaskExecutionTimeSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 1000, BaseService.get().getSettings().getInt("com.garvolin.powercmc.fxml.maintabs.FXSTPCSettings.taskTimeout",1), 1));
		// Each new timeout is stored and pushed to the graph script, so the page and the next
		// customTask use the same value.
		mTaskExecutionTimeSpinner.valueProperty().addListener((obs, oldValue, newValue) -> {
			BaseService.get().getSettings().putInt("com.garvolin.powercmc.fxml.maintabs.FXSTPCSettings.taskTimeout",newValue);
			WebEngineScripts.setTaskTimeoutValue(mTaskExecutionTimeSpinner.getValue());
		});
		// The path can only change through selectBatFile or clearBatFile, never by typing.
		mTaskField.setEditable(false);
		/* Bundle Settings */
		mRunOnStartupLabel.setText(Bundle.getString("dush960.pc.settings.common.run.on.startup"));
		Tooltip runOnStartupTp = new Tooltip(Bundle.getString("dush960.pc.settings.common.run.on.startup.tooltip"));
		runOnStartupTp.setShowDuration(Duration.minutes(1));
		mRunOnStartupLabel.setTooltip(runOnStartupTp);
		mShutdownLabel.setText(Bundle.getString("dush960.pc.settings.common.enable.disable.shutdown"));
		Tooltip shutdownTp = new Tooltip(Bundle.getString("dush960.pc.settings.common.disable.shutdown.tooltip"));
		shutdownTp.setShowDuration(Duration.minutes(1));
		mShutdownLabel.setTooltip(shutdownTp);
		mTaskTimeoutLabel.setText(Bundle.getString("dush960.pc.settings.common.task.timeout"));
		Tooltip taskTimeoutTp = new Tooltip(Bundle.getString("dush960.pc.settings.common.task.timeout.tooltip"));
		taskTimeoutTp.setShowDuration(Duration.minutes(1));
		mTaskTimeoutLabel.setTooltip(taskTimeoutTp);
		mTaskToExecuteLabel.setText(Bundle.getString("dush960.pc.settings.common.task.to.execute"));
		Tooltip taskToExecuteTp = new Tooltip(Bundle.getString("dush960.pc.settings.common.task.to.execute.tooltip"));
		taskToExecuteTp.setShowDuration(Duration.minutes(1));
		mTaskToExecuteLabel.setTooltip(taskToExecuteTp);;
		mSelectBatButton.setText(Bundle.getString("dush960.pc.settings.common.select.task.button"));
		mSelectBatButton.setTooltip(new Tooltip(Bundle.getString("dush960.pc.settings.common.select.task.button.tooltip")));
		mTestBatButton.setText(Bundle.getString("dush960.pc.settings.common.test.task.button"));
		mTestBatButton.setTooltip(new Tooltip(Bundle.getString("dush960.pc.settings.common.test.task.button.tooltip")));
		mClearBatButton.setText(Bundle.getString("dush960.pc.settings.common.clear.task.button"));
		mClearBatButton.setTooltip(new Tooltip(Bundle.getString("dush960.pc.settings.common.clear.task.button.tooltip")));
		mTitledPanePcSettings.setText(Bundle.getString("dush960.pc.settings.common.titled.pane.settings"));
		mPcSettingsGraphTitledPane.setText(Bundle.getString("dush960.pc.settings.common.titled.pane.timeline"));
		// Load custom executable
		mBatFile = new File(BaseService.get().getSettings().getString("com.garvolin.powercmc.fxml.maintabs.FXSTPCSettings.batFilePath",""));
		if(mBatFile.isFile()) {
			mTaskField.setText(mBatFile.getName());
		}
		else {
			mTestBatButton.setDisable(true);
			mTaskField.setText("");
		}
		/* Bind Enum Setting Values */
		mRunOnStartupMode.setItems(FXCollections.observableArrayList(EnumStartupMode.values()));
		// The value is set before the listener is added, so loading the stored mode does not fire
		// the listener; an unknown or missing stored name falls back to DISABLED.
		mRunOnStartupMode.setValue(EnumStartupMode.lookupByName(BaseService.get().getSettings().getString("com.garvolin.powercmc.fxml.maintabs.FXSTPCSettings.runOnStartup", EnumStartupMode.DISABLED.name()),EnumStartupMode.DISABLED));
		// Called explicitly so the Startup shortcut is created or removed to match the stored mode
		// on each start.
		updateStartup();
		mRunOnStartupMode.getSelectionModel().selectedItemProperty().addListener((obs, oldMode, newMode) -> {
			updateStartup();
			BaseService.get().getSettings().putString("com.garvolin.powercmc.fxml.maintabs.FXSTPCSettings.runOnStartup", mRunOnStartupMode.getValue().name());
		});
		mAutomaticShutdown.setItems(FXCollections.observableArrayList(EnumEnabledDisabled.values()));
		mAutomaticShutdown.setValue(EnumEnabledDisabled.lookupByName(BaseService.get().getSettings().getString("com.garvolin.powercmc.fxml.maintabs.FXSTPCSettings.automaticShutdown",EnumEnabledDisabled.DISABLED.name()), EnumEnabledDisabled.DISABLED));
		mAutomaticShutdown.getSelectionModel().selectedItemProperty().addListener((obs, oldValue, newValue) -> {
			BaseService.get().getSettings().putString("com.garvolin.powercmc.fxml.maintabs.FXSTPCSettings.automaticShutdown", mAutomaticShutdown.getValue().name());
		});
		// Wakes every 500 ms; for example, if the last refresh was 300 ms ago the poll is skipped,
		// at 600 ms it refreshes. Every exception is swallowed, including those thrown before
		// setMbFunctions has supplied mbFunctions, and the loop keeps going.
		Thread mCheckForShutdownThread = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(500);
					boolean isConnected = mbFunctions.getObsSerialPortConnected().getValue();
					if(isConnected) {
						long lastRefreshIntervalMs = System.currentTimeMillis() - mLastFieldUpdateMs;
						if (lastRefreshIntervalMs > 450) {
							mFieldsReader.refresh();
						}
					}
				} catch (Exception e) {}
			}
		}, "CheckForShutdown");
		mCheckForShutdownThread.start();
		////////////////////////////////////START GRAPH ////////////////////////
		mProcessGraphWebView.setVisible(true);
		mProcessGraphWebView.requestFocus();
		// A fully transparent fill lets the wrapper's background show behind the page.
		mProcessGraphWebView.setPageFill(Color.rgb(0, 0, 0, 0));
		sWebEngine = mProcessGraphWebView.getEngine();
		sWebEngine.setJavaScriptEnabled(true);
		// The data URL stylesheet hides the page's scrollbars inside the fixed WebView.
		sWebEngine.setUserStyleSheetLocation("data:,body { overflow: hidden; }");
		// JavaScript alerts act as a console channel: only messages starting with "CSL" are
		// printed, coloured by suffix with ANSI codes (ERR red, WRN yellow, SCS green, MSG
		// uncoloured, any other magenta).
		sWebEngine.setOnAlert(event -> {
			String command = event.getData();
			if (command.startsWith("CSL")) {
				if (command.endsWith("MSG")) {
					System.out.println(event.getData());
				} else if (command.endsWith("ERR")) {
					System.out.println("\u001B[0;31m" + event.getData() + "\u001B[0m");
				} else if (command.endsWith("WRN")) {
					System.out.println("\u001B[0;33m" + event.getData() + "\u001B[0m");
				} else if (command.endsWith("SCS")) {
					System.out.println("\u001B[0;32m"  + event.getData() + "\u001B[0m");
				} else {
					System.out.println("\u001B[0;35m"  + event.getData() + "\u001B[0m");
				}
			}
		});
		// Create a temporary directory to extract resources
		URL htmlUrl = null;
		URL tempDirUrl = null;
		try {
			File tempDir = Files.createTempDirectory("PowerCMC_PC_Shutdown_Graph").toFile();
			tempDir.deleteOnExit(); // Clean up temp directory on JVM exit
			// The HTML page and its resources are copied out of the jar so the WebView can load
			// them by file URL; the folder URL is later given to the script to find its SVGs.
			FileExtractor.extractFiles(this.getClass(), "com/garvolin/powercmc/PCShutdownGraph", tempDir);
			File htmlFile = new File(tempDir,"shutdown_graph.html");
			htmlUrl = htmlFile.toURI().toURL();
			tempDirUrl = tempDir.toURI().toURL();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// These checks only report; an assert acts only when assertions are enabled with -ea, so a
		// null URL otherwise reaches toExternalForm below.
		if (htmlUrl == null) {
			System.err.println("HTML file not found at specified path.");
		}
		assert htmlUrl != null:"html URL is null";
		if (tempDirUrl == null) {
			System.err.println("Temp directory not found at specified path.");
		}
		assert tempDirUrl != null:"html URL is null";
		String htmlPath = htmlUrl.toExternalForm();
		sWebEngine.load(htmlPath);
		// Copied into a final local so the load listener lambda can capture it.
		final String finalTempDir = tempDirUrl.toExternalForm();
		sWebEngine.getLoadWorker().stateProperty().addListener((obs, oldState, newState) -> {
			// These scripts run on every successful load, so a reload sets the timeout, the SVG
			// folder and the stored theme colour again before initScript.
			if (newState == Worker.State.SUCCEEDED) {
				sWebEngine.executeScript("setDefaultTaskTimeout('"+BaseService.get().getSettings().getInt("com.garvolin.powercmc.fxml.maintabs.FXSTPCSettings.taskTimeout", 1)+"')");
				// Escape quotes so the path stays inside the JavaScript string literal
				sWebEngine.executeScript("setSVGURL('"+finalTempDir.replace("'", "\\'")+"')");
				sWebEngine.executeScript("updateStyles('"+BaseService.get().getSettings().getString("com.garvolin.powercmc.fxml.maintabs.FXOptionsController.themeColour", "0046ad")+"')");
				sWebEngine.executeScript("initScript()");
			}
		});
		// Binding the maximum size to the wrapper lets the WebView shrink and grow with its
		// container.
		mProcessGraphWebView.maxWidthProperty().bind(mWebViewWrapperBorderPane.widthProperty());
		mProcessGraphWebView.maxHeightProperty().bind(mWebViewWrapperBorderPane.heightProperty());
		SwObjects.setPcShutdownEngine(sWebEngine);
	}
	/**
	 * Maps each startup mode to a shortcut action: tray mode passes true, which adds the "
	 * --minimized" argument, maximized passes false with no argument.
	 */
	private void updateStartup() {
		switch (mRunOnStartupMode.getValue()) {
			case DISABLED -> removeStartupShortcut();
			case ENABLED_IN_TRAY -> createStartupShortcut(true);
			case ENABLED_MAXIMIZED -> createStartupShortcut(false);
		}
	}
	/**
	 * Cancelling the dialog leaves the earlier choice unchanged; a chosen file is stored by
	 * absolute path and re-enables the test button.
	 */
	@FXML public void selectBatFile(ActionEvent actionEvent) {
		// Create file chooser instance
		FileChooser fileChooser = new FileChooser();
		// Set title for file chooser
		fileChooser.setTitle("Select a batch file");
		// Set extension filter for .bat files
		FileChooser.ExtensionFilter batFilter = new FileChooser.ExtensionFilter(
				"Batch Files (*.bat)", "*.bat");
		fileChooser.getExtensionFilters().add(batFilter);
		File selectedFile = fileChooser.showOpenDialog(mBorderPanePcSettings.getScene().getWindow());
		// Handle the selected file
		if (selectedFile != null) {
			LOG.info("Selected file: " + selectedFile.getAbsolutePath());
			mTaskField.setText(selectedFile.getName());
			BaseService.get().getSettings().putString("com.garvolin.powercmc.fxml.maintabs.FXSTPCSettings.batFilePath", selectedFile.getAbsolutePath());
			mBatFile = selectedFile.getAbsoluteFile();
			mTestBatButton.setDisable(false);
		} else {
			LOG.info("No file selected.");
		}
	}
	/**
	 * customTask(true) runs on the worker and then queues the batch behind itself on that same
	 * worker, so it never calls shutdown().
	 */
	@FXML public void testBatFile(ActionEvent actionEvent) {
		mTaskWorker.submit(() -> {
			customTask(true);
		});
	}
	/**
	 * With mBatFile null, a later customTask logs "Invalid or null batch file." instead of running
	 * anything.
	 */
	@FXML public void clearBatFile(ActionEvent actionEvent) {
		mTaskField.setText("");
		BaseService.get().getSettings().putString("com.garvolin.powercmc.fxml.maintabs.FXSTPCSettings.batFilePath", "");
		mTestBatButton.setDisable(true);
		mBatFile = null;
	}
	/**
	 * Must be called before the polling thread can read the port state.
	 */
	public void setMbFunctions(MbFunctions mMbFunctions) {
		this.mbFunctions = mMbFunctions;
	}
    /**
     * Blocks the calling thread, the GUI thread when called from the startup listener, until
     * PowerShell exits; failures are only logged or printed, never rethrown.
     */
    public void createStartupShortcut(boolean isStartInTray) {
        try {
            String exePath = PowerCmc.getCurrentExecutablePath(); // Path to the `.exe`
            String args = isStartInTray ? " --minimized" : "";
			String shortcutPath = System.getenv("APPDATA") + "\\Microsoft\\Windows\\Start Menu\\Programs\\Startup\\" + BRAND_SHORTCUT_LINK;
            // Use PowerShell to create the shortcut
	        assert exePath != null;
	        Process process = getProcess(shortcutPath, exePath, args);
            int exitCode = process.waitFor();
            if (exitCode == 0) {
                LOG.info("Startup shortcut created.");
            } else {
                LOG.info("Failed to create shortcut. Exit code: " + exitCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * The delete result is ignored, so a missing shortcut is not an error.
     */
    public void removeStartupShortcut() {
		String shortcutPath = System.getenv("APPDATA") + "\\Microsoft\\Windows\\Start Menu\\Programs\\Startup\\" + BRAND_SHORTCUT_LINK;
        File shortcut = new File(shortcutPath);
        shortcut.delete();
    }
	/**
	 * Builds a PowerShell script that makes the .lnk through the WScript.Shell COM object; args is
	 * inserted unescaped and is only ever "" or " --minimized" from this class.
	 */
	private static Process getProcess(String shortcutPath, String exePath, String args) throws IOException {
		// Single quotes are doubled so the paths stay inside PowerShell string literals
		String script = "$WshShell = New-Object -ComObject WScript.Shell; "
				+ "$Shortcut = $WshShell.CreateShortcut('" + shortcutPath.replace("\\", "\\\\").replace("'", "''") + "'); "
				+ "$Shortcut.TargetPath = '" + exePath.replace("\\", "\\\\").replace("'", "''") + "'; "
				+ "$Shortcut.Arguments = '" + args + "'; "
				+ "$Shortcut.WorkingDirectory = '" + new File(exePath).getParent().replace("\\", "\\\\").replace("'", "''") + "'; "
				+ "$Shortcut.Save();";

		ProcessBuilder builder = new ProcessBuilder("powershell.exe", "-Command", script);
		// Merging stderr into stdout gives the process a single output stream.
		builder.redirectErrorStream(true);
		return builder.start();
	}
	/**
	 * Matches on lower-cased os.name; for example "Windows 11" becomes "windows 11" and picks the
	 * shutdown.exe branch with a zero delay.
	 */
	private static List<String> getShutdownCommand() {
        String operatingSystem = System.getProperty("os.name").toLowerCase();
        List<String> shutdownCommand;
        if (operatingSystem.contains("linux") || operatingSystem.contains("mac os x")) {
            shutdownCommand = Arrays.asList("shutdown", "-h", "now");
        } else if (operatingSystem.contains("windows")) {
            shutdownCommand = Arrays.asList("C:\\Windows\\System32\\shutdown.exe", "-s", "-t", "0");
        } else {
            throw new RuntimeException("Unsupported operating system.");
        }
        return shutdownCommand;
    }
	/**
	 * The timestamp is updated first so the poller backs off. When automatic shutdown is disabled
	 * the flag stays false, so enabling it while the bit is still set triggers on the next
	 * refresh.
	 */
	private void refresh(){
		mLastFieldUpdateMs = System.currentTimeMillis();
		boolean shutdownTrigger = mMbFieldPcShutdown.getCacheAsBool();
		if(shutdownTrigger && !sExecuteAlertActive) {
			if(mAutomaticShutdown.getValue() == EnumEnabledDisabled.ENABLED) {
				LOG.info("System off trigger" + LocalDateTime.now());
				// The task runs once: the later polls that still see the bit start no second run.
				sExecuteAlertActive = true;
				executeTaskNowAsync(false);
			}
		}
	}
	/**
	 * Settings are stored before the shutdown command starts so they survive the power-off.
	 * waitFor with zero seconds does not wait, so System.exit follows at once; on an exception the
	 * JVM keeps running.
	 */
	public static void shutdown(){
		try {
			BaseService.get().getSettings().store();
			ProcessBuilder processBuilder = new ProcessBuilder(SHUTDOWN_COMMAND);
			// Start process
			Process process = processBuilder.start();
			process.waitFor(0, TimeUnit.SECONDS);
			System.exit(0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Returns at once; the work and the later shutdown happen on the task worker and the timer
	 * thread.
	 */
	public void executeTaskNowAsync( boolean isTest) {
		mTaskWorker.submit(() -> { customTask(isTest); });
	}
	/**
	 * Shutdown waits for the full timeout, not for the batch: with 30 seconds set, a batch ending
	 * after 5 s still waits until 30 s, and one running 60 s is killed at 30 s, then shutdown()
	 * follows.
	 */
	public void customTask(boolean isTest) {
		final long taskExecutionTimeSeconds = mTaskExecutionTimeSpinner.getValue();
		AtomicReference<Process> processRef = new AtomicReference<>();
		// Queued on the single worker, so when called from that worker it runs only after the
		// current task returns, and the timer below already counts that wait.
		CompletableFuture.runAsync(() -> {
			try {
				if (mBatFile == null || !mBatFile.isFile()) {
					generateErrorLog("Invalid or null batch file.", "EXCEPTION");
					return;
				}
				// /d skips cmd AutoRun commands, /c ends cmd after the command, and the quotes
				// keep a path with spaces as one argument.
				ProcessBuilder pb = new ProcessBuilder(
						"cmd.exe",
						"/d",
						"/c",
						"call",
						"\"" + mBatFile.getAbsolutePath() + "\""
				);
				// The batch runs in its own folder, so relative paths inside it resolve there.
				pb.directory(mBatFile.getParentFile());
				Process process = pb.start();
				processRef.set(process);
				// Blocks the worker until the batch exits; processRef lets the timer thread reach
				// the same process.
				int exitCode = process.waitFor();
				LOG.info("Batch finished with exit code: " + exitCode);
				if (exitCode != 0) {
					generateErrorLog("Process finished with non-zero exit code.", String.valueOf(exitCode));
				}
			} catch (Exception e) {
				LOG.info("Error running batch " + e);
				generateErrorLog(e.getMessage(), "Error running batch");
			}
		}, mTaskWorker);
		// The timeout runs outside the single task worker, which is blocked while the batch runs
		CompletableFuture<Void> timeoutFuture = CompletableFuture.runAsync(() -> {
			Process process = processRef.get();
			// Null here means the batch was never started, either because the file check failed or
			// because the worker had not reached it yet.
			if (process == null) {
				LOG.info("No batch process was started. Timeout elapsed.");
				return;
			}
			if (process.isAlive()) {
				LOG.info("Batch exceeded configured timeout. Forcing termination.");
				process.destroy();
				try {
					// A zero wait only checks whether destroy() already ended the process; if not,
					// it is killed forcibly at once.
					if (!process.waitFor(0, TimeUnit.SECONDS)) {
						process.destroyForcibly();
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					process.destroyForcibly();
				}
				generateErrorLog("Process terminated after configured timeout.", "TIMEOUT");
			}
		}, CompletableFuture.delayedExecutor(taskExecutionTimeSeconds, TimeUnit.SECONDS));

		// Runs on the timer thread once the timeout check ends, whether it completed or threw.
		timeoutFuture.whenComplete((ignored, throwable) -> {
			if (throwable != null) {
				LOG.info("Timeout handling failed: " + throwable);
				generateErrorLog(throwable.getMessage(), "TIMEOUT_HANDLER_ERROR");
			}
			if (!isTest) {
				shutdown();
			}
		});
	}
	// Synchronized: the worker (exit code) and the timeout may log at once, and a first write
	// truncates the new file.
	private synchronized void generateErrorLog(String reason, String exitCode) {
		// Each failure adds one five-line block; the timestamp carries the default time zone.
		List<String> errorBlock = List.of(
				"==============================================",
				"Error running User custom task during shutdown",
				"Event date: " + ZonedDateTime.now(TimeZone.getDefault().toZoneId()),
				"Description: " + reason,
				"Exit  code: '" + exitCode + "'"
		);
		File errorLog = new File(TASK_FAIL_LOG_FILE);
		// The second argument appends when the file exists and creates it otherwise.
		try (FileWriter errorLogWriter = new FileWriter(errorLog, errorLog.exists())) {
			for (String errorLine : errorBlock) {
				errorLogWriter.write(errorLine + System.lineSeparator());
			}
			LOG.info("Error Log Saved");
		} catch (IOException e) {
			LOG.info("An error occurred.");
			e.printStackTrace();
		}
	}
	/**
	 * Reads the whole log as UTF-8, one character at a time, into DiagnosticsData.sTaskFailLogs.
	 * If the file is missing, the IOException is logged and the field keeps its old value.
	 */
	public static void getTaskLogsAsString(){
		File errorLog = new File(TASK_FAIL_LOG_FILE);
		try (FileReader errorLogReader = new FileReader(errorLog, StandardCharsets.UTF_8)){
			StringBuilder fileContent = new StringBuilder();
			int i;
			while ((i = errorLogReader.read()) != -1) {
				fileContent.append((char) i);
			}
			DiagnosticsData.sTaskFailLogs = fileContent.toString();
			LOG.info("Error Log Read Successfully");
		} catch (IOException e) {
			LOG.info("An error occurred.");
			e.printStackTrace();
		}
	}
}
