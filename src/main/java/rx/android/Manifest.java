/*
 * Holds one permission name string in a nested permission class.
 */
package rx.android;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.ea.gp.pets.permission.C2D_MESSAGE";
  }
}
