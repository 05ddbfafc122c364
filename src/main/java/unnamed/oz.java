package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;

/** File and stream text helpers. */
public final class oz {
  private oz() {}

  /** Reads a whole file as UTF-8 text. */
  public static String v(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), a4.a);
  }

  /** Writes s to out in the charset cs. */
  public static void G(OutputStream out, String s, Charset cs) throws IOException {
    out.write(s.getBytes(cs));
  }
}
