package com.jalnovia.eye;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
