/*
 * Collects bytes through a DataOutputStream, either over a caller's stream (forStream) or over an
 * in-memory ByteBuffer (forRecord). Typed writes delegate to it and rethrow any failure unchecked
 * through sneakyThrow. close writes the buffer's bytes to TextRenderer.storage under a store name
 * and key derived from the record index, then releases every field.
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class RecordOutputStream extends OutputStream {
  private ByteBuffer buffer;
  private DataOutputStream out;
  private String key;
  private int record;

  public static RecordOutputStream forStream(OutputStream os) {
    RecordOutputStream res = new RecordOutputStream();
    res.buffer = new ByteBuffer();
    res.out = new DataOutputStream(os);
    return res;
  }

  public static RecordOutputStream forRecord(int recordIndex, String key) {
    RecordOutputStream res = new RecordOutputStream();
    res.buffer = new ByteBuffer();
    res.out = new DataOutputStream(res.buffer);
    res.key = key;
    res.record = recordIndex;
    return res;
  }

  private RecordOutputStream() {
  }

  public final void write(int b) throws IOException {
    this.out.write(b);
  }

  /**
   * Declares no IOException, yet such failures still escape unchanged through sneakyThrow.
   */
  public final void write(byte[] buffer, int offset, int len) {
    try {
      this.out.write(buffer, offset, len);
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  public final void write(byte[] b) throws IOException {
    this.out.write(b);
  }

  public final void writeByte(int v) {
    try {
      this.out.writeByte(v);
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  public final void writeShort(int v) {
    try {
      this.out.writeShort(v);
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  public final void writeInt(int v) {
    try {
      this.out.writeInt(v);
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  public final void writeLong(long v) {
    try {
      this.out.writeLong(v);
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  public final void flush() throws IOException {
    this.out.flush();
  }

  public final void close() {
    try {
      String rsName = TextRenderer.storeName(this.record);
      this.key = TextRenderer.recordKey(this.record, this.key);
      TextRenderer.storage.write(rsName, this.key, this.buffer.getBytes(), 0, this.buffer.size());
    } catch (Throwable e) {
      // Every failure propagates, I/O ones unchecked through sneakyThrow
      throw sneakyThrow(e);
    } finally {
      // Runs on success and failure alike, so the stream is closed and the fields are released
      // either way.
      TextRenderer.closeQuietly(this.out);
      this.out = null;
      this.buffer = null;
      this.key = null;
      this.record = 0;
    }
  }

  // Rethrows any throwable without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased, so the original throwable is thrown as is; the RuntimeException
    // return type only lets callers write throw sneakyThrow(e).
    throw (T) thrown;
  }
}
