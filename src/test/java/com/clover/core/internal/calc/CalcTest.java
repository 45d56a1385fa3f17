/*
 * Checks Calc against hand-worked orders built from small stubs of its order, line item and tax
 * rate interfaces. The stubs return null for whatever a test leaves unset, so Validator's defaults
 * apply: quantity one, a 100 percent split, and no modification or discount. The tests cover sales
 * tax shared across rate buckets after an order discount, VAT taken out of prices, flat taxes on
 * split items, refunded and exchanged items, clamping of a payment and price validation.
 */
package com.clover.core.internal.calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CalcTest {
  static class Rate implements Calc.TaxRate {
    final Decimal rate;
    final Price flat;

    /**
     * percent is a whole percent, so 8 means 8 percent; flat is null for a rate with no flat
     * amount.
     */
    Rate(long percent, Price flat) {
      this.rate = new Decimal(percent);
      this.flat = flat;
    }

    public String getId() { return null; }
    public String getName() { return null; }
    public Decimal getRate() { return rate; }
    public Long getRateAsLong() { return null; }
    public String getTaxType() { return null; }
    public Price getFlatTaxAmount() { return flat; }
  }

  static class Item implements Calc.LineItem {
    Price price;
    Decimal quantity, split;
    Price modification, amountDiscount;
    Collection<Decimal> percentDiscounts;
    boolean refunded, exchanged, allowNegative;
    List<Calc.TaxRate> rates;

    /**
     * The item is taxed under each rate given; with none, it is untaxed.
     */
    Item(long cents, Calc.TaxRate... rates) {
      this.price = new Price(cents);
      this.rates = Arrays.asList(rates);
    }

    public boolean isRefunded() { return refunded; }
    public boolean isExchanged() { return exchanged; }
    public boolean allowNegativePrice() { return allowNegative; }
    public Price getPrice() { return price; }
    public Decimal getUnitQuantity() { return quantity; }
    public Price getModification() { return modification; }
    public Price getAmountDiscount() { return amountDiscount; }
    public Collection<Decimal> getPercentDiscounts() { return percentDiscounts; }
    public Decimal getSplitPercent() { return split; }
    public Collection<Calc.TaxRate> getTaxRates() { return rates; }
  }

  static class Order implements Calc.Order {
    List<Item> items;
    boolean vat;
    Price amountDiscount;
    Decimal serviceCharge;

    Order(Item... items) {
      this.items = Arrays.asList(items);
    }

    public Price getAmountDiscount() { return amountDiscount; }
    public Price getComboDiscount() { return null; }
    public Collection<Decimal> getPercentDiscounts() { return null; }
    public boolean isVat() { return vat; }
    public Price getTip() { return null; }
    public Collection<? extends Calc.LineItem> getLineItems() { return items; }
    public Decimal getPercentServiceCharge() { return serviceCharge; }
    public boolean isTaxRemoved() { return false; }
  }

  static final Rate EIGHT = new Rate(8, null), FIVE = new Rate(5, null);

  /** Two whole items at 10.00 with a 1.00 modification and 10% off, half of a 5.00 split, a 3.00 item with 0.50 off */
  static Order salesTaxOrder() {
    Item a = new Item(1000, EIGHT);
    a.quantity = new Decimal(2);
    a.modification = new Price(100);
    a.percentDiscounts = Arrays.asList(new Decimal(10));
    Item b = new Item(500, FIVE);
    b.split = new Decimal(50);
    Item c = new Item(300, EIGHT, FIVE);
    c.amountDiscount = new Price(50);
    Order order = new Order(a, b, c);
    order.amountDiscount = new Price(200);
    order.serviceCharge = new Decimal(10);
    return order;
  }

  /**
   * Keys by the rate instance, since Rate keeps Object's identity equality, so tests look up the
   * very constants they built.
   */
  static Map<Calc.TaxRate, Calc.TaxSummary> byRate(List<Calc.TaxSummary> summaries) {
    Map<Calc.TaxRate, Calc.TaxSummary> map = new HashMap<Calc.TaxRate, Calc.TaxSummary>();
    for (Calc.TaxSummary s : summaries)
      map.put(s.taxRate, s);
    return map;
  }

  static void assertSummary(String gross, String net, String tax, Calc.TaxSummary s) {
    // Comparing the three values as one list shows all of them in a single failure message.
    assertEquals(Arrays.asList(new Price(gross), new Price(net), new Price(tax)), Arrays.asList(s.gross, s.net, s.tax));
  }

  @Test
  public void salesTaxOrderTotals() {
    Calc calc = new Calc(salesTaxOrder());
    // 18.90 + 2.50 + 2.50, less 2.00 off the order: each bucket keeps 21.90 / 23.90 of its lines
    assertEquals(new Price(2390), calc.getLineSubtotal());
    assertEquals(new Price(2190), calc.getDiscountedSubtotal());
    Map<Calc.TaxRate, Calc.TaxSummary> taxes = byRate(calc.getTaxSummaries());
    // Eight percent covers 18.90 and 2.50: 21.40 * 21.90 / 23.90 = 19.61 net, taxed 1.57, gross
    // 21.18. Five percent covers 2.50 and 2.50: 5.00 gives 4.58 net, taxed 0.23, gross 4.81.
    assertSummary("21.18", "19.61", "1.57", taxes.get(EIGHT));
    assertSummary("4.81", "4.58", "0.23", taxes.get(FIVE));
    assertEquals(new Price(180), calc.getTax());
    // Ten percent of the 21.90 discounted subtotal.
    assertEquals(new Price(219), calc.getServiceCharge());
    // 21.90 subtotal + 1.80 tax + 2.19 service charge.
    assertEquals(new Price(2589), calc.getTotal());
    assertEquals("25.89", calc.getTotal().toString());
  }

  @Test
  public void vatIsTakenOutOfPrices() {
    Rate twenty = new Rate(20, null), ten = new Rate(10, null);
    Order order = new Order(new Item(1200, twenty), new Item(1100, ten));
    order.vat = true;
    Calc calc = new Calc(order);
    Map<Calc.TaxRate, Calc.TaxSummary> taxes = byRate(calc.getTaxSummaries());
    // 12.00 / 1.20 = 10.00 net and 11.00 / 1.10 = 10.00 net; the total stays 23.00, the sum of the
    // prices.
    assertSummary("12.00", "10.00", "2.00", taxes.get(twenty));
    assertSummary("11.00", "10.00", "1.00", taxes.get(ten));
    assertEquals(new Price(2300), calc.getTotal());

    // an item under two VAT rates: 13.00 / 1.30 net, each rate taxing that net
    order = new Order(new Item(1300, twenty, ten));
    order.vat = true;
    calc = new Calc(order);
    taxes = byRate(calc.getTaxSummaries());
    assertSummary("13.00", "10.00", "2.00", taxes.get(twenty));
    assertSummary("13.00", "10.00", "1.00", taxes.get(ten));
    assertEquals(new Price(300), calc.getTax());
  }

  @Test
  public void flatTaxCountsSplitItemsByTheirShare() {
    // a flat rate gives its percent as zero, or as null
    Rate nullPercent = new Rate(0, new Price(50)) {
      public Decimal getRate() { return null; }
    };
    // Both variants must give the same figures, so a null percent is treated like a zero one.
    for (Rate flat : Arrays.asList(new Rate(0, new Price(50)), nullPercent)) {
      Item half = new Item(400, flat);
      half.split = new Decimal(50);
      Calc calc = new Calc(new Order(new Item(400, flat), half));
      // The whole item gives 0.50 and the half share gives 0.50 * 50% = 0.25; the total is 4.00 +
      // 2.00 + 0.75.
      assertEquals(new Price(75), calc.getTax());
      assertEquals(new Price(675), calc.getTotal());
    }
  }

  @Test
  public void refundedAndExchangedItems() {
    Item refunded = new Item(1000), exchanged = new Item(700);
    refunded.refunded = true;
    exchanged.exchanged = true;
    Calc calc = new Calc(new Order(refunded, new Item(500), exchanged));
    // The refunded 10.00 and exchanged 7.00 items drop out. Before refunds, only the refunded one
    // comes back: 5.00 + 10.00.
    assertEquals(new Price(500), calc.getLineSubtotal());
    assertEquals(new Price(1500), calc.getLineSubtotalBeforeRefunds());
    assertEquals(new Price(1500), calc.getTotalBeforeRefunds());
  }

  @Test
  public void paymentDetailsClampThePayment() {
    final List<String> warnings = new ArrayList<String>();
    Calc calc = new Calc(salesTaxOrder(), warnings::add);

    // A negative payment clamps to nothing paid, so every share is zero.
    Calc.PaymentDetails none = calc.getPaymentDetails(new Price(-500));
    assertEquals(Price.ZERO, none.serviceCharge);
    assertSummary("0", "0", "0", byRate(none.taxSummaries).get(EIGHT));

    Calc.PaymentDetails all = calc.getPaymentDetails(new Price(10000));
    assertEquals(new Price(219), all.serviceCharge);
    assertSummary("21.18", "19.61", "1.57", byRate(all.taxSummaries).get(EIGHT));
    // The two clamped payments, negative and over the total, leave two warnings in the logger
    // passed to Calc.
    assertEquals(2, warnings.size());

    // 12.95 is about half of the 25.89 total, so the service charge and the eight percent bucket
    // come to about half of their full figures; net here is gross less tax, 10.59 - 0.79.
    Calc.PaymentDetails part = calc.getPaymentDetails(new Price(1295));
    assertEquals(new Price(110), part.serviceCharge);
    assertSummary("10.59", "9.80", "0.79", byRate(part.taxSummaries).get(EIGHT));
  }

  @Test
  public void validatorRejectsItemsWithoutAValidPrice() {
    Item noPrice = new Item(0);
    noPrice.price = null;
    assertThrows(IllegalArgumentException.class, () -> new Calc(new Order(noPrice)).getLineSubtotal());

    Item negative = new Item(-300);
    // A negative price is rejected unless the item allows it; once allowed, it passes through as
    // the subtotal.
    assertThrows(IllegalArgumentException.class, () -> new Calc(new Order(negative)).getLineSubtotal());
    negative.allowNegative = true;
    assertEquals(new Price(-300), new Calc(new Order(negative)).getLineSubtotal());
  }
}
