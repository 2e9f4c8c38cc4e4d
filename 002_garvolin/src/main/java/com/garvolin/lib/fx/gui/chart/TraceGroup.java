package com.garvolin.lib.fx.gui.chart;

import com.garvolin.lib.log.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** represents group of traces sharing the same unit X (ex:time,frequency) instance of this class should be shared by charts to display */
public class TraceGroup {

	final static Logger LOG = Logger.getLogger(TraceGroup.class);

	/** name of this trace data */
	private String mName;
	/** shorter name */
	private String mShortName;
	/** list of y traces */
	protected TraceData[] mTraceData = new TraceData[0];
	/** points on axis X - time,frequency,.. (points are shared for all traces) */
	private DoubleArrayList mValuesX = new DoubleArrayList();

	/** list of charts displaying these data */
	private List<Chart> mCharts = new CopyOnWriteArrayList<>();

	/** creates new Trace Group */
	public TraceGroup(String name, TraceData[] traceDatas, int maxPoints) {
		// The limit is applied before init, so all lists share it. Other constructors leave the
		// lists' default size.
		for (TraceData td : traceDatas) {
			td.getValuesY().setMaxSize(maxPoints);
		}
		mValuesX.setMaxSize(maxPoints);
		init(name, traceDatas);
	}

	/** creates new Trace Group */
	public TraceGroup(String name, TraceData[] traceDatas) {
		init(name, traceDatas);
	}

	/** creates new empty Trace Group */
	public TraceGroup(String name) {
		init(name, new TraceData[0]);
	}

	private void init(String name, TraceData[] traceDatas) {
		mName = name;
		setShortNameFromName(mName);
		// Keeps the caller's array, not a copy.
		mTraceData = traceDatas;
		for (TraceData td : mTraceData) {
			td.setTraceGroup(this);
		}
	}

	/**
	 * return list of X values
	 */
	public DoubleArrayList getValuesX() {
		return mValuesX;
	}

	/**
	 * add new point to trace group
	 * 
	 * @param x
	 * @param y
	 */
	public void addPoint(double x, double[] y) {
		if (mValuesX.size() > 0) {
			//ensure that we have ascending order without duplicates
			if (mValuesX.get(mValuesX.size() - 1) >= x) {
				return;
			}
		}

		mValuesX.add(x);
		for (int i = 0; i < mTraceData.length; i++) {
			// y needs at least one entry per trace; extra entries are ignored.
			mTraceData[i].mValuesY.add(y[i]);
		}
		updateChart();
	}

	/**
	 * add new point to trace group without updating charts
	 * 
	 * @param x
	 * @param y
	 */
	public void addPointNoUpdate(double x, double[] y) {
		if (mValuesX.size() > 0) {
			//ensure that we have ascending order without duplicates
			if (mValuesX.get(mValuesX.size() - 1) >= x) {
				return;
			}
		}

		mValuesX.add(x);
		for (int i = 0; i < mTraceData.length; i++) {
			mTraceData[i].mValuesY.add(y[i]);
		}
	}

	/**
	 * update point at given index in trace group
	 * 
	 * @param i
	 * @param x
	 * @param y
	 */
	public void updatePoint(int i, double x, double[] y) {
		// No ordering check here. X must stay ascending, because LineChart's decimation breaks on
		// the first x past a column.
		mValuesX.update(i, x);
		for (int j = 0; j < mTraceData.length; j++) {
			mTraceData[j].mValuesY.update(i, y[j]);
		}
		updateChart();
	}

	/**
	 * clear trace points
	 */
	public void clearPoints() {
		mValuesX.clear();
		for (int i = 0; i < mTraceData.length; i++) {
			mTraceData[i].mValuesY.clear();
		}
		updateChart();
	}

	/**
	 * set new size for trace data and x trace
	 * 
	 * @param maxPoints
	 */
	public void setMaxPoints(int maxPoints) {
		// X and all Y lists get the same limit so their indices stay aligned.
		mValuesX.setMaxSize(maxPoints);
		for (int i = 0; i < mTraceData.length; i++) {
			mTraceData[i].mValuesY.setMaxSize(maxPoints);
		}
		updateChart();
	}

	/** get trace name */
	public String getName() {
		return mName;
	}

	/** get short name */
	public String getShortName() {
		return mShortName;
	}

	/**
	 * set the short name which will be displayed in trace legend
	 * 
	 * @param shortName
	 */
	public void setShortName(String shortName) {
		mShortName = shortName;
	}

	/**
	 * @return min value from X axis
	 */
	public double getMinX() {
		return mValuesX.getMinValue();
	}

	/**
	 * @return max value from X axis
	 */
	public double getMaxX() {
		return mValuesX.getMaxValue();
	}

	public void setTraceData(TraceData[] traceData) {
		mTraceData = traceData;
		for (TraceData td : mTraceData) {
			td.setTraceGroup(this);
		}
	}

	/** get traces */
	public TraceData[] getTraceData() {
		return mTraceData;
	}

	public boolean isVisible() {
		// A group without X points counts as hidden whatever the trace flags say.
		if (mValuesX.size() <= 0) {
			return false;
		}
		// traceData is visible if at least one is visible
		for (TraceData td : mTraceData) {
			if (td.isVisible()) {
				return true;
			}
		}
		return false;
	}

	public void setVisible(boolean value) {
		for (TraceData td : mTraceData) {
			// Each trace that changes notifies the charts on its own, so charts may update once
			// per trace.
			td.setVisible(value);
		}
	}

	@Override
	public String toString() {
		return mName;
	}

	/** used by charts to register chart to get updates */
	protected void addChart(Chart chart) {
		// Skips duplicates so a chart is updated once per change. The copy-on-write list lets
		// charts register or unregister while updateChart iterates.
		if (!mCharts.contains(chart)) {
			mCharts.add(chart);
		}
	}

	/** used by charts to unregister chart from chart updates */
	protected void removeChart(Chart chart) {
		mCharts.remove(chart);
	}

	/** notifies all charts */
	protected void updateChart() {
		for (Chart c : mCharts) {
			c.update();
		}
	}

	protected void setShortNameFromName(String name) {
		// Keeps the name up to and including the last ']'. Example: "[ch1] Voltage" gives "[ch1]".
		// Without ']' the whole name is used.
		int i = name.lastIndexOf("]");
		if (i < 0) {
			mShortName = name;
		} else {
			mShortName = name.substring(0, i + 1);
		}
	}

	/**
	 * Counts traces flagged visible, even when the group has no X points.
	 */
	public int getVisibleTraceData() {
		int counter = 0;
		for (TraceData data : mTraceData) {
			if (data.isVisible()) {
				counter++;
			}
		}
		return counter;
	}

}
