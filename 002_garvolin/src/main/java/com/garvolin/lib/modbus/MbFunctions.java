/*
 * Acts as a Modbus master over one port, which may be a serial line or a TCP socket. Public
 * methods only queue a request. One background thread takes the requests in order, builds each
 * frame with a CRC-16, or wraps it in an MBAP header for TCP, then reads and checks the reply and
 * hands the result to a callback. If the request came from the GUI thread, the callback runs on
 * the GUI thread. Field reads and writes are sorted and merged into contiguous register ranges
 * first, and a firmware update runs a fixed sequence of bootloader commands over a dedicated
 * function code.
 */
package com.garvolin.lib.modbus;

import com.garvolin.lib.log.Logger;
import com.garvolin.lib.modbus.bootloader.BootCmd;
import com.garvolin.lib.modbus.bootloader.BootMsg;
import com.garvolin.lib.modbus.bootloader.BootMsgEnterBootloaderReply;
import com.garvolin.lib.modbus.bootloader.BootMsgEnterBootloaderRequest;
import com.garvolin.lib.modbus.bootloader.BootMsgEraseFlashReply;
import com.garvolin.lib.modbus.bootloader.BootMsgEraseFlashRequest;
import com.garvolin.lib.modbus.bootloader.BootMsgGetInfoReply;
import com.garvolin.lib.modbus.bootloader.BootMsgGetInfoRequest;
import com.garvolin.lib.modbus.bootloader.BootMsgInitVectorReply;
import com.garvolin.lib.modbus.bootloader.BootMsgInitVectorRequest;
import com.garvolin.lib.modbus.bootloader.BootMsgStartMainReply;
import com.garvolin.lib.modbus.bootloader.BootMsgStartMainRequest;
import com.garvolin.lib.modbus.bootloader.BootMsgWriteCrc32Reply;
import com.garvolin.lib.modbus.bootloader.BootMsgWriteCrc32Request;
import com.garvolin.lib.modbus.bootloader.BootMsgWriteFlashReply;
import com.garvolin.lib.modbus.bootloader.BootMsgWriteFlashRequest;
import com.garvolin.lib.modbus.spec.MbDeviceIdentification;
import com.garvolin.lib.modbus.spec.MbDiagnosticCode;
import com.garvolin.lib.modbus.spec.MbExceptionCode;
import com.garvolin.lib.modbus.spec.MbFunctionCode;
import com.garvolin.lib.modbus.spec.MbIdentification;
import com.garvolin.lib.modbus.spec.MbMeiType;
import com.garvolin.lib.modbus.spec.MbModbusType;
import com.garvolin.lib.modbus.table.MbField;
import com.garvolin.lib.observe.ComparableObservable;
import com.garvolin.lib.serial_port.ASerialPort;
import com.garvolin.lib.serial_port.SerialPortTcp;
import com.garvolin.lib.service.BaseService;
import com.garvolin.lib.service.ServicePlatform;
import com.garvolin.lib.utils.Crc16;
import com.garvolin.lib.utils.Offset;
import com.garvolin.lib.utils.SimpleTimer;
import com.garvolin.lib.utils.TlnFxThreadUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Each instance owns one worker thread and one request queue, and all port traffic happens on that
 * thread. Requests from any caller therefore go out one at a time, in the order they were queued.
 * The connected, rx and tx observables always describe whichever port is currently set.
 */
public class MbFunctions implements Runnable {

  final static Logger LOG = Logger.getLogger(MbFunctions.class);
  public static final int MAX_PDU_SIZE = 253; /** 253, 0xFD, ADU=MBAP+PDU: ADU TCP=260, RTU=256 => byteCount type=uint8=255 for write function (so 255-1-2-1) */

  /**
   * Replaced through setSerialPort, which can also happen on the worker thread when a firmware
   * update swaps in a freshly opened port. Every exchange checks that it is not null and is
   * connected before sending.
   */
  private ASerialPort mSerialPort = null;
  /**
   * Written as the first byte of every request and compared with the first byte of every reply,
   * after any MBAP header. A mismatch fails the exchange with an IOException.
   */
  private int mSlaveId = 0;
  /**
   * Sent as the MBAP transaction id and raised by one per TCP packet; only its low 16 bits reach
   * the wire. The transaction id in replies is skipped, not compared.
   */
  private int mPktId = 0; /** TCP only */

  /**
   * Paces TCP writes: after each TCP packet it is set to 10 ms, and the next internalWritePacket
   * waits on it before sending.
   */
  private final SimpleTimer mNextPktTimer = new SimpleTimer();

  private final RequestsOptimizer mRequestOptimizer = new RequestsOptimizer();

  /**
   * Follows the port's own connected observable through bind, or holds false while no port is set.
   */
  private final ComparableObservable<Boolean> mObsSerialPortConnected = new ComparableObservable<>(false);
  /**
   * Counts replies that passed every check, while mObsTxCount counts packets written. Both are
   * raised only on the worker thread.
   */
  private final ComparableObservable<Integer> mObsRxCount = new ComparableObservable<>(0);
  private final ComparableObservable<Integer> mObsTxCount = new ComparableObservable<>(0);

  private final Thread mReadWriteThread;
  /**
   * Unbounded, so offer never blocks or rejects. The worker takes one message each time its 50 ms
   * poll returns one.
   */
  private final BlockingQueue<QueueMsg> mQueue = new LinkedBlockingQueue<>();

  /**
   * The worker starts here and loops forever. Requests queued before a port is set fail with
   * "Serial port not set" when their turn comes.
   */
  public MbFunctions() {
    mReadWriteThread = new Thread(this, "MbFunctions msg parser");
    mReadWriteThread.start();
  }

  public ASerialPort getSerialPort() {
    return mSerialPort;
  }

  /**
   * Setting null forces the connected observable to false. Setting a port binds the observable to
   * that port's state, so callers watching it see reconnects without re-subscribing.
   */
  public void setSerialPort(ASerialPort serialPort) {
    mSerialPort = serialPort;
    if (mSerialPort == null) {
      mObsSerialPortConnected.setValue(false);
    } else {
      mObsSerialPortConnected.bind(mSerialPort.getObsIsConnected());
    }
  }

  /** return Boolean value */
  public ComparableObservable<Boolean> getObsSerialPortConnected() {
    return mObsSerialPortConnected;
  }

  /** return Integer value */
  public ComparableObservable<Integer> getObsRxCount() {
    return mObsRxCount;
  }

  /** return Integer value */
  public ComparableObservable<Integer> getObsTxCount() {
    return mObsTxCount;
  }

  public int getSlaveId() {
    return mSlaveId;
  }

  public void setSlaveId(int slaveId) {
    mSlaveId = slaveId;
  }

  /**
   * Wraps the field in a one-element list so it takes the same grouping path as multi-field reads.
   * Without a callback, the result shows only through the field itself or the log.
   */
  public void readField(MbField field) {
    List<MbField> fields = new ArrayList<>(1);
    fields.add(field);
    readFields(fields);
  }

  public void readField(MbField field, Callback<Boolean> callback) {
    List<MbField> fields = new ArrayList<>(1);
    fields.add(field);
    readFields(fields, callback);
  }

  /**
   * Returns at once; the fields are read later on the worker thread, with read events enabled.
   */
  public void readFields(List<MbField> fields) {
    mQueue.offer(new QueueMsg(QueueMsgType.ID_READ_FIELDS, fields));
  }

  public void readFields(List<MbField> fields, Callback<Boolean> callback) {
    mQueue.offer(new QueueMsg(QueueMsgType.ID_READ_FIELDS, fields, callback));
  }

  /**
   * Same as readFields with a callback, except that false is passed as the generateEvents flag to
   * each field's setCacheFromRegs.
   */
  public void readFieldsNoReadEvent(List<MbField> fields, Callback<Boolean> callback) {
    mQueue.offer(new QueueMsg(QueueMsgType.ID_READ_FIELDS, fields, false, callback));
  }

  /**
   * The callback gets the raw register array and null, or null and the exception. It runs on the
   * GUI thread when this method was called from there.
   */
  public void readInputRegisters(int startAddr, int count, Callback<int[]> callback) {
    mQueue.offer(new QueueMsg(QueueMsgType.ID_READ_INPUT_REG, new AddrRange(startAddr, count), callback));
  }

  /**
   * Waits up to 10 s for the worker to answer. Called on the worker thread itself, the request can
   * only start after this wait ends, so it returns null.
   */
  public int[] readInputRegistersBlocking(int startAddr, int count) {
    BlockingQueue<Object> queue = new ArrayBlockingQueue<>(1);
    mQueue.offer(new QueueMsg(QueueMsgType.ID_READ_INPUT_REG, new AddrRange(startAddr, count),
      (reg, err) -> queue.offer(err != null ? err : reg)));
    try {
      /** wait for the reply at most 10 s */
      Object result = queue.poll(10_000, TimeUnit.MILLISECONDS);
      // A timeout leaves result null and a failed read leaves an Exception, so both cases return
      // null.
      if (!(result instanceof int[])) {
        return null;
      } else {
        return (int[]) result;
      }
    } catch (Exception e) {
      LOG.warning(e);
      return null;
    }
  }

  public void writeField(MbField field) {
    List<MbField> fields = new ArrayList<>(1);
    fields.add(field);
    writeFields(fields);
  }

  public void writeField(MbField field, Callback<Boolean> callback) {
    List<MbField> fields = new ArrayList<>(1);
    fields.add(field);
    writeFields(fields, callback);
  }

  public void writeFields(List<MbField> fields) {
    mQueue.offer(new QueueMsg(QueueMsgType.ID_WRITE_FIELDS, fields));
  }

  public void writeFields(List<MbField> fields, Callback<Boolean> callback) {
    mQueue.offer(new QueueMsg(QueueMsgType.ID_WRITE_FIELDS, fields, callback));
  }

  public void readDiagnosticCounter(MbDiagnosticCode subFunction, Callback<Integer> callback) {
    mQueue.offer(new QueueMsg(QueueMsgType.ID_READ_DIAGNOSTIC, subFunction, callback));
  }

  public void readIdentification(MbIdentification id, Callback<String> callback) {
    mQueue.offer(new QueueMsg(QueueMsgType.ID_READ_IDENTIFICATION, id, callback));
  }

  /**
   * The whole update runs inside one worker iteration, so later requests wait behind it, and
   * reopening the port clears them from the queue. The callback gets an initial status, a progress
   * status after each flash chunk, and a final status.
   */
  public void updateDevice(MbEncryptedFirmware mbFw, Callback<UpdateDeviceStatus> callback) {
    mQueue.offer(new QueueMsg(QueueMsgType.ID_UPDATE_DEVICE_ENCRYPTED, mbFw, callback));
  }

  /**
   * Reads coils or discrete inputs. The request is slave id, function code, start address and
   * count (both big-endian), then the CRC low byte first. For example, start 0x0102 and count 10
   * give the address/count bytes 01 02 00 0A.
   */
  private boolean[] internalReadBits(MbFunctionCode function, int startAddr, int count) throws IOException {

    if (mSerialPort == null) {
      throw new IOException("Serial port not set");
    }
    if (!mSerialPort.getObsIsConnected().getValue()) {
      throw new IOException("Serial port not opened");
    }

    // Drops stale input so that the first byte read afterwards belongs to this reply.
    mSerialPort.purgeRx();

    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    bos.write(mSlaveId);
    bos.write(function.getValue());
    bos.write(startAddr >> 8);
    bos.write(startAddr & 0xFF);
    bos.write(count >> 8);
    bos.write(count & 0xFF);

    Crc16 crc = new Crc16();
    int chksum = crc.update(bos.toByteArray(), 0, bos.size());

    bos.write(chksum & 0xFF);
    bos.write(chksum >> 8);

    // Sends the frame as built for RTU; for TCP, internalWritePacket strips the CRC and prepends
    // an MBAP header.
    internalWritePacket(bos.toByteArray());
    internalOnTxPkt();

    bos = new ByteArrayOutputStream();

    int tmp = internalReadReplySlaveId();
    if (tmp != mSlaveId) {
      throw new IOException("Wrong slaveId reply");
    }
    bos.write(tmp);

    tmp = mSerialPort.readByte();
    // readByte yields a signed byte, so the exception form is compared as a byte. For function 1,
    // 0x81 becomes -127. The byte that follows is the exception code, and the rest of the frame is
    // purged.
    if (tmp == (byte) (function.getValue() | ((byte) 0x80))) {
      tmp = mSerialPort.readByte();
      mSerialPort.purgeRx();
      throw new IOException("Error reply " + MbExceptionCode.lookup(tmp) + " " +internalFunctionDetails(function,startAddr,count));
    } else if (tmp != (byte) function.getValue()) {
      throw new IOException("Wrong function code reply "+internalFunctionDetails(function,startAddr,count));
    }
    bos.write(tmp);

    // Kept for the CRC only; the number of data bytes actually read is computed from the requested
    // count, not taken from this field.
    int recvByteCount = mSerialPort.readByte() & 0xFF;
    bos.write(recvByteCount);

    // Bits round up to whole bytes: count 10 gives 1 + 1 = 2 bytes, and count 16 gives 2 + 0 = 2.
    int expectedByteCount = count / 8 + ((count & 0x07) != 0 ? 1 : 0);

    byte[] bitField = new byte[expectedByteCount];
    for (int i = 0; i < expectedByteCount; i++) {
      bitField[i] = mSerialPort.readByte();
    }
    bos.write(bitField);

    // The CRC check reads the two trailing CRC bytes from the port itself, so it must come after
    // every data byte has been read.
    if (!internalCheckCrc(bos)) {
      throw new IOException("Reply checksum error "+internalFunctionDetails(function,startAddr,count));
    }

    boolean[] coils = new boolean[count];
    for (int i = 0; i < count; i++) {
      // Bits are packed least significant first, so coil 9 is bit 1 of byte 1.
      coils[i] = (bitField[i / 8] & (1 << (i % 8))) != 0;
    }
    // The rx counter rises only once the reply passed the slave id, function code and CRC checks.
    internalOnRxPkt();
    return coils;
  }

  /**
   * Writes multiple coils. values must hold at least count entries, and the byte count goes into
   * the frame as a single byte.
   */
  private void internalWriteBits(MbFunctionCode function, int startAddr, int count, boolean[] values) throws IOException {

    if (mSerialPort == null) {
      throw new IOException("Serial port not set");
    }
    if (!mSerialPort.getObsIsConnected().getValue()) {
      throw new IOException("Serial port not opened");
    }

    mSerialPort.purgeRx();

    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    bos.write(mSlaveId);
    bos.write(function.getValue());
    bos.write(startAddr >> 8);
    bos.write(startAddr & 0xFF);
    bos.write(count >> 8);
    bos.write(count & 0xFF);

    int byteCount = count / 8 + ((count & 0x07) != 0 ? 1 : 0);
    bos.write(byteCount);

    byte[] bitField = new byte[byteCount];
    for (int i = 0; i < count; i++) {
      // Packs in the same order the read side unpacks. For example, values {true, false, true}
      // give byte 0x05.
      bitField[i / 8] |= (values[i] ? 1 : 0) << (i % 8);
    }
    bos.write(bitField);

    Crc16 crc = new Crc16();
    int chksum = crc.update(bos.toByteArray(), 0, bos.size());

    bos.write(chksum & 0xFF);
    bos.write(chksum >> 8);

    internalWritePacket(bos.toByteArray());
    internalOnTxPkt();

    bos = new ByteArrayOutputStream();

    int tmp = internalReadReplySlaveId();
    if (tmp != mSlaveId) {
      throw new IOException("Wrong slaveId reply");
    }
    bos.write(tmp);

    tmp = mSerialPort.readByte();
    if (tmp == (byte) (function.getValue() | ((byte) 0x80))) {
      tmp = mSerialPort.readByte();
      mSerialPort.purgeRx();
      throw new IOException("Error reply " + MbExceptionCode.lookup(tmp)+ " " +internalFunctionDetails(function,startAddr,count));
    } else if (tmp != (byte) function.getValue()) {
      throw new IOException("Wrong function code reply "+internalFunctionDetails(function,startAddr,count));
    }
    bos.write(tmp);

    // A normal write reply echoes the start address and quantity in four bytes. They are added for
    // the CRC but not compared with what was sent.
    for (int i = 0; i < 4; i++) {
      bos.write(mSerialPort.readByte());
    }

    if (!internalCheckCrc(bos)) {
      throw new IOException("Reply checksum error "+internalFunctionDetails(function,startAddr,count));
    }
    internalOnRxPkt();
  }

  /**
   * Reads holding or input registers. Exactly 2 * count data bytes are read after the byte count,
   * and each register is assembled big-endian.
   */
  private int[] internalReadRegisters(MbFunctionCode function, int startAddr, int count) throws IOException {

    if (mSerialPort == null) {
      throw new IOException("Serial port not set");
    }
    if (!mSerialPort.getObsIsConnected().getValue()) {
      throw new IOException("Serial port not opened");
    }

    mSerialPort.purgeRx();

    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    bos.write(mSlaveId);
    bos.write(function.getValue());
    bos.write(startAddr >> 8);
    bos.write(startAddr & 0xFF);
    bos.write(count >> 8);
    bos.write(count & 0xFF);

    Crc16 crc = new Crc16();
    int chksum = crc.update(bos.toByteArray(), 0, bos.size());

    bos.write(chksum & 0xFF);
    bos.write(chksum >> 8);

    internalWritePacket(bos.toByteArray());
    internalOnTxPkt();

    bos = new ByteArrayOutputStream();

    int tmp = internalReadReplySlaveId();
    if (tmp != mSlaveId) {
      throw new IOException("Wrong slaveId reply");
    }
    bos.write(tmp);

    tmp = mSerialPort.readByte();
    if (tmp == (byte) (function.getValue() | ((byte) 0x80))) {
      tmp = mSerialPort.readByte();
      mSerialPort.purgeRx();
      throw new IOException("Error reply " + MbExceptionCode.lookup(tmp)+ " " +internalFunctionDetails(function,startAddr,count));
    } else if (tmp != (byte) function.getValue()) {
      throw new IOException("Wrong function code reply "+internalFunctionDetails(function,startAddr,count));
    }
    bos.write(tmp);

    // The byte count is recorded for the CRC only and does not control how many bytes are read.
    int recvByteCount = mSerialPort.readByte() & 0xFF;
    bos.write(recvByteCount);

    int[] registers = new int[count];
    for (int i = 0; i < count; i++) {
      int hi = mSerialPort.readByte();
      bos.write(hi);
      int lo = mSerialPort.readByte();
      bos.write(lo);
      // Each pair is big-endian, so bytes 0x12 0x34 give 0x1234. Only lo is masked before the OR.
      registers[i] = (hi << 8) | (lo & 0xFF);
    }

    if (!internalCheckCrc(bos)) {
      throw new IOException("Reply checksum error "+internalFunctionDetails(function,startAddr,count));
    }
    internalOnRxPkt();
    return registers;
  }

  /**
   * Writes multiple registers. The byte count is count * 2, sent as a single byte, and each value
   * is split big-endian, so 0x1234 goes out as 12 34.
   */
  private void internalWriteRegisters(MbFunctionCode function, int startAddr, int count, int[] values) throws IOException {

    if (mSerialPort == null) {
      throw new IOException("Serial port not set");
    }
    if (!mSerialPort.getObsIsConnected().getValue()) {
      throw new IOException("Serial port not opened");
    }

    mSerialPort.purgeRx();

    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    bos.write(mSlaveId);
    bos.write(function.getValue());
    bos.write(startAddr >> 8);
    bos.write(startAddr & 0xFF);
    bos.write(count >> 8);
    bos.write(count & 0xFF);

    bos.write(count * 2);
    for (int i = 0; i < count; i++) {
      bos.write((values[i] >> 8) & 0xFF);
      bos.write(values[i] & 0xFF);
    }

    Crc16 crc = new Crc16();
    int chksum = crc.update(bos.toByteArray(), 0, bos.size());

    bos.write(chksum & 0xFF);
    bos.write(chksum >> 8);

    internalWritePacket(bos.toByteArray());
    internalOnTxPkt();

    bos = new ByteArrayOutputStream();

    int tmp = internalReadReplySlaveId();
    if (tmp != mSlaveId) {
      throw new IOException("Wrong slaveId reply");
    }
    bos.write(tmp);

    tmp = mSerialPort.readByte();
    if (tmp == (byte) (function.getValue() | ((byte) 0x80))) {
      tmp = mSerialPort.readByte();
      mSerialPort.purgeRx();
      throw new IOException("Error reply " + MbExceptionCode.lookup(tmp)+ " " +internalFunctionDetails(function,startAddr,count));
    } else if (tmp != (byte) function.getValue()) {
      throw new IOException("Wrong function code reply "+internalFunctionDetails(function,startAddr,count));
    }
    bos.write(tmp);

    for (int i = 0; i < 4; i++) {
      bos.write(mSerialPort.readByte());
    }

    if (!internalCheckCrc(bos)) {
      throw new IOException("Reply checksum error "+internalFunctionDetails(function,startAddr,count));
    }
    internalOnRxPkt();
  }

  /**
   * Every request passes through here, except the fallback bootloader frame. Example for TCP: an
   * 8-byte RTU frame (6 bytes plus CRC) becomes the header 00 07 00 00 00 06 when mPktId is 7,
   * followed by the 6 bytes without their CRC.
   */
  private void internalWritePacket(byte[] byteArray) throws IOException {
    mNextPktTimer.waitElapsed();
    if (isTcpConnection()) {
      // Dropping the two CRC bytes leaves the unit id plus the PDU, which is exactly what the MBAP
      // length field counts.
      int len = byteArray.length - 2;
      byte[] mbapHdr = new byte[] {
        (byte) ((mPktId >> 8) & 0xFF), /** transaction id MSB */
        (byte) ((mPktId >> 0) & 0xFF), /** LSB */
        0, /** protocol id MSB */
        0, /** LSB */
        (byte) ((len >> 8) & 0xFF), /** len MSB */
        (byte) ((len >> 0) & 0xFF)}; /** LSB */

      mPktId++;

      byte[] buffer = new byte[mbapHdr.length + len];

      System.arraycopy(mbapHdr, 0, buffer, 0, mbapHdr.length);
      System.arraycopy(byteArray, 0, buffer, mbapHdr.length, byteArray.length - 2);

      mSerialPort.writeBytes(buffer);
      mNextPktTimer.setMs(10);
    } else {
      // RTU frames go out unchanged, CRC included, and the pacing timer is not set for them.
      mSerialPort.writeBytes(byteArray);
    }
  }

  /**
   * Sends diagnostic function 8 with the sub-function code and a zero data word. It returns the
   * data word of the reply.
   */
  private int internalReadDiagnosticCounter(MbDiagnosticCode subFunction) throws IOException {

    if (mSerialPort == null) {
      throw new IOException("Serial port not set");
    }
    if (!mSerialPort.getObsIsConnected().getValue()) {
      throw new IOException("Serial port not opened");
    }

    mSerialPort.purgeRx();

    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    bos.write(mSlaveId);
    bos.write(MbFunctionCode.DIAGNOSTIC.getValue());

    bos.write(subFunction.getValue() >> 8);
    bos.write(subFunction.getValue() & 0xFF);

    bos.write(0); /** data */
    bos.write(0);

    Crc16 crc = new Crc16();
    int chksum = crc.update(bos.toByteArray(), 0, bos.size());

    bos.write(chksum & 0xFF);
    bos.write(chksum >> 8);

    internalWritePacket(bos.toByteArray());
    internalOnTxPkt();

    bos = new ByteArrayOutputStream();

    int tmp = internalReadReplySlaveId();
    if (tmp != mSlaveId) {
      throw new IOException("Wrong slaveId reply");
    }
    bos.write(tmp);

    tmp = mSerialPort.readByte();
    if (tmp == (byte) (MbFunctionCode.DIAGNOSTIC.getValue() | ((byte) 0x80))) {
      tmp = mSerialPort.readByte();
      throw new IOException("Error reply " + MbExceptionCode.lookup(tmp));
    } else if (tmp != (byte) MbFunctionCode.DIAGNOSTIC.getValue()) {
      throw new IOException("Wrong function code reply");
    }
    bos.write(tmp);

    int recvSubFunction = mSerialPort.readByte()<<8;
    recvSubFunction+= mSerialPort.readByte() & 0Xff;
    // The echoed sub-function must equal the one sent. The data bytes are masked, so the returned
    // counter lies in 0..65535.
    if (recvSubFunction != subFunction.getValue()) {
      throw new IOException("Wrong sub-function code reply");
    }
    bos.write(recvSubFunction>>8);
    bos.write(recvSubFunction & 0Xff);

    int data = (mSerialPort.readByte()&0xFF)<<8;
    data+= mSerialPort.readByte()&0xFF;

    bos.write(data>>8);
    bos.write(data & 0xFF);

    if (!internalCheckCrc(bos)) {
      throw new IOException("Reply checksum error");
    }
    internalOnRxPkt();
    return data;
  }

  /**
   * Asks for one specific device identification object and returns its bytes as a String. Each
   * header byte of the reply is checked or recorded, so the CRC covers the whole frame.
   */
  private String internalReadIdentification(MbIdentification id) throws IOException {

    if (mSerialPort == null) {
      throw new IOException("Serial port not set");
    }
    if (!mSerialPort.getObsIsConnected().getValue()) {
      throw new IOException("Serial port not opened");
    }

    mSerialPort.purgeRx();

    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    bos.write(mSlaveId);
    bos.write(MbFunctionCode.ENCAPSULATED_INTERFACE_TRANSPORT.getValue());

    bos.write(MbMeiType.DEVICE_IDENTIFICATION.getValue());

    bos.write(MbDeviceIdentification.SPECIFIC_DEVICE_ID.getValue());
    bos.write(id.getValue());

    Crc16 crc = new Crc16();
    int chksum = crc.update(bos.toByteArray(), 0, bos.size());

    bos.write(chksum & 0xFF);
    bos.write(chksum >> 8);

    internalWritePacket(bos.toByteArray());
    internalOnTxPkt();

    bos = new ByteArrayOutputStream();

    int tmp = internalReadReplySlaveId();
    if (tmp != mSlaveId) {
      mSerialPort.purgeRx();
      throw new IOException("Wrong slaveId reply");
    }
    bos.write(tmp);

    tmp = mSerialPort.readByte();
    if (tmp == (byte) (MbFunctionCode.ENCAPSULATED_INTERFACE_TRANSPORT.getValue() | ((byte) 0x80))) {
      tmp = mSerialPort.readByte();
      throw new IOException("Error reply " + MbExceptionCode.lookup(tmp));
    } else if (tmp != (byte) MbFunctionCode.ENCAPSULATED_INTERFACE_TRANSPORT.getValue()) {
      throw new IOException("Wrong function code reply");
    }
    bos.write(tmp);

    tmp = mSerialPort.readByte();

    if (tmp != (byte)MbMeiType.DEVICE_IDENTIFICATION.getValue()) {
      throw new IOException("Wrong MEI type");
    }
    bos.write(tmp);

    tmp = mSerialPort.readByte();
    if (tmp != (byte)MbDeviceIdentification.SPECIFIC_DEVICE_ID.getValue()) {
      throw new IOException("Wrong device id code");
    }
    bos.write(tmp);

    bos.write(mSerialPort.readByte()); /** conformity layer */

    bos.write(mSerialPort.readByte()); /** more follows */
    bos.write(mSerialPort.readByte()); /** next object id */
    bos.write(mSerialPort.readByte()); /** number of objects */

    // Only the first object in the reply is taken, and its length byte decides how many bytes are
    // read for it.
    int objId = mSerialPort.readByte();
    bos.write(objId); /** object id */

    int objLen = mSerialPort.readByte();
    bos.write(objLen); /** object len */

    byte[] objBytes = mSerialPort.readBytes(objLen);
    bos.write(objBytes);


    if (!internalCheckCrc(bos)) {
      throw new IOException("Reply checksum error");
    }

    internalOnRxPkt();
    // The bytes are decoded with the platform default charset.
    return new String(objBytes);
  }

  /**
   * In TCP the six MBAP bytes are read and dropped unchecked. The mask keeps ids 128..255 positive
   * so they can equal mSlaveId.
   */
  private int internalReadReplySlaveId() throws IOException {
    if (isTcpConnection()) {
      /** skip the MBAP header */
      mSerialPort.readBytes(6);
    }
    return mSerialPort.readByte()&0xFF; /** slaveId rx */
  }

  /**
   * the CRC over the received frame including its received CRC bytes must give 0
   * Modbus TCP frames carry no CRC, so no check is done there
   */
  private boolean internalCheckCrc(ByteArrayOutputStream bos) throws IOException {
    if (isTcpConnection()) {
      return true;
    } else {
      Crc16 crc = new Crc16();
      crc.update(bos.toByteArray(), 0, bos.size());
      // These two reads consume the received CRC bytes, so every other reply byte must already be
      // in bos when this runs.
      crc.update(mSerialPort.readByte());
      int chksum = crc.update(mSerialPort.readByte());
      if (chksum != 0) {
        return false;
      } else {
        return true;
      }
    }
  }

  /**
   * TCP framing is chosen only by the port's class; every other ASerialPort is framed as RTU.
   */
  private boolean isTcpConnection() {
    return mSerialPort instanceof SerialPortTcp;
  }

  private void internalOnRxPkt() {
    mObsRxCount.setValue(mObsRxCount.getValue() + 1);
  }

  private void internalOnTxPkt() {
    mObsTxCount.setValue(mObsTxCount.getValue() + 1);
  }

  /**
   * Used in error messages, for example "[<function>, 0x0010, 4]" for start address 16 and count
   * 4.
   */
  private String internalFunctionDetails(MbFunctionCode function,int startAddr,int count){
    return String.format("[%s, 0x%04X, %d]", function.toString(),startAddr,count);
  }

  /**
   * Sends one bootloader command under the TLN_BOOTLOADER function code and returns the parsed
   * reply. When delayOffsetMs is above 0, reading the first reply byte is retried until that many
   * milliseconds have passed, for commands the device takes long to answer.
   */
  private BootMsg internalExchangeBootloaderMsg(BootMsg sendMsg, int delayOffsetMs) throws IOException {

    if (mSerialPort == null) {
      throw new IOException("Serial port not set");
    }
    if (!mSerialPort.getObsIsConnected().getValue()) {
      throw new IOException("Serial port not opened");
    }

    mSerialPort.purgeRx();

    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    bos.write(mSlaveId);
    bos.write(MbFunctionCode.TLN_BOOTLOADER.getValue());
    bos.write(sendMsg.toByteArray());

    Crc16 crc = new Crc16();
    int chksum = crc.update(bos.toByteArray(), 0, bos.size());

    bos.write(chksum & 0xFF);
    bos.write(chksum >> 8);

    internalWritePacket(bos.toByteArray());
    internalOnTxPkt();

    bos = new ByteArrayOutputStream();

    // Every failed attempt is retried until the timer elapses, including a slave id mismatch or a
    // read that ends with an exception. The last failure is then rethrown, and with 0 only a
    // single read is made.
    if (delayOffsetMs > 0) {
      /* keep trying to read the reply until the delay has elapsed */
      SimpleTimer timer = new SimpleTimer(delayOffsetMs);
      while (true) {
        try {
          int slaveId = internalReadReplySlaveId();
          if (slaveId != mSlaveId) {
            throw new IOException("Wrong slaveId reply");
          }
          bos.write(slaveId);
          break;

        } catch (Exception e) {
          if (timer.isElapsed()) {
            throw e;
          }
        }
      }
    } else {
      int slaveId = internalReadReplySlaveId();
      if (slaveId != mSlaveId) {
        throw new IOException("Wrong slaveId reply");
      }

      bos.write(slaveId);
    }
    int funcCode = mSerialPort.readByte()&0xFF;

    if ((byte) funcCode == (byte) (MbFunctionCode.TLN_BOOTLOADER.getValue() | ((byte) 0x80))) {
      int exeptionCode = mSerialPort.readByte();
      mSerialPort.purgeRx();
      throw new IOException("Error reply " + MbExceptionCode.lookup(exeptionCode));
    } else if (funcCode != (byte) MbFunctionCode.TLN_BOOTLOADER.getValue()) {
      throw new IOException("Wrong function code reply");
    }
    bos.write(funcCode);

    BootMsg bootMsg = new BootMsg(BootCmd.UNDEFINED);
    // A fixed-length header is read first. Deserializing it into a throwaway BootMsg yields the
    // reply's command and payload length.
    byte[] hdr = mSerialPort.readBytes(bootMsg.getSerializedBytesLen());
    bootMsg.deserialize(hdr, new Offset());
    bos.write(hdr);

    // The reply must carry the same command as the request. The check after this one also rejects
    // an UNDEFINED command, which the header parser starts from.
    if (bootMsg.getCmd().getValue() != sendMsg.getCmd().getValue()) {
      throw new IOException("Wrong bootloader CMD reply");
    }

    if (bootMsg.getCmd().getValue() == BootCmd.UNDEFINED) {
      throw new IOException("Undefined bootloader CMD reply");
    }

    byte[] payload = new byte[bootMsg.getPayloadLen().getValue()];
    for (int i = 0; i < payload.length; i++) {
      try {
        payload[i] = mSerialPort.readByte();
      } catch (Exception e) {
        throw new IOException("Could not read payload @" + i + ", expected payload len " + payload.length);
      }
    }
    bos.write(payload);

    if (!internalCheckCrc(bos)) {
      throw new IOException("Reply checksum error");
    }
    internalOnRxPkt();

    byte[] array = bos.toByteArray();
    // Bytes 0 and 1 are the slave id and function code. The rest, header plus payload, becomes the
    // typed reply that callers cast, such as BootMsgGetInfoReply.
    return BootMsg.createReplyMsgFromByteArray(Arrays.copyOfRange(array, 2, array.length));
  }

  /**
   * Closes the port, discards every queued request without calling its callback, then retries
   * opening up to 10 times, sleeping 1 s before each try.
   */
  private void internalUpdateReopenSerialPort() {
    mSerialPort.close();
    mQueue.clear();
    for (int i = 0; i < 10; i++) {
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
      }
      mSerialPort.open();
      if (mSerialPort.getObsIsConnected().getValue()) {
        break;
      } else if (BaseService.get().getPlatform() == ServicePlatform.ANDROID) {
        // On Android, from the fifth failed try on, it looks for a port with the same name among
        // the available ports, opens it with the current settings, and adopts it when it connects.
        if (i > 3) {
          for (ASerialPort port : BaseService.get().getSerialPortParser().getAvailablePorts()) {
            if (port.getName().compareTo(mSerialPort.getName()) == 0) {
              port.setParams(mSerialPort.getBaudrate(), mSerialPort.getDataBits(), mSerialPort.getStopBits(), mSerialPort.getParity());
              port.open();
              if (port.getObsIsConnected().getValue()) {
                // This also rebinds the connected observable. The next pass of the outer loop then
                // reopens and checks the new port and leaves the loop if it is connected.
                setSerialPort(port);
                break;
              }
            }
          }
        }
      }
    }
  }

  /**
   * Drives the bootloader sequence in order: enter bootloader, reopen port, get info, erase, init
   * vector, write flash chunks, write CRC32, start main. Each step except enter bootloader is
   * tried up to 10 times, and a failing step reports finished and failed with an exception, then
   * returns false.
   */
  private boolean internalUpdateDevice(MbEncryptedFirmware mbFw, Callback<UpdateDeviceStatus> statusCallback) {

    BootMsgGetInfoReply bootMsgGetInfo = null;
    long sessionPreKey;

    LOG.info("Update device started");
    if (statusCallback != null) {
      statusCallback.call(new UpdateDeviceStatus(false, false, mbFw.mArray.length, 0), null);
    }
    /** ask the device to enter the bootloader, up to two attempts */
    for (int i = 0; i < 2; i++) {
      try {
        mSerialPort.purgeRx();
        BootMsgEnterBootloaderReply replay = (BootMsgEnterBootloaderReply) internalExchangeBootloaderMsg(new BootMsgEnterBootloaderRequest(), 0);
        Thread.sleep(100);
        LOG.info(replay);
        break;
      } catch (Exception e) {
        LOG.info(e);
        // This fallback frame is written straight to the port, bypassing internalWritePacket, so
        // it gets no MBAP header, no pacing and no tx count.
        try {
          /** send the bootloader request as an encapsulated interface transport message, no reply is read */

          mSerialPort.purgeRx();

          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          bos.write(mSlaveId);
          bos.write(MbFunctionCode.ENCAPSULATED_INTERFACE_TRANSPORT.getValue());
          bos.write(MbMeiType.BOOTLOADER.getValue());
          bos.write(1);
          bos.write(0);
          bos.write(26);
          bos.write(']');

          Crc16 crc = new Crc16();
          int chksum = crc.update(bos.toByteArray(), 0, bos.size());

          bos.write(chksum & 0xFF);
          bos.write(chksum >> 8);
          mSerialPort.writeBytes(bos.toByteArray());
          Thread.sleep(100);
        } catch (Exception e2) {
          LOG.info(e2);
        }
      }
    }

    // The port is reopened before the first bootloader command, which also empties the request
    // queue.
    internalUpdateReopenSerialPort();

    boolean cmdSuccess = false;
    for (int nRetry=0; nRetry<10; ++nRetry) {
      try {
        bootMsgGetInfo = (BootMsgGetInfoReply) internalExchangeBootloaderMsg(new BootMsgGetInfoRequest(), 0);
        LOG.info(bootMsgGetInfo);
        cmdSuccess = true;
        break;
      } catch (Exception e) {
        LOG.info(e);
      }
    }
    if(!cmdSuccess){
      if (statusCallback != null) {
        statusCallback.call(new UpdateDeviceStatus(true, true, mbFw.mArray.length, 0), new Exception("No reply from get bootloader info"));
      }
      return false;
    }
    // The key sent with the erase, write flash and CRC requests is the device's pre-key XOR a
    // fixed constant.
    sessionPreKey = bootMsgGetInfo.getSessionPreKey().getValue();
    sessionPreKey ^= 0x18081977;

    cmdSuccess = false;
    for (int nRetry=0; nRetry<10; ++nRetry) {
      try {
        /** the erase reply is awaited for up to 3000 ms */
        LOG.info("Erase flash");
        BootMsgEraseFlashReply bootMsgEraseFlashReply = (BootMsgEraseFlashReply) internalExchangeBootloaderMsg(new BootMsgEraseFlashRequest(sessionPreKey), 3000);
        LOG.info(bootMsgEraseFlashReply);
        if (bootMsgEraseFlashReply.getResult().getValue()) {
          cmdSuccess = true;
          break;
        }
      } catch (Exception e) {
        LOG.info(e);
      }
    }
    if(!cmdSuccess){
      if (statusCallback != null) {
        statusCallback.call(new UpdateDeviceStatus(true, true, mbFw.mArray.length, 0), new Exception("No reply from erase flash"));
      }
      return false;
    }

    cmdSuccess = false;
    for (int nRetry=0; nRetry<10; ++nRetry) {
      try {
        BootMsgInitVectorReply bootMsgInitVectorReply = (BootMsgInitVectorReply) internalExchangeBootloaderMsg(new BootMsgInitVectorRequest(mbFw.mArray), 0);
        LOG.info(bootMsgInitVectorReply);
        if (bootMsgInitVectorReply.getResult().getValue()) {
          cmdSuccess = true;
          break;
        }
      } catch (Exception e) {
        LOG.info(e);
      }
    }
    if (!cmdSuccess) {
      if (statusCallback != null) {
        statusCallback.call(new UpdateDeviceStatus(true, true, mbFw.mArray.length, 0), new Exception("No reply from initalisation vector"));
      }
      return false;
    }

    BootMsgWriteFlashRequest writeFlashReq = new BootMsgWriteFlashRequest(sessionPreKey);
    int arrPos = 16; /** flash data starts after the first 16 bytes of the array */
    long writeOffset = mbFw.mFwStartAddr;
    // For example, a 300-byte array gives 284 data bytes, sent as chunks of 128, 128 and 28 at
    // mFwStartAddr, +128 and +256. Progress reports positions 144, 272 and 300, and the last chunk
    // is sent with length 1028.
    do {
      int dataLen = mbFw.mArray.length - arrPos;
      if (dataLen > 128) {
        dataLen = 128;
      }
      // The same request object is reused for every chunk, so the offset, data and length are all
      // overwritten before each send.
      writeFlashReq.getOffset().setValue(writeOffset);
      writeFlashReq.getData().setValue(mbFw.mArray, arrPos, dataLen);
      arrPos += dataLen;
      writeOffset += dataLen;

      if (arrPos >= mbFw.mArray.length) {
        /** the last packet is marked by adding 1000 to its data length */
        writeFlashReq.getDataLen().setValue(dataLen + 1000);
      } else {
        writeFlashReq.getDataLen().setValue(dataLen);
      }

      cmdSuccess = false;
      for (int nRetry = 0; nRetry < 10; ++nRetry) {
        try {
          BootMsgWriteFlashReply bootMsgWriteFlashReply = (BootMsgWriteFlashReply) internalExchangeBootloaderMsg(writeFlashReq, 0);
          // A reply whose result is false leaves cmdSuccess false and still ends the retries,
          // which stops the outer loop and fails the update.
          if (bootMsgWriteFlashReply.getResult().getValue()) {
            cmdSuccess = true;
            if (statusCallback != null) {
              statusCallback.call(new UpdateDeviceStatus(false, false, mbFw.mArray.length, arrPos), null);
            }
          }
          /** only a missing reply is retried */
          break;
        } catch (Exception e) {
          LOG.info(e);
        }
      }
    } while (cmdSuccess && arrPos < mbFw.mArray.length);

    if (!cmdSuccess) {
      if (statusCallback != null) {
        statusCallback.call(new UpdateDeviceStatus(true, true, mbFw.mArray.length, 0), new Exception("No reply from write flash"));
      }
      return false;
    }

    cmdSuccess = false;
    // Replies to write CRC and start main are read with a 750 ms timeout, which is set back to 100
    // ms after start main.
    mSerialPort.setRxTimeout(750);
    for (int nRetry=0; nRetry<10; ++nRetry) {
      try {
        BootMsgWriteCrc32Reply bootMsgWriteCrc32 = (BootMsgWriteCrc32Reply) internalExchangeBootloaderMsg(new BootMsgWriteCrc32Request(mbFw.mCrc32, sessionPreKey), 0);
        LOG.info(bootMsgWriteCrc32);
        if (bootMsgWriteCrc32.getResult().getValue()) {
          cmdSuccess = true;
          break;
        }
      } catch (Exception e) {
        LOG.info(e);
      }
    }
    if (!cmdSuccess) {
      if (statusCallback != null) {
        statusCallback.call(new UpdateDeviceStatus(true, true, mbFw.mArray.length, 0), new Exception("No reply from write CRC"));
      }
      return false;
    }

    cmdSuccess = false;
    for (int nRetry=0; nRetry<10; ++nRetry) {
      try {
        BootMsgStartMainReply bootMsgStartMainReply = (BootMsgStartMainReply) internalExchangeBootloaderMsg(new BootMsgStartMainRequest(), 0);
        LOG.info(bootMsgStartMainReply);
        if (bootMsgStartMainReply.getResult().getValue()) {
          cmdSuccess = true;
          break;
        }
      } catch (Exception e) {
        LOG.info(e);
      }
    }
    mSerialPort.setRxTimeout(100);

    LOG.info("Update device finished");
    return true;
  }

  /**
   * Turns a list of fields into as few Modbus requests as possible by merging neighbours with the
   * same table type into one address range.
   */
  private class RequestsOptimizer {

    private List<MbField> getSortedList(List<MbField> fields) {
      List<MbField> sortedFields = new ArrayList<>(fields);
      Collections.sort(sortedFields);
      return sortedFields;
    }

    /**
     * Sorts a copy, in the order given by MbField's compareTo, so the caller's list is left as it
     * was.
     */
    private Exception readWrite(List<MbField> fields, boolean isWrite, boolean generateEvents) {
      List<MbField> sortedFields = getSortedList(fields);
      return handleContigousRequest(sortedFields, isWrite, generateEvents);
    }

    /**
     * Walks the sorted fields, extending the current range while the next field starts exactly
     * where the range ends. When a range closes, it issues one request for it. Every range is
     * attempted even after a failure, and the returned exception is the last one seen, or null.
     */
    private Exception handleContigousRequest(List<MbField> fields, boolean isWrite, boolean generateEvents) {

      if (fields.size() <= 0) {
        return null;
      }

      boolean isStartNewRange = true;
      MbModbusType modbusType = MbModbusType.UNDEFINED;
      int startFieldIdx = 0;
      int fieldsCount = 0;
      int startAddr = 0;
      int nextAddr = 0;

      Exception exception = null;

      for (int i = 0; i < fields.size(); i++) {
        MbField field = fields.get(i);

        if (isStartNewRange) {
          modbusType = field.getModbusType();
          startFieldIdx = i;
          fieldsCount = 1;
          isStartNewRange = false;

          startAddr = field.getAddress();
          nextAddr = field.getAddress() + field.getRegistersCount();
        } else {
          nextAddr += field.getRegistersCount();
        }

        boolean isNextFieldContigous = false;
        if (i + 1 < fields.size()) {
          MbField nextField = fields.get(i + 1);
          // A field joins when its address equals nextAddr, its type matches, and the span so far
          // is at most 100. The span is checked before the new field is added, so a 100-register
          // range can still grow to 102 by a 2-register field.
          if (nextAddr == nextField.getAddress() &&
            modbusType == nextField.getModbusType() &&
            (nextAddr - startAddr) <= 100) {
            isNextFieldContigous = true;
          }
        }

        if (isNextFieldContigous) {
          fieldsCount++;
        } else {
          isStartNewRange = true;
          // For example, holding registers at 10 (2 registers) and 12 (1 register) close here with
          // startAddr 10 and a count of 3. They are read or written with one request.
          int registersCount = nextAddr - startAddr;

          switch (modbusType) {
            case COIL:
              if (isWrite) {
                boolean[] values = boolRegistersFromFields(fields, startFieldIdx, fieldsCount, registersCount);
                try {
                  internalWriteBits(MbFunctionCode.WRITE_MULTIPLE_COILS, startAddr, registersCount, values);
                } catch (IOException e) {
                  LOG.info(e);
                  exception = e;
                }
              } else {
                try {
                  boolean[] values = internalReadBits(MbFunctionCode.READ_COILS, startAddr, registersCount);
                  boolRegistersToFields(fields, startFieldIdx, fieldsCount, values, generateEvents);
                } catch (IOException e) {
                  LOG.info(e);
                  exception = e;
                }
              }
              break;
            case DISC_IN:
              if (isWrite) {
                // Writes to the read-only tables are only logged and raise no exception, so the
                // callback still reports success for them.
                LOG.info("Cannot write to DISC_IN");
              } else {
                try {
                  boolean[] values = internalReadBits(MbFunctionCode.READ_DISCRETE_INPUTS, startAddr, registersCount);
                  boolRegistersToFields(fields, startFieldIdx, fieldsCount, values, generateEvents);
                } catch (IOException e) {
                  LOG.info(e);
                  exception = e;
                }
              }
              break;
            case HOLD_REG:
              if (isWrite) {
                int[] values = intRegistersFromFields(fields, startFieldIdx, fieldsCount, registersCount);
                try {
                  internalWriteRegisters(MbFunctionCode.WRITE_MULTIPLE_REGISTERS, startAddr, registersCount, values);
                } catch (IOException e) {
                  LOG.info(e);
                  exception = e;
                }
              } else {
                try {
                  int[] values = internalReadRegisters(MbFunctionCode.READ_HOLDING_REGISTERS, startAddr, registersCount);
                  intRegistersToFields(fields, startFieldIdx, fieldsCount, values, generateEvents);
                } catch (IOException e) {
                  LOG.info(e);
                  exception = e;
                }
              }
              break;
            case IN_REG:
              if (isWrite) {
                LOG.info("Cannot write to IN_REG");
              } else {
                try {
                  int[] values = internalReadRegisters(MbFunctionCode.READ_INPUT_REGISTER, startAddr, registersCount);
                  intRegistersToFields(fields, startFieldIdx, fieldsCount, values, generateEvents);
                } catch (IOException e) {
                  LOG.info(e);
                  exception = e;
                }
              }
              break;
            // A field of UNDEFINED type is skipped with a log line in both directions, and no
            // exception is set for it.
            case UNDEFINED:
              LOG.info("Trying to write to undefined field type");
              break;
            default:
              break;
          }
        }
      }
      return exception;
    }

    /**
     * Builds the outgoing register array for one range. The same Offset is passed to each field in
     * turn, in sorted order, so each one can continue from where the previous field stopped.
     */
    private int[] intRegistersFromFields(List<MbField> fields, int startFieldIdx, int fieldsCount, int registersCount) {
      int[] array = new int[registersCount];
      Offset offset = new Offset(0);
      for (int i = 0; i < fieldsCount; i++) {
        MbField field = fields.get(startFieldIdx + i);
        field.setRegsFromCache(array, offset);
      }
      return array;
    }

    private boolean[] boolRegistersFromFields(List<MbField> fields, int startFieldIdx, int fieldsCount, int registersCount) {
      boolean[] array = new boolean[registersCount];
      Offset offset = new Offset(0);
      for (int i = 0; i < fieldsCount; i++) {
        MbField field = fields.get(startFieldIdx + i);
        field.setRegsFromCache(array, offset);
      }
      return array;
    }

    /**
     * Spreads a range reply back into its fields using one shared Offset, in the same order the
     * range was built. The generateEvents flag is passed through unchanged.
     */
    private void intRegistersToFields(List<MbField> fields, int startFieldIdx, int fieldsCount, int[] values, boolean generateEvents) {
      Offset offset = new Offset(0);
      for (int i = 0; i < fieldsCount; i++) {
        MbField field = fields.get(startFieldIdx + i);
        field.setCacheFromRegs(values, offset, generateEvents);
      }
    }

    private void boolRegistersToFields(List<MbField> fields, int startFieldIdx, int fieldsCount, boolean[] values, boolean generateEvents) {
      Offset offset = new Offset(0);
      for (int i = 0; i < fieldsCount; i++) {
        MbField field = fields.get(startFieldIdx + i);
        field.setCacheFromRegs(values, offset, generateEvents);
      }
    }
  }

  /**
   * Receives either a value with a null exception, or a null value with the exception. Field
   * requests instead receive true, possibly with the last range error, or false if the request
   * threw.
   */
  public interface Callback<T> {
    void call(T t, Exception e);
  }

  /**
   * Carries the start address and count of a raw input-register read from the caller to the worker
   * thread.
   */
  private class AddrRange {
    private final int mStartAddr, mCount;
    public AddrRange(int startAddr, int count) {
      mStartAddr = startAddr;
      mCount = count;
    }
  }

  private enum QueueMsgType {
    ID_READ_FIELDS,
    ID_WRITE_FIELDS,
    ID_READ_DIAGNOSTIC,
    ID_READ_IDENTIFICATION,
    ID_READ_INPUT_REG,
    ID_UPDATE_DEVICE_ENCRYPTED,
  }

  /**
   * One queued request: its kind, its argument object (fields, address range, diagnostic code,
   * identification id or firmware), and how its result is delivered.
   */
  private class QueueMsg {

    private final QueueMsgType mType;
    private final Object mObject;

    /**
     * Captured on the caller's thread when the message is built, so the worker knows whether to
     * run the callback back on the GUI thread.
     */
    private final boolean mGuiThread;
    private final boolean mGenerateEvents;
    /**
     * Raw type because each message kind carries a different result type. internalNotifyCallBack
     * passes the value as Object.
     */
    private final Callback mCallback;

    public QueueMsg(QueueMsgType type, Object object) {
      mType = type;
      mObject = object;
      mGenerateEvents = true;
      mGuiThread = TlnFxThreadUtils.isGuiThread();
      mCallback = null;
    }

    public QueueMsg(QueueMsgType type, Object object, boolean generateReadWriteEvents, Callback<?> callback) {
      mType = type;
      mObject = object;
      mGenerateEvents = generateReadWriteEvents;
      mGuiThread = TlnFxThreadUtils.isGuiThread();
      mCallback = callback;
    }

    public QueueMsg(QueueMsgType type, Object object, Callback<?> callback) {
      mType = type;
      mObject = object;
      mGenerateEvents = true;
      mGuiThread = TlnFxThreadUtils.isGuiThread();
      mCallback = callback;
    }
  }

  /**
   * The whole array goes into the init vector request, while flash data starts at byte 16 of it.
   * mFwStartAddr is the flash offset of the first chunk, and mCrc32 goes into the write CRC
   * request.
   */
  public static class MbEncryptedFirmware {
    String mProductCode;
    long mFwStartAddr;
    long mCrc32;
    byte[] mArray;

    public MbEncryptedFirmware(String productCode, long fwStartAddr, long crc32, byte[] array) {
      mProductCode = productCode;
      mFwStartAddr = fwStartAddr;
      mCrc32 = crc32;
      mArray = array;
    }
  }

  /**
   * An inner class, so each instance belongs to an MbFunctions. Progress reports (false, false,
   * total, pos), a failed step reports (true, true, total, 0), and the final report after an
   * update is (true, !result, total, total).
   */
  public class UpdateDeviceStatus{

    private boolean mIsFinished;
    private boolean mIsFailed;
    private long mTotalLen;
    private long mActualPosition;

    public UpdateDeviceStatus(boolean isFinished, boolean isFailed, long totalLen, long actualPosition) {
      mIsFinished = isFinished;
      mIsFailed = isFailed;
      mTotalLen = totalLen;
      mActualPosition = actualPosition;
    }

    public boolean isFinished() {
      return mIsFinished;
    }

    public boolean isFailed() {
      return mIsFailed;
    }

    public long getTotalLen() {
      return mTotalLen;
    }

    public long getActualPosition() {
      return mActualPosition;
    }
  }

  /**
   * Runs forever on the worker thread, polling every 50 ms. Each message is handled completely,
   * including all of its port traffic, before the next one is taken.
   */
  @Override
  public void run() {
    while (true) {
      try {
        QueueMsg msg = mQueue.poll(50, TimeUnit.MILLISECONDS);
        if (msg == null) {
          continue;
        }
        switch (msg.mType) {
          case ID_READ_FIELDS:
          case ID_WRITE_FIELDS:
            try {
              // true means readWrite returned normally, though ex may still hold the last range
              // error. false is sent only when readWrite itself threw.
              Exception ex = mRequestOptimizer.readWrite((List<MbField>) msg.mObject, msg.mType == QueueMsgType.ID_WRITE_FIELDS, msg.mGenerateEvents);
              internalNotifyCallBack(msg, true, ex);
            } catch (Exception e) {
              internalNotifyCallBack(msg, false, e);
            }
            break;
          case ID_READ_DIAGNOSTIC:
            try {
              internalNotifyCallBack(msg, internalReadDiagnosticCounter((MbDiagnosticCode) msg.mObject), null);
            } catch (Exception e) {
              internalNotifyCallBack(msg, null, e);
            }
            break;
          case ID_READ_IDENTIFICATION:
            try {
              internalNotifyCallBack(msg, internalReadIdentification((MbIdentification) msg.mObject), null);
            } catch (Exception e) {
              internalNotifyCallBack(msg, null, e);
            }
            break;
          case ID_READ_INPUT_REG:
            try {
              AddrRange addrRange = (AddrRange) msg.mObject;
              int[] values = internalReadRegisters(MbFunctionCode.READ_INPUT_REGISTER, addrRange.mStartAddr, addrRange.mCount);
              internalNotifyCallBack(msg, values, null);
            } catch (Exception e) {
              internalNotifyCallBack(msg, null, e);
            }
            break;
          case ID_UPDATE_DEVICE_ENCRYPTED:
            MbEncryptedFirmware fw = (MbEncryptedFirmware) msg.mObject;
            // Progress statuses are routed through internalNotifyCallBack so they reach the GUI
            // thread when the update was started there.
            Callback<UpdateDeviceStatus> statusCallback = msg.mCallback == null ? null
              : (status, err) -> internalNotifyCallBack(msg, status, err);
            boolean result = internalUpdateDevice(fw, statusCallback);
            // The port is reopened again after every update, whether it succeeded or failed, and
            // before the final status is sent.
            internalUpdateReopenSerialPort();
            if (msg.mCallback != null) {
              internalNotifyCallBack(msg, new UpdateDeviceStatus(true, !result, fw.mArray.length, fw.mArray.length), null);
            }
            break;
        }
      } catch (Exception e) {
        /** ignored, the parser loop keeps running */
      }
    }
  }

  /**
   * Does nothing without a callback. Otherwise, for GUI-originated requests it runs the callback
   * through TlnFxThreadUtils.runAndWait, so the worker waits until the GUI thread has handled the
   * result.
   */
  void internalNotifyCallBack(QueueMsg msg, Object value, Exception ex) {
    if (msg.mCallback == null) {
      return;
    } else {
      if (msg.mGuiThread) {
        TlnFxThreadUtils.runAndWait(() -> {
          msg.mCallback.call(value, ex);
        });
      } else {
        msg.mCallback.call(value, ex);
      }
    }
  }
}
