/* Stand-in for the host's SDK, written from the plugin's calls; not the real SDK. */
package org.zeroturnaround.javarebel;

public interface Reloader {
  /** Reloads the class when its class file has changed; true when it did. */
  boolean checkAndReload(Class klass);

  void addClassReloadListener(ClassEventListener listener);

  void removeClassReloadListener(ClassEventListener listener);
}
