/*
 * Adds a throttled reload check to Hibernate Validator's getBeanMetaData(Class). An AtomicLong
 * timestamp added to BeanMetaDataCache limits the check to at most once per configured check
 * interval. Each check passes every class key in the constraint helper's cache and in the metadata
 * cache to the reloader's checkAndReload.
 */
package org.zeroturnaround.jrebel.hibernate.validator.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.hibernate.validator.BeanCacheInterface;
import org.zeroturnaround.jrebel.hibernate.validator.HibernateValidatorPlugin;

/**
 * Makes the validator periodically check the cached classes for changes.
 */
public class ValidatorImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void addLogger(CtClass ctClass) throws CannotCompileException {
    ctClass.addField(CtField.make("private static final Logger jrLogger = " + "LoggerFactory.getInstance().productPrefix(\"" + HibernateValidatorPlugin.PRODUCT_PREFIX + "\");", ctClass));
  }

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Setup the package imports
    cp.importPackage("java.util");
    cp.importPackage("java.util.concurrent.atomic");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.hibernate.validator.engine");
    cp.importPackage("org.hibernate.validator.metadata");

    // Add the last-checked timestamp to BeanMetaDataCache
    CtClass ctBMDC = cp.get("org.hibernate.validator.metadata.BeanMetaDataCache");
    // Public so the code injected into the validator class can read it. It starts at 0, so the
    // first call always passes the time test.
    ctBMDC.addField(CtField.make("public AtomicLong jrLastChecked = new AtomicLong();", ctBMDC));

    // Adds the logger
    addLogger(ctClass);

    // Check cached classes for changes at most once per check interval
    CtMethod ctGetBMD = ctClass.getDeclaredMethod("getBeanMetaData", new CtClass[] { cp.get("java.lang.Class") });
    // compareAndSet lets only one thread start a check per interval, and threads that lose simply
    // continue. Example: with an interval of 1000, a last check at 5000 and a call at 6200, 6200
    // >= 6000 passes and the timestamp becomes 6200. A call at 6500 is then skipped because 6500 <
    // 7200.
    ctGetBMD.insertBefore(
      "{   final long oldVal = beanMetaDataCache.jrLastChecked.get();" +
      "   if (System.currentTimeMillis() >= oldVal + ConfigurationFactory.getInstance().getCheckInterval() " +
      "      && beanMetaDataCache.jrLastChecked.compareAndSet(oldVal, System.currentTimeMillis())) { " +
      "    jrLogger.log(\"Checking for changed classes\"); " +
      "    final Map chm1 = ((" + BeanCacheInterface.class.getName() + ")constraintHelper).jrGetCacheMap(); " +
      "    final Map chm2 = ((" + BeanCacheInterface.class.getName() + ")beanMetaDataCache).jrGetCacheMap(); " +
      "    final Reloader reloader = ReloaderFactory.getInstance(); " +
      "    for (Iterator itr = chm1.keySet().iterator(); itr.hasNext(); ) { " +
      "      final Class c = (Class)itr.next(); " +
      "      reloader.checkAndReload(c); " +
      "    } " +
      "    for (Iterator itr = chm2.keySet().iterator(); itr.hasNext(); ) { " +
      "      final Class c = (Class)itr.next(); " +
      "      reloader.checkAndReload(c); " +
      "    } " +
      "  } " +
      "}");
  }

}
