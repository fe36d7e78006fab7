/*
 * All inputs are read and checked before anything runs, and all share one fully qualified class
 * name. Each round then overwrites one source file, compiles it into one temporary class folder
 * and validates a fresh instance. That folder is the only URL of a single URLClassLoader. Output
 * is a header per argument, then that round's sorted violation lines.
 */
package example;

import java.io.ByteArrayOutputStream;
import java.io.File;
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
import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.ValidatorFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;

/**
 * Plays an application under the host: compiles the first source of a bean, validates an
 * instance, then for each edited source recompiles it over the class file, has the host reload
 * the class and validates a new instance with the same factory.
 */
public class ReloadExample {
  /**
   * MULTILINE lets ^ match at any line start, so a package line after leading comments is still
   * found.
   */
  private static final Pattern PACKAGE = Pattern.compile("^\\s*package\\s+([\\w.]+)\\s*;", Pattern.MULTILINE);
  /**
   * The first identifier after the word class becomes the simple name.
   */
  private static final Pattern CLASS = Pattern.compile("\\bclass\\s+(\\w+)");

  public static void main(String[] args) throws Exception {
    try {
      run(args);
    } catch (IllegalArgumentException e) {
      System.err.println(e.getMessage());
      System.exit(1);
    }
  }

  private static void run(String[] args) throws Exception {
    if (args.length < 2) {
      throw new IllegalArgumentException("usage: ReloadExample <Bean.java> <edited Bean.java>...");
    }
    File classes = Files.createTempDirectory("classes").toFile();
    File sources = Files.createTempDirectory("sources").toFile();
    // The parent is this class's loader, so the compiled bean resolves javax.validation through
    // it.
    URLClassLoader loader = new URLClassLoader(new URL[] {classes.toURI().toURL()}, ReloadExample.class.getClassLoader());
    // Every file is read and checked before the first is compiled.
    List<String> texts = new ArrayList<String>();
    String name = null;
    String simpleName = null;
    for (String arg : args) {
      File file = new File(arg);
      if (!file.isFile()) throw new IllegalArgumentException("no such file: " + arg);
      String source = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
      Matcher pkg = PACKAGE.matcher(source);
      Matcher cls = CLASS.matcher(source);
      if (!cls.find()) throw new IllegalArgumentException(arg + " declares no class");
      // For example, "package example;" with "class Person" gives "example.Person", and with no
      // package line gives "Person".
      String declared = (pkg.find() ? pkg.group(1) + "." : "") + cls.group(1);
      // Every later round reloads the one Class loaded in the first round, so every input must
      // declare the same name.
      if (name != null && !name.equals(declared)) {
        throw new IllegalArgumentException(arg + " declares " + declared + ", not " + name);
      }
      name = declared;
      // The simple name names the source file, since javac wants a public class in a file of its
      // own name.
      simpleName = cls.group(1);
      texts.add(source);
    }
    ValidatorFactory factory = null;
    Class<?> bean = null;
    for (int i = 0; i < args.length; i++) {
      compile(args[i], texts.get(i), simpleName, sources, classes);
      System.out.println("== " + args[i]);
      // The factory is built once, after the first compile, and reused by later rounds.
      if (bean == null) {
        bean = loader.loadClass(name);
        factory = Validation.buildDefaultValidatorFactory();
      } else {
        // A later round reloads the same Class object in place; the returned flag is ignored.
        ReloaderFactory.getInstance().checkAndReload(bean);
      }
      List<String> lines = new ArrayList<String>();
      // A new instance per round means the current field initializers and constructor apply.
      for (ConstraintViolation<Object> v : factory.getValidator().validate(bean.getDeclaredConstructor().newInstance())) {
        lines.add(v.getPropertyPath() + ": " + v.getMessage());
      }
      // Violations come as a set, so sorting keeps the printed order stable.
      Collections.sort(lines);
      for (String line : lines) System.out.println(line);
    }
  }

  private static void compile(String arg, String source, String simpleName, File sources, File classes) throws Exception {
    File file = new File(sources, simpleName + ".java");
    Files.write(file.toPath(), source.getBytes(StandardCharsets.UTF_8));
    ByteArrayOutputStream errors = new ByteArrayOutputStream();
    // The compiler gets this JVM's class path, so the validation annotations resolve.
    int status = ToolProvider.getSystemJavaCompiler().run(null, null, errors, "-nowarn", "-d", classes.getPath(),
        "-cp", System.getProperty("java.class.path"), file.getPath());
    if (status != 0) {
      throw new IllegalArgumentException(arg + " does not compile: " + errors.toString().split("\\R")[0].replaceFirst("^.*?\\.java:", "line "));
    }
  }
}
