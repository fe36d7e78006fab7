/* Stand-in for the host's SDK, written from the plugin's calls; not the real SDK. */
package org.zeroturnaround.javarebel;

import standin.HostAgent;

public class ReloaderFactory {
  public static Reloader getInstance() {
    return HostAgent.INSTANCE;
  }
}
