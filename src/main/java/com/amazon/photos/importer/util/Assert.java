/*
 * Formats the message once, logs it at assert level and throws an IllegalStateException with the
 * same text, so wtf never returns normally.
 */
package com.amazon.photos.importer.util;

/**
 * Reports a broken assumption: logs it and throws.
 */
public final class Assert {
  private static final L.Tag tag = L.tag(Assert.class);

  private Assert() {
  }

  public static void wtf(String format, Object... args) {
    String message = String.format(format, args);
    L.wtf(tag, "%s", message);
    throw new IllegalStateException(message);
  }
}
