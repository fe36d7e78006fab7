/*
 * Rewrites an older validator factory so it rebuilds its validation metadata after class reloads
 * while keeping its existing cache objects. process clones the ConfigurationState constructor into
 * jrReinit and strips from that copy the creation and assignment of BeanMetaDataCache and
 * ConstraintHelper. It gives up unless exactly one of each edit is made. The real constructor is
 * then changed to buffer the mapping streams in memory and, for a cloneable configuration, to keep
 * a clone and register the factory for reload and destruction events. onClassEvent clears both
 * caches and calls jrReinit with the retained state when a reloaded class is cached in them.
 */
package org.zeroturnaround.jrebel.hibernate.validator.cbp;

import java.util.concurrent.atomic.AtomicInteger;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.util.MajorMinorOnlyFrameworkVersion;
import org.zeroturnaround.javarebel.util.VersionStats;
import org.zeroturnaround.jrebel.hibernate.validator.BeanCacheInterface;
import org.zeroturnaround.jrebel.hibernate.validator.HibernateValidatorPlugin;
import org.zeroturnaround.jrebel.hibernate.validator.JrCloneableInterface;
import org.zeroturnaround.jrebel.hibernate.validator.ValidatorReloaderHelper;
import org.zeroturnaround.jrebel.hibernate.validator.VersionDetector;

public class ValidatorFactoryImplCBP extends CacheAwareJavassistClassBytecodeProcessor {
  /**
   * Logger for the processor itself, used to report a constructor shape that the rewrite does not
   * match.
   */
  private static final Logger jrLogger = LoggerFactory.getInstance().productPrefix(HibernateValidatorPlugin.PRODUCT_PREFIX);
  
  /**
   * Adds a separate static jrLogger to the rewritten class; the injected constructor code and
   * onClassEvent log through it.
   */
  public void addLogger(CtClass ctClass) throws CannotCompileException {
    ctClass.addField(
        CtField.make("private static final Logger jrLogger = LoggerFactory.getInstance().productPrefix(\"" + HibernateValidatorPlugin.PRODUCT_PREFIX + "\");",
                     ctClass));
  }
  
  /**
   * Order matters: jrReinit is copied from the constructor before any code is inserted into it. As
   * a result, the stream buffering and listener registration run only in the real constructor, and
   * the stream-reset loop goes only into jrReinit.
   */
  public void process(final ClassPool cp, final ClassLoader cl, final CtClass ctClass) throws Exception {
    cp.importPackage(VersionStats.class.getName());
    cp.importPackage(MajorMinorOnlyFrameworkVersion.class.getName());
    cp.importPackage(VersionDetector.class.getName());
    
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.util");
    cp.importPackage("java.io");
    // These imports resolve ConfigurationState, ValidationException and Constraint in the injected
    // source.
    cp.importPackage("javax.validation");
    cp.importPackage("javax.validation.spi");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.reloadinfo");
    
    cp.importPackage("org.hibernate.validator.engine");
    cp.importPackage("org.hibernate.validator.metadata");
    cp.importPackage("org.hibernate.validator.xml");
    
    // Attach compatibility info
    CBPs
      .process(cp, ctClass)
      .insertAfterLeafCtors("new VersionStats(\"hibernate-validator\",   new VersionDetector(getClass())).report();");

    // This constructor is the one that is copied and instrumented; getDeclaredConstructor throws
    // NotFoundException when the class has no such constructor, which ends process.
    CtConstructor ctInit = ctClass.getDeclaredConstructor(new CtClass[] { cp.get("javax.validation.spi.ConfigurationState") });

    addLogger(ctClass);
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    ctClass.addInterface(cp.get(ClassLoaderDestructionListener.class.getName()));
    // Clone of the constructor's configuration, passed to jrReinit on each re-initialization; it
    // stays null when the configuration is not a JrCloneableInterface.
    ctClass.addField(CtField.make("private ConfigurationState jrRetainedConfigurationState = null;", ctClass));
    ctClass.addField(CtField.make("private ClassEventListener jrReloadListener = null;", ctClass));
    ctClass.addField(CtField.make("private ClassLoaderDestructionListener jrDestructionListener = null;", ctClass));
    // Set once a reloaded class is collected and cleared only after a full cache reset, so a
    // reload that matched neither cache is checked again on the next event.
    ctClass.addField(CtField.make("private volatile boolean jrDirty = false;", ctClass));

    // AtomicInteger gives the anonymous editor a mutable counter reachable from a final local;
    // each one counts how many matching expressions were replaced.
    final AtomicInteger bmdcNewRemoved = new AtomicInteger(0);
    final AtomicInteger bmdcWriteRemoved = new AtomicInteger(0);
    final AtomicInteger chNewRemoved = new AtomicInteger(0);
    final AtomicInteger chWriteRemoved = new AtomicInteger(0);

    // Make reinit method from init
    CtMethod ctReinit = ctInit.toMethod("jrReinit", ctClass);
    // jrReinit takes the same ConfigurationState parameter as the constructor, and instrumenting
    // it below leaves the constructor itself untouched.
    ctClass.addMethod(ctReinit);

    // Drop creation and assignment of the caches in jrReinit,
    // so re-initialization keeps the existing caches
    ctReinit.instrument(new ExprEditor() {
      public void edit(final NewExpr e) throws CannotCompileException {
        if ("org.hibernate.validator.metadata.BeanMetaDataCache".equals(e.getClassName())) {
          // Assigning $_ = null discards the new object, so the constructor copy no longer builds
          // a fresh cache or helper.
          e.replace("{ $_ = null; }");
          bmdcNewRemoved.incrementAndGet();
        } else if ("org.hibernate.validator.metadata.ConstraintHelper".equals(e.getClassName())) {
          e.replace("{ $_ = null; }");
          chNewRemoved.incrementAndGet();
        }
      }

      public void edit(final FieldAccess f) throws CannotCompileException {
        if (f.isWriter() && "beanMetaDataCache".equals(f.getFieldName())) {
          // Dropping the write keeps the field pointing at the object built by the first
          // construction, which onClassEvent has just cleared.
          f.replace("{}");
          bmdcWriteRemoved.incrementAndGet();
        } else if (f.isWriter() && "constraintHelper".equals(f.getFieldName())) {
          f.replace("{}");
          chWriteRemoved.incrementAndGet();
        }
      }
    });

    // Each count must be exactly one. For example, two BeanMetaDataCache creations give bmdcNR=2;
    // the counts are logged and process returns before the constructor is changed or any reload
    // listener is registered.
    if (bmdcNewRemoved.get() != 1 ||
        bmdcWriteRemoved.get() != 1 ||
        chNewRemoved.get() != 1 ||
        chWriteRemoved.get() != 1) {
      jrLogger.log("Incompatible version of Hibernate Validator: chNR=" + chNewRemoved + ", chWR=" + chWriteRemoved + ", bmdcNR=" + bmdcNewRemoved + ", bmdcWR=" + bmdcWriteRemoved);

      return;
    }

    // The mapping streams are consumed by the first initialization, so they are
    // buffered in memory and reset before each re-initialization.
    ctReinit.insertBefore("{" +
                          "   for (Iterator itr = $1.getMappingStreams().iterator(); itr.hasNext(); ) {" +
                          "     InputStream is = (InputStream)itr.next();" +
                          "     is.reset();" +
                          "   } }");
    // insertBeforeBody runs after the super call but before the original body, so the body reads
    // from the replaced streams. The set is copied, cleared and refilled with
    // ByteArrayInputStreams, each holding one stream's full content read in 4096-byte blocks.
    // These streams support reset, which the loop at the start of jrReinit relies on. An
    // IOException aborts construction with a ValidationException.
    ctInit.insertBeforeBody("{" +
                            "   Set hs = null;" +
                            "   try {" +
                            "    MonitorUtil.enter(\"" + ValidatorReloaderHelper.MAPPINGS_STREAM_MONITOR + "\");" +
                            "    hs = $1.getMappingStreams();" +
                            "   } finally {" +
                            "    MonitorUtil.exit(\"" + ValidatorReloaderHelper.MAPPINGS_STREAM_MONITOR + "\");" +
                            "  } " +
                            " final HashSet hsClone = new HashSet(hs); " +
                            "  hs.clear();" +
                            "  for (Iterator itr = hsClone.iterator(); itr.hasNext(); ) {" +
                            "    InputStream is = (InputStream)itr.next();" +
                            "    try {" +
                            "     final int blockSize = 4096;" +
                            "     final ByteArrayOutputStream baos = new ByteArrayOutputStream(blockSize);" +
                            "     final byte[] block = new byte[blockSize];" +
                            "     int len;" +
                            "     while ((len = is.read(block, 0, blockSize)) != -1) {" +
                            "       baos.write(block, 0, len);" +
                            "     }" +
                            "     hs.add(new ByteArrayInputStream(baos.toByteArray()));" +
                            "    } catch(IOException e) {" +
                            "      jrLogger.log(\"Unable to pre-read mappings from stream\");" +
                            "      jrLogger.error(e);" +
                            "      throw new ValidationException(\"Unable to read mappings from stream\", e);" +
                            "    }" +
                            "  } }");


    // This code runs when the constructor returns normally. Only a JrCloneableInterface
    // configuration yields a retained clone and listener registration; any other type is logged at
    // debug level, and the factory then never receives reload events.
    ctInit.insertAfter("if ($1 instanceof " + JrCloneableInterface.class.getName() + ") {" +
                       "  jrRetainedConfigurationState = (ConfigurationState)((" + JrCloneableInterface.class.getName() + ")$1).jrClone();" +
                       "  jrReloadListener = ClassEventListenerUtil.bindContextClassLoader($0);" +
                       "  ReloaderFactory.getInstance().addClassReloadListener(jrReloadListener);" +
                       "  jrDestructionListener = WeakUtil.weakCDL($0);" +
                       "  ReloadedClassCollector.getReloadedClasses(this); " + // initialize
                       "  IntegrationFactory.getInstance().addClassLoaderDestructionListener(MiscUtil.getContextClassLoader(), jrDestructionListener);" +
                       "} else {" +
                       "  jrLogger.debug(\"ConfigurationState '{}' is not of type JrCloneableInterface\", $1.getClass());" +
                       "}");

    // Remove listener
    ctClass.addMethod(CtNewMethod.make("private void jrDestroy() {" +
                                       "   ReloaderFactory.getInstance().removeClassReloadListener(jrReloadListener);" +
                                       "}"
                                       , ctClass));

    // When no close method is declared, removal happens only through onDestroy.
    CtMethod closeMethod = JavassistUtil.getDeclaredMethod(ctClass, "close");
    
    if (closeMethod != null) {
      closeMethod.insertBefore("jrDestroy();");
    }

    // Supplies the priority that the ClassEventListener interface added above asks for, using its
    // default constant.
    ctClass.addMethod(CtNewMethod.make("public int priority() {" +
                                       "   return ClassEventListener.PRIORITY_DEFAULT; }"
                                       , ctClass));

    // Returns true when any key of the map is klass or a subtype of it; for keys {ArrayList.class}
    // and klass List.class, List.isAssignableFrom(ArrayList) is true.
    ctClass.addMethod(CtNewMethod.make("private static boolean __containsClass(Map map, Class klass) {" +
                                       "  for (Iterator i = map.keySet().iterator(); i.hasNext(); ) {" +
                                       "    Class c = (Class) i.next();" +
                                       "    if (klass.isAssignableFrom(c)) {" +
                                       "      return true;" +
                                       "    }" +
                                       "  }" +
                                       "  return false;" +
                                       "}", ctClass));

    // jrDirty latches true once the collector reports any reloaded class. Annotations without
    // @Constraint return at once. A constraint annotation must appear in the ConstraintHelper map,
    // and any other class in the BeanMetaDataCache map; otherwise the event returns with jrDirty
    // still set. On a match, inside a lock on the factory, both maps are cleared, jrDirty is reset
    // and jrReinit rebuilds from the retained configuration. For example, a reloaded Order bean
    // cached as Order or a subclass triggers the rebuild, while an uncached one does not.
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class klass) {" +
                                       "  jrDirty = ReloadedClassCollector.getReloadedClasses(this).size() != 0 || jrDirty;" +
                                       "  if (!jrDirty) return;" +
                                       "  final Map chm1 = ((" + BeanCacheInterface.class.getName() + ")constraintHelper).jrGetCacheMap();" +
                                       "  final Map chm2 = ((" + BeanCacheInterface.class.getName() + ")beanMetaDataCache).jrGetCacheMap();" +
                                       "  final boolean isAnnotation = klass.isAnnotation();" +
                                       "  final boolean isConstraintAnnotation = isAnnotation ? klass.isAnnotationPresent(Constraint.class) : false;" +
                                       "  if (isAnnotation && !isConstraintAnnotation) return;" +
                                       "  synchronized($0) { " +
                                       "    if (isConstraintAnnotation && !__containsClass(chm1, klass)) " +
                                       "      return; " +
                                       "    if (!isConstraintAnnotation && !__containsClass(chm2, klass)) " +
                                       "      return; " +
                                       "    chm1.clear();" +
                                       "    chm2.clear();" +
                                       "    jrDirty = false;" +
                                       "   jrLogger.trace(\"Re-initializing bean validation metadata\"); " +
                                       "    jrReinit(jrRetainedConfigurationState); " +
                                       "  } " +
                                       "}"
                                       , ctClass));

    // Runs when a class loader is destroyed; it delegates to jrDestroy whatever loader is passed.
    ctClass.addMethod(CtNewMethod.make("public void onDestroy(ClassLoader cl) {" +
                                       "  jrDestroy(); }"
                                       , ctClass));
  }
}
