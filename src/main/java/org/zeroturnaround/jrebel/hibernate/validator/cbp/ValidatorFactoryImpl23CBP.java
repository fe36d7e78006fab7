/*
 * Rewrites a Hibernate Validator factory class at load time so that it rebuilds its bean
 * validation metadata after a class reload. The rewrite copies the ConfigurationState constructor
 * into a jrReinit method and makes the factory a ClassEventListener that registers itself at the
 * end of the constructor. When a reload event arrives, onClassEvent asks the metadata managers to
 * reset and, if any does, calls jrReinit with a retained clone of the configuration state.
 * jrReinit keeps the existing BeanMetaDataManager objects and copies the freshly built values into
 * them. Mapping streams are buffered in memory in the constructor so that they can be rewound and
 * read again.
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
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.util.MajorMinorOnlyFrameworkVersion;
import org.zeroturnaround.javarebel.util.VersionStats;
import org.zeroturnaround.jrebel.hibernate.validator.HibernateValidatorPlugin;
import org.zeroturnaround.jrebel.hibernate.validator.JrCloneableInterface;
import org.zeroturnaround.jrebel.hibernate.validator.JrConstraintValidatorManager;
import org.zeroturnaround.jrebel.hibernate.validator.ValidatorReloaderHelper;
import org.zeroturnaround.jrebel.hibernate.validator.VersionDetector;

public class ValidatorFactoryImpl23CBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Adds the static jrLogger used by the injected constructor and onClassEvent code. Logger and
   * LoggerFactory are unqualified here, so they resolve through the pool imports that process sets
   * up before calling this.
   */
  public void addLogger(CtClass ctClass) throws CannotCompileException {
    ctClass.addField(CtField.make("private static final Logger jrLogger = " + "LoggerFactory.getInstance().productPrefix(\"" + HibernateValidatorPlugin.PRODUCT_PREFIX + "\");", ctClass));
  }

  /**
   * The order of steps matters: jrReinit is copied from the constructor before the stream
   * pre-reading and listener registration are inserted into it. A reinit therefore does not
   * register the listener a second time.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Setup the package imports
    cp.importPackage(VersionStats.class.getName());
    cp.importPackage(MajorMinorOnlyFrameworkVersion.class.getName());
    cp.importPackage(VersionDetector.class.getName());
    // Javassist compiles the source strings below against these imports, so unqualified names such
    // as Iterator, InputStream, ConfigurationState and MonitorUtil depend on them.
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.util");
    cp.importPackage("java.io");
    cp.importPackage("javax.validation");
    cp.importPackage("javax.validation.spi");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.hibernate.validator.internal.xml");
    cp.importPackage("org.hibernate.validator.internal.engine");
    cp.importPackage("org.hibernate.validator.internal.metadata.core");
    cp.importPackage("org.hibernate.validator.internal.metadata");

    // Insert VersionStats.report
    CBPs.process(cp, ctClass).insertAfterLeafCtors("new VersionStats(\"hibernate-validator\",   new VersionDetector(getClass())).report();");

    // Without a single metaDataManager field the factory keeps a map of
    // BeanMetaDataManagers; find the name of that map field
    String managerMapField = null;
    // Becomes true only when the class has no metaDataManager field, and it selects the map-based
    // code paths below.
    boolean is50OrHigher = false;
    try {
      // getDeclaredField throws NotFoundException when the field is absent, and that exception is
      // what chooses the map branch.
      ctClass.getDeclaredField("metaDataManager");
    } catch (NotFoundException e) {
      is50OrHigher = true;
      // Holds the text "this.<field>" so it can be spliced into source strings. The first of the
      // two candidate names that exists is used.
      managerMapField = "this." + JavassistUtil.getFirstExistingField(ctClass, new String[] { "beanMetaDataManagerMap", "beanMetaDataManagers" }).getName();
    }

    // Add a default __resetBeanMetaData method to BeanMetaDataManager
    CtClass ctBMDM = cp.get("org.hibernate.validator.internal.metadata.BeanMetaDataManager");
    // The injected onClassEvent calls this method, so it must exist for that code to compile.
    // Reinitialization happens only when it returns true, and this default returns false.
    ctBMDM.addMethod(CtNewMethod.make("public boolean __resetBeanMetaData(Class klass) { return false; }", ctBMDM));

    // Get the constructor taking a ConfigurationState
    CtConstructor ctInit = ctClass.getDeclaredConstructor(new CtClass[] { cp.get("javax.validation.spi.ConfigurationState") });

    // Add Logger field
    addLogger(ctClass);

    // Mess with the class signature
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    // Add the retained configuration state and the reentrancy guard fields
    ctClass.addField(CtField.make("private ConfigurationState jrRetainedConfigurationState = null;",
      ctClass));
    // Volatile so the unsynchronized check in onClassEvent sees the current value. While a reinit
    // runs, calls from other threads return immediately instead of waiting.
    ctClass.addField(CtField.make("private volatile boolean jrGuard = false;",
      ctClass));

    // Add the jrReinit method (a clone of the existing constructor)
    CtMethod ctReinit = ctInit.toMethod("jrReinit", ctClass);
    // The copy takes the same ConfigurationState parameter as the constructor and runs the same
    // body.
    ctClass.addMethod(ctReinit);

    // Add "persistent" code that reuses/keeps any existing BeanMetaDataManagers
    if (is50OrHigher) {
      // Runs before the copied body replaces the map field, saving the old map. It also rewinds
      // every mapping stream so the body can read the buffered bytes again.
      ctReinit.addLocalVariable("__beanMetaDataManagerMap", cp.get("java.util.Map"));
      ctReinit.insertBefore("{ __beanMetaDataManagerMap = " + managerMapField + "; " +
        " for (Iterator itr = $1.getMappingStreams().iterator(); itr.hasNext(); ) {" +
        "     InputStream is = (InputStream)itr.next();     is.reset();   } }");
      // For each key in the newly built map, an existing manager receives the new manager's field
      // values; the new manager is passed first and the existing one second. Keys without an
      // existing manager are added. The old map is then restored. For example, old {A: m1} and new
      // {A: m2, B: m3} end as {A: m1 updated from m2, B: m3}.
      ctReinit.insertAfter("for (Iterator itr = " + managerMapField + ".keySet().iterator(); itr.hasNext(); ) { " +
        "    Object key = itr.next();     if (__beanMetaDataManagerMap.keySet().contains(key)) {" +
        ValidatorReloaderHelper.class.getName() + ".copyFieldValues(" + managerMapField + ".get(key), __beanMetaDataManagerMap.get(key));     } else { " +
        "        __beanMetaDataManagerMap.put(key, " + managerMapField + ".get(key));     }}" + managerMapField + " = __beanMetaDataManagerMap;");
    } else {
      // Keep the single existing BeanMetaDataManager
      ctReinit.addLocalVariable("__beanMetaDataManager",
        cp.get("org.hibernate.validator.internal.metadata.BeanMetaDataManager"));
      // Saves the current manager before the copied body replaces it, and rewinds the mapping
      // streams as in the map branch.
      ctReinit.insertBefore("{ __beanMetaDataManager = this.metaDataManager; " +
        " for (Iterator itr = $1.getMappingStreams().iterator(); itr.hasNext(); ) {" +
        "     InputStream is = (InputStream)itr.next();     is.reset();   } }");
      // Copies values from the new manager into the saved one, then puts the saved instance back
      // in the field so existing references stay valid.
      ctReinit.insertAfter(ValidatorReloaderHelper.class.getName() + ".copyFieldValues(" +
        "this.metaDataManager, __beanMetaDataManager);" +
        "this.metaDataManager = __beanMetaDataManager;");
    }

    // Pre-read mapping streams
    ctInit.insertBeforeBody(
      "{   " +
      "Set hs = null;   try {    " +
      "MonitorUtil.enter(\"" + ValidatorReloaderHelper.MAPPINGS_STREAM_MONITOR + "\");    " +
      "hs = $1.getMappingStreams();   } finally {    " +
      "MonitorUtil.exit(\"" + ValidatorReloaderHelper.MAPPINGS_STREAM_MONITOR + "\");  } " +
      " final HashSet hsClone = new HashSet(hs);   " +
      "hs.clear();   " +
      "for (Iterator itr = hsClone.iterator(); itr.hasNext(); ) {     " +
      "InputStream is = (InputStream)itr.next();     try {      " +
      "final int blockSize = 4096;      " +
      "final ByteArrayOutputStream baos = new ByteArrayOutputStream(blockSize);      " +
      "final byte[] block = new byte[blockSize];      " +
      "int len;      while ((len = is.read(block, 0, blockSize)) != -1) {        baos.write(block, 0, len);      } " +
      "     hs.add(new ByteArrayInputStream(baos.toByteArray()));     } catch(IOException e) {       " +
      "jrLogger.log(\"Unable to pre-read mappings from stream\");       jrLogger.error(e);       " +
      "throw new ValidationException(\"Unable to read mappings from stream\", e);     }   } }"
    );

    // Initialize the ClassEventListener
    ctInit.insertAfter("if ($1 instanceof " + JrCloneableInterface.class.getName() + ") { " +
                       " jrRetainedConfigurationState = (ConfigurationState)((" +
        JrCloneableInterface.class.getName() + ")$1).jrClone();" +
                       " ReloaderFactory.getInstance().addClassReloadListener(" +
        "ClassEventListenerUtil.bindContextClassLoader($0)); } else {" +
                       " jrLogger.debug(\"ConfigurationState '{}' is not of type JrCloneableInterface\", $1.getClass());}");

    // Add the required ClassEventListener methods
    ctClass.addMethod(CtNewMethod.make("public int priority() {   " +
                                       "return ClassEventListener.PRIORITY_DEFAULT; }",
      ctClass));
    // Handles only EVENT_RELOADED. The guard is checked again inside the lock because synchronized
    // is reentrant: if jrReinit triggers an event on the same thread, the guard stops a nested
    // reinit.
    if (!is50OrHigher) {
      ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class klass) { " +
                                         "  if (eventType != ClassEventListener.EVENT_RELOADED) return; " +
                                         "  if (jrGuard) return; " +
                                         "  synchronized($0) { " +
                                         "    if (jrGuard) return; " +
                                         "    try {" +
                                         "     jrGuard = true; " +
                                         "      if (metaDataManager.__resetBeanMetaData(klass)) { " +
                                         "       jrLogger.log(\"Re-initializing bean validation metadata\"); " +
                                         "        jrReinit(jrRetainedConfigurationState); " +
                                         "      }" +
                                         "   } finally {" +
                                         "      jrGuard = false;" +
                                         "    }  " +
                                         " }" +
                                         "}",
        ctClass));
    } else {
      // Every manager in the map is asked to reset, with no early exit, so each one sees the
      // class. If any reports true, the constraint validator manager's cache is cleared before the
      // reinit.
      ctClass.addMethod(CtNewMethod.make(
        "public void onClassEvent(int eventType, Class klass) { " +
        "  if (eventType != ClassEventListener.EVENT_RELOADED) return; " +
        "  if (jrGuard) return; " +
        "  synchronized($0) { " +
        "    if (jrGuard) return; " +
        "    try {" +
        "     jrGuard = true; " +
        "      boolean result = false; " +
        "      for (Iterator itr = " + managerMapField + ".values().iterator(); itr.hasNext(); ) { " +
        "        if (((org.hibernate.validator.internal.metadata.BeanMetaDataManager)itr.next()).__resetBeanMetaData(klass)) { " +
        "            result = true;" + " " +
        "        }" +
        "      }" +
        "      if (result) { " +
        "       ((" + JrConstraintValidatorManager.class.getName() + ")constraintValidatorManager).jrClear();" +
        "       jrLogger.log(\"Re-initializing bean validation metadata\"); " +
        "        jrReinit(jrRetainedConfigurationState); " +
        "      }" +
        "    } finally {" +
        "      jrGuard = false;" +
        "    }  " +
        " }" +
        "}",
        ctClass));
    }
  }

}
