/* Stand-in for the host's SDK, written from the plugin's calls; not the real SDK. */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;

/** Listeners that hold their target weakly and do nothing once it is collected. */
public class WeakUtil {
  public static ClassEventListener weak(ClassEventListener listener) {
    final WeakReference<ClassEventListener> ref = new WeakReference<ClassEventListener>(listener);
    final int priority = listener.priority();
    return new ClassEventListener() {
      public void onClassEvent(int eventType, Class klass) {
        ClassEventListener l = ref.get();
        if (l != null) l.onClassEvent(eventType, klass);
      }

      public int priority() {
        return priority;
      }
    };
  }

  public static ClassLoaderDestructionListener weakCDL(ClassLoaderDestructionListener listener) {
    final WeakReference<ClassLoaderDestructionListener> ref = new WeakReference<ClassLoaderDestructionListener>(listener);
    return new ClassLoaderDestructionListener() {
      public void onDestroy(ClassLoader cl) {
        ClassLoaderDestructionListener l = ref.get();
        if (l != null) l.onDestroy(cl);
      }
    };
  }
}
