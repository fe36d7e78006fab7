/* Stand-in for the host's SDK, written from the plugin's calls; not the real SDK. */
package org.zeroturnaround.javarebel;

import standin.HostAgent;

public class IntegrationFactory {
  public static Integration getInstance() {
    return HostAgent.INSTANCE;
  }
}
