package com.eldavo;

// SKELETON: to be filled in
public final class NetworkChecker {
  public static boolean isAvailable() {
    return true;
  }
}
