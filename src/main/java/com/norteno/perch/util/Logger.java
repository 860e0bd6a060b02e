/*
 * Wraps android.util.Log at five levels, each with a form that takes a Throwable and one that does
 * not. Every call truncates the tag and asks isLoggable whether the build type allows the level.
 * It then formats the message with String.format and appends any stack trace. An exception thrown
 * while formatting or logging is caught and reported under the Logger tag instead of reaching the
 * caller.
 */
package com.norteno.perch.util;

import android.annotation.SuppressLint;
import android.util.Log;

import com.norteno.perch.PerchApplication;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Easier debug util to make debugging less painful.
 */
@SuppressWarnings({"ConstantConditions", "WeakerAccess"})
public final class Logger {
  private static final String logTag = "Logger";

  public static void debug(final String tag, final String message, final Object... params) {
    // The cast binds the call to the Throwable overload, with the caller's params array passed
    // through unchanged.
    debug(tag, message, (Throwable) null, params);
  }

  @SuppressLint("LogTagMismatch")
  public static void debug(final String tag, final String message, final Throwable throwable, final Object... params) {
    final String truncatedTag = truncateTag(tag);
    if (isLoggable(truncatedTag, Log.DEBUG)) {
      try {
        Log.d(truncatedTag, formatMessage(message, params, throwable));
      } catch (Exception e) {
        Log.e(logTag, "Error occurred while logging!", e);
      }
    }
  }

  public static void error(final String tag, final String message, final Object... params) {
    error(tag, message, (Throwable) null, params);
  }

  @SuppressLint("LogTagMismatch")
  public static void error(final String tag, final String message, final Throwable throwable, final Object... params) {
    final String truncatedTag = truncateTag(tag);
    if (isLoggable(truncatedTag, Log.ERROR)) {
      try {
        Log.e(truncatedTag, formatMessage(message, params, throwable));
      } catch (Exception e) {
        Log.e(logTag, "Error occurred while logging!", e);
      }
    }
  }

  public static void info(final String tag, final String message, final Object... params) {
    info(tag, message, (Throwable) null, params);
  }

  @SuppressLint("LogTagMismatch")
  public static void info(final String tag, final String message, final Throwable throwable, final Object... params) {
    final String truncatedTag = truncateTag(tag);
    if (isLoggable(truncatedTag, Log.INFO)) {
      try {
        Log.i(truncatedTag, formatMessage(message, params, throwable));
      } catch (Exception e) {
        Log.e(logTag, "Error occurred while logging!", e);
      }
    }
  }

  public static void verbose(final String tag, final String message, final Object... params) {
    verbose(tag, message, (Throwable) null, params);
  }

  @SuppressLint("LogTagMismatch")
  public static void verbose(final String tag, final String message, final Throwable throwable, final Object... params) {
    final String truncatedTag = truncateTag(tag);
    if (isLoggable(truncatedTag, Log.VERBOSE)) {
      try {
        Log.v(truncatedTag, formatMessage(message, params, throwable));
      } catch (Exception e) {
        Log.e(logTag, "Error occurred while logging!", e);
      }
    }
  }

  public static void warning(final String tag, final String message, final Object... params) {
    warning(tag, message, (Throwable) null, params);
  }

  @SuppressLint("LogTagMismatch")
  public static void warning(final String tag, final String message, final Throwable throwable, final Object... params) {
    final String truncatedTag = truncateTag(tag);
    if (isLoggable(truncatedTag, Log.WARN)) {
      try {
        Log.w(truncatedTag, formatMessage(message, params, throwable));
      } catch (Exception e) {
        Log.e(logTag, "Error occurred while logging!", e);
      }
    }
  }

  private static String stackTraceToString(final Throwable throwable) {
    if (throwable == null) {
      return "";
    }

    final StringWriter stringWriter = new StringWriter();
    final PrintWriter printWriter = new PrintWriter(stringWriter);

    throwable.printStackTrace(printWriter);

    return stringWriter.toString();
  }

  private static String formatMessage(final String message, final Object[] params, final Throwable throwable) {
    String formattedMessage = message;
    // String.format runs only when params are given, so a message with no params, such as a
    // concatenated token, is logged unchanged even if it holds a percent sign. With params, a
    // literal percent must be written as %%.
    if ((params != null) && (params.length != 0)) {
      formattedMessage = String.format(message, params);
    }

    if (throwable != null) {
      // The full stack trace follows the message on new lines, so "Failed to register device"
      // becomes that text, a newline, then the trace.
      formattedMessage = formattedMessage + "\n" + stackTraceToString(throwable);
    }

    return formattedMessage;
  }

  // Android log tags are limited to 23 characters
  private static String truncateTag(String tag) {
    // For example, a 30-character tag keeps only its first 23 characters, and shorter tags are
    // returned as they are. The tag must not be null, since length() is called outside any try
    // block.
    if (tag.length() > 23) {
      return tag.substring(0, 23);
    }

    return tag;
  }

  // Production defers VERBOSE, DEBUG and INFO to the system's per-tag setting through
  // Log.isLoggable, staging defers VERBOSE and DEBUG, and QA defers only VERBOSE. Any call none of
  // these checks catches is logged. So WARN and ERROR are never filtered, and in a build where
  // none of the three flags is set every level is logged.
  private static boolean isLoggable(final String tag, final int level) {
    if (PerchApplication.isProduction() && (level < Log.WARN)) {
      return Log.isLoggable(tag, level);
    }

    if (PerchApplication.isStaging() && (level < Log.INFO)) {
      return Log.isLoggable(tag, level);
    }

    if (PerchApplication.isQa() && (level < Log.DEBUG)) {
      return Log.isLoggable(tag, level);
    }

    return true;
  }
}
