package com.garvolin.lib.fx.gui.chart;

import com.garvolin.lib.log.Logger;

import java.text.DecimalFormat;
import java.text.Format;

import javafx.scene.paint.Color;

/**
 * Data for one trace shown in a chart: name, color, Y axis and Y values. Values for the X axis are held by the parent TraceGroup.
 */
public class TraceData {
	/** LOG */
	final static Logger LOG = Logger.getLogger(TraceData.class);

	/**
	 * One instance is shared as the default by every trace, and DecimalFormat is not synchronized.
	 * "#.#" keeps at most one fraction digit: 3.14159 gives "3.1", 2.0 gives "2".
	 */
	public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#.#");
	// chart cursor number format
	private Format mCursorFormat = DECIMAL_FORMAT;
	// trace data unit showed with cursor and legend
	private String mUnit = "";
	// line color tab
	private static int sColorIndex = 0;
	/**
	 * Default palette of 22 entries, handed out in order by getNextDefaultColor.
	 */
	private static final Color[] COLORS = { Color.web("0x800000"), Color.web("0x008000"), Color.web("0x000080"), Color.web("0x800080"), Color.web("0x008080"),
			Color.web("0x808080"), Color.web("0xff0000"), Color.web("0x0000ff"), Color.web("0xff00ff"), Color.web("0x00005f"), Color.web("0x005f00"),
			Color.web("0x5f0000"), Color.web("0xC84164"), Color.web("0xaf5f00"), Color.web("0xd700ff"), Color.web("0x878700"), Color.web("0x875f00"),
			Color.web("0x5f87ff"), Color.web("0x005f87"), Color.web("0xf3622d"), Color.web("0xfba71b"), Color.web("0xFFC0CB") };
	// line properties
	private String mName;
	/**
	 * After construction, independent of the axis color; setColor does not touch the axis.
	 */
	private Color mColor;
	private boolean mIsVisible = true;
	private boolean mIsShowPoints = false;
	private double mTraceWidth = 2;
	private double mTracePointSize = 5;
	// axis for this Y trace
	private Axis mAxisY;
	// trace data values in form of double[] in resizable list, points only for Y axis, values for X axis are global for all TraceData
	protected DoubleArrayList mValuesY = new DoubleArrayList();
	// parent TraceGroup
	private TraceGroup mTraceGroup = null;

	/**
	 * The static index is shared by all traces and not synchronized. It wraps, so the 23rd call
	 * returns the first color again.
	 */
	public static Color getNextDefaultColor() {
		Color result = COLORS[sColorIndex];
		sColorIndex = (sColorIndex + 1) % COLORS.length;
		return result;
	}

	/**
	 * Data for one trace in the chart
	 * 
	 * <br>
	 * new Axis is created for this trace data, the trace gets the next default color
	 * 
	 * @param name
	 *            dataName
	 */
	public TraceData(String name) {
		mName = name;
		// Only this constructor uses a palette color. Its new Axis keeps its own default color,
		// unlike the (name, color) constructor.
		mColor = getNextDefaultColor();
		mAxisY = new Axis();
	}

	/**
	 * Data for one trace in the chart
	 * 
	 * <br>
	 * uses the given axis and its color
	 * 
	 * @param name
	 *            dataName
	 * @param axisY
	 *            custom chart defaultAxis
	 */
	public TraceData(String name, Axis axisY) {
		mName = name;
		mColor = axisY.getColor();
		mAxisY = axisY;
	}

	/**
	 * uses the given color and axis for this trace data
	 * 
	 * @param name
	 * @param color
	 * @param axisY
	 */
	public TraceData(String name, Color color, Axis axisY) {
		mName = name;
		mColor = color;
		mAxisY = axisY;
	}

	/**
	 * creates new chart defaultAxis with specified color
	 * 
	 * @param name
	 * @param color
	 */
	public TraceData(String name, Color color) {
		mName = name;
		mColor = color;
		mAxisY = new Axis();
		mAxisY.setColor(color);
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public Color getColor() {
		return mColor;
	}

	public void setColor(Color color) {
		// Reference comparison, so an equal but distinct Color instance still triggers a redraw.
		if (mColor != color) {
			mColor = color;
			updateChart();
		}
	}

	public String getUnit() {
		return mUnit;
	}

	public void setUnit(String unit) {
		mUnit = unit;
	}

	public boolean isVisible() {
		return mIsVisible;
	}

	public void setVisible(boolean isVisible) {
		if (mIsVisible != isVisible) {
			mIsVisible = isVisible;
			updateChart();
		}
	}

	/**
	 * show points for this trace
	 */
	public boolean isShowPoints() {
		return mIsShowPoints;
	}

	/**
	 * should points be shown for this trace
	 */
	public void setIsShowPoints(boolean isShowPoints) {
		if (mIsShowPoints != isShowPoints) {
			mIsShowPoints = isShowPoints;
			updateChart();
		}
	}

	public Axis getAxisY() {
		return mAxisY;
	}

	public void setAxisY(Axis axisY) {
		// Neither redraws nor changes the trace color.
		mAxisY = axisY;
	}

	/** get values of this trace on Y axis */
	public DoubleArrayList getValuesY() {
		return mValuesY;
	}

	/** get last value of this trace on Y axis */
	public double getLastValueY() {
		return mValuesY.getLast();
	}

	protected void setTraceGroup(TraceGroup traceGroup) {
		// Set by TraceGroup. Until then it is null and every updateChart call is a no-op.
		mTraceGroup = traceGroup;
	}

	/** this should be called ONLY from TraceData or TraceGroup to inform Charts that traces are updated */
	protected void updateChart() {
		if (mTraceGroup != null) {
			mTraceGroup.updateChart();
		}
	}

	/**
	 * set width of trace line
	 * 
	 * @param traceWidth
	 */
	public void setTraceWidth(double traceWidth) {
		// Redraws even when the width is unchanged.
		mTraceWidth = traceWidth;
		if (mTraceGroup != null) {
			mTraceGroup.updateChart();
		}
	}

	/**
	 * return width of trace line
	 */
	public double getTraceWidth() {
		return mTraceWidth;
	}

	/**
	 * set size of trace point
	 * 
	 * @param tracePointSize
	 */
	public void setTracePointSize(double tracePointSize) {
		// No redraw; the new size shows at the next draw.
		mTracePointSize = tracePointSize;
	}

	/**
	 * return size of trace point to be drawn
	 */
	public double getTracePointSize() {
		return mTracePointSize;
	}

	/**
	 * return formatter for cursor labels
	 */
	public Format getCursorFormat() {
		return mCursorFormat;
	}

	/**
	 * set formatter for cursor labels
	 * 
	 * @param cursorFormat
	 */
	public void setCursorFormat(Format cursorFormat) {
		// Must not be null, since getCursorLabel calls it directly.
		mCursorFormat = cursorFormat;
	}

	/**
	 * return the given value formatted with the cursor format
	 * 
	 * @param valueY
	 */
	public String getCursorLabel(double valueY) {
		// The double is boxed and passed to Format.format(Object).
		return mCursorFormat.format(valueY);
	}
}
