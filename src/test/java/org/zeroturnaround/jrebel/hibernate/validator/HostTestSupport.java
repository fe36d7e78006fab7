package org.zeroturnaround.jrebel.hibernate.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.tools.ToolProvider;
import org.junit.After;
import org.junit.Before;
import org.zeroturnaround.javarebel.ReloaderFactory;

/**
 * Runs under the host stand-in (-javaagent). Each Hibernate Validator version is loaded in a class
 * loader of its own, from the jars the build copies under target/hv, together with a folder into
 * which the tests compile their beans and write their resources.
 */
public abstract class HostTestSupport {
  private PrintStream stderr;
  private final ByteArrayOutputStream hostOutput = new ByteArrayOutputStream();
  protected File dir;
  protected URLClassLoader loader;
  private String classPath;

  @Before
  public void captureHostOutput() {
    stderr = System.err;
    // Output is copied to the real stderr as well, so it is still shown while it is checked.
    System.setErr(new PrintStream(new OutputStream() {
      public void write(int b) {
        hostOutput.write(b);
        stderr.write(b);
      }
    }, true));
  }

  @After
  public void noProcessorFailed() {
    // Restored before the assertion, so a failure does not leave stderr redirected for later
    // tests.
    System.setErr(stderr);
    // Any processor failure fails the test, even when all its assertions passed.
    assertFalse("a processor failed", hostOutput().contains("failed on"));
  }

  protected String hostOutput() {
    return new String(hostOutput.toByteArray(), StandardCharsets.UTF_8);
  }

  /** A new loader over the jars of that version (a folder name under target/hv) and a new folder. */
  protected void load(String version) throws Exception {
    dir = Files.createTempDirectory("hv" + version).toFile();
    List<URL> urls = new ArrayList<URL>();
    // The folder comes first, so compiled beans and written resources are found ahead of the jars.
    urls.add(dir.toURI().toURL());
    classPath = dir.getPath();
    // A missing version folder makes listFiles return null, and the loop then throws
    // NullPointerException.
    for (File jar : new File(System.getProperty("hv.jars"), version).listFiles()) {
      urls.add(jar.toURI().toURL());
      classPath += File.pathSeparator + jar;
    }
    // The test's loader is the parent, so the types it has are shared with the tests, as the cast
    // to ClassLoaderDestructionListener needs.
    loader = new URLClassLoader(urls.toArray(new URL[0]), getClass().getClassLoader());
    // Validation bootstrap looks up providers through the context loader.
    Thread.currentThread().setContextClassLoader(loader);
  }

  protected void write(String path, String text) throws Exception {
    File f = new File(dir, path);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  private static final Pattern TYPE_NAME = Pattern.compile("(?:class|@interface)\\s+(\\w+)");

  /** Compiles each source, with the javax.validation imports added, into the folder. */
  protected void compile(String... sources) throws Exception {
    List<String> args = new ArrayList<String>(java.util.Arrays.asList("-nowarn", "-d", dir.getPath(), "-cp", classPath));
    File src = Files.createTempDirectory("src").toFile();
    for (String source : sources) {
      Matcher m = TYPE_NAME.matcher(source);
      assertTrue(source, m.find());
      File f = new File(src, m.group(1) + ".java");
      String imports = "import java.lang.annotation.*; import javax.validation.*; import javax.validation.constraints.*; ";
      // With a package statement, the imports go right after its semicolon, because imports may
      // not come before it.
      source = source.startsWith("package") ? source.replaceFirst(";", "; " + imports) : imports + source;
      Files.write(f.toPath(), source.getBytes(StandardCharsets.UTF_8));
      args.add(f.getPath());
    }
    // With null streams, compiler messages go to System.err.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
  }

  protected Class<?> type(String name) throws Exception {
    return loader.loadClass(name);
  }

  protected void reload(String... names) throws Exception {
    for (String name : names) {
      // Fails when the class file has not changed, so every edit must really be recompiled.
      assertTrue(name + " reloaded", ReloaderFactory.getInstance().checkAndReload(type(name)));
    }
  }

  /** Calls a public method of a type in the version's loader, by name. */
  protected Object call(Object target, String type, String method, Object... args) throws Exception {
    for (Method m : type(type).getMethods()) {
      // Matches on name and argument count only, and the first match is called.
      if (m.getName().equals(method) && m.getParameterTypes().length == args.length) return m.invoke(target, args);
    }
    throw new NoSuchMethodException(type + "." + method);
  }

  protected Object buildFactory() throws Exception {
    return call(null, "javax.validation.Validation", "buildDefaultValidatorFactory");
  }

  /** The violations of a new instance of the bean class, as sorted "property: message" lines. */
  protected List<String> violations(Object factory, String bean) throws Exception {
    Object validator = call(factory, "javax.validation.ValidatorFactory", "getValidator");
    Object instance = type(bean).getDeclaredConstructor().newInstance();
    List<String> result = new ArrayList<String>();
    // An empty groups array means the default group.
    for (Object v : (Iterable<?>) call(validator, "javax.validation.Validator", "validate", instance, new Class<?>[0])) {
      result.add(call(v, "javax.validation.ConstraintViolation", "getPropertyPath") + ": "
          + call(v, "javax.validation.ConstraintViolation", "getMessage"));
    }
    Collections.sort(result);
    return result;
  }
}
