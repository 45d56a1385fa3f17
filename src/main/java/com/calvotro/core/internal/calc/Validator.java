package com.calvotro.core.internal.calc;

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
    log.warn(msg);
    return new IllegalArgumentException(msg);
  }

  private static Price zeroIfNull(Price p) {
    return p == null ? Price.ZERO : p;
  }

  private static Collection<Decimal> emptyIfNull(Collection<Decimal> c) {
    return c == null ? Collections.<Decimal>emptyList() : c;
  }

  /** Throws when the item has no price, or a negative one that it does not allow */
  Price getPrice(Calc.LineItem li) {
    Price price = li.getPrice();
    if (price == null) {
      throw invalid("line item has no price");
    }
    if (price.isLessThan(Price.ZERO) && !li.allowNegativePrice()) {
      throw invalid("line item has a negative price: " + price);
    }
    return price;
  }

  Decimal getUnitQuantity(Calc.LineItem li) {
    return li.getUnitQuantity() == null ? Decimal.ONE : li.getUnitQuantity();
  }

  Decimal getSplitPercent(Calc.LineItem li) {
    return li.getSplitPercent() == null ? Decimal.HUNDRED : li.getSplitPercent();
  }

  Price getModification(Calc.LineItem li) {
    return zeroIfNull(li.getModification());
  }

  Price getLineAmountDiscount(Calc.LineItem li) {
    return zeroIfNull(li.getAmountDiscount());
  }

  Collection<Decimal> getLinePercentDiscounts(Calc.LineItem li) {
    return emptyIfNull(li.getPercentDiscounts());
  }

  Price getOrderAmountDiscount() {
    return zeroIfNull(order.getAmountDiscount());
  }

  Price getComboDiscount() {
    return zeroIfNull(order.getComboDiscount());
  }

  Collection<Decimal> getOrderPercentDiscounts() {
    return emptyIfNull(order.getPercentDiscounts());
  }

  Decimal getPercentServiceCharge() {
    return order.getPercentServiceCharge() == null ? Decimal.ZERO : order.getPercentServiceCharge();
  }
}
