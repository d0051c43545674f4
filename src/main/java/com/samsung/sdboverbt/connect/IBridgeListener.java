/*
 * Receives each status update as a message kind, a code and a hash.
 */
package com.samsung.sdboverbt.connect;

public interface IBridgeListener
{
  public void onBridgeListener(int what, int arg1, int hash);
}
