/* Stand-in for the host's SDK, written from the plugin's calls; not the real SDK. */
package org.zeroturnaround.javarebel;

public interface ClassEventListener {
  int EVENT_RELOADED = 1;
  int PRIORITY_DEFAULT = 0;

  void onClassEvent(int eventType, Class klass);

  /** Listeners with a higher priority are told first. */
  int priority();
}
