/*
 * Reads characters from a byte stream, choosing the encoding from an optional leading byte order
 * mark. The first read or close calls initReader, which reads up to four bytes and picks UTF-32,
 * UTF-8 or UTF-16 from a recognised mark. It pushes back the bytes after the mark and wraps the
 * stream in an InputStreamReader. Without a mark, all bytes go back and the platform default
 * charset is used, since defaultCharset is null.
 */
package callenia.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

public class UnicodeReader extends Reader {

  PushbackInputStream input;
  InputStreamReader reader = null;
  String defaultCharset;

  public UnicodeReader(InputStream inputStream)
  {
    // A pushback capacity of 4 fits the longest mark that initReader checks.
    this.input = new PushbackInputStream(inputStream, 4);
    this.defaultCharset = null;
  }

  protected void initReader() throws IOException {
    if(reader == null) {

      String encoding;
      byte bom[] = new byte[4];
      int unread, n = input.read(bom, 0, bom.length);

      // UTF-32 marks are tested before UTF-16 ones because the little-endian UTF-32 mark begins
      // with the little-endian UTF-16 mark.
      if( (bom[0] == 0x00) && (bom[1] == 0x00) &&
          (bom[2] == (byte) 0xFE) && (bom[3] == (byte) 0xFF) ) {
        encoding = "UTF-32BE";
        unread = n - 4;
      } else if( (bom[0] == (byte) 0xFF) && (bom[1] == (byte) 0xFE) &&
                 (bom[2] == 0x00) && (bom[3] == 0x00) ) {
        encoding = "UTF-32LE";
        unread = n - 4;
      } else if( (bom[0] == (byte) 0xEF) && (bom[1] == (byte) 0xBB) &&
                 (bom[2] == (byte) 0xBF) ) {
        encoding = "UTF-8";
        unread = n - 3;
      } else if( (bom[0] == (byte) 0xFE) && (bom[1] == (byte) 0xFF) ) {
        encoding = "UTF-16BE";
        unread = n - 2;
      } else if( (bom[0] == (byte) 0xFF) && (bom[1] == (byte) 0xFE) ) {
        encoding = "UTF-16LE";
        unread = n - 2;
      } else {
        // Unicode BOM mark not found, unread all bytes
        encoding = defaultCharset;
        unread = n;
      }

      // For example, a UTF-8 mark with 4 bytes read leaves unread at 1, so only bom[3] is pushed
      // back.
      if(unread > 0) {
        input.unread(bom, (n - unread), unread);
      }

      if(encoding == null) {
        reader = new InputStreamReader(input);
      } else {
        reader = new InputStreamReader(input, encoding);
      }
    }
  }

  @Override
  public void close() throws IOException {
    initReader();
    reader.close();
  }

  @Override
  public int read(char[] cbuf, int off, int len) throws IOException {
    initReader();
    return reader.read(cbuf, off, len);
  }

}
