package com.tordelix.libunrar;

public final class R {
  private R() {
  }
}
