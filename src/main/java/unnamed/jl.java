package unnamed;

/** A value that is built when first asked for. */
public interface jl {
  Object a();
}
