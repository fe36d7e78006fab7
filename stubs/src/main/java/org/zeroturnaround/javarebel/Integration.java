/* Stand-in for the host's SDK, written from the plugin's calls; not the real SDK. */
package org.zeroturnaround.javarebel;

public interface Integration {
  void addIntegrationProcessor(ClassLoader cl, String className, ClassBytecodeProcessor processor);

  void addIntegrationProcessor(ClassLoader cl, String[] classNames, ClassBytecodeProcessor processor);

  void addClassLoaderDestructionListener(ClassLoader cl, ClassLoaderDestructionListener listener);
}
