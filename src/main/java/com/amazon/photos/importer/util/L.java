/*
 * Every level method funnels into log, which checks isLoggable before any formatting, so a dropped
 * message costs no String.format call. A Tag is made from the simple class name.
 */
package com.amazon.photos.importer.util;

import android.util.Log;

import com.amazon.photos.importer.BuildConfig;

/**
 * The app's log wrapper: messages are formatted with String.format, and only when their level is
 * loggable. A Throwable as the last argument is logged with its stack trace.
 */
public final class L {

  public static final class Tag {
    final String name;

    Tag(String name) {
      this.name = name;
    }
  }

  private L() {
  }

  public static Tag tag(Class<?> c) {
    return new Tag(c.getSimpleName());
  }

  /** Verbose and debug messages are only logged in debug builds. */
  public static boolean isLoggable(int level) {
    // The Log level constants rise from VERBOSE to ASSERT. INFO, WARN, ERROR and ASSERT always
    // pass, and VERBOSE and DEBUG pass only when BuildConfig.DEBUG is true.
    return level > Log.DEBUG || BuildConfig.DEBUG;
  }

  public static void verbose(Tag tag, String format, Object... args) {
    log(Log.VERBOSE, tag, format, args);
  }

  public static void debug(Tag tag, String format, Object... args) {
    log(Log.DEBUG, tag, format, args);
  }

  public static void info(Tag tag, String format, Object... args) {
    log(Log.INFO, tag, format, args);
  }

  public static void warn(Tag tag, String format, Object... args) {
    log(Log.WARN, tag, format, args);
  }

  public static void err(Tag tag, String format, Object... args) {
    log(Log.ERROR, tag, format, args);
  }

  public static void wtf(Tag tag, String format, Object... args) {
    log(Log.ASSERT, tag, format, args);
  }

  private static void log(int level, Tag tag, String format, Object... args) {
    if (!isLoggable(level))
      return;
    String message = String.format(format, args);
    // String.format ignores surplus arguments. A Throwable passed after the ones the format uses
    // is therefore left out of the message and appears only as the appended stack trace, as in
    // warn(tag, "No EXIF for %s", handle, e).
    if (args.length > 0 && args[args.length - 1] instanceof Throwable)
      message += '\n' + Log.getStackTraceString((Throwable) args[args.length - 1]);
    Log.println(level, tag.name, message);
  }
}
