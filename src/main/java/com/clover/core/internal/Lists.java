/*
 * Makes a new, empty ArrayList, with its element type inferred at the call.
 */
package com.clover.core.internal;

import java.util.ArrayList;

public final class Lists {
  private Lists() {
  }

  public static <E> ArrayList<E> newArrayList() {
    return new ArrayList<E>();
  }
}
