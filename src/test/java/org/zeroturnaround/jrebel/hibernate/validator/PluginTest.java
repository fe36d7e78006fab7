/*
 * checkDependencies is exercised with a resource source that reports only the named classes.
 * Version detection runs on a class whose own loader serves only given empty marker files.
 */
package org.zeroturnaround.jrebel.hibernate.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.zeroturnaround.javarebel.ClassResourceSource;

public class PluginTest {

  private static boolean accepts(String... classes) throws Exception {
    final Set<String> present = new HashSet<String>(Arrays.asList(classes));
    // Every present class answers the same URL; only null versus non-null differs.
    final URL found = new URL("file:/found.class");
    // The loader argument is null; presence in the resource source is all these calls can see.
    return new HibernateValidatorPlugin().checkDependencies(null, new ClassResourceSource() {
      public URL getClassResource(String className) {
        return present.contains(className) ? found : null;
      }
    });
  }

  /**
   * Six classes of one layout; the next test shows that all six are needed.
   */
  private static final String[] ENGINE_CLASSES = {"org.hibernate.validator.metadata.BeanMetaDataCache",
      "org.hibernate.validator.metadata.ConstraintHelper", "org.hibernate.validator.engine.ValidatorFactoryImpl",
      "org.hibernate.validator.engine.ValidatorImpl", "org.hibernate.validator.engine.ConfigurationImpl",
      "org.hibernate.validator.xml.ValidationBootstrapParameters"};

  @Test
  public void dependenciesAcceptEachValidatorLayout() throws Exception {
    // A single class of either of these two layouts is enough to accept.
    assertTrue(accepts("org.hibernate.validator.internal.metadata.BeanMetaDataManager"));
    assertTrue(accepts("org.hibernate.validator.ClassValidator"));
    assertTrue(accepts(ENGINE_CLASSES));
    // copyOf with 5 drops ValidationBootstrapParameters, and that alone makes the check fail.
    assertFalse(accepts(Arrays.copyOf(ENGINE_CLASSES, 5)));
    assertFalse(accepts());
  }

  /** The version detected for a class whose loader serves only these resources. */
  private static String detect(String... resources) throws Exception {
    File dir = Files.createTempDirectory("markers").toFile();
    for (String resource : resources) {
      File f = new File(dir, resource);
      f.getParentFile().mkdirs();
      f.createNewFile();
    }
    // A null parent leaves only the marker folder and the bootstrap classes visible to the
    // detector.
    ClassLoader loader = new URLClassLoader(new URL[] {dir.toURI().toURL()}, null);
    // A proxy class is defined in the given loader, so a class of that loader exists without
    // compiling anything.
    Class<?> target = Proxy.newProxyInstance(loader, new Class<?>[] {Runnable.class}, (proxy, method, args) -> null).getClass();
    return new VersionDetector(target).detectVersion();
  }

  @Test
  public void versionFollowsMarkerResources() throws Exception {
    String extractor = "org/hibernate/validator/internal/engine/valueextraction/ValueExtractorManager.class";
    // With the value-extractor class, the 3.0 configuration schema gives 7.x+; without the schema,
    // 6.x+.
    assertEquals("7.x+", detect(extractor, "META-INF/validation-configuration-3.0.xsd"));
    assertEquals("6.x+", detect(extractor, "org/hibernate/validator/HibernateValidator.class"));
    // DefaultParameterNameProvider with HibernateValidator gives 5.x. HibernateValidator alone
    // gives 4.x, ClassValidator alone 3.x, and no markers null.
    assertEquals("5.x", detect("org/hibernate/validator/internal/engine/DefaultParameterNameProvider.class",
        "org/hibernate/validator/HibernateValidator.class"));
    assertEquals("4.x", detect("org/hibernate/validator/HibernateValidator.class"));
    assertEquals("3.x", detect("org/hibernate/validator/ClassValidator.class"));
    assertEquals(null, detect());
  }
}
