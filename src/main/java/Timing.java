/**
 * 16.16 fixed point arithmetic on longs.
 */
public final class Timing {
  private static final int SHIFT = 16;

  private Timing() {
  }

  public static long toFixed(long value) {
    return value << SHIFT;
  }

  public static long toInt(long fixed) {
    return fixed >> SHIFT;
  }

  /**
   * The raw product has 32 fraction bits; the shift returns it to 16.
   */
  public static long mul(long a, long b) {
    return (a * b) >> SHIFT;
  }

  /**
   * Shifting the dividend first keeps 16 fraction bits in the quotient.
   */
  public static long div(long a, long b) {
    return (a << SHIFT) / b;
  }
}
