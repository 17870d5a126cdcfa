package com.priledor.ring;

public final class R {
  private R() {}
}
