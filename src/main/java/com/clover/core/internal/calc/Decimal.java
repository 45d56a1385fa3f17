package com.clover.core.internal.calc;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * An immutable decimal number: a double value kept rounded to a number of decimal places.
 * Results take the larger scale of their operands; divide(Decimal) takes seven places.
 */
public class Decimal implements Comparable<Decimal> {
  public static final Decimal ZERO = new Decimal(0);
  public static final Decimal ONE = new Decimal(1);
  public static final Decimal HUNDRED = new Decimal(100);

  protected final double value;
  protected final int scale;

  /** A whole number */
  public Decimal(long whole) {
    this(whole, 0);
  }

  /** unscaled / 10^scale, so (150, 2) is 1.50 */
  public Decimal(long unscaled, int scale) {
    this.value = BigDecimal.valueOf(unscaled, scale).doubleValue();
    this.scale = scale;
  }

  /** Keeps as many places as the string gives */
  public Decimal(String s) {
    BigDecimal d = new BigDecimal(s);
    this.value = d.doubleValue();
    // A negative BigDecimal scale, as in "1E+3" with scale -3, is kept as 0.
    this.scale = Math.max(d.scale(), 0);
  }

  /** Rounds half up to scale places */
  public Decimal(double dbl, int scale) {
    this.value = round(dbl, scale, RoundingMode.HALF_UP);
    this.scale = scale;
  }

  /** Rounds half up to newScale places */
  public Decimal(Decimal dval, int newScale) {
    this(dval.value, newScale);
  }

  private static double round(double dbl, int scale, RoundingMode mode) {
    // valueOf goes through the shortest decimal form of the double, so 1.235 rounds to 1.24
    return BigDecimal.valueOf(dbl).setScale(scale, mode).doubleValue();
  }

  public Decimal add(Decimal v) {
    // The double sum is rounded back to the larger scale, so 0.1 + 0.2 at one place gives 0.3.
    return new Decimal(value + v.value, Math.max(scale, v.scale));
  }

  public Decimal multiply(Decimal v) {
    return new Decimal(value * v.value, Math.max(scale, v.scale));
  }

  public Decimal multiply(BigDecimal v) {
    return new Decimal(value * v.doubleValue(), Math.max(scale, v.scale()));
  }

  public Decimal multiply(long n) {
    return new Decimal(value * n, scale);
  }

  public Decimal multiply(Decimal v, int newScale, RoundingMode mode) {
    return new Decimal(round(value * v.value, newScale, mode), newScale);
  }

  public Decimal divide(Decimal v) {
    return divide(v, Calc.CALC_PRECISION_SCALE, RoundingMode.HALF_UP);
  }

  public Decimal divide(Decimal v, int newScale, RoundingMode mode) {
    // A zero divisor gives an infinite or NaN double, and BigDecimal.valueOf then throws
    // NumberFormatException while rounding.
    return new Decimal(round(value / v.value, newScale, mode), newScale);
  }

  public Decimal setScale(int newScale, RoundingMode mode) {
    return new Decimal(round(value, newScale, mode), newScale);
  }

  public long longValue() {
    // Truncates toward zero, so -1.7 gives -1.
    return (long) value;
  }

  @Override
  public int compareTo(Decimal other) {
    // Adding 0.0 turns -0.0 into 0.0, so the two compare equal, as they are under equals.
    return Double.compare(value + 0.0, other.value + 0.0);
  }

  /** Equal by numeric value, whatever the scales */
  @Override
  public boolean equals(Object o) {
    return o instanceof Decimal && value == ((Decimal) o).value;
  }

  @Override
  public int hashCode() {
    // Adding 0.0 here too makes -0.0 and 0.0, which equals treats as the same, hash alike.
    return Double.hashCode(value + 0.0);
  }

  @Override
  public String toString() {
    // Pads to the kept scale, so 1.5 at scale 2 prints "1.50".
    return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).toPlainString();
  }
}
