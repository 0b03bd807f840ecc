package com.amazon.photos.importer;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
