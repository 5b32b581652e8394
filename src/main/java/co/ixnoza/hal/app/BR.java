/*
 * Holds a single public int constant, _all, fixed at zero.
 */
package co.ixnoza.hal.app;

public class BR {
  public static final int _all = 0;
}
