package co.ixnoza.hal;

public final class R {
  private R() {
  }
}
