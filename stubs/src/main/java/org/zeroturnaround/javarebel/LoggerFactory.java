/* Stand-in for the host's SDK, written from the plugin's calls; not the real SDK. */
package org.zeroturnaround.javarebel;

/** Loggers that write to stderr, each line behind its prefix. */
public class LoggerFactory {
  private static final Logger ROOT = getLogger("host");

  public static Logger getInstance() {
    return ROOT;
  }

  public static Logger getLogger(final String prefix) {
    return new Logger() {
      public void log(String message) {
        System.err.println("[" + prefix + "] " + message);
      }

      public void info(String message) {
        log(message);
      }

      public void error(Throwable t) {
        log(t.toString());
        t.printStackTrace();
      }

      public void debug(String message, Object... args) {
        for (Object arg : args) {
          int i = message.indexOf("{}");
          if (i < 0) break;
          message = message.substring(0, i) + arg + message.substring(i + 2);
        }
        log(message);
      }

      public void debug(String message, Object arg) {
        debug(message, new Object[] {arg});
      }

      public void trace(String message) {
        log(message);
      }

      public Logger productPrefix(String p) {
        return getLogger(p);
      }
    };
  }
}
