/*
 * Stand-in for the payment terminal's SDK, which talks to services of the terminal itself
 * and is served by no registry. Only the members that the kiosk calls.
 */
package com.calvotro.sdk.v1;

public class ClientException extends Exception {
  public ClientException(String message) {
    super(message);
  }
}
