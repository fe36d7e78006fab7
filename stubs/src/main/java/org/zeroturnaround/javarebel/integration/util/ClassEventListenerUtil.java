/* Stand-in for the host's SDK, written from the plugin's calls; not the real SDK. */
package org.zeroturnaround.javarebel.integration.util;

import org.zeroturnaround.javarebel.ClassEventListener;

public class ClassEventListenerUtil {
  /** The listener runs with the context class loader of the moment it was bound. */
  public static ClassEventListener bindContextClassLoader(final ClassEventListener listener) {
    final ClassLoader bound = Thread.currentThread().getContextClassLoader();
    return new ClassEventListener() {
      public void onClassEvent(int eventType, Class klass) {
        Thread t = Thread.currentThread();
        ClassLoader old = t.getContextClassLoader();
        t.setContextClassLoader(bound);
        try {
          listener.onClassEvent(eventType, klass);
        } finally {
          t.setContextClassLoader(old);
        }
      }

      public int priority() {
        return listener.priority();
      }
    };
  }
}
