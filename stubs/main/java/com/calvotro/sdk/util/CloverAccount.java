/*
 * Stand-in for the payment terminal's SDK, which talks to services of the terminal itself
 * and is served by no registry. Only the members that the kiosk calls.
 */
package com.calvotro.sdk.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class CloverAccount {
  /** The account type under which the terminal signs its merchant in */
  public static final String CLOVER_ACCOUNT_TYPE = "com.calvotro.account";

  /** The terminal's account, or null when there is none */
  public static Account getAccount(Context context) {
    Account[] accounts = AccountManager.get(context).getAccountsByType(CLOVER_ACCOUNT_TYPE);
    return accounts.length == 0 ? null : accounts[0];
  }
}
