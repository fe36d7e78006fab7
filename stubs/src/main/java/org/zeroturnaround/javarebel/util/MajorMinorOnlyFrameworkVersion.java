/* Stand-in for the host's SDK, written from the plugin's calls; not the real SDK. */
package org.zeroturnaround.javarebel.util;

/** Only the name is used by the plugin (it is imported into generated code). */
public class MajorMinorOnlyFrameworkVersion {
}
