/* Stand-in for the class-reloading host: a small -javaagent that runs one plugin; not the real host. */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.net.URLConnection;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.reloadinfo.ReloadedClassCollector;

/**
 * Started as {@code java -javaagent:<this jar> -Drebel.plugins=<plugin jar> ...}. Loads the plugin
 * named by the jar's JavaRebel-Plugin manifest attribute, runs its processors on the classes they
 * are registered for in the class loaders its checkDependencies accepts, and on checkAndReload
 * redefines a class whose class file has changed and tells the reload listeners.
 */
public class HostAgent implements Integration, Reloader, ClassFileTransformer {
  /**
   * Records a hash of each class's bytes when its loader first defines it, and asks the plugin
   * once per loader whether to enable it. It runs the processors registered for a class name on
   * that class's bytes. checkAndReload redefines a class only when its class file's hash differs
   * from the recorded one, then tells the reload listeners in descending priority order.
   */
  public static final HostAgent INSTANCE = new HostAgent();

  private Instrumentation inst;
  private Plugin plugin;
  private boolean preinitDone;
  private final Map<ClassLoader, Boolean> enabled = new WeakHashMap<ClassLoader, Boolean>();
  private final Map<ClassLoader, Map<String, Integer>> loadedDigests = new WeakHashMap<ClassLoader, Map<String, Integer>>();
  private final Map<String, List<ClassBytecodeProcessor>> processors = new HashMap<String, List<ClassBytecodeProcessor>>();
  private final List<ClassEventListener> listeners = new CopyOnWriteArrayList<ClassEventListener>();

  public static void premain(String args, Instrumentation inst) throws Exception {
    String path = System.getProperty("rebel.plugins");
    if (path == null) throw new IllegalStateException("-Drebel.plugins=<plugin jar> is not set");
    JarFile jar = new JarFile(new File(path));
    String pluginClass = jar.getManifest().getMainAttributes().getValue("JavaRebel-Plugin");
    if (pluginClass == null) throw new IllegalStateException(path + " names no JavaRebel-Plugin in its manifest");
    inst.appendToSystemClassLoaderSearch(jar);
    INSTANCE.plugin = (Plugin) ClassLoader.getSystemClassLoader().loadClass(pluginClass).getDeclaredConstructor().newInstance();
    INSTANCE.inst = inst;
    inst.addTransformer(INSTANCE);
  }

  public byte[] transform(ClassLoader loader, String internalName, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
    if (loader == null || internalName == null) return null;
    String name = internalName.replace('/', '.');
    if (redefined == null) recordDigest(loader, name, bytes);
    if (!isEnabled(loader)) return null;
    List<ClassBytecodeProcessor> ps;
    synchronized (this) {
      ps = processors.get(name);
      if (ps == null) return null;
      ps = new ArrayList<ClassBytecodeProcessor>(ps);
    }
    byte[] result = bytes;
    for (ClassBytecodeProcessor p : ps) {
      try {
        result = p.process(loader, name, result);
      } catch (Throwable t) {
        System.err.println("[host] processor " + p.getClass().getName() + " failed on " + name + "; the class keeps its bytes");
        t.printStackTrace();
      }
    }
    return result;
  }

  private synchronized boolean isEnabled(final ClassLoader loader) {
    Boolean known = enabled.get(loader);
    if (known != null) return known;
    enabled.put(loader, Boolean.FALSE); // classes loaded while the plugin decides are not processed
    boolean yes = plugin.checkDependencies(loader, new ClassResourceSource() {
      public URL getClassResource(String className) {
        return loader.getResource(className.replace('.', '/') + ".class");
      }
    });
    if (yes && !preinitDone) {
      preinitDone = true;
      System.err.println("[host] plugin " + plugin.getName() + " (" + plugin.getId() + ") enabled; supported versions: "
          + plugin.getSupportedVersions() + "; tested versions: " + plugin.getTestedVersions());
      plugin.preinit();
    }
    enabled.put(loader, yes);
    return yes;
  }

  private synchronized void recordDigest(ClassLoader loader, String name, byte[] bytes) {
    Map<String, Integer> digests = loadedDigests.get(loader);
    if (digests == null) loadedDigests.put(loader, digests = new HashMap<String, Integer>());
    digests.put(name, Arrays.hashCode(bytes));
  }

  /** True when the host saw the class load and so can reload it. */
  public synchronized boolean isReloadable(Class<?> klass) {
    Map<String, Integer> digests = klass.getClassLoader() == null ? null : loadedDigests.get(klass.getClassLoader());
    return digests != null && digests.containsKey(klass.getName());
  }

  /**
   * This stub ignores the class loader argument and keys processors by class name alone, so a
   * processor runs in every loader the plugin enables; the host's SDK registers it for the given
   * loader.
   */
  public synchronized void addIntegrationProcessor(ClassLoader cl, String className, ClassBytecodeProcessor processor) {
    List<ClassBytecodeProcessor> ps = processors.get(className);
    if (ps == null) processors.put(className, ps = new ArrayList<ClassBytecodeProcessor>());
    ps.add(processor);
  }

  public void addIntegrationProcessor(ClassLoader cl, String[] classNames, ClassBytecodeProcessor processor) {
    for (String className : classNames) addIntegrationProcessor(cl, className, processor);
  }

  /** The stand-in never unloads class loaders; whoever plays the host calls onDestroy itself. */
  public void addClassLoaderDestructionListener(ClassLoader cl, ClassLoaderDestructionListener listener) {
  }

  public void addClassReloadListener(ClassEventListener listener) {
    listeners.add(listener);
  }

  public void removeClassReloadListener(ClassEventListener listener) {
    listeners.remove(listener);
  }

  public boolean checkAndReload(Class klass) {
    synchronized (this) {
      if (!isReloadable(klass)) return false;
      ClassLoader loader = klass.getClassLoader();
      URL url = loader.getResource(klass.getName().replace('.', '/') + ".class");
      try {
        byte[] bytes = url == null ? null : read(url);
        if (bytes == null || Arrays.hashCode(bytes) == loadedDigests.get(loader).get(klass.getName())) return false;
        inst.redefineClasses(new ClassDefinition(klass, bytes));
        recordDigest(loader, klass.getName(), bytes);
      } catch (Exception e) {
        System.err.println("[host] could not reload " + klass.getName());
        e.printStackTrace();
        return false;
      }
    }
    System.err.println("[host] reloaded class " + klass.getName());
    ReloadedClassCollector.classReloaded(klass);
    List<ClassEventListener> sorted = new ArrayList<ClassEventListener>(listeners);
    Collections.sort(sorted, new Comparator<ClassEventListener>() {
      public int compare(ClassEventListener a, ClassEventListener b) {
        return b.priority() - a.priority();
      }
    });
    for (ClassEventListener l : sorted) l.onClassEvent(ClassEventListener.EVENT_RELOADED, klass);
    return true;
  }

  private static byte[] read(URL url) throws Exception {
    URLConnection c = url.openConnection();
    c.setUseCaches(false);
    InputStream in = c.getInputStream();
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
      return out.toByteArray();
    } finally {
      in.close();
    }
  }
}
