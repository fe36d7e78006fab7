/* Stand-in for the host's SDK, written from the plugin's calls; not the real SDK. */
package org.zeroturnaround.javarebel;

import java.net.URL;

public interface ClassResourceSource {
  /** The class file's URL in this source's class loader, or null. */
  URL getClassResource(String className);
}
