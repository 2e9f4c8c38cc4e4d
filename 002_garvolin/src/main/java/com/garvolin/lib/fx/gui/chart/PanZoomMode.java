package com.garvolin.lib.fx.gui.chart;

/**
 * pan,zoom modes for charts
 */
public enum PanZoomMode {
	/** zooming to fit current trace data automatically */
	AUTO_ZOOM,
	/** zooming/panning by settings axis min/max manually */
	MANUAL_ZOOM,
	/** zooming by dragging pan/zoom rectangle and pan by double click into desired center */
	PAN_WAIT,
	/** zooming by dragging pan/zoom rectangle and pan by drag no zoom area */
	PAN,
	/** don't change axisX min/max anymore, but data can change */
	FIXED_ZOOM,
	// gesture modes
	GESTURE_ZOOM,
	/**
	 * LineChart's context menu offers only AUTO_ZOOM, PAN and MANUAL_ZOOM; other modes aren't
	 * selectable there.
	 */
	GESTURE_PAN,
}
