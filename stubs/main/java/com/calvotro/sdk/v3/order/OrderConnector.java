/*
 * Stand-in for the payment terminal's SDK, which talks to services of the terminal itself
 * and is served by no registry. Only the members that the kiosk calls.
 */
package com.calvotro.sdk.v3.order;

import android.accounts.Account;
import android.content.Context;
import android.os.IInterface;
import android.os.RemoteException;

import com.calvotro.sdk.v1.BindingException;
import com.calvotro.sdk.v1.ClientException;
import com.calvotro.sdk.v1.ServiceConnector;
import com.calvotro.sdk.v1.ServiceException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OrderConnector extends ServiceConnector<IInterface> {
  /** The orders that the terminal holds, by id */
  private static final Map<String, Order> ORDERS = new ConcurrentHashMap<String, Order>();

  private final Account account;

  public OrderConnector(Context context, Account account, OnServiceConnectedListener listener) {
    this.account = account;
  }

  /** The terminal's side: an order taken at the terminal */
  public static void putOrder(Order order) {
    ORDERS.put(order.getId(), order);
  }

  public Order getOrder(String id) throws RemoteException, ClientException, ServiceException, BindingException {
    if (account == null) {
      throw new BindingException("no terminal account to bind the order service with");
    }
    Order order = id == null ? null : ORDERS.get(id);
    if (order == null) {
      throw new ClientException("no order " + id);
    }
    return order;
  }
}
