package one.ixp.gifshare;

/**
 * Holds the custom permission name as a compile-time constant.
 */
public final class Manifest {
  public static final class permission {
    /**
     * Permission for receiving registration and messages
     */
    public static final String C2D_MESSAGE = "one.ixp.gifshare.permission.C2D_MESSAGE";
  }
}
