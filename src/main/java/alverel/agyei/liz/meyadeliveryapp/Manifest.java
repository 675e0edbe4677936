/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package alverel.agyei.liz.meyadeliveryapp;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.example.meyadeliveryapp.permission.C2D_MESSAGE";
  }
}
