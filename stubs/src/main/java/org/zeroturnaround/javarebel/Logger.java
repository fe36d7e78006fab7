/* Stand-in for the host's SDK, written from the plugin's calls; not the real SDK. */
package org.zeroturnaround.javarebel;

public interface Logger {
  void log(String message);

  void info(String message);

  void error(Throwable t);

  /** Each {} in the message is replaced by the next argument. */
  void debug(String message, Object... args);

  /** For generated code: javassist calls no varargs method. */
  void debug(String message, Object arg);

  void trace(String message);

  Logger productPrefix(String prefix);
}
