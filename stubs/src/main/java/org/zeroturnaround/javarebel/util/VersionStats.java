/* Stand-in for the host's SDK, written from the plugin's calls; not the real SDK. */
package org.zeroturnaround.javarebel.util;

import java.util.HashSet;
import java.util.Set;

/** Prints a framework's detected version, once for each framework and version. */
public class VersionStats {
  private static final Set<String> REPORTED = new HashSet<String>();
  private final String framework;
  private final FrameworkVersionDetector detector;

  public VersionStats(String framework, FrameworkVersionDetector detector) {
    this.framework = framework;
    this.detector = detector;
  }

  public void report() {
    String line = framework + " version " + detector.detectVersion();
    synchronized (REPORTED) {
      if (!REPORTED.add(line)) return;
    }
    System.err.println("[host] detected " + line);
  }
}
