package com.clover.core.internal.calc;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Price class
 * This class is occasionally used purely to divide something up into a percentage or portion.  It does not
 * follow the usual rules of decimal places and currency rounding.
 */
public final class Price extends Decimal {
  public static final Decimal HUNDRED = new Decimal(100);
  public static final Price ZERO = new Price(0);

  /**
   * Fixed point version of divide with default precision
   * @param dividend
   * @param divisor
   * @return
   */
  public static Price divideFixedScale(Price dividend, Decimal divisor) {
    return dividend.divide(divisor, Calc.CALC_PRECISION_SCALE, RoundingMode.HALF_UP);
  }

  public Price(long cents) {
    super(cents, 2);
  }

  public Price(String amountString) {
    super(amountString);
  }

  public Price(double dbl, int scale) {
    super(dbl, scale);
  }

  public Price(Price pval, int scale) {
    super(pval, scale);
  }

  public Price(Decimal dval, int newScale) {
    super(dval, newScale);
  }

  public long getCents() {
    // Converts to cents by multiplying by 100 with HALF_UP at scale 0. 1.235 becomes 124.
    return this.multiply(HUNDRED, 0, RoundingMode.HALF_UP).longValue();
  }

  @Override
  public Price multiply(Decimal v) {
    // The product is computed on the double value, so its binary precision limits the result. The
    // scale taken is the larger of the two.
    return new Price(this.value * v.value, Math.max(this.scale, v.scale));
  }
  @Override
  public Price multiply(BigDecimal v) {
    return new Price(this.value * v.doubleValue(), Math.max(this.scale, v.scale()));
  }
  @Override
  public Price divide(Decimal v, int scale, RoundingMode mode) {
    // Only HALF_UP is supported. Any other mode throws instead of being silently ignored.
    if (mode != RoundingMode.HALF_UP) {
      throw new IllegalArgumentException();
    }
    return new Price(this.value / v.value, scale);
  }
  @Override
  public Price divide(Decimal n) {
    // Plain divide always uses the seven-place scale, not the scale of either operand.
    return divideFixedScale(this, n);
  }
  /** Adds the given amount rounded to whole cents */
  public Price add(Price p) {
    // Only the argument is rounded to cents. The receiver's fractional cents are kept.
    Price b = round(p);
    return addFractionalCents(b);
  }
  public Price addFractionalCents(Price p) {
    // Adds without rounding. Use this to keep fractional cents.
    return new Price(value + p.value, Math.max(scale, p.scale));
  }
  /** Subtracts the given amount rounded to whole cents */
  public Price subtract(Price p) {
    Price b = round(p);
    return subtractFractionalCents(b);
  }
  public Price subtractFractionalCents(Price p) {
    return new Price(value - p.value, Math.max(scale, p.scale));
  }
  @Override
  public Price setScale(int newScale, RoundingMode newRoundingMode) {
    if (newRoundingMode != RoundingMode.HALF_UP) {
      throw new IllegalArgumentException("RoundingMode.HALF_UP is the only accepted rounding mode");
    }
    if (scale != newScale) {
      return new Price(this, newScale);
    } else {
      // Returns the same instance when the scale already matches.
      return this;
    }
  }
  public boolean isLessThan(Price other) {
    return this.compareTo(other) < 0;
  }
  public boolean isGreaterThan(Price other) {
    return this.compareTo(other) > 0;
  }

  /**
   * Price (after multiplying/dividing by a percentage) should be rounded to two
   * decimal places
   */
  public Price round() {
    return setScale(2, RoundingMode.HALF_UP);
  }

  public static Price round(Price p) {
    return p.round();
  }
}
