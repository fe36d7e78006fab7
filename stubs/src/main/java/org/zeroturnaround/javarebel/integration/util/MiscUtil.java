/* Stand-in for the host's SDK, written from the plugin's calls; not the real SDK. */
package org.zeroturnaround.javarebel.integration.util;

public class MiscUtil {
  public static ClassLoader getContextClassLoader() {
    return Thread.currentThread().getContextClassLoader();
  }
}
