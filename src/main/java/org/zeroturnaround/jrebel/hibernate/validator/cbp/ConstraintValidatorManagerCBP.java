/*
 * Adds to Hibernate Validator's constraint validator manager a variant of clear() that tolerates
 * validator factories which fail with AbstractMethodError in releaseInstance. Interfaces are
 * returned unchanged. A concrete class gains the JrConstraintValidatorManager interface, a private
 * __releaseInstance helper, and jrClear, a copy of clear() with every releaseInstance call
 * rerouted to that helper. The original clear() is left as it was.
 */
package org.zeroturnaround.jrebel.hibernate.validator.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.hibernate.validator.JrConstraintValidatorManager;

public class ConstraintValidatorManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (ctClass.isInterface()) {
      return;
    }

    cp.importPackage("javax.validation");

    // The interface is looked up through the same pool that compiles the added methods.
    ctClass.addInterface(cp.get(JrConstraintValidatorManager.class.getName()));

    // jrClear is a copy of clear() whose releaseInstance calls go through __releaseInstance,
    // which ignores factories that fail with AbstractMethodError
    ctClass.addMethod(CtNewMethod.make("private void __releaseInstance(ConstraintValidatorFactory cvf, ConstraintValidator cv) {"
        + "  try {"
        + "     cvf.releaseInstance(cv);"
        + "  }"
        + "  catch (AbstractMethodError e) {"
        + "  }"
        + "}", ctClass));
    // getDeclaredMethod sees only methods declared by this class, so clear() must be declared here
    // and not merely inherited, or NotFoundException stops processing.
    CtMethod m = ctClass.getDeclaredMethod("clear");
    CtMethod copyMethod = CtNewMethod.copy(m, "jrClear", ctClass, null);
    // The helper must already exist when replace compiles its call. Matching is by method name
    // only, so any releaseInstance call in the copy is rerouted, with $0 as the call's target and
    // $1 as its first argument.
    copyMethod.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("releaseInstance".equals(m.getMethodName())) {
          m.replace("__releaseInstance($0, $1);");
        }
      }
    });
    // Only the instrumented copy is added, so the original clear() keeps calling releaseInstance
    // directly.
    ctClass.addMethod(copyMethod);


  }
}
