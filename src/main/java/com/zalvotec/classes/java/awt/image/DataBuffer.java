/*
 * Holds one bank of int samples, either in a Java int array (RAM mode) or in a memory-mapped
 * scratch file under the virtual-memory storage path (VM mode). init chooses the mode from free
 * heap and free disk space and can preload a source file. The element accessors branch on type and
 * either touch the array or map the matching byte range of the file channel, four bytes per
 * element. useVM, tryUseRAM and setType move the contents between modes, and recycle deletes the
 * file, drops the array and makes later checked calls throw RecycledError.
 */
package com.zalvotec.classes.java.awt.image;

import android.os.StatFs;
import android.os.SystemClock;

import com.solvelin.appsupport.runnables.Function;
import com.zalvotec.BitmapEditor.BESettings;
import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.BitmapEditor.utils.BEA;
import com.zalvotec.BitmapEditor.utils.ErrorDescriptor;
import com.zalvotec.utils.MemoryTrimmer;
import com.zalvotec.classes.java.awt.exceptions.RecycledError;
import com.zalvotec.debug.D;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.IntBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Locale;

public class DataBuffer
{
  /**
   * Each new instance takes the current value as its id and advances it, so ids start at 1.
   */
  public static int nextDataBufferId = 1;
  /**
   * Used in VM file names and in toString.
   */
  public int dataBufferId = DataBuffer.nextDataBufferId++;
  /**
   * TYPE_NONE, TYPE_RAM and TYPE_VM are storage modes kept in type, separate from the element data
   * types TYPE_BYTE..TYPE_UNDEFINED kept in dataType.
   */
  public static final int TYPE_NONE = 0;
  public static final int TYPE_RAM = 0x1;
  public static final int TYPE_VM = 0x2;
  /**
   * init always sets this to 3, which is TYPE_INT.
   */
  protected int dataType;
  public static final int TYPE_BYTE = 0;
  public static final int TYPE_USHORT = 1;
  public static final int TYPE_SHORT = 2;
  public static final int TYPE_INT = 3;
  public static final int TYPE_FLOAT = 4;
  public static final int TYPE_DOUBLE = 5;
  public static final int TYPE_UNDEFINED = 32;
  /**
   * init sets this to 0, and it is added to the index in getElem and setElem.
   */
  protected int offset;
  protected int[] offsets;
  /**
   * Only data[0] is used; it is null after recycle, and in VM mode it may be null.
   */
  int[][] data;
  protected int banks;
  /**
   * Set by notifyChanged, cleared by validate; dataTaken is set by the bulk getters and never
   * cleared here.
   */
  boolean dataChanged = true;
  boolean dataTaken = false;
  /**
   * TYPE_NONE until init completes and again after recycle.
   */
  public int type = TYPE_NONE;
  /**
   * File, RandomAccessFile and channel are only set up in VM mode and are released by recycleVM.
   */
  private File dataFile = null;
  private RandomAccessFile randomAccessFile = null;
  private FileChannel fileChannel = null;
  ProgressEvents event = null;
  public boolean recycled = false;
  /**
   * Stack trace captured at recycle time and put into the RecycledError message.
   */
  String __recycleTrace;
  /**
   * Element count, not bytes.
   */
  public int length;

  public static boolean isSufficientRAM(int width, int height)
  {
    // Tests the pixel count, e.g. 1000x1000 tests 1,000,000 ints.
    return isSufficientRAM(width * height);
  }

  /**
   * Requires free heap to exceed the array's bytes (4 per int) plus a 2 MiB reserve; e.g.
   * 1,000,000 ints need more than 4,000,000 + 2,097,152 bytes free.
   */
  public static boolean isSufficientRAM(int length2Test)
  {
    int minRamAfter = 2 * 1024 * 1024;
    long imgSize = length2Test * 4;
    long freeRAM = java.lang.Runtime.getRuntime().freeMemory();
    return freeRAM > minRamAfter + imgSize;
  }

  /**
   * Compares free space on the filesystem holding the VM path with 4 bytes per element; any
   * Throwable from StatFs is printed and reported as false.
   */
  public static boolean isSufficientVM(int length2Test)
  throws IOException
  {
    long imgSize = length2Test * 4;
    boolean hasVM = false;
    try
    {
      StatFs stat = new StatFs(BESettings.STORAGE_VM_PATH);
      // The cast to long comes before the multiply, so large disks do not wrap around int range.
      long freeVM = (long) stat.getBlockSize() * stat.getFreeBlocks();
      hasVM = freeVM > imgSize;
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }

    return hasVM;
  }

  /**
   * Estimates how many ints fit in free heap after keeping 1 MiB back; e.g. 9 MiB free gives
   * (9,437,184 - 1,048,576) / 4 = 2,097,152, and less than 1 MiB free gives a negative result.
   */
  public static int getMaxRAMLength()
  {
    int minRamAfter = 1 * 1024 * 1024;
    long freeRAM = java.lang.Runtime.getRuntime().freeMemory();
    long imgSize = (freeRAM - minRamAfter) / 4;
    return (int)imgSize;
  }

  /**
   * Null in RAM mode and after recycle.
   */
  public File getFile()
  {
    return dataFile;
  }

  public DataBuffer(int size, File src, ProgressEvents event)
  throws IOException
  {
    this(size, src, false, event);
  }

  public DataBuffer(int size, File src, boolean forceVM, ProgressEvents event)
  throws IOException
  {
    init(size, src, forceVM, event, false);
  }

  /**
   * Sets up a one-bank int buffer of size elements and picks storage; if the RAM allocation throws
   * OutOfMemoryError it falls through to VM. keepData lets useVM and tryUseRAM re-run it on a live
   * buffer without replacing the array and, when a file already exists, without replacing the
   * file. Throws IOException when the disk is too small, and Error when the file or channel is
   * missing afterwards.
   */
  public void init(int size, File src, boolean forceVM, ProgressEvents event, boolean keepData)
  throws IOException
  {
    // The event gets progress callbacks on every path and is kept for later re-inits.
    if (event == null) throw new IllegalArgumentException("ERROR: event is null");
    this.event = event;
    int numBanks = 1;
    this.dataType = 3;
    this.length = size;
    this.banks = numBanks;
    this.offset = 0;
    this.offsets = new int[numBanks];

    if (!keepData)
    {
      this.data = new int[numBanks][];
    }

    // With a source file, RAM is chosen only when disk space is short; e.g. a source and 10 MB of
    // free disk for 1,000,000 ints (4 MB) goes to VM even with ample heap, while no source and
    // enough heap goes to RAM.
    if (!forceVM && (((src == null) && isSufficientRAM(length)) || (!isSufficientVM(length))))
    {
      try
      {
        event.onStartProgress("allocating memory", 1);
        this.data[0] = MemoryTrimmer.createIntArray(length);
        if ((src != null) && src.isFile())
        {
          RandomAccessFile srcFile = new RandomAccessFile(src, "r");
          try
          {
            // Maps at most the file length or 4 * length bytes, so a shorter source fills only the
            // leading elements; the int view reads big-endian, the buffer default, which is the
            // same layout setVM writes.
            IntBuffer srcInts = srcFile.getChannel()
              .map(FileChannel.MapMode.READ_ONLY, 0L, Math.min(srcFile.length(), 4L * length)).asIntBuffer();
            srcInts.get(this.data[0], 0, srcInts.remaining());
          }
          finally
          {
            srcFile.close();
          }
        }
        event.onEndProgress("allocating memory");
        this.type = TYPE_RAM;

        // Returning here skips the VM setup below.
        return;
      }
      catch (OutOfMemoryError e)
      {
        D.e("Insufficient RAM for " + length + " bytes DataBuffer, trying VM next...");
      }
    }

    if (!isSufficientVM(length)) {
      throw new IOException("Insufficient free space left on device! Allocate another partition for virtual memory.");
    }
    event.onStartProgress("allocating space", 8);
    // Uptime milliseconds plus buffer id, so two buffers made in the same millisecond still get
    // distinct names.
    String filename = SystemClock.elapsedRealtime() + "_" + this.dataBufferId + ".db";
    // With keepData and an existing file, the current file and channel are reused as they are.
    if ((!keepData) || (this.dataFile == null))
    {
      this.dataFile = new File(BESettings.STORAGE_VM_PATH, filename);

      try
      {
        if (src == null)
        {
          this.randomAccessFile = new RandomAccessFile(this.dataFile, "rw");
          this.fileChannel = this.randomAccessFile.getChannel();

          // Mapping READ_WRITE over length * 4 bytes grows the file to that size, so later read
          // mappings of any element range stay inside it; force then writes the mapping out.
          MappedByteBuffer map = this.fileChannel
            .map(FileChannel.MapMode.READ_WRITE, 0L, length * 4);

          map.force();
        }
        else
        {
          // The source bytes are copied verbatim, so the file keeps the big-endian int layout
          // getVM expects.
          copyFile(src, this.dataFile);
          this.randomAccessFile = new RandomAccessFile(this.dataFile, "rw");
          this.fileChannel = this.randomAccessFile.getChannel();
        }
      }
      catch (Throwable e)
      {
        // Failures are only printed; the existence and channel checks below turn them into Errors.
        e.printStackTrace();
      }
    }
    // This branch only sends diagnostics about the VM directory and the probe file, then always
    // throws.
    if (!this.dataFile.isFile())
    {
      try
      {
        File dummy = new File(BESettings.STORAGE_VM_PATH, "aa123.txt");
        boolean madeDirs = dummy.mkdirs();
        BEA.sendDebugEvent("DataBuffer.readArgs() file does not exist error", "dataFile=" + this.dataFile + 
          ", dataFile.canWrite()=" + (this.dataFile != null ? Boolean.valueOf(this.dataFile.canWrite()) : "?") + 
          ", dataFile.exists()=" + (this.dataFile != null ? Boolean.valueOf(this.dataFile.exists()) : "?") + 
          ", srcFile=" + src + 
          ", srcFile.canRead()=" + (src != null ? Boolean.valueOf(src.canRead()) : "?") + 
          ", BESettings.STORAGE_VM_PATH=" + BESettings.STORAGE_VM_PATH + 
          ", new File(BESettings.STORAGE_VM_PATH).canWrite()=" + new File(BESettings.STORAGE_VM_PATH).canWrite() + 
          ", md=" + madeDirs + 
          ", dummy.canWrite() 1=" + dummy.canWrite() + 
          ", dummy.createNewFile()=" + dummy.createNewFile() + 
          ", dummy.canWrite() 2=" + dummy.canWrite() + 
          ", filename=" + filename + 
          ", stdinfo=" + ErrorDescriptor.getStandardInfo());
      } catch (Throwable e) {
        BEA.sendDebugEvent("DataBuffer.readArgs() file does not exist error error", "e=" + ErrorDescriptor.getExceptionInfo(e));
      }
      throw new Error("Error creating VM file, file does not exist");
    }
    

    // The channel can be null while the file exists, e.g. when copyFile succeeded but opening the
    // copy failed.
    if (this.fileChannel == null) {
      throw new Error("Error creating fileChannel");
    }
    this.type = TYPE_VM;

    event.onEndProgress("allocating space");
  }

  /**
   * Checks heap for the whole length, without counting the array the buffer may already hold.
   */
  public boolean fitsInRAM()
  {
    return isSufficientRAM(length);
  }

  /**
   * Copies src in 8 KiB chunks through buffered streams; when src is not a regular file the target
   * is left untouched, and the result is true either way.
   */
  public boolean copyFile(File src, File target)
  throws IOException
  {
    D.i("copyFile()");

    if (src.isFile())
    {
      InputStream in = new FileInputStream(src);
      OutputStream out = new FileOutputStream(target);

 
      BufferedInputStream bufferedIn = new BufferedInputStream(in);
      BufferedOutputStream bufferedOut = new BufferedOutputStream(out);

      byte[] buf = new byte[8192];

      for (int len = bufferedIn.read(buf); len != -1; len = bufferedIn.read(buf))
      {
        bufferedOut.write(buf, 0, len);
      }

      bufferedIn.close();
      bufferedOut.close();
    }
    return true;
  }

  public DataBuffer(int size, ProgressEvents event)
  throws IOException
  {
    this(size, null, event);
  }

  /**
   * In VM mode each call maps a one-int window of the file, so writing element by element costs
   * far more than a bulk setData.
   */
  public void setElem(int i, int val)
  {
    checkRecycledAndThrow();

    if (this.type == TYPE_VM)
    {
      setVM(new int[] { val }, this.offset + i);
    }
    else {
      this.data[0][(this.offset + i)] = val;
    }

    notifyChanged();
  }

  /**
   * Reads offset + i; unlike the bulk getters it does not call notifyTaken.
   */
  public int getElem(int i) {
    checkRecycledAndThrow();
    int value;
    if (this.type == TYPE_VM) {
      int[] tmp = getVM(this.offset + i, 1);
      value = tmp[0];
    } else {
      value = this.data[0][(this.offset + i)];
    }

    return value;
  }

  public int[] getData()
  {
    return getData(false);
  }

  /**
   * In VM mode this is always a fresh array read from the file, whatever allowReference says. In
   * RAM mode true returns the live array, so writes to it change the buffer without notifyChanged,
   * while false returns a clone made through MemoryTrimmer.create.
   */
  public int[] getData(boolean allowReference)
  {
    checkRecycledAndThrow();
    notifyTaken();

    if (this.type == TYPE_VM) {
      return getVM(0L, this.length);
    }

    return allowReference ? this.data[0] : (int[])MemoryTrimmer.create(new Function<int[]>()
    {
      public int[] run() {
        return (int[])DataBuffer.this.data[0].clone();
      }
    });
  }

  /**
   * Sets length to data.length. In RAM mode the caller's array becomes the storage itself; in VM
   * mode it is written from element 0, and a longer array grows the file.
   */
  public void setData(int[] data)
  {
    checkRecycledAndThrow();
    if (data == null) {
      throw new IllegalArgumentException("Source data is missing");
    }
    this.length = data.length;

    if (this.type == TYPE_VM)
    {
      setVM(data, 0L);
    }
    else {
      this.data[0] = data;
    }

    notifyChanged();
  }

  /**
   * TYPE_VM goes through useVM; any other value reads the whole file into data[0] and releases it
   * through recycleVM, then type is set to the argument.
   */
  public void setType(int type)
  throws IOException
  {
    checkRecycledAndThrow();
    if (type == this.type) {
      return;
    }
    if (type == TYPE_VM)
    {
      D.w("moving to VM: " + this);
      useVM();
    }
    else
    {
      D.w("moving to RAM: " + this);
      this.data[0] = getVM(0L, this.length);
      try {
        recycleVM();
      }
      catch (Exception localException)
      {
      }
    }
    this.type = type;
  }

  /**
   * Writes from element pos without changing length or adding offset; in RAM mode pos +
   * data.length must fit in the existing array.
   */
  public void setData(int[] data, int pos)
  {
    checkRecycledAndThrow();
    if (this.type == TYPE_VM)
    {
      setVM(data, pos);
    }
    else {
      System.arraycopy(data, 0, this.data[0], pos, data.length);
    }

    notifyChanged();
  }

  /**
   * Clamps to the buffer end: with length 100, pos 90 and length 20 it returns 10 elements, and a
   * pos at or past the end gives an empty array.
   */
  public int[] getDataSafe(int pos, int length)
  {
    checkRecycledAndThrow();
    if (pos >= this.length) {
      return new int[0];
    }
    return getData(pos, pos + length > this.length ? this.length - pos : length);
  }

  public int[] getData(int pos, int length)
  {
    return getDataInto(pos, length, null, 0);
  }

  /**
   * Copies length elements from pos into dst at dstPos, or into a new array when dst is null, and
   * returns the array that was filled; in VM mode getVM sets the copy count.
   */
  public int[] getDataInto(int pos, int length, int[] dst, int dstPos)
  {
    int[] ret;
    checkRecycledAndThrow();
    notifyTaken();

    if (this.type == TYPE_VM)
    {
      ret = getVM(pos, length, dst, dstPos);
    }
    else
    {
      ret = dst;
      if (ret == null)
        try {
          ret = new int[length];
        } catch (OutOfMemoryError e) {
          ret = MemoryTrimmer.createIntArray(length);
        }
      // Only sends a debug event; the arraycopy below still runs.
      if ((this.data == null) || (this.data[0] == null))
      {
        BEA.sendDebugEvent("DataBuffer.getDataInto() data[0]==null", "data=" + this.data + ", type=" + this.type + ", recycled=" + this.recycled);
      }
      System.arraycopy(this.data[0], pos, ret, dstPos, length);
    }

    return ret;
  }

  /**
   * Maps a read-write window starting at byte 4 * pos, sized to data, and puts the ints
   * big-endian; an IOException is rethrown unchecked.
   */
  private void setVM(int[] data, long pos)
  {
    try {
      MappedByteBuffer map = this.fileChannel
        .map(FileChannel.MapMode.READ_WRITE, 4L * pos, data.length * 4);

      IntBuffer intBuffer = map.asIntBuffer();
      intBuffer.put(data);
    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    }
  }

  private int[] getVM(long pos, int maxLength)
  {
    return getVM(pos, maxLength, null, 0);
  }

  /**
   * Maps maxLength ints from element pos read-only through MemoryTrimmer.create, then copies into
   * dst at dstOffset or into a new array sized to the mapping. The count is the smaller of the
   * target length and the mapped ints; e.g. pos 10 and maxLength 5 map bytes 40..59 and copy 5
   * ints.
   */
  private int[] getVM(final long pos, final int maxLength, int[] dst, int dstOffset)
  {
    if (this.fileChannel == null) {
      throw new IllegalArgumentException("Error in getVM(" + pos + "," + maxLength + ") fileChannel is null");
    }

    if ((pos < 0L) || (maxLength < 0)) {
      throw new IllegalArgumentException("Invalid position and maxLength: " + pos + ", " + maxLength);
    }
    try
    {
      MappedByteBuffer map = (MappedByteBuffer)MemoryTrimmer.create(new Function<MappedByteBuffer>()
      {
        public MappedByteBuffer run() {
          try {
            return DataBuffer.this.fileChannel.map(FileChannel.MapMode.READ_ONLY, 4L * pos, maxLength * 4);
          }
          catch (IOException ex) {
            throw new RuntimeException(ex);
          }
        }
      });
      IntBuffer intBuffer = map.asIntBuffer();
      int remaining = intBuffer.remaining();
      int[] ret;
      if (dst != null)
        ret = dst;
      else {
        ret = MemoryTrimmer.createIntArray(remaining);
      }
      intBuffer.get(ret, dstOffset, Math.min(ret.length, remaining));

      return ret;
    }
    catch (OutOfMemoryError err)
    {
      // OutOfMemoryError is rethrown as is, keeping its type; other failures are wrapped in an
      // Error that names the position.
      throw err;
    } catch (Throwable t) {
      t.printStackTrace();
      throw new Error("Error in getVM(" + pos + "," + maxLength + ")", t);
    }
  }

  protected void checkRecycledAndThrow()
  {
    if (this.recycled)
      throw new RecycledError("Cannot use a DataBuffer after recycle, recycleTrace=" + this.__recycleTrace);
  }

  /**
   * The buffer is flagged and the trace recorded before anything is freed, so later checked calls
   * report where recycling happened; then the array, VM file and event are dropped.
   */
  public void recycle()
  throws IOException
  {
    this.recycled = true;
    this.__recycleTrace = ErrorDescriptor.getTrace();
    this.data = ((int[][])null);
    recycleVM();
    this.event = null;
    this.type = TYPE_NONE;
  }

  /**
   * Deletes the file, then closes the RandomAccessFile and the channel; any failure is wrapped in
   * an Error.
   */
  protected void recycleVM()
  throws IOException
  {
    try
    {
      if (this.dataFile != null)
      {
        this.dataFile.delete();
        this.dataFile = null;
      }

      if (this.randomAccessFile != null) {
        try {
          this.randomAccessFile.close();
        } catch (IOException ioe) {
          ioe.printStackTrace();
        }
      }
      if (this.fileChannel != null)
        this.fileChannel.close();
    }
    catch (Throwable t)
    {
      throw new Error("Data recycling could not be completed", t);
    }
  }

  public int[] getOffsets() {
    return this.offsets;
  }

  public int getSize() {
    return this.length;
  }

  public int getOffset() {
    return this.offset;
  }

  public int getNumBanks() {
    return this.banks;
  }

  public int getDataType() {
    return this.dataType;
  }

  /**
   * Bits per element for the data-type constants, e.g. TYPE_INT (3) gives 32; TYPE_UNDEFINED and
   * any other value throw, and the {0} in the message stays literal.
   */
  public static int getDataTypeSize(int type)
  {
    int size;
    switch (type)
    {
    case 0:
      size = 8;
      break;
    case 1:
    case 2:
      size = 16;
      break;
    case 3:
    case 4:
      size = 32;
      break;
    case 5:
      size = 64;
      break;
    default:
      throw new IllegalArgumentException("Unknown data type {0}");
    }

    return size;
  }

  void notifyChanged() {
    this.dataChanged = true;
  }

  void notifyTaken() {
    this.dataTaken = true;
  }

  /**
   * Clears only dataChanged; dataTaken stays as it is.
   */
  void validate() {
    this.dataChanged = false;
  }

  /**
   * In RAM mode only, it re-runs init with VM forced and the data kept, which creates a file and
   * sets type to VM, then writes the old array into the file and drops data[0]. In any other mode
   * it does nothing.
   */
  public void useVM() throws IOException {
    if (this.type == TYPE_RAM) {
      init(this.length, null, true, this.event, true);

      if ((this.data != null) && (this.data[0] != null)) {
        setData(this.data[0]);
      }
      this.data[0] = null;
    }
  }

  /**
   * From VM mode, it re-runs init without forcing VM and with no source, so RAM is chosen when
   * heap suffices; the file contents are then read into data[0] and the file is released. An
   * IOException is only printed, and the result tells whether the buffer is now in RAM.
   */
  public boolean tryUseRAM()
  {
    if (this.type == TYPE_VM) {
      try {
        init(this.length, null, false, this.event, true);
        if (this.type == TYPE_RAM) {
          setData(getVM(0L, this.length));
          recycleVM();
        }
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
    return this.type == TYPE_RAM;
  }

  @Override
  public String toString()
  {
    // Shows data[0].length, so a VM-mode buffer with no array prints "?".
    String length;
    if ((this.data != null) && (this.data[0] != null))
      length = this.data[0].length + "";
    else {
      length = "?";
    }
    return String.format(Locale.ENGLISH, "{DataBuffer %d length=%s%s}", new Object[] { Integer.valueOf(this.dataBufferId), length, 
      this.recycled ? " recycled" : this.type == TYPE_VM ? " VM" : this.type == TYPE_RAM ? " RAM" : " ?" });
  }
}
