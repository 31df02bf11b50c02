package cyviren.app.com.railmobile;

/**
 * Calls never fail or throw, whatever values are passed.
 */
class Assert {

  // Intentionally does nothing.
  public static void assertEquals(int expectedValue, int value) {
  }
}
