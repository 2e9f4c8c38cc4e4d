/*
 * Keeps a newest-first list of event records read over Modbus from a table of input registers and
 * publishes it to observers. The public methods only enqueue messages, and the single background
 * thread started by the constructor takes them off the queue and performs every read and every
 * change to the list. When the queue stays empty for 500 ms and auto-refresh is on, the thread
 * reads again using the MbFunctions handed over at enable time. refresh() sets an in-progress flag
 * that the thread clears once the read ends, so a second refresh requested before then is refused.
 */
package com.garvolin.lib.modbus.event;

import com.garvolin.lib.log.Logger;
import com.garvolin.lib.modbus.MbFunctions;
import com.garvolin.lib.observe.ComparableObservable;
import com.garvolin.lib.observe.Observable;
import com.garvolin.lib.utils.Offset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class MbEvents {

	public interface Callback {
		void call(List<MbEventRecord> events, Exception ex);
	}

	static final Logger LOG = Logger.getLogger(MbFunctions.class);

	private enum QueueMsgType { REFRESH, CLEAR_EVENTS, RESET, ENABLE_AUTOREFRESH, DISABLE_AUTOREFRESH }
	
	private class QueueMsg {
		private final QueueMsgType mType;
		private final MbFunctions mMbFunctions;
		
		public QueueMsg(QueueMsgType type, MbFunctions mbFunctions) {
			mType = type;
			mMbFunctions = mbFunctions;
		}
	}
	
	/**
	 * Sets the register count per record slot in a read: the first read of a refresh requests 1 ×
	 * 10 registers and parses one record, and each later read requests 10 × 10 and parses ten.
	 */
	private static final int MAX_LOGS_COUNT_IN_ONE_TRANSFER = 10;

	private final int mTableStartAddr;
	/**
	 * Holds the index of the newest record already in mEvents, or -1 when there is none; onRefresh
	 * stops reading when it meets this index again.
	 */
	private int mLastIdx = -1;
	private final List<MbEventRecord> mEvents = new ArrayList<>();
	private final BlockingQueue<QueueMsg> mQueue = new LinkedBlockingQueue<>();
	private final Observable<List<MbEventRecord>> mObservableEvents = new Observable<>();
	private final ComparableObservable<Boolean> mRefreshInProgress = new ComparableObservable<Boolean>(false);
	private final ComparableObservable<Boolean> mIsAutoRefresh = new ComparableObservable<Boolean>(false);


	public MbEvents(int tableStartAddr) {
		mTableStartAddr = tableStartAddr;
		
		new Thread(() -> {
			MbFunctions mbFunctions = null;
			
			while(true) {
				try {
					// The timed poll doubles as the auto-refresh tick: a null result means 500 ms
					// passed with no message.
					QueueMsg msg = mQueue.poll(500, TimeUnit.MILLISECONDS);
					if (msg == null) {
						// mbFunctions is a local of this thread, set only by ENABLE_AUTOREFRESH,
						// so timed reads use the handle from the latest enable.
						if (mIsAutoRefresh.getValue() && mbFunctions != null) {
							onRefresh(mbFunctions);
						}
						continue;
					}
					
					switch (msg.mType) {
					case REFRESH: {
						try {
							onRefresh(msg.mMbFunctions);
						}
						finally {
							// The flag is cleared in finally so that even a read that throws lets
							// refresh() accept the next request.
							mRefreshInProgress.setValue(false);
						}
						continue;
					}
					
					case CLEAR_EVENTS: {
						mEvents.clear();
						mObservableEvents.notifyObservers(Collections.unmodifiableList(mEvents));
						continue;
					}
					
					case RESET: {
						// Unlike CLEAR_EVENTS, forgetting mLastIdx makes the next refresh read the
						// table from its start rather than stopping at the last record seen.
						mLastIdx = -1;
						mEvents.clear();
						mObservableEvents.notifyObservers(Collections.unmodifiableList(mEvents));
						continue;
					}
					
					case ENABLE_AUTOREFRESH: {
						mIsAutoRefresh.setValue(true);
						mbFunctions = msg.mMbFunctions;
						onRefresh(mbFunctions);
						continue;
					}
					
					case DISABLE_AUTOREFRESH: {
						mIsAutoRefresh.setValue(false);
						// One last read before the handle is dropped picks up events that arrived
						// since the previous tick.
						if (mbFunctions != null) {
							onRefresh(mbFunctions);
						}
						mbFunctions = null;
						continue;
					}
					}
				}
				catch (Exception e) {
					// errors are ignored so the reader thread keeps running
				}
			}
		}, "MbEvent read").start();
	}

	/**
	 * Reads the table from its start address, collects records newer than mLastIdx into a local
	 * list, then prepends them to mEvents. Reading ends at the first record whose index equals
	 * mLastIdx or whose identifier is 0.
	 */
	private void onRefresh(MbFunctions mbFunctions) {
		boolean isFinished = false;
		int lastInsertedIdx = mLastIdx;
		int tableOffset = 0;
		int retries = 0;
		List<MbEventRecord> events = new ArrayList<>();
		int requestCount = 1;
		
		while (!isFinished) {
			int[] regs = mbFunctions.readInputRegistersBlocking(mTableStartAddr + tableOffset, requestCount * MAX_LOGS_COUNT_IN_ONE_TRANSFER);
			// retries counts consecutive null reads of the same block; on the fourth failure in a
			// row the refresh returns and discards any records collected so far.
			retries++;
			if (regs == null) {
				if (retries > 3) {
					return;
				}
				continue;
			}
			retries = 0;
			tableOffset += requestCount * MAX_LOGS_COUNT_IN_ONE_TRANSFER;
			
			// A fresh Offset is made for each read, so the record constructors in this block start
			// parsing from the beginning of regs.
			Offset offset = new Offset();
			for (int i=0; i<requestCount; i++) {
				MbEventRecord record = new MbEventRecord(regs, offset);
				
				if (record.getIdx() == mLastIdx || record.getIdentifier() == 0) {
					isFinished = true;
					break;
				}
				
				if (lastInsertedIdx == -1) {
					events.add(record);
					lastInsertedIdx = record.getIdx();
				}
				else {
					// The first record of this refresh is accepted whatever its index; later ones
					// must follow it.
					if (events.isEmpty()) {
						events.add(record);
						lastInsertedIdx = record.getIdx();
					}
					else {
						// Records must count down by one, wrapping from 0 to 0xFFFF: after index 0
						// the next accepted index is 65535. A record with any other index is
						// skipped without ending the read.
						int nextExpectedIdx = lastInsertedIdx-1;
						if (nextExpectedIdx < 0) {
							nextExpectedIdx = 0xFFFF;
						}
						if (nextExpectedIdx == record.getIdx()) {
							events.add(record);
							lastInsertedIdx = record.getIdx();
						}
					}
				}
			}
			// After the single-record first read, each later read fetches ten slots.
			requestCount = MAX_LOGS_COUNT_IN_ONE_TRANSFER;
		}
		
		if (events.size() > 0) {
			// New records go in front, so mEvents stays newest-first and mLastIdx becomes the
			// index of the newest record.
			mEvents.addAll(0, events);
			mLastIdx = mEvents.getFirst().getIdx();
			mObservableEvents.notifyObservers(Collections.unmodifiableList(mEvents));
		}
	}

	public void enableAutoRefresh(MbFunctions mbFunctions) {
		mQueue.offer( new QueueMsg(QueueMsgType.ENABLE_AUTOREFRESH, mbFunctions) );
	}

	public void disableAutoRefresh() {
		mQueue.offer( new QueueMsg(QueueMsgType.DISABLE_AUTOREFRESH, null) );
	}

	public void clear() {
		mQueue.offer( new QueueMsg(QueueMsgType.CLEAR_EVENTS, null) );
	}

	public void reset() {
		mQueue.offer( new QueueMsg(QueueMsgType.RESET, null) );
	}

	/**
	 * synchronized makes the check and the set of the flag one step between callers; the method
	 * returns false without queuing when a refresh is still pending.
	 */
	public synchronized boolean refresh(MbFunctions mbfunctions) {
		if (mRefreshInProgress.getValue()) return false;
		
		mRefreshInProgress.setValue(true);
		mQueue.offer(new QueueMsg(QueueMsgType.REFRESH, mbfunctions));
		return true;
	}

	/**
	 * Returns the modifiable list itself, which the reader thread changes, whereas observers
	 * receive an unmodifiable view.
	 */
	public List<MbEventRecord> getEvents() {
		return mEvents;
	}

	public Observable<List<MbEventRecord>> getObservableEvents() {
		return mObservableEvents;
	}

	public ComparableObservable<Boolean> getRefresInProgress() {
		return mRefreshInProgress;
	}

	public ComparableObservable<Boolean> getIsAutoRefresh() {
		return mIsAutoRefresh;
	}
}
