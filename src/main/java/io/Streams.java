/*
 * Byte-level I/O helpers. They hash an input stream, read and write whole files through callbacks,
 * copy between streams, and adapt DataInput and DataOutput to streams. Whole-file writes either go
 * straight to the target or, when syncing, go through a temporary file that is renamed into place;
 * FileBackedRandomAccessArray uses that renaming path to flush its in-memory copy.
 * openRandomAccessFile picks one of four RandomAccess implementations by OpenMode: a plain
 * RandomAccessFile wrapper, a wrapper that retries interrupted operations and records the
 * interrupt, an in-memory array written back on sync or close, or a memory-mapped buffer cut back
 * to size on close. The nested stream classes wrap another stream to count bytes, insist on full
 * reads, discard output, or compute a message digest of what passes through.
 */
package io;


import java.io.Closeable;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.UUID;

import org.slf4j.LoggerFactory;

import std.ByteArray;
import std.ExceptionalFunction;
import std.FeaturesLang;
import std.Function;
import std.HashCalculator;
import std.Lang;
import std.None;
import std.Panic;
import std.Result;
import std.hash.CRC32;

public class Streams {
  /**
   * Buffer size used by the two-argument transfer overloads; readFully(InputStream) reaches it
   * through transfer(stream, output).
   */
  private static final int DEFAULT_BUFFER_SIZE = 32768;

  /**
   * Closes the stream and swallows any exception, so on a failure path a close error cannot
   * replace the exception already being thrown.
   */
  private static void safeClose(OutputStream stream) {
    try {
      stream.close();
    } catch (Exception ignored) {
    }
  }

  /**
   * Feeds the stream, from its current position to its end, into a fresh CRC32 digest and returns
   * the digest bytes. The stream is left open for the caller to close.
   */
  public static byte[] crc32(InputStream input) throws IOException {
    MessageDigest digest = new CRC32();
    return digest(digest, input);
  }

  /**
   * Reads 1024-byte chunks until read returns -1 and updates only with the count actually read, so
   * a short final chunk of 300 bytes adds just those 300. A stream already at its end yields the
   * digest of no input.
   */
  private static byte[] digest(MessageDigest digest, InputStream input) throws IOException {
    byte[] bytes = new byte[1024];
    for (; ; ) {
      int read = input.read(bytes);
      if (read == -1) {
        return digest.digest();
      }
      digest.update(bytes, 0, read);
    }
  }

  /**
   * Opens the file, hands the stream to fn and closes it after fn returns or throws. fn must not
   * keep the stream, since it is closed once readFile returns.
   */
  public static <R> R readFile(File file, ExceptionalFunction<R, InputStream, IOException> fn)
      throws IOException {
    FileInputStream input = new FileInputStream(file);
    try {
      return fn.apply(input);
    } finally {
      input.close();
    }
  }

  /**
   * Shorthand for the syncing path with the file's parent directory as tempDir, so the temporary
   * and backup files sit next to the target.
   */
  public static <R> R writeFile(File file, ExceptionalFunction<R, OutputStream, IOException> fn)
      throws IOException {
    return writeFile(file, file.getParentFile(), true, fn);
  }

  /**
   * Writes length bytes from buffer, starting at offset, into the file at position 0 without
   * truncating it, so any bytes of a longer existing file past length remain. The sync sits in a
   * finally, so it runs even after a failed write, and the inner finally closes the file even if
   * the sync throws.
   */
  public static void writeFile(File file, byte[] buffer, int offset, int length, boolean syncing)
      throws IOException {
    RandomAccessFile raf = new RandomAccessFile(file, "rw");
    try {
      raf.write(buffer, offset, length);
    } finally {
      try {
        if (syncing) {
          raf.getFD().sync();
        }
      } finally {
        raf.close();
      }
    }
  }

  /**
   * With syncing, fn writes into a randomly named file in tempDir, and only a fully written
   * file replaces the target. Without syncing, fn writes straight into the target, so a failure in
   * fn leaves it partly overwritten.
   */
  public static <R> R writeFile(
      File file,
      File tempDir,
      boolean syncing,
      ExceptionalFunction<R, OutputStream, IOException> fn)
      throws IOException {
    if (syncing) {
      // write into a temporary file first, then swap it in place of the target
      File temp = new File(tempDir, UUID.randomUUID().toString());
      // The backup name is drawn separately so the current target can be moved aside and restored
      // if the second rename fails.
      File backup = new File(tempDir, UUID.randomUUID().toString());
      R result;
      FileOutputStream output = new FileOutputStream(temp);
      try {
        result = fn.apply(output);
      } catch (IOException | RuntimeException e) {
        // On failure the stream is closed before the delete, so the temporary file is no longer
        // held open when it is removed; the original exception is rethrown as is.
        safeClose(output);
        temp.delete();
        throw e;
      } finally {
        output.close();
      }
      // The old target is moved aside first. The rename result is not checked, which also covers a
      // target that does not exist yet.
      file.renameTo(backup);
      // If the temporary file cannot take the target's name, the backup is renamed back and the
      // temporary file removed, so the target keeps its previous content and the caller gets an
      // IOException.
      if (!temp.renameTo(file)) {
        backup.renameTo(file);
        temp.delete();
        throw new IOException("failed to complete COW: " + temp + "->" + file);
      }
      // The old content is discarded only after the new file is in place.
      backup.delete();
      return result;
    } else {
      // FileOutputStream truncates the target when it opens it, so the old content is gone before
      // fn runs.
      FileOutputStream output = new FileOutputStream(file);
      try {
        return fn.apply(output);
      } finally {
        output.close();
      }
    }
  }

  /**
   * Turns the checked NoSuchAlgorithmException for an unknown algorithm name into a Panic, so
   * callers need not handle it.
   */
  public static HashingOutputStream createHashingOutputStream(
      HashCalculator.HashAlgorithm algorithm, OutputStream delegated) {
    try {
      return new HashingOutputStream(algorithm.getAlgorithmName(), delegated);
    } catch (NoSuchAlgorithmException e) {
      throw new Panic(e);
    }
  }

  public static Result<String, IOErr.IOErrType> readStringFully(Reader reader) {
    new ByteArrayWriter();
    return null;
  }

  public static Result<Long, IOErr.IOErrType> transfer(Reader reader, Writer writer) {
    return transfer(reader, writer, new byte[8192]);
  }

  public static Result<Long, IOErr.IOErrType> transfer(
      Reader reader, Writer writer, byte[] buffer) {
    reader.read(buffer, 0, buffer.length);
    return null;
  }

  public static Result<Long, IOErr.IOErrType> readUntilError(
      Reader reader, Function<Long, IOErr.IOErrType> fn, byte[] buffer) {
    for (; ; ) {
      reader.read(buffer, 0, buffer.length);
    }
  }

  /**
   * Sizes the first buffer from available(), or uses 65536 when that reports zero or less. If the
   * data exactly fills the backing array, that array is returned without a copy: available 100
   * with 100 bytes read gives size 100, equal to the length. With the 65536 fallback and 10 bytes
   * read, toByteArray copies out the 10 bytes instead.
   */
  public static byte[] readFully(InputStream stream) throws IOException {
    int available = stream.available();
    ByteArrayOutputStream output =
        new ByteArrayOutputStream(available <= 0 ? 65536 : available);
    transfer(stream, output);
    if (output.size() == output.getBackingArray().length) {
      return output.getBackingArray();
    } else {
      return output.toByteArray();
    }
  }

  /**
   * The buffer size comes from file.length() when the file is opened, narrowed through
   * Lang.castInt, and the buffer is passed to a single read call.
   */
  public static byte[] readFully(File file) throws IOException {
    FileInputStream input = new FileInputStream(file);
    try {
      byte[] buffer = new byte[Lang.castInt(file.length())];
      input.read(buffer);
      return buffer;
    } finally {
      input.close();
    }
  }

  public static long transfer(InputStream inputStream, OutputStream output) throws IOException {
    return transfer(inputStream, output, new byte[DEFAULT_BUFFER_SIZE]);
  }

  public static long transfer(InputStream inputStream, RandomAccess output) throws IOException {
    return transfer(inputStream, output, new byte[DEFAULT_BUFFER_SIZE]);
  }

  /**
   * Copies until read returns -1 and returns the total as a long, so copies past 2 GiB are still
   * counted. Neither stream is flushed or closed. For example, 70000 bytes through a 32768-byte
   * buffer take three or more reads, such as 32768, 32768 and 4464, summing to 70000.
   */
  public static long transfer(InputStream inputStream, OutputStream output, byte[] buffer)
      throws IOException {
    long size = 0;
    for (; ; ) {
      int read = inputStream.read(buffer);
      if (-1 == read) {
        break;
      }
      output.write(buffer, 0, read);
      size += read;
    }
    return size;
  }

  /**
   * Same loop as the OutputStream overload, passing each chunk to output.write in the order it was
   * read.
   */
  public static long transfer(InputStream inputStream, RandomAccess output, byte[] buffer)
      throws IOException {
    long size = 0;
    for (; ; ) {
      int read = inputStream.read(buffer);
      if (-1 == read) {
        break;
      }
      output.write(buffer, 0, read);
      size += read;
    }
    return size;
  }

  /**
   * Picks the debug variant when the Debug feature is active; the two differ only in how get
   * narrows its long index. The array is wrapped, not copied, so later changes to b show through.
   */
  public static ByteArray arrayOf(byte[] b) {
    if (FeaturesLang.Debug.isActive()) {
      return new MyByteArrayDebug(b);
    }
    return new MyByteArray(b);
  }

  /**
   * Leaves the serialization of the bytes to the ByteArray itself.
   */
  public static void writeBytes(DataOutput dataOutput, ByteArray array) throws IOException {
    array.write(dataOutput);
  }

  /**
   * Adapts a DataOutput to the OutputStream API; each write is forwarded at once, with no
   * buffering. close reaches the underlying object only when action is not Ignore and the
   * DataOutput also implements Closeable; otherwise closing the adapter does nothing.
   */
  public static OutputStream asOutputStream(DataOutput out, CloseAction action) {
    return new OutputStream() {

      @Override
      public void write(int b) throws IOException {
        // DataOutput.writeByte keeps only the low eight bits of b, which matches the OutputStream
        // contract for write(int).
        out.writeByte(b);
      }

      @Override
      public void write(byte[] b) throws IOException {
        out.write(b);
      }

      @Override
      public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
      }

      @Override
      public void close() throws IOException {
        if (action != CloseAction.Ignore) {
          if (out instanceof Closeable) {
            ((Closeable) out).close();
          }
        }
      }
    };
  }

  /**
   * Adapts a DataInput to the InputStream API. End of input shows up as the EOFException from the
   * DataInput methods rather than as -1, and each array read returns the full requested length or
   * throws.
   */
  public static InputStream asInputStream(DataInput in, CloseAction action) {
    return new InputStream() {
      @Override
      public int read() throws IOException {
        // readUnsignedByte yields 0 to 255, the range that InputStream.read uses for data bytes.
        return in.readUnsignedByte();
      }

      @Override
      public int read(byte[] b) throws IOException {
        in.readFully(b);
        return b.length;
      }

      @Override
      public int read(byte[] b, int off, int len) throws IOException {
        in.readFully(b, off, len);
        return len;
      }

      @Override
      public void close() throws IOException {
        if (action != CloseAction.Ignore) {
          if (in instanceof Closeable) {
            ((Closeable) in).close();
          }
        }
      }
    };
  }

  /**
   * Static utility holder; it is never instantiated.
   */
  private Streams() {}

  /**
   * Dispatches on mode. RWU wraps an "rw" RandomAccessFile in the interrupt-retrying wrapper, RWA
   * loads the file into memory and RWMP maps it read-write. Every other mode passes its string
   * straight to RandomAccessFile, so only R, RW, RWS and RWD reach the last branch.
   */
  public static RandomAccess openRandomAccessFile(File f, OpenMode mode) throws IOException {
    if (mode == OpenMode.RWU) {
      RandomAccessFile raf = new RandomAccessFile(f, mode.mMode);
      return new Streams.UninteruptibleRandomAccessOnRAF(raf);
    } else if (mode == OpenMode.RWA) {
      return FileBackedRandomAccessArray.open(f);
    } else if (mode == OpenMode.RWMP) {
      return Streams.MemoryMappedRandomAccessByteBuffer.open(f, FileChannel.MapMode.READ_WRITE);
    } else {
      RandomAccessFile raf = new RandomAccessFile(f, mode.mMode);
      return new Streams.RandomAccessOnRAF(raf);
    }
  }

  /**
   * Controls whether closing an adapter from asInputStream or asOutputStream also closes the
   * wrapped object.
   */
  public enum CloseAction {
    Ignore,
    Delegate
  }

  /**
   * ByteArray over a plain byte[] that is shared with the caller; get narrows its long index with
   * a plain int cast.
   */
  private static class MyByteArray implements ByteArray {

    private final byte[] mData;

    private MyByteArray(byte[] b) {
      mData = b;
    }

    @Override
    public long size() {
      return mData.length;
    }

    @Override
    public byte get(long index) throws IndexOutOfBoundsException {
      // An out-of-range index surfaces as the array's own ArrayIndexOutOfBoundsException, a
      // subclass of the declared exception.
      return mData[(int) index];
    }

    @Override
    public void write(DataOutput output) throws IOException {
      output.write(mData);
    }
  }

  /**
   * Same as MyByteArray except that get narrows its index through Lang.castInt.
   */
  private static class MyByteArrayDebug implements ByteArray {

    private final byte[] mData;

    private MyByteArrayDebug(byte[] b) {
      mData = b;
    }

    @Override
    public long size() {
      return mData.length;
    }

    @Override
    public byte get(long index) throws IndexOutOfBoundsException {
      return mData[Lang.castInt(index)];
    }

    @Override
    public void write(DataOutput output) throws IOException {
      output.write(mData);
    }
  }

  /**
   * Subclass of java.io.ByteArrayOutputStream that exposes the protected buf, so readFully can
   * return it without copying.
   */
  public static class ByteArrayOutputStream extends java.io.ByteArrayOutputStream {

    public ByteArrayOutputStream() {
      super();
    }

    /**
     * Writes go into the given array from index 0, since count starts at zero. Once more than
     * buf.length bytes are written, the superclass grows into a new array and the caller's array
     * stops receiving data.
     */
    public ByteArrayOutputStream(byte[] buf) {
      super(0);
      this.buf = buf;
    }

    public ByteArrayOutputStream(int size) {
      super(size);
    }

    /**
     * Returns the live array, whose length can exceed size(). Only the first size() bytes hold
     * written data, and the next write that grows the stream may replace the array.
     */
    public byte[] getBackingArray() {
      return buf;
    }
  }

  /**
   * RandomAccess that forwards each call to one RandomAccessFile, which it closes in close.
   */
  private static class RandomAccessOnRAF implements RandomAccess {

    private final RandomAccessFile mDelegate;

    public RandomAccessOnRAF(RandomAccessFile mDelegate) {
      this.mDelegate = mDelegate;
    }

    @Override
    public void truncate(long position) throws IOException {
      // FileChannel.truncate leaves the file unchanged when position is at or beyond its current
      // size.
      mDelegate.getChannel().truncate(position);
    }

    @Override
    public long getPosition() throws IOException {
      return mDelegate.getFilePointer();
    }

    @Override
    public void setPosition(long position) throws IOException {
      mDelegate.seek(position);
    }

    @Override
    public String readUTF() throws IOException {
      return mDelegate.readUTF();
    }

    @Override
    public void sync() throws IOException {
      mDelegate.getFD().sync();
    }

    @Override
    public void close() throws IOException {
      mDelegate.close();
    }

    public FileChannel getChannel() {
      return mDelegate.getChannel();
    }

    public FileDescriptor getFD() throws IOException {
      return mDelegate.getFD();
    }

    public long getFilePointer() throws IOException {
      return mDelegate.getFilePointer();
    }

    public long length() throws IOException {
      return mDelegate.length();
    }

    public int read() throws IOException {
      return mDelegate.read();
    }

    public int read(byte[] b) throws IOException {
      return mDelegate.read(b);
    }

    public int read(byte[] b, int off, int len) throws IOException {
      return mDelegate.read(b, off, len);
    }

    public void seek(long pos) throws IOException {
      mDelegate.seek(pos);
    }

    public void setLength(long newLength) throws IOException {
      mDelegate.setLength(newLength);
    }

    @Override
    public int skipBytes(int n) throws IOException {
      return mDelegate.skipBytes(n);
    }

    @Override
    public void write(byte[] b) throws IOException {
      mDelegate.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      mDelegate.write(b, off, len);
    }

    @Override
    public void write(int b) throws IOException {
      mDelegate.write(b);
    }

    @Override
    public void writeBoolean(boolean v) throws IOException {
      mDelegate.writeBoolean(v);
    }

    @Override
    public void writeByte(int v) throws IOException {
      mDelegate.writeByte(v);
    }

    @Override
    public void writeBytes(String s) throws IOException {
      mDelegate.writeBytes(s);
    }

    @Override
    public void writeChar(int v) throws IOException {
      mDelegate.writeChar(v);
    }

    @Override
    public void writeChars(String s) throws IOException {
      mDelegate.writeChars(s);
    }

    @Override
    public void writeDouble(double v) throws IOException {
      mDelegate.writeDouble(v);
    }

    @Override
    public void writeFloat(float v) throws IOException {
      mDelegate.writeFloat(v);
    }

    @Override
    public void writeInt(int v) throws IOException {
      mDelegate.writeInt(v);
    }

    @Override
    public void writeLong(long v) throws IOException {
      mDelegate.writeLong(v);
    }

    @Override
    public void writeShort(int v) throws IOException {
      mDelegate.writeShort(v);
    }

    @Override
    public void writeUTF(String s) throws IOException {
      mDelegate.writeUTF(s);
    }

    @Override
    public boolean readBoolean() throws IOException {
      return mDelegate.readBoolean();
    }

    @Override
    public byte readByte() throws IOException {
      return mDelegate.readByte();
    }

    @Override
    public char readChar() throws IOException {
      return mDelegate.readChar();
    }

    @Override
    public double readDouble() throws IOException {
      return mDelegate.readDouble();
    }

    @Override
    public float readFloat() throws IOException {
      return mDelegate.readFloat();
    }

    @Override
    public void readFully(byte[] b) throws IOException {
      mDelegate.readFully(b);
    }

    @Override
    public void readFully(byte[] b, int off, int len) throws IOException {
      mDelegate.readFully(b, off, len);
    }

    @Override
    public int readInt() throws IOException {
      return mDelegate.readInt();
    }

    @Override
    public String readLine() throws IOException {
      return mDelegate.readLine();
    }

    @Override
    public long readLong() throws IOException {
      return mDelegate.readLong();
    }

    @Override
    public short readShort() throws IOException {
      return mDelegate.readShort();
    }

    @Override
    public int readUnsignedByte() throws IOException {
      return mDelegate.readUnsignedByte();
    }

    @Override
    public int readUnsignedShort() throws IOException {
      return mDelegate.readUnsignedShort();
    }

    @Override
    public void seek(long offset, Origin origin) throws IOException {
      // Turns the origin into an absolute position: SEEK_SET uses offset as given, SEEK_CUR adds
      // it to the file pointer and SEEK_END adds it to the length. For example, length 100 with
      // SEEK_END and offset -10 gives 90.
      switch (origin) {
        case SEEK_SET:
          setPosition(offset);
          break;
        case SEEK_CUR:
          setPosition(getPosition() + offset);
          break;
        case SEEK_END:
          setPosition(mDelegate.length() + offset);
          break;
        default:
          throw new Panic();
      }
    }
  }

  /**
   * RandomAccess over a memory-mapped region that is larger than the data, so growth within the
   * mapped capacity only moves the limit. closed makes sync fail after close.
   */
  static class MemoryMappedRandomAccessByteBuffer extends RandomAccessByteBuffer {
    private boolean closed;
    private final File file;
    private final FileChannel channel;

    private MemoryMappedRandomAccessByteBuffer(
        File file, FileChannel channel, ByteBufferReallocator reallocator, ByteBuffer buffer) {
      super(reallocator, buffer);
      this.file = file;
      this.channel = channel;
    }

    public static MemoryMappedRandomAccessByteBuffer open(File file, FileChannel.MapMode mode)
        throws IOException {
      // The file is always opened "rw"; mode only picks the MapMode used for every mapping.
      int size = Lang.castInt(file.length());
      RandomAccessFile raf = new RandomAccessFile(file, "rw");
      // A request below the current capacity just lowers the limit on the same buffer. A request
      // at or above it maps a fresh region of newCapacity bytes from offset 0 and carries the
      // position over.
      ByteBufferReallocator reallocator =
          (buffer, newCapacity) -> {
            if (buffer.capacity() > newCapacity) {
              buffer.limit(newCapacity);
              return buffer;
            } else {
              ByteBuffer map = raf.getChannel().map(mode, 0, newCapacity);
              map.position(buffer.position());
              return map;
            }
          };
      if (size > 0) {
        // Maps 1.5 times the current size, at least 8192 bytes, and limits the view to the real
        // data. For example, 10000 bytes map 15000 with limit 10000, while 4000 bytes map
        // max(6000, 8192) = 8192 with limit 4000. A read-write mapping past the end extends the
        // file to the mapped size.
        ByteBuffer byteBuffer = raf.getChannel().map(mode, 0, Math.max(size / 2 + size, 8192));
        byteBuffer.limit(size);
        return new MemoryMappedRandomAccessByteBuffer(file, raf.getChannel(), reallocator, byteBuffer);
      } else {
        // An empty file still gets an 8192-byte mapping with limit 0, so the first writes have
        // room without a new mapping.
        ByteBuffer byteBuffer = raf.getChannel().map(mode, 0, 8192);
        byteBuffer.limit(0);
        return new MemoryMappedRandomAccessByteBuffer(file, raf.getChannel(), reallocator, byteBuffer);
      }
    }

    /**
     * Fails once closed. After the superclass sync, the mapped pages and file metadata are forced
     * to storage only if the changed flag is set; the flag is then cleared, so a second sync with
     * no new writes does nothing more.
     */
    @Override
    public void sync() throws IOException {
      if (closed) {
        throw new IOException("already closed");
      }
      super.sync();
      if (isChanged()) {
        this.channel.force(true);
        setChangedFlag(false);
      }
    }

    /**
     * The file is truncated to the data size before the channel closes, because the mapping may
     * have grown it past the data. This happens on every close, with or without changes.
     */
    @Override
    public void close() throws IOException {
      // Unlike sync, close does not call force; it only clears the changed flag before truncating
      // and closing the channel.
      super.close();
      if (isChanged()) {
        setChangedFlag(false);
      }
      // For example, a 15000-byte mapping that holds 10000 bytes of data leaves a 10000-byte file.
      channel.truncate(getBufferSize());
      channel.close();
      // closed is set only after the channel closes, so if truncate or close throws, the object is
      // not marked closed.
      closed = true;
    }

    /**
     * Only logs when changes are still pending; unlike FileBackedRandomAccessArray it writes
     * nothing.
     */
    @Override
    protected void finalize() throws Throwable {
      try {
        if (isChanged()) {
          LoggerFactory.getLogger(getClass())
              .warn("please close properly, otherwise data loss may occur");
        }
      } finally {
        super.finalize();
      }
    }
  }

  /**
   * RandomAccess that keeps the whole file in a byte array and writes it back only on sync, close
   * or finalize; the file is not held open between those calls.
   */
  static class FileBackedRandomAccessArray extends RandomAccessArray {
    private boolean closed;
    private final File file;

    private FileBackedRandomAccessArray(File file, byte[] buffer, int size) {
      super(buffer, size);
      this.file = file;
    }

    /**
     * Reads the file into an array 1.5 times its size, at least 8192 bytes, so the data can grow
     * in place. For example, 20000 bytes get a 30000-byte array with size 20000. An empty or
     * missing file has length 0, so it starts with 8192 bytes and size 0 and is not opened.
     */
    public static FileBackedRandomAccessArray open(File file) throws IOException {
      int size = Lang.castInt(file.length());
      if (size > 0) {
        byte[] buffer = new byte[Math.max(size / 2 + size, 8192)];
        FileInputStream input = new FileInputStream(file);
        try {
          input.read(buffer, 0, size);
        } finally {
          input.close();
        }
        return new FileBackedRandomAccessArray(file, buffer, size);
      } else {
        return new FileBackedRandomAccessArray(file, new byte[8192], 0);
      }
    }

    /**
     * Fails once closed. When there are changes, the array is written through the temp-and-rename
     * path of writeFile and then fsynced. Only after both succeed is the changed flag cleared, so
     * a failed write leaves it set for the next attempt.
     */
    public void sync() throws IOException {
      if (closed) {
        throw new IOException("already closed");
      }
      super.sync();
      if (isChanged()) {
        writeOut();
        Files.fsync(file);
        setChangedFlag(false);
      }
    }

    /**
     * Pending changes are written before closed is set, because writeOut throws once closed is
     * true.
     */
    public void close() throws IOException {
      super.close();
      if (isChanged()) {
        writeOut();
        setChangedFlag(false);
      }
      closed = true;
    }

    /**
     * Writes only the first getBufferSize bytes, the data without the spare capacity, through
     * writeFile(File, fn), which replaces the file by way of a temporary file in its parent
     * directory.
     */
    private void writeOut() throws IOException {
      if (closed) {
        throw new IOException("already closed");
      }
      writeFile(
          file,
          fos -> {
            fos.write(getBuffer(), 0, getBufferSize());
            return None.NIL;
          });
    }

    /**
     * If changes are still pending at collection, it warns and writes them out. close clears the
     * flag, so after a proper close nothing happens here.
     */
    protected void finalize() throws Throwable {
      try {
        if (isChanged()) {
          LoggerFactory.getLogger(getClass())
              .warn("please close properly, otherwise data loss may occur");
          writeOut();
        }
      } finally {
        super.finalize();
      }
    }
  }

  /**
   * RandomAccess whose operations retry after an InterruptedIOException instead of failing. Each
   * data operation records the file pointer first. On an interrupt the exception is stored, the
   * pointer restored and the call repeated; callers check wasInterrupted or call handleInterrupt
   * to see the stored interrupt.
   */
  private static class UninteruptibleRandomAccessOnRAF implements RandomAccessUninterruptible {

    /**
     * The first interrupt since the last handleInterrupt or setInterrupted(false); later ones are
     * attached to it as suppressed exceptions.
     */
    private InterruptedIOException mException;
    private final RandomAccessFile mDelegate;
    /**
     * The file pointer taken by the last capturePosition call; noteInterrupt seeks back to it.
     */
    private long mPos;

    public UninteruptibleRandomAccessOnRAF(RandomAccessFile mDelegate) {
      this.mDelegate = mDelegate;
    }

    /**
     * Stores or chains the exception, then seeks back to mPos so the retried operation starts
     * where the interrupted one did. For example, a readInt interrupted after two bytes restarts
     * at the same offset and reads all four bytes again.
     */
    private void noteInterrupt(InterruptedIOException e) throws IOException {
      if (this.mException == null) {
        this.mException = e;
      } else {
        this.mException.addSuppressed(e);
      }
      this.mDelegate.seek(mPos);
    }

    private void capturePosition() throws IOException {
      mPos = mDelegate.getFilePointer();
    }

    @Override
    public void truncate(long position) throws IOException {
      try {
        capturePosition();
        mDelegate.getChannel().truncate(position);
      } catch (InterruptedIOException e) {
        noteInterrupt(e);
        // The retry is a recursive call, so each repeated interrupt adds a stack frame until the
        // operation completes.
        truncate(position);
      }
    }

    /**
     * getPosition, setPosition, sync, close, getFD, getFilePointer, length, seek(long) and
     * setLength do not capture first, so on a retry they seek to the position stored by the most
     * recent capturing call.
     */
    @Override
    public long getPosition() throws IOException {
      try {
        return mDelegate.getFilePointer();
      } catch (InterruptedIOException e) {
        noteInterrupt(e);
        return getPosition();
      }
    }

    @Override
    public void setPosition(long position) throws IOException {
      try {
        mDelegate.seek(position);
      } catch (InterruptedIOException e) {
        noteInterrupt(e);
        setPosition(position);
      }
    }

    @Override
    public String readUTF() throws IOException {
      try {
        capturePosition();
        return mDelegate.readUTF();
      } catch (InterruptedIOException e) {
        noteInterrupt(e);
        return readUTF();
      }
    }

    @Override
    public void sync() throws IOException {
      try {
        mDelegate.getFD().sync();
      } catch (InterruptedIOException e) {
        noteInterrupt(e);
        sync();
      }
    }

    public void close() throws IOException {
      try {
        mDelegate.close();
      } catch (InterruptedIOException e) {
        noteInterrupt(e);
        close();
      }
    }

    public FileChannel getChannel() {
      return mDelegate.getChannel();
    }

    public FileDescriptor getFD() throws IOException {
      try {
        return mDelegate.getFD();
      } catch (InterruptedIOException e) {
        noteInterrupt(e);
        return getFD();
      }
    }

    public long getFilePointer() throws IOException {
      try {
        return mDelegate.getFilePointer();
      } catch (InterruptedIOException e) {
        noteInterrupt(e);
        return getFilePointer();
      }
    }

    public long length() throws IOException {
      try {
        return mDelegate.length();
      } catch (InterruptedIOException e) {
        noteInterrupt(e);
        return length();
      }
    }

    public int read() throws IOException {
      try {
        capturePosition();
        return mDelegate.read();
      } catch (InterruptedIOException e) {
        noteInterrupt(e);
        return read();
      }
    }

    public int read(byte[] b) throws IOException {
      try {
        capturePosition();
        return mDelegate.read(b);
      } catch (InterruptedIOException e) {
        noteInterrupt(e);
        return read(b);
      }
    }

    public int read(byte[] b, int off, int len) throws IOException {
      try {
        capturePosition();
        return mDelegate.read(b, off, len);
      } catch (InterruptedIOException e) {
        noteInterrupt(e);
        return read(b, off, len);
      }
    }

    public void seek(long pos) throws IOException {
      try {
        mDelegate.seek(pos);
      } catch (InterruptedIOException e) {
        noteInterrupt(e);
        seek(pos);
      }
    }

    public void setLength(long newLength) throws IOException {
      try {
        mDelegate.setLength(newLength);
      } catch (InterruptedIOException e) {
        noteInterrupt(e);
        setLength(newLength);
      }
    }

    @Override
    public int skipBytes(int n) throws IOException {
      try {
        capturePosition();
        return mDelegate.skipBytes(n);
      } catch (InterruptedIOException e) {
        noteInterrupt(e);
        return skipBytes(n);
      }
    }

    @Override
    public void write(byte[] b) throws IOException {
      try {
        capturePosition();
        mDelegate.write(b);
      } catch (InterruptedIOException e) {
        noteInterrupt(e);
        write(b);
      }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      try {
        capturePosition();
        mDelegate.write(b, off, len);
      } catch (InterruptedIOException e) {
        noteInterrupt(e);
        write(b, off, len);
      }
    }

    @Override
    public void write(int b) throws IOException {
      try {
        capturePosition();
        mDelegate.write(b);
      } catch (InterruptedIOException e) {
        noteInterrupt(e);
        write(b);
      }
    }

    @Override
    public void writeBoolean(boolean v) throws IOException {
      try {
        capturePosition();
        mDelegate.writeBoolean(v);
      } catch (InterruptedIOException e) {
        noteInterrupt(e);
        writeBoolean(v);
      }
    }

    @Override
    public void writeByte(int v) throws IOException {
      try {
        capturePosition();
        mDelegate.writeByte(v);
      } catch (InterruptedIOException e) {
        noteInterrupt(e);
        writeByte(v);
      }
    }

    @Override
    public void writeBytes(String s) throws IOException {
      try {
        capturePosition();
        mDelegate.writeBytes(s);
      } catch (InterruptedIOException e) {
        noteInterrupt(e);
        writeBytes(s);
      }
    }

    @Override
    public void writeChar(int v) throws IOException {
      try {
        capturePosition();
        mDelegate.writeChar(v);
      } catch (InterruptedIOException e) {
        noteInterrupt(e);
        writeChar(v);
      }
    }

    @Override
    public void writeChars(String s) throws IOException {
      try {
        capturePosition();
        mDelegate.writeChars(s);
      } catch (InterruptedIOException e) {
        noteInterrupt(e);
        writeChars(s);
      }
    }

    @Override
    public void writeDouble(double v) throws IOException {
      try {
        capturePosition();
        mDelegate.writeDouble(v);
      } catch (InterruptedIOException e) {
        noteInterrupt(e);
        writeDouble(v);
      }
    }

    @Override
    public void writeFloat(float v) throws IOException {
      try {
        capturePosition();
        mDelegate.writeFloat(v);
      } catch (InterruptedIOException e) {
        noteInterrupt(e);
        writeFloat(v);
      }
    }

    @Override
    public void writeInt(int v) throws IOException {
      try {
        capturePosition();
        mDelegate.writeInt(v);
      } catch (InterruptedIOException e) {
        noteInterrupt(e);
        writeInt(v);
      }
    }

    @Override
    public void writeLong(long v) throws IOException {
      try {
        capturePosition();
        mDelegate.writeLong(v);
      } catch (InterruptedIOException e) {
        noteInterrupt(e);
        writeLong(v);
      }
    }

    @Override
    public void writeShort(int v) throws IOException {
      try {
        capturePosition();
        mDelegate.writeShort(v);
      } catch (InterruptedIOException e) {
        noteInterrupt(e);
        writeShort(v);
      }
    }

    @Override
    public void writeUTF(String s) throws IOException {
      try {
        capturePosition();
        mDelegate.writeUTF(s);
      } catch (InterruptedIOException e) {
        noteInterrupt(e);
        writeUTF(s);
      }
    }

    @Override
    public boolean readBoolean() throws IOException {
      try {
        capturePosition();
        return mDelegate.readBoolean();
      } catch (InterruptedIOException e) {
        noteInterrupt(e);
        return readBoolean();
      }
    }

    @Override
    public byte readByte() throws IOException {
      try {
        capturePosition();
        return mDelegate.readByte();
      } catch (InterruptedIOException e) {
        noteInterrupt(e);
        return readByte();
      }
    }

    @Override
    public char readChar() throws IOException {
      try {
        capturePosition();
        return mDelegate.readChar();
      } catch (InterruptedIOException e) {
        noteInterrupt(e);
        return readChar();
      }
    }

    @Override
    public double readDouble() throws IOException {
      try {
        capturePosition();
        return mDelegate.readDouble();
      } catch (InterruptedIOException e) {
        noteInterrupt(e);
        return readDouble();
      }
    }

    @Override
    public float readFloat() throws IOException {
      try {
        capturePosition();
        return mDelegate.readFloat();
      } catch (InterruptedIOException e) {
        noteInterrupt(e);
        return readFloat();
      }
    }

    @Override
    public void readFully(byte[] b) throws IOException {
      try {
        capturePosition();
        mDelegate.readFully(b);
      } catch (InterruptedIOException e) {
        noteInterrupt(e);
        readFully(b);
      }
    }

    @Override
    public void readFully(byte[] b, int off, int len) throws IOException {
      try {
        capturePosition();
        mDelegate.readFully(b, off, len);
      } catch (InterruptedIOException e) {
        noteInterrupt(e);
        readFully(b, off, len);
      }
    }

    @Override
    public int readInt() throws IOException {
      try {
        capturePosition();
        return mDelegate.readInt();
      } catch (InterruptedIOException e) {
        noteInterrupt(e);
        return readInt();
      }
    }

    @Override
    public String readLine() throws IOException {
      try {
        capturePosition();
        return mDelegate.readLine();
      } catch (InterruptedIOException e) {
        noteInterrupt(e);
        return readLine();
      }
    }

    @Override
    public long readLong() throws IOException {
      try {
        capturePosition();
        return mDelegate.readLong();
      } catch (InterruptedIOException e) {
        noteInterrupt(e);
        return readLong();
      }
    }

    @Override
    public short readShort() throws IOException {
      try {
        capturePosition();
        return mDelegate.readShort();
      } catch (InterruptedIOException e) {
        noteInterrupt(e);
        return readShort();
      }
    }

    @Override
    public int readUnsignedByte() throws IOException {
      try {
        capturePosition();
        return mDelegate.readUnsignedByte();
      } catch (InterruptedIOException e) {
        noteInterrupt(e);
        return readUnsignedByte();
      }
    }

    @Override
    public int readUnsignedShort() throws IOException {
      try {
        capturePosition();
        return mDelegate.readUnsignedShort();
      } catch (InterruptedIOException e) {
        noteInterrupt(e);
        return readUnsignedShort();
      }
    }

    @Override
    public void seek(long offset, Origin origin) throws IOException {
      try {
        // setPosition and getPosition have their own retry; an interrupt thrown directly by
        // mDelegate.length() lands in the outer catch and reruns the whole seek.
        capturePosition();
        switch (origin) {
          case SEEK_SET:
            setPosition(offset);
            break;
          case SEEK_CUR:
            setPosition(getPosition() + offset);
            break;
          case SEEK_END:
            setPosition(mDelegate.length() + offset);
            break;
          default:
            throw new Panic();
        }
      } catch (InterruptedIOException e) {
        noteInterrupt(e);
        seek(offset, origin);
      }
    }

    /**
     * True once an interrupt has been stored, until handleInterrupt or setInterrupted(false)
     * clears it.
     */
    @Override
    public boolean wasInterrupted() {
      return mException != null;
    }

    /**
     * Clears the stored interrupt before throwing it, so each stored interrupt is thrown at most
     * once; with none stored, the method returns normally.
     */
    @Override
    public void handleInterrupt() throws InterruptedException, InterruptedIOException {
      InterruptedIOException e = this.mException;
      this.mException = null;
      if (e != null) {
        throw e;
      }
    }

    /**
     * true stores a fresh exception and replaces any stored one along with its suppressed list;
     * false discards it.
     */
    @Override
    public void setInterrupted(boolean interrupted) {
      if (interrupted) {
        this.mException = new InterruptedIOException();
      } else {
        this.mException = null;
      }
    }
  }

  /**
   * InputStream whose array reads block until the requested count is read and throw EOFException
   * if the stream ends first; the other calls pass straight to the delegate.
   */
  public static class DrainingInputStream extends InputStream {

    private final InputStream mDelegate;

    public DrainingInputStream(InputStream mDelegate) {
      this.mDelegate = mDelegate;
    }

    public int available() throws IOException {
      return mDelegate.available();
    }

    public void close() throws IOException {
      mDelegate.close();
    }

    public void mark(int readlimit) {
      mDelegate.mark(readlimit);
    }

    public boolean markSupported() {
      return mDelegate.markSupported();
    }

    public int read() throws IOException {
      return mDelegate.read();
    }

    /**
     * Goes through the three-argument read so it gets the full-read behaviour.
     */
    public int read(byte[] b) throws IOException {
      return read(b, 0, b.length);
    }

    /**
     * Always returns len, never a short count or -1. For example, len 10 with the delegate
     * returning 4 and then 6 gives 10, while 4 followed by -1 throws EOFException with the 4 bytes
     * already in b.
     */
    public int read(byte[] b, int off, int len) throws IOException {
      readFully(mDelegate, b, off, len);
      return len;
    }

    private static void readFully(InputStream input, byte[] b, int off, int len)
        throws IOException {
      // A negative len is rejected up front; len 0 skips the loop and reads nothing.
      if (len < 0) {
        throw new IndexOutOfBoundsException();
      }
      for (int n = 0; n < len; ) {
        int count = input.read(b, off + n, len - n);
        if (count < 0) {
          throw new EOFException();
        }
        n += count;
      }
    }

    public void reset() throws IOException {
      mDelegate.reset();
    }

    public long skip(long n) throws IOException {
      return mDelegate.skip(n);
    }
  }

  /**
   * InputStream that forwards to a delegate and counts the bytes consumed by reads and skips.
   */
  public static class DelegatedInputStream extends InputStream {
    private final InputStream mDelegate;
    /**
     * Running count of bytes read or skipped; setReadBytes can reset or preset it, for example to
     * 0 before reading one record.
     */
    private long mReadBytes;

    public DelegatedInputStream(InputStream delegate) {
      mDelegate = delegate;
    }

    @Override
    public int available() throws IOException {
      return mDelegate.available();
    }

    @Override
    public void close() throws IOException {
      mDelegate.close();
    }

    @Override
    public void mark(int readlimit) {
      mDelegate.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
      return mDelegate.markSupported();
    }

    @Override
    public int read() throws IOException {
      int b = mDelegate.read();
      // -1 at end of stream is not counted.
      if (b >= 0) {
        mReadBytes++;
      }
      return b;
    }

    @Override
    public int read(byte[] b) throws IOException {
      int read = mDelegate.read(b);
      // Only positive results are added, so -1 at end of stream and a result of 0 leave the count
      // unchanged.
      if (read > 0) {
        mReadBytes += read;
      }
      return read;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      int read = mDelegate.read(b, off, len);
      if (read > 0) {
        mReadBytes += read;
      }
      return read;
    }

    /**
     * Moves the delegate back to its mark but leaves mReadBytes unchanged.
     */
    @Override
    public void reset() throws IOException {
      mDelegate.reset();
    }

    @Override
    public long skip(long n) throws IOException {
      // Skipped bytes count as consumed, by the amount the delegate reports.
      long skip = mDelegate.skip(n);
      mReadBytes += skip;
      return skip;
    }

    public long getReadBytes() {
      return mReadBytes;
    }

    public void setReadBytes(long value) {
      mReadBytes = value;
    }
  }

  /**
   * OutputStream that forwards to a delegate and counts the bytes written.
   */
  public static class DelegatedOutputStream extends OutputStream {
    private final OutputStream mDelegate;
    private long mWrittenBytes;

    public DelegatedOutputStream(OutputStream delegate) {
      mDelegate = delegate;
    }

    @Override
    public void close() throws IOException {
      mDelegate.close();
    }

    @Override
    public void flush() throws IOException {
      mDelegate.flush();
    }

    @Override
    public void write(byte[] b) throws IOException {
      mDelegate.write(b);
      // The count rises only after the delegate write returns, so a write that throws adds
      // nothing.
      mWrittenBytes += b.length;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      mDelegate.write(b, off, len);
      mWrittenBytes += len;
    }

    @Override
    public void write(int b) throws IOException {
      mDelegate.write(b);
      mWrittenBytes++;
    }

    public long getWrittenBytes() {
      return mWrittenBytes;
    }

    public void setWrittenBytes(long value) {
      mWrittenBytes = value;
    }
  }

  /**
   * OutputStream that discards everything and only counts bytes; the inherited write(byte[]) calls
   * write(b, 0, len), so it is counted too.
   */
  public static class NullOutputStream extends OutputStream {

    private long mWrittenBytes;

    public NullOutputStream() {
      super();
    }

    @Override
    public void write(int b) {
      mWrittenBytes++;
    }

    @Override
    public void write(byte[] b, int off, int len) {
      mWrittenBytes += len;
    }

    public long getWrittenBytes() {
      return mWrittenBytes;
    }
  }

  /**
   * Mode string for each open mode. RWU uses "rw", while openRandomAccessFile handles RWA and RWMP
   * without using their strings.
   */
  public enum OpenMode {
    R("r"),
    RW("rw"),
    RWU("rw"),
    RWS("rws"),
    RWD("rwd"),
    RWA("rwa"),
    RWMP("rwmp");

    private final String mMode;

    OpenMode(String mode) {
      mMode = mode;
    }
  }

  /**
   * OutputStream that writes through to a delegate and feeds the same bytes into a MessageDigest.
   * Writes are allowed until finish computes the digest once; after that the hash can be read, and
   * further writes fail until reset.
   */
  public static class HashingOutputStream extends OutputStream {

    private final MessageDigest mDigest;
    private final OutputStream mDelegate;
    private byte[] mHashBytes;
    private String mHashString;
    /**
     * Bytes digested since construction or the last reset.
     */
    private long mHashedBytes;
    private boolean mFinished;

    public HashingOutputStream(String algorithm, OutputStream delegate)
        throws NoSuchAlgorithmException {
      mDelegate = delegate;
      mDigest = MessageDigest.getInstance(algorithm);
    }

    /**
     * Closes the delegate but does not finish the hash.
     */
    @Override
    public void close() throws IOException {
      mDelegate.close();
    }

    @Override
    public void flush() throws IOException {
      mDelegate.flush();
    }

    @Override
    public void write(byte[] b) throws IOException {
      if (mFinished) {
        throw new IOException("already finished");
      }
      // The delegate is written before the digest is updated, so if the delegate throws, neither
      // the digest nor the count includes that data.
      mDelegate.write(b);
      mDigest.update(b);
      mHashedBytes += b.length;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      if (mFinished) {
        throw new IOException("already finished");
      }
      mDelegate.write(b, off, len);
      mDigest.update(b, off, len);
      mHashedBytes += len;
    }

    @Override
    public void write(int b) throws IOException {
      if (mFinished) {
        throw new IOException("already finished");
      }
      mDelegate.write(b);
      // Only the low eight bits of b are digested, the same byte that OutputStream.write(int)
      // writes.
      mDigest.update((byte) b);
      mHashedBytes++;
    }

    /**
     * MessageDigest.digest also resets the digest, so finish may run only once per reset; a second
     * call panics.
     */
    public void finish() {
      if (mFinished) {
        throw new Panic("already finished");
      }
      mHashBytes = mDigest.digest();
      mHashString = HashingOutputStream.getHashSumFromDigest(mHashBytes);
      mFinished = true;
    }

    /**
     * Puts the stream back in the writing state for a new hash; the delegate is not touched and
     * stays open.
     */
    public void reset() {
      mFinished = false;
      mHashBytes = null;
      mHashString = null;
      mHashedBytes = 0;
      mDigest.reset();
    }

    public byte[] getHashBytes() {
      if (!mFinished) {
        throw new Panic("not yet finished");
      }
      // Returns a copy so callers cannot alter the stored hash; getHashBytesInternal hands out the
      // stored array itself.
      return Arrays.copyOf(mHashBytes, mHashBytes.length);
    }

    protected byte[] getHashBytesInternal() {
      return mHashBytes;
    }

    protected MessageDigest getDigest() {
      return mDigest;
    }

    public long getHashedBytes() {
      return mHashedBytes;
    }

    public String getHashString() {
      if (!mFinished) {
        throw new Panic("not yet finished");
      }
      return mHashString;
    }

    /**
     * Lowercase hex, two characters per byte: 0xff & b turns a negative byte into 0 to 255, and a
     * single digit gets a leading zero. For example, byte 0x0A gives "a", padded to "0a", and byte
     * -1 gives "ff".
     */
    private static String getHashSumFromDigest(byte[] digestBytes) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < digestBytes.length; i++) {
        String hex = Integer.toHexString(0xff & digestBytes[i]);
        if (hex.length() == 1) {
          sb.append('0');
        }
        sb.append(hex);
      }
      return sb.toString();
    }
  }
}
