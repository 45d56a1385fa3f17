package com.clover.core.internal.calc;

import java.util.Collection;
import java.util.Collections;

/**
 * Reads the order's data for Calc, coercing the nulls that the Order and LineItem interfaces
 * allow, and throwing IllegalArgumentException on data that Calc cannot work with.
 */
final class Validator {
  private final Calc.Order order;
  private final Calc.Logger log;

  Validator(Calc.Order order, Calc.Logger log) {
    this.order = order;
    this.log = log;
  }

  private IllegalArgumentException invalid(String msg) {
    // Every rejection is logged as a warning before the exception reaches the caller.
    log.warn(msg);
    // The exception is returned, not thrown, so callers write throw invalid(...) and the compiler
    // sees the branch end.
    return new IllegalArgumentException(msg);
  }

  private static <T> T orDefault(T value, T fallback) {
    return value == null ? fallback : value;
  }

  /** Throws when the item has no price, or a negative one that it does not allow */
  Price getPrice(Calc.LineItem li) {
    Price price = li.getPrice();
    if (price == null) {
      throw invalid("line item has no price");
    }
    // A zero price always passes. A negative one passes only when the item allows it.
    if (price.isLessThan(Price.ZERO) && !li.allowNegativePrice()) {
      throw invalid("line item has a negative price: " + price);
    }
    return price;
  }

  Decimal getUnitQuantity(Calc.LineItem li) {
    // A null quantity counts as one unit.
    return orDefault(li.getUnitQuantity(), Decimal.ONE);
  }

  Decimal getSplitPercent(Calc.LineItem li) {
    // A null split means the whole item, 100 percent.
    return orDefault(li.getSplitPercent(), Decimal.HUNDRED);
  }

  Price getModification(Calc.LineItem li) {
    return orDefault(li.getModification(), Price.ZERO);
  }

  Price getLineAmountDiscount(Calc.LineItem li) {
    return orDefault(li.getAmountDiscount(), Price.ZERO);
  }

  Collection<Decimal> getLinePercentDiscounts(Calc.LineItem li) {
    // A null collection becomes an empty list, which cannot be added to.
    return orDefault(li.getPercentDiscounts(), Collections.<Decimal>emptyList());
  }

  Price getOrderAmountDiscount() {
    return orDefault(order.getAmountDiscount(), Price.ZERO);
  }

  Price getComboDiscount() {
    return orDefault(order.getComboDiscount(), Price.ZERO);
  }

  Collection<Decimal> getOrderPercentDiscounts() {
    return orDefault(order.getPercentDiscounts(), Collections.<Decimal>emptyList());
  }

  Decimal getPercentServiceCharge() {
    return orDefault(order.getPercentServiceCharge(), Decimal.ZERO);
  }
}
