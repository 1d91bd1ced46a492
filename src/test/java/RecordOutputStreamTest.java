/*
 * Checks RecordOutputStream in two modes. Wrapping a plain stream, writes pass through big-endian
 * and close reaches the stream. Writing a keyed record to a numbered record store, storing a key
 * again replaces its record. Failures in both modes are expected to surface as IOException.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

public class RecordOutputStreamTest {
  @BeforeClass
  public static void start() throws Exception {
    BrowserTest.start();
  }

  @Test
  public void writesToTheStream() throws Exception {
    final boolean[] closed = {false};
    ByteArrayOutputStream bytes = new ByteArrayOutputStream() {
      public void close() {
        closed[0] = true;
      }
    };
    RecordOutputStream out = RecordOutputStream.forStream(bytes);
    out.writeByte(1);
    out.writeShort(0x0203);
    out.writeInt(0x04050607);
    out.writeLong(0x08090A0B0C0D0E0FL);
    out.write(0x10);
    out.write(new byte[] {0x11});
    out.write(new byte[] {0, 0x12, 0}, 1, 1);
    out.close();
    // Big-endian, as DataOutput writes: writeShort(0x0203) yields 2 then 3, and so on, giving 1 to
    // 18 in order.
    assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18}, bytes.toByteArray());
    assertTrue(closed[0]);

    RecordOutputStream failing = RecordOutputStream.forStream(new OutputStream() {
      public void write(int b) throws IOException {
        throw new IOException("full");
      }
    });
    try {
      failing.write(new byte[1], 0, 1);
      // Reached only if write lets the failure pass silently.
      throw new AssertionError("no exception");
    } catch (Exception e) {
      assertTrue(e instanceof IOException);
    }
  }

  // Writes one int as record 3 under key
  static void store(String key, int value) {
    RecordOutputStream out = RecordOutputStream.forRecord(3, key);
    out.writeInt(value);
    out.close();
  }

  static void assertRecord(RecordStore rs, int id, String key, int value) throws Exception {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
    // Expected layout: the key 3/<key> as writeUTF writes it, then the int, and nothing after.
    assertEquals(TextRenderer.recordKey(3, key), in.readUTF());
    assertEquals(value, in.readInt());
    assertEquals(0, in.available());
  }

  @Test
  public void storesOneRecordAKey() throws Exception {
    // The in-memory store starts empty, so the first record gets id 1.
    store("a", 7);
    RecordStore rs = RecordStore.openRecordStore(TextRenderer.storeName(3), false);
    assertEquals(1, rs.getNumRecords());
    assertRecord(rs, 1, "a", 7);
    rs.closeRecordStore();
    // Storing a again rewrites record 1 instead of adding one; b is new and gets id 2.
    store("a", 8);
    store("b", 9);
    rs = RecordStore.openRecordStore(TextRenderer.storeName(3), false);
    assertEquals(2, rs.getNumRecords());
    assertRecord(rs, 1, "a", 8);
    assertRecord(rs, 2, "b", 9);
    rs.closeRecordStore();

    // A key longer than writeUTF takes fails to store, and close says so
    RecordOutputStream tooLong = RecordOutputStream.forRecord(3, new String(new char[70000]));
    try {
      tooLong.close();
      throw new AssertionError("no exception");
    } catch (Exception e) {
      assertTrue(e instanceof IOException);
    }
  }
}
