/*
 * Builds the string keys used to save and read settings by joining a root prefix and a suffix at
 * class load; callers use only the public keys, while the private roots group them.
 */
package com.garvolin.powercmc.model;

/** Settings keys. */
public class SwKeyRoots {

    /** Key to settings of device. */
    private static final String VIEW_SETTINGS_KEY_ROOT = "powercmc";
    /**
     * Resolves to "powercmc.device".
     */
    public static final String SETTINGS_KEY_DEVICE = VIEW_SETTINGS_KEY_ROOT + ".device";

    /** Communication settings constants (modbus device). */
    private static final String MB_PANE_CONNECTION_SETTINGS_KEY_ROOT = VIEW_SETTINGS_KEY_ROOT + ".common.panes.MbPaneConnection";
    /**
     * Example: "powercmc.common.panes.MbPaneConnection.suggestFwUpdate"; all connection keys share
     * this root, so editing it renames every one of them.
     */
    public static final String SETTINGS_KEY_SUGGEST_FW_UPDATE = MB_PANE_CONNECTION_SETTINGS_KEY_ROOT + ".suggestFwUpdate";
    public static final String SETTINGS_KEY_AUTO_CONNECT = MB_PANE_CONNECTION_SETTINGS_KEY_ROOT + ".autoConnect";

    public static final String SETTINGS_KEY_SLAVE_ID = MB_PANE_CONNECTION_SETTINGS_KEY_ROOT + ".slaveid";
    public static final String SETTINGS_KEY_PARITY = MB_PANE_CONNECTION_SETTINGS_KEY_ROOT + ".parity";
    public static final String SETTINGS_KEY_STOP_BITS = MB_PANE_CONNECTION_SETTINGS_KEY_ROOT + ".stopbits";
    public static final String SETTINGS_KEY_BAUDRATE = MB_PANE_CONNECTION_SETTINGS_KEY_ROOT + ".baudrate";
    public static final String SETTINGS_KEY_SERIAL_PORT = MB_PANE_CONNECTION_SETTINGS_KEY_ROOT + ".serialport";

    /** Application exit settings constants. */
    private static final String APP_EXIT_ALERT_SETTINGS_KEY_ROOT = "com.garvolin.powercmc.view.alerts.AppExitAlert";
    /**
     * The root here is a literal class-style string, not built from VIEW_SETTINGS_KEY_ROOT, so
     * renaming or moving classes leaves these keys unchanged, but editing the literal makes reads
     * use new keys.
     */
    public static final String SETTINGS_KEY_SHOW_PROMPT_ON_EXIT = APP_EXIT_ALERT_SETTINGS_KEY_ROOT + ".showPromptOnExit";
    public static final String SETTINGS_KEY_APP_EXIT_METHOD = APP_EXIT_ALERT_SETTINGS_KEY_ROOT + ".appExitMethod";

    /** Application options [Customisation] */
    private static final String FX_OPTIONS_CONTROLLER_SETTINGS_KEY_ROOT = "com.garvolin.powercmc.fxml.maintabs.FXOptionsController";
    /**
     * Example key: "com.garvolin.powercmc.fxml.maintabs.FXOptionsController.themeColour".
     */
    public static final String SETTINGS_KEY_THEME_COLOUR = FX_OPTIONS_CONTROLLER_SETTINGS_KEY_ROOT + ".themeColour";

    /** Settings common for PC shutdown component. */
    private static final String PC_SETTINGS_SETTINGS_KEY_ROOT = "com.garvolin.powercmc.fxml.maintabs.FXSTPCSettings";
    /**
     * Gives "com.garvolin.powercmc.fxml.maintabs.FXSTPCSettings.runOnStartup"; the four keys here
     * differ only in suffix, so each suffix must stay unique under the shared root.
     */
    public static final String SETTINGS_KEY_RUN_ON_STARTUP = PC_SETTINGS_SETTINGS_KEY_ROOT + ".runOnStartup";
    public static final String SETTINGS_KEY_AUTOMATIC_SHUTDOWN = PC_SETTINGS_SETTINGS_KEY_ROOT + ".automaticShutdown";
    public static final String SETTINGS_KEY_TASK_TIMEOUT = PC_SETTINGS_SETTINGS_KEY_ROOT + ".taskTimeout";
    public static final String SETTINGS_KEY_BAT_FILE_PATH = PC_SETTINGS_SETTINGS_KEY_ROOT + ".batFilePath";
}
