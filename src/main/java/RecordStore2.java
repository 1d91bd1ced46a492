/*
 * Declares the operations of a record store: size, version, flags and counts, per-name length,
 * timestamp and byte access, string values by key, char hashing, indexed names, reader and writer
 * streams, and opening and saving records as TextRenderer objects.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface RecordStore2 {
  int getSize();
  int getVersion();
  int getFlags();
  int getCount();
  int lengthOf(String name);
  long timestampOf(String name);
  int[] getIndexes();
  /**
   * hashChars takes a slice given by offset and length, while hashChar takes a single char.
   */
  int hashChars(char[] chars, int offset, int length);
  int hashChar(char c);
  int getLastIndex();
  int getRevision();
  void close() throws IOException;
  void putString(String key, String value);
  DataOutputStream openWriter();
  DataInputStream openReader();
  String getString(String key);
  long getTimestamp();
  TextRenderer openRecord(String name, boolean create, int mode);
  boolean hasKey(String key);
  long sizeOf(String name);
  byte[] getBytes(String name);
  int putBytes(byte[] data, String name);
  boolean containsKey(String key);
  boolean isLocked(String name);
  void flushAll();
  String resolveName(TextRenderer r, String file);
  String nameAt(int i);
  int indexOfName(String key);
  String getCurrentName();
  void reset();
  void writeBytes(byte[] bytes);
  void saveRecord(TextRenderer r);
  void writeRange(byte[] bytes, int offset, int count);
  int read(byte[] buffer, int offset, int count);
}
