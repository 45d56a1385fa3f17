package com.clover.core.internal.calc;

import com.clover.core.internal.Lists;
import com.clover.core.internal.Maps;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Calculates subtotals, discounts, taxes, service charges and totals for an order.
 */

public final class Calc {
  public static final Decimal HUNDRED = new Decimal(100);

  /**
   * This default precision is sufficient for all operations: multiplying 2 d.p. by a percentage rate of
   * 3 d.p. (accurate to the hundredths of a percent), then dividing by 100 to get a percentage gives 7
   * significant figures.
   */
  public static final int CALC_PRECISION_SCALE = 7;

  /**
   * Fixed point version of divide with default precision
   * @param dividend
   * @param divisor
   * @return
   */
  public static Decimal divideFixedScale(Decimal dividend, Decimal divisor) {
    // Rounds half up to seven decimal places, so 1 / 3 becomes 0.3333333, not an exact quotient.
    return dividend.divide(divisor, CALC_PRECISION_SCALE, RoundingMode.HALF_UP);
  }

  // Throws an exception if the order contains invalid data
  private final Validator validator;

  /**
   * Interface for logging
   */
  public static interface Logger {
    void warn(String msg);
  }

  /**
   * Used when no logger is given, so warn() can be called without a null check. Messages are
   * dropped.
   */
  private class NoLog implements Logger {
    public void warn(String msg) {
    }
  }

  private final Order order;
  private final Logger log;

  /**
   * Client code needs to implement this interface to pass data into the Calc class
   */
  public static interface Order {

    // Note: in java price and decimal are immutable objects so we don't need to
    // worry
    // about defensive copies:

    Price getAmountDiscount(); // Will be null coerced to zero

    Price getComboDiscount(); // Will be null coerced to zero

    Collection<Decimal> getPercentDiscounts();

    boolean isVat();

    Price getTip(); // Will be null coerced to zero

    Collection<? extends LineItem> getLineItems();

    Decimal getPercentServiceCharge();

    /**
     * @return whether tax is currently removed from the order
     */
    public boolean isTaxRemoved();
  }

  /**
   * Client code needs to implement this interface to pass data into the Calc
   * class
   */
  public static interface LineItem {
    boolean isRefunded();

    boolean isExchanged();

    boolean allowNegativePrice();

    Price getPrice();

    Decimal getUnitQuantity(); // (eg, 2.75 units - can be null => 1.0)

    Price getModification(); // Will be null coerced to zero

    Price getAmountDiscount(); // Will be null coerced to zero

    Collection<Decimal> getPercentDiscounts();

    Decimal getSplitPercent(); // (eg, 50 for split bill - can be null => 100.0)

    Collection<TaxRate> getTaxRates();
  }

  /**
   * Client code needs to implement this interface to pass data into the Calc
   * class
   */
  public static interface TaxRate {
    public String getId();
    public String getName();
    public Decimal getRate(); // Can be null = 0 if using flat tax
    public Long getRateAsLong();
    public String getTaxType();
    public Price getFlatTaxAmount();
  }


  /**
   * Has no logger, so any warnings during calculation are dropped.
   */
  public Calc(Order order) {
    this(order, null);
  }

  public Calc(Order order, Logger log) {
    // Fails at construction, so later calls never meet a null order.
    if (order == null) {
      throw new NullPointerException("order cannot be null");
    }
    if (log == null) {
      log = new NoLog();
    }
    this.order = order;
    this.log = log;
    // All reads of order data that may be null go through the validator, which coerces nulls or
    // throws on invalid data.
    this.validator = new Validator(order, log);
  }

  /**
   * Price times quantity times split fraction, rounded to cents. Example: 3.00 x 2.5 units x (50 /
   * 100) = 3.75.
   */
  public Price getExtendedPrice(LineItem li) {
    Price p = validator.getPrice(li);

    // Find the quantity we need to multiply the price by
    Decimal unitQty = validator.getUnitQuantity(li);

    // Work out any split percent
    // The calculations then proceed as if the item were a set of LineItems, one for each part of the split
    Decimal split = divideFixedScale(validator.getSplitPercent(li), HUNDRED);

    // Rounds only once, after both multiplies, so a fractional quantity is not rounded to cents
    // before the split is applied.
    return p.multiply(unitQty).multiply(split).round();
  }

  /**
   * Return the base price for a line item (and additional payment units if
   * unitQuantity > 1) including modifications
   */
  public Price getPriceWithModifications(LineItem li) {
      return getPrice(li, true, false);
  }

  /**
   * Return the base price for a line item (and additional payment units if
   * unitQuantity > 1) including modifications and discounts
   */
  public Price getPriceWithModificationsAndDiscounts(LineItem li) {
    return getPrice(li, true, true);
  }

  /**
   * Modifications and the line amount discount are scaled by the split in the same way as the base
   * price. Percent discounts apply to the price after modifications.
   */
  private Price getPrice(LineItem li, boolean withModifications, boolean withDiscounts) {
    Price p = getExtendedPrice(li);

    // A negative extended price skips modifications and discounts.
    if (p.isLessThan(Price.ZERO)) {
      return p;
    }

    // Finally adjust for the split
    // The calculations then proceed as if the item is a set of LineItems, one for each part of the split
    Decimal split = divideFixedScale(validator.getSplitPercent(li), HUNDRED);
    // Add any modifications (multiplying by the split)
    if (withModifications) {
      // A 1.00 modification on an item split at 50% adds 0.50.
      Price modification = validator.getModification(li).multiply(split).round();
      p = p.add(modification);
    }


    // Add the discounts that apply to the whole line item

    Price lineDiscount = Price.ZERO;
    if (withDiscounts) {
      lineDiscount = validator.getLineAmountDiscount(li).multiply(split).round();
      for (Decimal percentDiscount : validator.getLinePercentDiscounts(li)) {
        percentDiscount = divideFixedScale(percentDiscount, HUNDRED);

        // Each percent discount is taken from the price including modifications, not from what is
        // left after the other discounts. With 10% and 20%, 10.00 loses 1.00 + 2.00 = 3.00, not
        // 1.00 + 1.80.
        Price discountPrice = p.multiply(percentDiscount).round();

        lineDiscount = lineDiscount.add(discountPrice);
      }

      // A line discount never takes the line below zero. When it would, the line is worth exactly
      // zero.
      if (lineDiscount.isGreaterThan(p)) {
        p = Price.ZERO;
        return p;
      }
    }
    // When withDiscounts is false, lineDiscount stays zero, so this subtract leaves the price
    // unchanged.
    p = p.subtract(lineDiscount);

    return p;
  }


  /**
   * Return the sub-total including modifications and discounts.  Includes refunds and exchanges.
   */
  public Price getLineSubtotalBeforeRefunds() {
    return getLineSubtotal(true);
  }

  /**
   * Return the sub-total including modifications and discounts.  Does not include refunds or exchanges.
   */
  public Price getLineSubtotal() {
    return getLineSubtotal(false);
  }

  private Price getLineSubtotal(boolean includeRefundedLineItems) {
    // The combo discount is taken off once for the whole order, not per line item.
    Price subTotal = getLineSubtotal(order.getLineItems(), includeRefundedLineItems);
    // Subtract combo discounts from the line item subtotal
    return subTotal.subtract(validator.getComboDiscount());
  }

  /**
   * Return the sub-total for the given line items including modifications and discounts.  Includes refunds and exchanges.
   */
  public Price getLineSubtotalBeforeRefunds(Collection<? extends LineItem> lineItems) {
    return getLineSubtotal(lineItems, true);
  }

  /**
   * Return the sub-total for the given line items including modifications and discounts.  Does not include refunds or exchanges.
   */
  public Price getLineSubtotal(Collection<? extends LineItem> lineItems) {
    return getLineSubtotal(lineItems, false);
  }

  /**
   * @param includeRefundedLineItems whether or not to include refunded line items in the subtotal (exchanged line items are always excluded)
   */
  private Price getLineSubtotal(Collection<? extends LineItem> lineItems, boolean includeRefundedLineItems) {
    Price lineSubtotal;
    if (lineItems == null) {
      lineSubtotal = Price.ZERO;
    } else {
      lineSubtotal = Price.ZERO;
      for (LineItem li : lineItems) {
        // Exchanged items are always excluded. Refunded items are counted only when the flag is
        // set.
        if (isNotRefundedOrExchanged(li, includeRefundedLineItems)) {
          lineSubtotal = lineSubtotal.add(getPriceWithModificationsAndDiscounts(li));
        }
      }
    }
    return lineSubtotal;
  }

  /**
   * Return the sub-total for the given line items including modifications but not discounts
   */
  public Price getLineSubtotalWithoutDiscounts(Collection<? extends LineItem> lineItems) {
    return getLineSubtotalWithoutDiscounts(lineItems, false);
  }

  /**
   * @param includeRefundedLineItems whether or not to include refunded line items in the subtotal (exchanged line items are always excluded)
   */
  private Price getLineSubtotalWithoutDiscounts(Collection<? extends LineItem> lineItems, boolean includeRefundedLineItems) {
    Price lineSubtotal;
    if (lineItems == null) {
      lineSubtotal = Price.ZERO;
    } else {
      lineSubtotal = Price.ZERO;
      for (LineItem li : lineItems) {
        if (isNotRefundedOrExchanged(li, includeRefundedLineItems)) {
          lineSubtotal = lineSubtotal.add(getPriceWithModifications(li));
        }
      }
    }
    return lineSubtotal;
  }

  /**
   * Returns the discount applied to an order as a proportion (discounted_total / sub_total),
   * e.g. 0.8291 => 17.09% discount. This is then used to allocate the discount applied to each
   * tax rate bucket.
   */
  private Decimal getDiscountMultiplier(boolean includeRefundedLineItems) {
    Decimal discountMultiplier;
    Price lineSubtotal = getLineSubtotal(order.getLineItems(), includeRefundedLineItems);
    // An empty or non-positive subtotal gives a multiplier of 1, so no order discount applies and
    // no division by zero can happen.
    if (lineSubtotal.compareTo(Decimal.ZERO) <= 0) {
      discountMultiplier = Decimal.ONE;
    } else {
      // The discount on the order...
      Price orderDiscount = validator.getOrderAmountDiscount().add(validator.getComboDiscount());

      // if we are calculating partial payment with refunds, we need to proportionally remove refunds from discount
      Price lineSubtotalBeforeRefunds = getLineSubtotalBeforeRefunds(order.getLineItems());
      // This is the value of the refunded lines. It is always zero when includeRefundedLineItems
      // is true, because both subtotals are then the same.
      Price refunds = lineSubtotalBeforeRefunds.subtract(lineSubtotal);
      // Removes the refunded share of the amount discount. A 10.00 discount on a 100.00 order with
      // 20.00 refunded keeps 8.00.
      if (refunds.isGreaterThan(Price.ZERO)) {
        // Back out the refunded line items from the discount
        orderDiscount = orderDiscount.subtract(refunds.divide(lineSubtotalBeforeRefunds).multiply(orderDiscount));
      }

      for (Decimal percentDiscount : validator.getOrderPercentDiscounts()) {
        percentDiscount = divideFixedScale(percentDiscount, HUNDRED);
        // Order percent discounts are taken from the remaining subtotal, not from the subtotal
        // before refunds.
        Price discountPrice = lineSubtotal.multiply(percentDiscount).round();
        orderDiscount = orderDiscount.add(discountPrice);
      }

      // The multiplier is clamped to the range 0..1. A discount larger than the subtotal gives 0,
      // never a negative value.
      if (orderDiscount.isGreaterThan(lineSubtotal)) {
        // < 0 not possible...
        discountMultiplier = Decimal.ZERO;
      } else {
        Price discountedSubtotal = lineSubtotal.subtract(orderDiscount);
        // A subtotal of 100.00 with 17.09 of discount gives 82.91 / 100.00 = 0.8291.
        discountMultiplier = divideFixedScale(discountedSubtotal, lineSubtotal);
      }
    }
    return discountMultiplier;
  }
  
  /**
   * Returns the discount applied to an order as a proportion (discounted_total / sub_total),
   * e.g. 0.8291 => 17.09% discount. This is then used to allocate the discount applied to each
   * tax rate bucket.
   *
   * Does not include refunds in subtotal.
   */
  public Decimal getDiscountMultiplier() {
    return getDiscountMultiplier(false);
  }

  /**
   * The current discounted sub total for all active (not refunded) line items, excluding tip
   */
  public Price getDiscountedSubtotal() {
    return getDiscountedSubtotal(order.getLineItems());
  }

  /**
   * Discounted sub total for an arbitrary set of line items.
   * Does not include refunds in subtotal.
   */
  public Price getDiscountedSubtotal(Collection<? extends LineItem> lineItems) {
    return getDiscountedSubtotal(lineItems, false, false);
  }

  /**
   * Discounted sub total for an arbitrary set of line items.
   * Includes refunds in subtotal.  Does not round to 2DP.
   */
  public Price getDiscountedSubtotalBeforeRefundsFractionalCents(Collection<? extends LineItem> lineItems) {
    return getDiscountedSubtotal(lineItems, true, true);
  }

  private Price getDiscountedSubtotal(Collection<? extends LineItem> lineItems, boolean includeRefundedLineItems, boolean allowFractionalCents) {
    Price lineSubtotal = getLineSubtotal(lineItems, includeRefundedLineItems);
    // The multiplier always comes from the whole order, even when lineItems is a subset. This lets
    // one bucket take its share of the order discount.
    Decimal discountMultiplier = getDiscountMultiplier(includeRefundedLineItems);
    Price discountedSub = lineSubtotal.multiply(discountMultiplier);
    if (!allowFractionalCents) {
      discountedSub = discountedSub.round();
    }
    return discountedSub;
  }


  /**
   * The order discounts are re-allocated to each tax rate bucket using the discount multiplier.
   * @return the taxes on the order broken down by TaxRate.
   */
  public List<TaxSummary> getTaxSummaries() {
    return getTaxSummaries(order.getLineItems());
  }

  public List<TaxSummary> getTaxSummaries(Collection<? extends LineItem> lineItems) {
    return getTaxSummaries(lineItems, false, false);
  }

  private List<TaxSummary> getTaxSummaries(Collection<? extends LineItem> lineItems, boolean includeRefundedLineItems, boolean allowFractionalCents) {
    List<TaxSummary> taxSummaries = Lists.newArrayList();

    // Returns an empty list for null or empty items and when tax is removed, so the tax sums to
    // zero.
    if ((lineItems != null) && !lineItems.isEmpty() && !order.isTaxRemoved()) {
      Map<TaxRate, List<LineItem>> lineItemsForTaxRate = groupByTaxRate(lineItems);

      // A VAT item with more than one rate cannot be split by gross per bucket. The per-item path
      // is used instead, and it replaces all the buckets.
      if (isVatWithMultipleRatesPerItem(lineItems, includeRefundedLineItems)) {
        taxSummaries = getTaxSummariesMultipleVatRatesPerItem(lineItems, includeRefundedLineItems, allowFractionalCents);
      } else {
        // Step through each tax bucket and calculate
        for (Map.Entry<TaxRate, List<LineItem>> taxEntry : lineItemsForTaxRate.entrySet()) {
          TaxRate taxRate = taxEntry.getKey();
          List<LineItem> itemsForThisRate = taxEntry.getValue();
          // Add the split ratio to the number of line items
          Decimal numberOfLineItems = Decimal.ZERO;
          for (LineItem li : itemsForThisRate) {
            if (isNotRefundedOrExchanged(li, includeRefundedLineItems)) {
              // An item split at 50% counts as 0.5 line items, so flat tax is charged on half.
              numberOfLineItems = numberOfLineItems.add(getSplitRatio(li));
            }
          }
          // get the discounted subtotal for just this taxrate bucket's line items
          Price lineSubtotal = getDiscountedSubtotal(itemsForThisRate, includeRefundedLineItems, allowFractionalCents);
          // The same item can fall into several buckets in sales-tax mode. Each bucket then taxes
          // it separately on its own discounted subtotal.
          taxSummaries.add(getTaxSummaryInternal(taxRate, lineSubtotal, order.isVat(), numberOfLineItems, allowFractionalCents));
        }
      }
    }
    return taxSummaries;
  }

  /**
   * Flat taxes are taken off first, then the summed VAT percent is divided out. Example: 12.00
   * with 20% VAT becomes 12.00 / 1.2 = 10.00.
   */
  private static Price getPriceWithoutVat(LineItem lineItem, Price priceWithVat) {
    Price priceWithoutVat = priceWithVat;

    // first take off any flat taxes
    Decimal vatRateForItem = Decimal.ZERO;
    for (TaxRate taxRate : lineItem.getTaxRates()) {
      if (isPercent(taxRate)) {
        // vat is additive so add up all of them and do percent calc later
        vatRateForItem = vatRateForItem.add(taxRate.getRate());
      } else {
        // This is a flat tax so subtract it from price since it shouldn't be included in the VAT calculation
        priceWithoutVat = priceWithoutVat.subtract(calcFlatTax(priceWithVat, taxRate, lineItem));
      }
    }
    if (!vatRateForItem.equals(Decimal.ZERO)) {
      // take off the vat that was added to the item's price to get its net price
      priceWithoutVat = priceWithoutVat.divide(HUNDRED.add(vatRateForItem).divide(HUNDRED)).round();
    }
    return priceWithoutVat;
  }

  /**
   * The refund and exchange filter here must match the one used in the summaries, so skipped items
   * do not trigger this path.
   */
  private boolean isVatWithMultipleRatesPerItem(Iterable<? extends LineItem> lineItems, boolean includeRefundedLineItems) {
    if (order.isVat()) {
      for (LineItem li : lineItems) {
        if (isNotRefundedOrExchanged(li, includeRefundedLineItems)) {
          if (li.getTaxRates().size() > 1) {
            return true;
          }
        }
      }
    }
    return false;
  }

  private List<TaxSummary> getTaxSummariesMultipleVatRatesPerItem(Iterable<? extends LineItem> lineItems, boolean includeRefundedLineItems, boolean allowFractionalCents) {
    // For each line item, accumulate its price with and without VAT into the summary of each of its tax rates,
    // recalculating percent taxes on the accumulated net and adding up flat taxes.
    Map<TaxRate, TaxSummary> taxRateToSummaryMap = new HashMap<>(2);
    // Item-level summaries of this kind are not rebuilt from a bucket gross.
    for (LineItem li : lineItems) {
      if (isNotRefundedOrExchanged(li, includeRefundedLineItems)) {
        Price priceWithVat = getDiscountedSubtotal(Collections.singleton(li), includeRefundedLineItems, allowFractionalCents);
        Price priceWithoutVat = getPriceWithoutVat(li, priceWithVat);
        for (TaxRate taxRate : li.getTaxRates()) {
          TaxSummary taxSummary = taxRateToSummaryMap.get(taxRate);
          if (taxSummary == null) {
            taxSummary = new TaxSummary(Price.ZERO, Price.ZERO, Price.ZERO, taxRate);
          }

          // Each rate's net accumulates every item's net price. The percent tax is recalculated on
          // the running net, not summed per item, so rounding happens once per rate.
          Price netPrice = taxSummary.net.add(priceWithoutVat);
          Price taxAmount;
          if (isPercent(taxRate)) {
            taxAmount = calcPercentTax(netPrice, taxRate, allowFractionalCents);
          } else {
            // Flat taxes are added per item and scaled by that item's split.
            taxAmount = taxSummary.tax.add(calcFlatTax(priceWithVat, taxRate, li));
          }
          // TaxSummary is immutable, so a new one replaces the old entry each time.
          taxRateToSummaryMap.put(taxRate, new TaxSummary(taxSummary.gross.add(priceWithVat), netPrice, taxAmount, taxRate));
        }
      }
    }
    return new ArrayList<>(taxRateToSummaryMap.values());
  }

  private static boolean isNotRefundedOrExchanged(LineItem li, boolean includeRefundedLineItems) {
    // Exchanged items are always excluded, whatever the flag.
    return !li.isExchanged() && (includeRefundedLineItems || !li.isRefunded());
  }

  private static boolean isPercent(TaxRate taxRate) {
    // A rate counts as flat only when its rate is zero or null and it has a non-zero flat amount.
    // A null rate with no flat amount is treated as percent.
    return (taxRate.getRate() != null && !Decimal.ZERO.equals(taxRate.getRate()))
        || taxRate.getFlatTaxAmount() == null
        || Price.ZERO.equals(taxRate.getFlatTaxAmount());
  }

  private static Price calcPercentTax(Price priceWithoutTax, TaxRate taxRate, boolean allowFractionalCents) {
    // No division by (100 + rate) here. This adds tax on top of a net price.
    Price gross = priceWithoutTax.multiply(taxRate.getRate()).divide(HUNDRED);
    if (!allowFractionalCents) {
      gross = gross.round();
    }
    return gross;
  }

  private static Price calcFlatTax(Price price, TaxRate taxRate, LineItem lineItem) {
    Decimal payingPortion = getSplitRatio(lineItem);
    return calcFlatTax(price, taxRate, payingPortion);
  }

  private static Decimal getSplitRatio(LineItem lineItem) {
    return lineItem.getSplitPercent() == null ? Decimal.ONE : divideFixedScale(lineItem.getSplitPercent(), Decimal.HUNDRED);
  }

  /**
   * numLineItems scales the flat amount. Two whole items and one half split give 2.5 times the
   * flat amount.
   */
  private static Price calcFlatTax(Price price, TaxRate taxRate, Decimal numLineItems) {
    // Flat tax takes the sign of the price
    Decimal taxAmount = taxRate.getFlatTaxAmount().multiply(numLineItems).multiply(price.getCents() < 0L ? -1L : 1L);
    return new Price(taxAmount, 2).round();
  }

  private static TaxSummary getTaxSummaryInternal(TaxRate taxRate, Price subTotal, boolean vat, Decimal numOfLineItems, boolean allowFractionalCents) {
    boolean isPercentageTax = isPercent(taxRate);
    Price gross = subTotal;
    Price gst;

    // Are we taking VAT out of the subtotal or adding sales tax to it?
    if (vat && isPercentageTax) {
      // VAT is extracted from a price that already includes it. 120.00 at 20% gives 120 x 20 / 120
      // = 20.00.
      gst = subTotal.multiply(taxRate.getRate()).divide(HUNDRED.add(taxRate.getRate()));
    } else if (isPercentageTax) {
      gst = calcPercentTax(subTotal, taxRate, allowFractionalCents);
    } else {
      gst = calcFlatTax(subTotal, taxRate, numOfLineItems);
    }
    if (!allowFractionalCents) {
      gst = gst.round();
    }

    Price net;
    // In VAT mode gross stays the subtotal and net is what remains. In sales-tax mode net is the
    // subtotal and gross adds the tax.
    if (vat) {
      // When we are subtracting the gst to get the net from the (discounted) sub total as it already includes the tax.
      // We need to subtract fractional cents (but the final net must be whole cents).
      net = subTotal.subtractFractionalCents(gst);
    } else {
      net = subTotal;
      gross = subTotal.addFractionalCents(gst);
    }
    return new TaxSummary(gross, net, gst, taxRate);
  }

  @Deprecated
  public static TaxSummary getTaxSummary(TaxRate taxRate, Price subTotal, boolean vat) {
    // Always counts one line item and rounds to cents.
    return getTaxSummaryInternal(taxRate, subTotal, vat, Decimal.ONE, false);
  }

  static Map<TaxRate, List<LineItem>> groupByTaxRate(Collection<? extends LineItem> lineItems) {
    Map<TaxRate, List<LineItem>> liByTaxRate = Maps.newHashMap();
    if (lineItems != null) {
      for (LineItem li : lineItems) {
        // An item with no rates falls into no bucket, so it adds no tax and does not show in any
        // summary.
        List<TaxRate> taxRates = new ArrayList<TaxRate>(li.getTaxRates()); // empty list means "no tax"

        // Create or get an existing collection of line items for each rate
        for (TaxRate taxRate : taxRates) {
          List<LineItem> liForThisRate = liByTaxRate.get(taxRate);
          if (liForThisRate == null) {
            liForThisRate = Lists.newArrayList();
            liByTaxRate.put(taxRate, liForThisRate);
          }
          liForThisRate.add(li);
        }
      }
    }
    return liByTaxRate;
  }

  public Price getServiceCharge() {
    return getServiceCharge(order.getLineItems());
  }

  private Price getServiceCharge(Collection<? extends LineItem> lines, boolean includeRefundedLineItems) {
    Decimal percentServiceCharge = validator.getPercentServiceCharge();
    // Rounding happens here, before the percentage is applied.
    Price subtotal = getDiscountedSubtotal(lines, includeRefundedLineItems, false /* round the price since service charge requires a rounded price */);
    return subtotal.multiply(percentServiceCharge).divide(HUNDRED).round();
  }

  public Price getServiceCharge(Collection<? extends LineItem> lines) {
    return getServiceCharge(lines, false);
  }

  public Price getServiceChargeBeforeRefunds() {
    return getServiceCharge(order.getLineItems(), true);
  }

  public Price getTaxBeforeRefunds(Collection<? extends LineItem> lines) {
    return getTax(lines, true /* includeRefundedLineItems */, false /* allowFractionalCents */);
  }

  public Price getTaxBeforeRefundsFractionalCents(Collection<? extends LineItem> lines) {
    return getTax(lines, true /* includeRefundedLineItems */, true /* allowFractionalCents */);
  }

  public Price getTax() {
    return getTax(order.getLineItems());
  }

  public Price getTax(Collection<? extends LineItem> lines) {
    return getTax(lines, false /* includeRefundedLineItems */, false /* allowFractionalCents */);
  }

  private Price getTax(Collection<? extends LineItem> lineItems, boolean includeRefundedLineItems, boolean allowFractionalCents) {
    Price result = Price.ZERO;

    // For each summarized set of line items by tax rate
    for (TaxSummary ts : getTaxSummaries(lineItems, includeRefundedLineItems, allowFractionalCents)) {
      if (allowFractionalCents) {
        result = result.addFractionalCents(ts.tax);
      } else {
        result = result.add(ts.tax);
      }
    }
    return result;
  }

  public Price getTotalBeforeRefunds() {
    return getTotal(order.getLineItems(), true);
  }

  public Price getTotalBeforeRefunds(Collection<? extends LineItem> lineItems) {
    return getTotal(lineItems, true);
  }

  public Price getTotal() {
    return getTotal(order.getLineItems());
  }

  public Price getTotal(Collection<? extends LineItem> lines) {
    return getTotal(lines, false);
  }

  private Price getTotal(Collection<? extends LineItem> lines, boolean includeRefundedLineItems) {
    Price subtotal = getDiscountedSubtotal(lines, includeRefundedLineItems, false);
    Price _tax = Price.ZERO;
    // VAT is already inside the subtotal, so tax is added only for sales tax.
    if (!order.isVat()) {
      _tax = getTax(lines, includeRefundedLineItems, false /* allowFractionalCents */);
    }
    Decimal _percentServiceCharge = validator.getPercentServiceCharge();
    // Unlike getServiceCharge(), this charge is not rounded. The total can therefore differ from
    // the subtotal plus the rounded charge by a fraction of a cent.
    Price serviceCharge = subtotal.multiply(_percentServiceCharge).divide(HUNDRED);
    return subtotal.add(_tax).add(serviceCharge);
  }

  /**
   * Encapsulates the details of a payment amount (cash register tractability)
   * They payment is broken out into tax and net values based on the discounted line items and their
   * tax rates.
   * The service charge (if any) is included.
   * WARNING: The sum of the PaymentDetails components may not equal the payment amount passed in (IE,
   * if a higher amount is presented than the total value of discounted line items).
   */
  public static class PaymentDetails {
    /**
     * The amount form the payment associated with each tax rate
     */
    public final List<TaxSummary> taxSummaries;

    /**
     * The payment amount associated with the service charge
     */
    public final Price serviceCharge;

    private PaymentDetails(List<TaxSummary> taxSummaries, Price serviceCharge) {
      super();
      // The list cannot be modified through this field.
      this.taxSummaries = Collections.unmodifiableList(taxSummaries);
      this.serviceCharge = serviceCharge;
    }
  }

  public PaymentDetails getPaymentDetails(Price payment) {
    return this.getPaymentDetails(payment, this.order.getLineItems());
  }

  /**
   * Get the payment details for the payment amount
   * @param payment the payment amount
   * @return the payment detail breakout
   */
  public PaymentDetails getPaymentDetails(Price payment, Collection<? extends LineItem> lines) {
    // sanity check
    if (payment.isLessThan(Price.ZERO)) {
      // ignore negative amounts
      log.warn("Attempted to get payment details for negative amount: " + payment + ".  Using 0 instead.");
      // Negative payments are clamped to zero and logged, not rejected.
      payment = Price.ZERO;
    }

    // calculate the details for all the lines
    List<TaxSummary> taxSummaries = getTaxSummaries(lines);
    Price serviceCharge = getServiceCharge(lines);
    Price total = getTotal(lines);

    if (payment.isGreaterThan(total)) {
      // limit the payment to the total
      log.warn("Attempted to overpay.  Calculating payment details based on a payment of " + total
          + " instead of " + payment);
      // Overpayment is clamped to the total, so paymentPercent stays between 0 and 1.
      payment = total;
    }

    // what percent of the total is the payment?
    Decimal paymentPercent;
    if (total.equals(Price.ZERO)) {
      // A zero total allocates the full amounts, which avoids dividing by zero.
      paymentPercent = Decimal.ONE;
    } else {
      paymentPercent = divideFixedScale(payment, total);
    }

    // scale the tax and service charge values based on the payment percent and round.
    List<TaxSummary> partialTaxSummaries = new ArrayList<TaxSummary>();
    for (TaxSummary ts : taxSummaries) {
      // A 50.00 payment on a 200.00 total gives 0.25. Gross 120.00 and tax 20.00 then become 30.00
      // and 5.00.
      Price partialGross = ts.gross.multiply(paymentPercent).round();
      Price partialTax = ts.tax.multiply(paymentPercent).round();

      // the partial net always needs to equal the partial gross - the partial tax.
      Price partialNet = partialGross.subtract(partialTax);

      TaxSummary partialTaxSummary = new TaxSummary(partialGross, partialNet, partialTax, ts.taxRate);
      partialTaxSummaries.add(partialTaxSummary);
    }

    Price partialServiceCharge = serviceCharge.multiply(paymentPercent).round();
    return new PaymentDetails(partialTaxSummaries, partialServiceCharge);
  }


  /**
   * This class represents the values that are needed for a tax summary.
   */
  public static class TaxSummary {

    /**
     * The collective line items' total that each tax rate is applied against.
     */
    public final Price gross;

    /**
     * net is the line items' grossed total minus taxes
     */
    public final Price net;

    /**
     * The net taxes after potential adjustments due to discounts.
     */
    public final Price tax;

    /**
     * The tax rate
     */
    public final TaxRate taxRate;

    public TaxSummary(Price gross, Price net, Price tax, TaxRate taxRate) {
      this.gross = gross;
      this.net = net;
      this.tax = tax;
      this.taxRate = taxRate;
    }
  }
}
