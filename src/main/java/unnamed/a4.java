package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Charsets. */
public final class a4 {
  private a4() {}

  public static final Charset a = StandardCharsets.UTF_8;
}
