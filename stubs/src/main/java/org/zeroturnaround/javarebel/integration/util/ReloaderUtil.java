/* Stand-in for the host's SDK, written from the plugin's calls; not the real SDK. */
package org.zeroturnaround.javarebel.integration.util;

import java.util.LinkedHashSet;
import java.util.Set;
import standin.HostAgent;

public class ReloaderUtil {
  /** The class, its superclasses and its interfaces that the host can reload. */
  public static Set<Class<?>> getReloadableClassHierarchy(Class<?> klass) {
    Set<Class<?>> result = new LinkedHashSet<Class<?>>();
    collect(klass, result);
    return result;
  }

  private static void collect(Class<?> c, Set<Class<?>> result) {
    if (c == null) return;
    if (HostAgent.INSTANCE.isReloadable(c)) result.add(c);
    collect(c.getSuperclass(), result);
    for (Class<?> i : c.getInterfaces()) collect(i, result);
  }
}
