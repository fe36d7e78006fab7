/* Stand-in for the host's SDK, written from the plugin's calls; not the real SDK. */
package org.zeroturnaround.javarebel.integration.util;

import java.util.HashMap;
import java.util.Map;

/** Named monitors, each held by the current thread between enter and exit. */
public class MonitorUtil {
  private static final ThreadLocal<Map<String, Integer>> DEPTHS = new ThreadLocal<Map<String, Integer>>() {
    protected Map<String, Integer> initialValue() {
      return new HashMap<String, Integer>();
    }
  };

  public static void enter(String name) {
    Integer d = DEPTHS.get().get(name);
    DEPTHS.get().put(name, d == null ? 1 : d + 1);
  }

  public static void exit(String name) {
    Integer d = DEPTHS.get().get(name);
    if (d == null || d <= 1) DEPTHS.get().remove(name);
    else DEPTHS.get().put(name, d - 1);
  }

  public static boolean isActive(String name) {
    return DEPTHS.get().containsKey(name);
  }
}
