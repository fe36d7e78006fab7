/*
 * Rewrites a validator factory class so that class reloads flush its cached bean metadata. process
 * adds imports for the injected source and reports the framework version from leaf constructors.
 * It then checks whether the class holds a single metaDataManager or a map of managers, and stubs
 * __resetBeanMetaData onto BeanMetaDataManager. The class is made a ClassEventListener and
 * ClassLoaderDestructionListener, registered from each constructor that calls super, and given an
 * onClassEvent for the detected layout. close and onDestroy both lead to jrDestroy, which removes
 * the reload listener.
 */
package org.zeroturnaround.jrebel.hibernate.validator.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.util.MajorMinorOnlyFrameworkVersion;
import org.zeroturnaround.javarebel.util.VersionStats;
import org.zeroturnaround.jrebel.hibernate.validator.HibernateValidatorPlugin;
import org.zeroturnaround.jrebel.hibernate.validator.JrConstraintValidatorManager;
import org.zeroturnaround.jrebel.hibernate.validator.VersionDetector;

public class ValidatorFactoryImpl43CBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Injects the static jrLogger that the generated onClassEvent traces through; Logger and
   * LoggerFactory resolve only through the org.zeroturnaround.javarebel import, so process calls
   * this after its imports.
   */
  public void addLogger(CtClass ctClass) throws CannotCompileException {
    ctClass.addField(
        CtField.make("private static final Logger jrLogger = LoggerFactory.getInstance().productPrefix(\"" + HibernateValidatorPlugin.PRODUCT_PREFIX + "\");",
                     ctClass));
  }

  /**
   * The added members are compiled from source strings, so anything a string names (fields,
   * __resetBeanMetaData, jrDestroy) must already exist when that string is compiled.
   */
  public void process(final ClassPool cp, final ClassLoader cl, final CtClass ctClass) throws Exception {
    // These imports let the injected source name VersionStats, Iterator, JRebel utilities and
    // Hibernate Validator internals without package prefixes.
    cp.importPackage(VersionStats.class.getName());
    cp.importPackage(MajorMinorOnlyFrameworkVersion.class.getName());
    cp.importPackage(VersionDetector.class.getName());

    cp.importPackage("java.lang.ref");
    cp.importPackage("java.util");
    cp.importPackage("java.io");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    cp.importPackage("org.hibernate.validator.internal.xml");
    cp.importPackage("org.hibernate.validator.internal.engine");
    cp.importPackage("org.hibernate.validator.internal.metadata.core");
    cp.importPackage("org.hibernate.validator.internal.metadata");

    // Attach compatibility info
    CBPs
      .process(cp, ctClass)
      .insertAfterLeafCtors("new VersionStats(\"hibernate-validator\",   new VersionDetector(getClass())).report();");

    // Older versions have a single metaDataManager field,
    // newer ones keep a map of managers instead
    boolean is50OrHigher;
    // Stays null on the single-manager layout; on the map layout it becomes a source expression
    // such as this.beanMetaDataManagers, which is spliced into the generated loop.
    String managerMapField = null;
    try {
      // Used only as a probe: getDeclaredField throws NotFoundException when the field is absent,
      // and that selects the map layout.
      ctClass.getDeclaredField("metaDataManager");
      is50OrHigher = false;
    } catch(NotFoundException e) {
      is50OrHigher = true;
      managerMapField = "this." + JavassistUtil.getFirstExistingField(
              ctClass, new String[]{"beanMetaDataManagerMap", "beanMetaDataManagers"}
      ).getName();
    }

    // Add method to BeanMetaDataManager to flush cache
    CtClass ctBMDM = cp.get("org.hibernate.validator.internal.metadata.BeanMetaDataManager");
    // Must be added before onClassEvent is compiled, because the generated code calls
    // __resetBeanMetaData on manager instances; the body given here returns false.
    ctBMDM.addMethod(CtNewMethod.make("public boolean __resetBeanMetaData(Class klass) { return false; }", ctBMDM));

    addLogger(ctClass);
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    ctClass.addInterface(cp.get(ClassLoaderDestructionListener.class.getName()));
    // These fields hold the listener objects registered by the constructors, so that jrDestroy
    // removes the same reload listener instance.
    ctClass.addField(CtField.make("private ClassEventListener jrReloadListener = null;", ctClass));
    ctClass.addField(CtField.make("private ClassLoaderDestructionListener jrDestructionListener = null;", ctClass));
    ctClass.addField(CtField.make("private volatile boolean jrGuard = false;", ctClass));

    // A constructor of a leaf (the deepest implementation)
    // registers a listener.
    for (CtConstructor c : ctClass.getDeclaredConstructors())
      if (c.callsSuper())
        c.insertAfter("{" +
                      "  jrReloadListener = ClassEventListenerUtil.bindContextClassLoader($0);" +
                      "  ReloaderFactory.getInstance().addClassReloadListener(jrReloadListener);" +
                      "  jrDestructionListener = WeakUtil.weakCDL($0);" +
                      "  IntegrationFactory.getInstance().addClassLoaderDestructionListener(MiscUtil.getContextClassLoader(), jrDestructionListener);" +
                      "}");

    // Remove listener
    ctClass.addMethod(CtNewMethod.make("private void jrDestroy() {" +
                                       "   ReloaderFactory.getInstance().removeClassReloadListener(jrReloadListener);" +
                                       "}"
                                       , ctClass));

    // Wire leaf class destruction to listener removal
    CtMethod closeMethod = JavassistUtil.getDeclaredMethod(ctClass, "close");
    
    // When the class declares no close method, no hook is inserted and removal happens only
    // through onDestroy.
    if (closeMethod != null) {
      closeMethod.insertBefore("jrDestroy();");
    }
    
    // Supplies the priority that the ClassEventListener interface added above asks for, using its
    // default constant.
    ctClass.addMethod(CtNewMethod.make("public int priority() {" +
                                       "   return ClassEventListener.PRIORITY_DEFAULT; }"
                                       , ctClass));

    if (!is50OrHigher) {
        // On the single-manager layout, asks metaDataManager to drop metadata for the reloaded
        // class and traces only when it reports true.
        ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class klass) {" +
                                           "   if (metaDataManager.__resetBeanMetaData(klass)) { " +
                                           "    jrLogger.trace(\"Re-initializing bean validation metadata\"); " +
                                           "   }" +
                                           "}"
                                           , ctClass));
    } else {
        String constraintValidatorManager;
        // Picks the source expression that reaches the constraint validator manager: the field
        // itself when it is declared, otherwise the getter on constraintCreationContext.
        if(JavassistUtil.hasDeclaredField(ctClass, "constraintValidatorManager"))
            constraintValidatorManager = "constraintValidatorManager";
        else
            constraintValidatorManager = "constraintCreationContext.getConstraintValidatorManager()";

        // On the map layout, every manager is reset with no early exit, so all of them drop the
        // class. If any returns true, the validator manager is cast to
        // JrConstraintValidatorManager and cleared once.
        ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class klass) {" +
                                           "   boolean result = false;" +
                                           "   for (Iterator itr = " + managerMapField + ".values().iterator(); itr.hasNext(); ) { " +
                                           "    if (((org.hibernate.validator.internal.metadata.BeanMetaDataManager)itr.next()).__resetBeanMetaData(klass)) {" +
                                           "      result = true;" +
                                           "    }" +
                                           "  }" +
                                           "  if (result) {" +
                                           "    ((" + JrConstraintValidatorManager.class.getName() + ")" + constraintValidatorManager + ")" + ".jrClear();" +
                                           "    jrLogger.trace(\"Re-initializing bean validation metadata\"); " +
                                           "   }" +
                                           "}"
                                           , ctClass));
    }

    // Runs when a class loader is destroyed; it delegates to jrDestroy and ignores which loader
    // was passed.
    ctClass.addMethod(CtNewMethod.make("public void onDestroy(ClassLoader cl) {" +
                                       "  jrDestroy(); }"
                                       , ctClass));
  }
}
