package unnamed;

/** A lazy value: the factory runs once, on the first a(), whichever thread asks first. */
public final class iy implements jl {
  private final n0 factory;
  private volatile Object value;
  private volatile boolean built;

  public iy(n0 factory) {
    this.factory = factory;
  }

  @Override
  public Object a() {
    if (!built) {
      synchronized (this) {
        if (!built) {
          value = factory.a();
          built = true;
        }
      }
    }
    return value;
  }
}
