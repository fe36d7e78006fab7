/* Stand-in for the host's SDK, written from the plugin's calls; not the real SDK. */
package org.zeroturnaround.javarebel.util;

public interface FrameworkVersionDetector {
  /** The framework's version, or null when unknown. */
  String detectVersion();
}
