/*
 * Fixed-point numbers here are plain longs scaled by 2^24, so every public routine expects and
 * returns scaled values except toFixed's argument and fromFixed's result. multiply and divide take
 * a shortcut when an operand has no fraction; otherwise they work on magnitudes and shift both
 * down until the intermediate fits in 63 bits. The trigonometry rests on two polynomials, one in
 * sinDegrees and one in asinFixed, with baseValue set once in the static block. atanFixed is built
 * on asinFixed, computeMetric turns a GeoPoint into an angle, and offsetPoint uses that angle to
 * step from one point toward another.
 */
package net.obranor.geo;

// Fixed-point arithmetic with 24 fraction bits.
public class FixedMath {
  // Pi in fixed point.
  public static long baseValue;
  /**
   * Number of decimal digits parseFixed keeps after the point.
   */
  private static int precision = 8;
  private static int fractionBits = 24;
  /**
   * Selects the 24 fraction bits of a value.
   */
  private static long fractionMask = 0x00FFFFFF;
  /**
   * 10 to the power of precision, which turns the 8 kept digits into a fraction.
   */
  private static long scaleFactor = 100000000L;
  /**
   * Zero, so the coefficient shifts below leave the coefficients unchanged.
   */
  private static long shiftBase = 0;
  /**
   * The value 1.0, equal to 2^24.
   */
  private static long one = 0x01000000;
  private static long constantValue = 52707178L;

  static {
    baseValue = constantValue;
  }

  public static long abs(long val) {
    return val < 0 ? -val : val;
  }

  public static GeoPoint subtract(GeoPoint a, GeoPoint b) {
    GeoPoint result = new GeoPoint();
    result.latitude  = a.latitude  - b.latitude;
    result.longitude = a.longitude - b.longitude;
    return result;
  }

  public static long add(long x, long y) {
    return x + y;
  }

  /**
   * Works on |value| and restores the sign at the end, because arcsine is odd. The result is
   * baseValue / 2 minus sqrt(1 - x) times the polynomial.
   */
  public static long asinFixed(long value) {
    if (abs(value) > one)
      throw new ArithmeticException("Bad Input");
    boolean negative = value < 0;
    value = abs(value);
    // Polynomial approximation of the arcsine
    long series = (145103 >> shiftBase);
    series = multiply(series, value);
    series = (series - (599880 >> shiftBase));
    series = multiply(series, value);
    series = (series + (1420468 >> shiftBase));
    series = multiply(series, value);
    series = (series - (3592413 >> shiftBase));
    series = multiply(series, value);
    series = (series + (26353447 >> shiftBase));
    long correction = baseValue / 2;
    correction = correction - multiply(sqrt(one - value), series);
    return negative ? (-correction) : (correction);
  }

  public static long atanFixed(long val) {
    // v / sqrt(1 + v*v) always lies within [-1, 1], so asinFixed never throws here.
    return asinFixed(divide(val, sqrt(one + multiply(val, val))));
  }

  /**
   * Replaces a zero latitude in the caller's point with 0.01. Mode 1 returns radians. Mode 2
   * returns degrees from 0 to 360, picked by quadrant: for example, a result of -30 in quadrant 4
   * becomes 330. Any other mode returns degrees as atanFixed gives them.
   */
  public static long computeMetric(GeoPoint point, int mode) {
    if (point.latitude == toFixed(0))
      point.latitude = parseFixed("0.01");
    long arg = atanFixed(divide(point.longitude, point.latitude));
    if (mode == 1)
      return arg;
    if (mode == 2) {
      long deviation = toDegrees(arg);
      switch (quadrant(point)) {
        default:
          // Reached when longitude is 0: the result is 180 for a negative latitude and 0
          // otherwise.
          return point.latitude < toFixed(0) ? toFixed(180) : 0;
        case 1:
          return deviation;
        case 2:
        case 3:
          return deviation + toFixed(180);
        case 4:
          return toFixed(360) + deviation;
      }
    }
    return toDegrees(arg);
  }

  // Angle in radians.
  public static long cosDegrees(long angle) {
    return sinDegrees(baseValue / 2 - angle);
  }

  /**
   * Example: 3.0 / 1.5 shifts 3 * 2^48 down by 1.5 * 2^24, giving 2 * 2^24, which is 2.0. Each
   * halving in the loop drops one low bit of both operands, and the final shift puts the result
   * back at 24 fraction bits.
   */
  public static long divide(long x, long y) {
    boolean sign = false;
    int frac = fractionBits;
    if (y == one) return x;
    if ((y & fractionMask) == 0)
      return x / (y >> frac);
    if ((x < 0 && y > 0) || (x > 0 && y < 0))
      sign = true;
    if (x < 0) x = -x;
    if (y < 0) y = -y;
    while (max(x, y) >= (1L << (63 - frac))) {
      x >>= 1; y >>= 1;
      frac--;
    }
    long r = (x << frac) / y;
    r = r << (fractionBits - frac);
    return sign ? (-r) : (r);
  }

  /**
   * Returns the point magnitude away from a in the direction of b. Zero components of the
   * difference become 0.01, so computeMetric never divides by zero. The angle from mode 2 is in
   * degrees and is converted back to radians before cosine and sine.
   */
  public static GeoPoint offsetPoint(GeoPoint a, GeoPoint b, long magnitude) {
    GeoPoint delta = subtract(b, a);
    if (delta.longitude == toFixed(0))
      delta.longitude = parseFixed("0.01");
    if (delta.latitude == toFixed(0))
      delta.latitude = parseFixed("0.01");
    long angle = toRadians(computeMetric(delta, 2));
    GeoPoint result = new GeoPoint();
    result.latitude = multiply(cosDegrees(angle), magnitude) + a.latitude;
    result.longitude = multiply(sinDegrees(angle), magnitude) + a.longitude;
    return result;
  }

  /**
   * Returns 0 when either coordinate is exactly zero.
   */
  private static int quadrant(GeoPoint point) {
    if (point.latitude > toFixed(0) && point.longitude > toFixed(0))
      return 1;
    if (point.latitude < toFixed(0) && point.longitude > toFixed(0))
      return 2;
    if (point.latitude < toFixed(0) && point.longitude < toFixed(0))
      return 3;
    if (point.latitude > toFixed(0) && point.longitude < toFixed(0))
      return 4;
    return 0;
  }

  public static long max(long first, long second) {
    return first >= second ? first : second;
  }

  /**
   * Splits each operand into integer and fraction parts and sums the four partial products.
   * Example: 1.5 * 2.5 = 2 + 0.25 + 0.5 + 1 = 3.75. The integer-by-integer term is shifted up last
   * so it does not overflow before the fraction terms are added.
   */
  public static long multiply(long x, long y) {
    boolean sign = false;
    int frac = fractionBits;
    long mask = fractionMask;
    if ((x & mask) == 0)
      return (x >> frac) * y;
    if ((y & mask) == 0)
      return x * (y >> frac);
    if ((x < 0 && y > 0) || (x > 0 && y < 0))
      sign = true;
    if (x < 0) x = -x;
    if (y < 0) y = -y;
    while (max(x, y) >= (1L << (63 - frac))) {
      x >>= 1; y >>= 1;
      mask >>= 1;
      frac--;
    }
    long r = (x >> frac) * (y >> frac);
    r = r << frac;
    r = r + (((x & mask) * (y & mask)) >> frac);
    r = r + (((x & (~mask)) * (y & mask)) >> frac);
    r = r + (((x & mask) * (y & (~mask))) >> frac);
    r = r << (fractionBits - frac);
    if (r < 0) r = 0;
    return sign ? (-r) : (r);
  }

  /**
   * Adds half a unit in the ndp-th decimal place (0.5 when ndp is 0), away from zero. The caller
   * drops the fraction afterwards, as fromFixed does.
   */
  public static long roundTo(long x, int ndp) {
    long place = 10;
    for (int i = 0; i < ndp; i++)
      place *= 10;
    long increment = divide(toFixed(5), toFixed(place));
    if (x < 0) increment = -increment;
    return x + increment;
  }

  // Angle in radians.
  public static long sinDegrees(long argument) {
    // Converts radians to degrees and reduces them modulo 360; a negative remainder is then moved
    // into 0 to 360.
    argument = multiply(argument, divide(toFixed(180), baseValue))
          % toFixed(360);
    if (argument < 0) argument = toFixed(360) + argument;
    // Folds the angle into [-90, 90] using sin(a) = sin(180 - a); for example, 200 degrees becomes
    // -20.
    if (argument >= toFixed(90) && argument < toFixed(270)) {
      argument = toFixed(180) - argument;
    } else if (argument >= toFixed(270) && argument < toFixed(360)) {
      argument = -(toFixed(360) - argument);
    }
    // Scales degrees so that 90 degrees becomes 1.0, which is the input range the odd polynomial
    // below expects.
    argument /= 90;
    long s = multiply(argument, argument);
    long r = (-73190 >> shiftBase);
    r = multiply(r, s);
    r = (r + (1333581 >> shiftBase));
    r = multiply(r, s);
    r = (r - (10836755 >> shiftBase));
    r = multiply(r, s);
    r = (r + (26353564 >> shiftBase));
    r = multiply(r, argument);
    return r;
  }

  public static long sqrt(long x) {
    return sqrtIterate(x, fractionBits);
  }

  /**
   * Heron's iteration, run d times from a first guess of (val + 1) / 2. Example: for 4.0 the
   * guesses go 2.5, then 2.05, and settle at 2.0.
   */
  public static long sqrtIterate(long val, int d) {
    if (val < 0) throw new ArithmeticException("Bad Input");
    if (val == 0) return 0;
    long guess = (val + one) >> 1;
    for (int i = 0; i < d; i++)
      guess = (guess + divide(val, guess)) >> 1;
    if (guess < 0)
      throw new ArithmeticException("Overflow");
    return guess;
  }

  public static long difference(long x, long y) {
    return x - y;
  }

  public static long toDegrees(long v) {
    return divide(multiply(v, toFixed(180)), baseValue);
  }

  /**
   * Example: "2.5" pads its digits to "50000000". The increment, the shift and the division by
   * 10^8 give 8388608, which is 0.5, and that is added to 2 << 24. With no decimal point the
   * digits are "-1", which becomes 0 after the increment, so the fraction is zero. For "-.5" the
   * point directly follows the sign, so the integer part is 0.
   */
  public static long parseFixed(String num) {
    long val = 0;
    boolean neg = false;
    long val2;
    long dp = 0;
    if (num.charAt(0) == '-') neg = true;
    String dpd = "-1";
    dp = num.indexOf('.');
    int len = num.length();
    if (dp >= 0) {
      dpd = num.substring((int) dp + 1, len);
      while (dpd.length() < precision)
        dpd = dpd + "0";
      if (dpd.length() > precision)
        dpd = dpd.substring(0, precision);
    } else dp = len;
    val = 0;
    if ((neg ? 1 : 0) == dp)
      val = 0;
    else
      val = Long.parseLong(num.substring(neg == true ? 1 : 0, (int) dp));
    val2 = Long.parseLong(dpd);
    val2++;
    val <<= fractionBits;
    val2 <<= fractionBits;
    val2 /= scaleFactor;
    val = val + val2;
    return neg == true ? (-val) : (val);
  }

  public static long toFixed(long val) {
    return val << fractionBits;
  }

  /**
   * Rounds the magnitude half away from zero, then restores the sign; for example, -2.5 becomes
   * -3.
   */
  public static long fromFixed(long x) {
    return x < 0 ? -(roundTo(-x, 0) >> fractionBits) : roundTo(x, 0) >> fractionBits;
  }

  public static long toRadians(long val) {
    return divide(multiply(val, baseValue), toFixed(180));
  }
}
