/*
 * Keeps a newest-first list of event records read from a device's Modbus input-register event
 * table and publishes it to observers. The public methods only put messages on a queue. One
 * background thread, started in the constructor, takes them off in arrival order, so all table
 * reads and list changes happen on that thread. While auto-refresh is set, the thread reads the
 * table each time the queue stays empty for 500 ms. onRefresh reads records from the table start
 * until it meets a record it already holds, a zero identifier or a break in the descending index
 * sequence, and then puts the new records at the front of the list.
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
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class MbEvents
{
    //--------------------------------------------------------------------------------------------------------------------------
    final static Logger LOG = Logger.getLogger(MbFunctions.class);
    /**
     * After the first request, which fetches a single record, each later request fetches this many
     * records, that is 100 registers.
     */
    private static final int MAX_LOGS_COUNT_IN_ONE_TRANSFER = 10;
    //--------------------------------------------------------------------------------------------------------------------------

    //--------------------------------------------------------------------------------------------------------------------------
    private final int mTableStartAddr;
    /**
     * Index of the newest record held. Decoded indexes run from 0 to 65535, so -1 never matches
     * one, and a read then goes on until a zero identifier or a sequence break.
     */
    private int mLastIdx = -1;
    /**
     * A copy-on-write list lets callers of getEvents iterate while the worker thread prepends or
     * clears records.
     */
    private final List<MbEventRecord> mEvents = new CopyOnWriteArrayList<>();

    private enum QueueMsgType { REFRESH, CLEAR_EVENTS, RESET, SET_AUTOREFRESH }
    /**
     * Pairs a request type with the Modbus access used for it. The access is null for CLEAR_EVENTS
     * and RESET, and for SET_AUTOREFRESH it means turn auto-refresh off.
     */
    private class QueueMsg
    {
        private final QueueMsgType mType;
        private final MbFunctions mMbFunctions;
        public QueueMsg(QueueMsgType type, MbFunctions mbFunctions)
        {
            mType = type;
            mMbFunctions = mbFunctions;
        }
    }
    private final BlockingQueue<QueueMsg> mQueue = new LinkedBlockingQueue<>();

    private final Observable<List<MbEventRecord>> mObservableEvents = new Observable<>();
    /**
     * Set when refresh accepts a request and cleared when the worker finishes that REFRESH, so a
     * second manual refresh cannot be queued behind a pending one.
     */
    private final ComparableObservable<Boolean> mRefresInProgress = new ComparableObservable<>(false);
//--------------------------------------------------------------------------------------------------------------------------

    //==========================================================================================================================
    public interface Callback { void call(List<MbEventRecord> recv, Exception e); }
    //==========================================================================================================================

    //==========================================================================================================================
    public MbEvents(int tableStartAddr)
    {
        mTableStartAddr = tableStartAddr;

        // The loop has no exit, and exceptions are caught inside it, so each instance keeps one
        // thread running for as long as the process runs.
        new Thread(() ->
        {
            // The auto-refresh target lives only in this thread-local variable and changes only
            // through SET_AUTOREFRESH messages.
            MbFunctions mMbFunctions = null;
            while (true)
            {
                try
                {
                    // The poll timeout sets the auto-refresh period: when no messages arrive, a
                    // read starts about every 500 ms, plus the time the read itself takes.
                    QueueMsg msg = mQueue.poll(500, TimeUnit.MILLISECONDS);
                    if (msg == null)
                    {
                        // se tiver mbFunction eh porque tem que atualizar
                        if (mMbFunctions != null)
                            onRefresh(mMbFunctions);
                    }
                    else switch (msg.mType)
                    {
                        case SET_AUTOREFRESH:
                            mMbFunctions = msg.mMbFunctions;

                            // atualiza imediatamente
                            if (mMbFunctions != null)
                                onRefresh(mMbFunctions);
                            break;

                        case REFRESH:
                            onRefresh(msg.mMbFunctions);
                            // The flag is cleared after onRefresh returns, including when it gives
                            // up after failed reads, so refresh can be accepted again.
                            mRefresInProgress.setValue(false);
                            break;

                        case RESET:
                            // RESET forgets the last index, so the next read fetches the whole
                            // table again. CLEAR_EVENTS keeps it, so only records newer than the
                            // last one seen come back.
                            mLastIdx = -1;
                            mEvents.clear();
                            // Observers get a read-only view of the live list, not a copy, so
                            // later updates show through it.
                            mObservableEvents.notifyObservers(Collections.unmodifiableList(mEvents));
                            break;

                        case CLEAR_EVENTS:
                            mEvents.clear();
                            mObservableEvents.notifyObservers(Collections.unmodifiableList(mEvents));
                            break;
                    }
                } catch (Exception ignore) {
                }
            }
        }, "MbEvent read").start();
    }
    //==========================================================================================================================

    //==========================================================================================================================
    private void onRefresh(MbFunctions mbFunctions)
    {
        boolean done = false;
        int currIdx = -1; // idx, será decrementado de acordo com a qntd de reg lidos, se encontrar um idx diff
        // do q está sendo solicitado, então leu todos mais novos q o solicitado
        int currTableStartAddr = 0;
        // Counts consecutive failed reads. The fourth failure in a row makes localRetry 4, and the
        // method returns without publishing any records gathered so far.
        int localRetry = 0;
        List<MbEventRecord> currLogs = new ArrayList<>();
        // The first request reads a single record so the newest index is known before larger
        // blocks are fetched.
        int regToRead = 1;

        // ler de a qntd max possivel na planta, até atingir identificador 0x0000
        while (!done)
        {
            // The address is the table start plus the registers already read. With a start of
            // 1000, the first read asks for 10 registers at 1000, the next for 100 at 1010, and
            // the next for 100 at 1110.
            int[] values = mbFunctions.readInputRegistersBlocking(mTableStartAddr + currTableStartAddr, MbEventRecord.REG_COUNT * regToRead);
            localRetry++;
            if (values == null)
            {
                if (localRetry > 3)
                {
                    return;
                }
                // tenta novamente com a mesma quantidade
                continue;
            }
            else
            {
                localRetry = 0;
                // The address moves on only after a successful read, so a retry asks for the same
                // block again.
                currTableStartAddr += MbEventRecord.REG_COUNT * regToRead;
                Offset offset = new Offset();

                for (int i=0; i<regToRead; i++)
                {
                    MbEventRecord mbEventRecord = new MbEventRecord(values, offset);
                    if (mbEventRecord.getIdentifier() != 0)
                    {
                        // The newest record already in mEvents ends the read.
                        if (mbEventRecord.getIdx() == mLastIdx)
                        {
                            done = true;
                            break;
                        }
                        // primeiro evento, basta ler
                        if (currIdx == -1)
                        {
                            currLogs.add(mbEventRecord);
                            currIdx = mbEventRecord.getIdx();

                            // a partir de agora somente ler enquanto o idx ja lido sequencialmente, se for mais
                            // antigo, ignorar
                        }
                        else
                        {
                            // regra de loop para o idx do CLP
                            int tempIdx = currIdx - 1;
                            if (tempIdx < 0)
                                tempIdx = 65535;

                            if (tempIdx != mbEventRecord.getIdx())
                            {
                                done = true;
                                break;
                            }

                            currLogs.add(mbEventRecord);
                            currIdx = tempIdx;
                        }
                    }
                    else
                    {
                        done = true;
                        break;
                    }
                }
            }
            // após primeiro identifier, ler mais
            regToRead = MAX_LOGS_COUNT_IN_ONE_TRANSFER;
        }

        if (currLogs.size() > 0)
        {
            // Every gathered record is newer than the ones held, so putting them at the front
            // keeps the list newest-first, and its first entry gives the new last index.
            mEvents.addAll(0, currLogs);
            mLastIdx = mEvents.get(0).getIdx();
            mObservableEvents.notifyObservers(Collections.unmodifiableList(mEvents));
        }
    }
    //==========================================================================================================================

    //==========================================================================================================================
    public void enableAutoRefresh(MbFunctions mbfunctions)
    {
        // The worker reads at once when it takes this message, and then again each time the queue
        // stays idle for 500 ms.
        mQueue.offer(new QueueMsg(QueueMsgType.SET_AUTOREFRESH, mbfunctions));
    }
    //==========================================================================================================================

    //==========================================================================================================================
    public void disableAutoRefresh()
    {
        mQueue.offer(new QueueMsg(QueueMsgType.SET_AUTOREFRESH, null));
    }
    //==========================================================================================================================

    //==========================================================================================================================
    public void clear()
    {
        mQueue.offer(new QueueMsg(QueueMsgType.CLEAR_EVENTS, null));
    }
    //==========================================================================================================================

    //==========================================================================================================================
    public void reset()
    {
        mQueue.offer(new QueueMsg(QueueMsgType.RESET, null));
    }
    //==========================================================================================================================

    //==========================================================================================================================
    public synchronized boolean refresh(MbFunctions mbfunctions)
    {
        // The method is synchronized so two callers cannot both see false and both queue a
        // refresh. It returns false while one is still pending.
        if (mRefresInProgress.getValue())
            return false;

        mRefresInProgress.setValue(true);
        mQueue.offer(new QueueMsg(QueueMsgType.REFRESH, mbfunctions));

        return true;
    }
    //==========================================================================================================================

    //==========================================================================================================================
    public List<MbEventRecord> getEvents() { return mEvents; }
    //==========================================================================================================================

    //==========================================================================================================================
    public Observable<List<MbEventRecord>> getObservableEvents() { return mObservableEvents; }
    //==========================================================================================================================

    //==========================================================================================================================
    public ComparableObservable<Boolean> getRefresInProgress() { return mRefresInProgress; }
    //==========================================================================================================================
}
