package unnamed;

import java.util.Collections;
import java.util.List;

/** The empty list. */
public final class eb {
  private eb() {}

  public static final List<String> c = Collections.emptyList();
}
