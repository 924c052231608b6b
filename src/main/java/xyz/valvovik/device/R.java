package xyz.valvovik.device;

public final class R {
  private R() {}
}
