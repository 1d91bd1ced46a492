/*
 * Exposes the stream's own buffer, so stored bytes need no copy first.
 */
import java.io.ByteArrayOutputStream;

/**
 * A byte array output stream that hands out its own array: the first size() bytes count.
 */
public final class ByteBuffer extends ByteArrayOutputStream {
  public final byte[] getBytes() {
    return this.buf;
  }
}
