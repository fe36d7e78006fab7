/* Stand-in for the host's SDK, written from the plugin's calls; not the real SDK. */
package org.zeroturnaround.javarebel.reloadinfo;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class ReloadedClassCollector {
  private static final Map<Object, Set<Class<?>>> OWNERS = new WeakHashMap<Object, Set<Class<?>>>();

  /** The classes reloaded since the owner's previous call; the first call starts tracking. */
  public static synchronized Set<Class<?>> getReloadedClasses(Object owner) {
    Set<Class<?>> reloaded = OWNERS.put(owner, new LinkedHashSet<Class<?>>());
    return reloaded == null ? new LinkedHashSet<Class<?>>() : reloaded;
  }

  /** Called by the host after it reloads a class. */
  public static synchronized void classReloaded(Class<?> klass) {
    for (Set<Class<?>> s : OWNERS.values()) s.add(klass);
  }
}
