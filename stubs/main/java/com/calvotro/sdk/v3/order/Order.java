/*
 * Stand-in for the payment terminal's SDK, which talks to services of the terminal itself
 * and is served by no registry. Only the members that the kiosk calls.
 */
package com.calvotro.sdk.v3.order;

import org.json.JSONObject;

/** An order as the terminal holds it: its JSON, with its id under "id" */
public class Order {
  private final JSONObject json;

  public Order(JSONObject json) {
    this.json = json;
  }

  public String getId() {
    return json.optString("id", null);
  }

  public JSONObject getJSONObject() {
    return json;
  }
}
