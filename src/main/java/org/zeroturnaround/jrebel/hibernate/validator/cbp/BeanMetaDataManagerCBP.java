/*
 * Patches Hibernate Validator's bean metadata manager so that its caches can be reset on demand.
 * On an interface it only declares an abstract __resetBeanMetaData. On a class it adds a static
 * logger field and a concrete __resetBeanMetaData that empties the constraint helper's cache map
 * and the manager's beanMetaDataCache, then returns true. Both members are compiled from source
 * text, so they depend on the imported packages and on the target class's field names.
 */
package org.zeroturnaround.jrebel.hibernate.validator.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.hibernate.validator.BeanCacheInterface;
import org.zeroturnaround.jrebel.hibernate.validator.HibernateValidatorPlugin;

public class BeanMetaDataManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * The initialiser names Logger and LoggerFactory unqualified, so they resolve only through
   * packages imported into the pool before this is called.
   */
  public void addLogger(CtClass ctClass) throws CannotCompileException {
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getInstance().productPrefix(\"" + HibernateValidatorPlugin.PRODUCT_PREFIX + "\");", ctClass));
  }

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // Declaring the method on the interface lets it be called through the interface type; the
    // implementing class receives the body in the other branch.
    if (ctClass.isInterface()) {
      ctClass.addMethod(CtNewMethod.make("public abstract boolean __resetBeanMetaData(Class klass);", ctClass));
      return;
    }

    // Javassist compiles the generated source against these imports; without them the short type
    // names would fail with CannotCompileException.
    cp.importPackage("java.util");
    cp.importPackage("javax.validation");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.hibernate.validator.internal.metadata.provider");
    cp.importPackage("org.hibernate.validator.internal.metadata.core");

    addLogger(ctClass);

    // the constraint helper is either a field or reachable through the creation context
    final String constraintHelper;
    // The expression depends on field presence: a class declaring constraintHelper reads it
    // directly; otherwise a constraintCreationContext member must exist for the body to compile.
    if (JavassistUtil.hasDeclaredField(ctClass, "constraintHelper")) {
      constraintHelper = "constraintHelper";
    } else {
      constraintHelper = "constraintCreationContext.getConstraintHelper()";
    }
    // The cast needs the runtime constraint helper to implement BeanCacheInterface, otherwise the
    // call throws ClassCastException. beanMetaDataCache must be reachable from this class.
    ctClass.addMethod(CtNewMethod.make(
            "public boolean __resetBeanMetaData(Class klass) { " +
              "  ((" + BeanCacheInterface.class.getName() + ")" + constraintHelper + ").jrGetCacheMap().clear();" +
              "  beanMetaDataCache.clear();" +
              "  return true;" +
            "}", ctClass));

  }
}
