package com.tordelix.libmobi;

public final class R {
  private R() {
  }
}
