package org.zeroturnaround.jrebel.hibernate.validator.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Where ConstraintLocation is a class holding the bean member (5.1-5.4), getMember answers the
 * member that the declaring class has now under the same name, so locations retained from XML and
 * programmatic mappings see the reloaded class. The interface of the other versions is left as it
 * is.
 */
public class ConstraintLocationCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Where ConstraintLocation is an interface, getMember has no body to wrap.
    if (ctClass.isInterface()) return;

    // Lets the generated source name Member, Field, Method and AccessibleObject without their
    // package.
    cp.importPackage("java.lang.reflect");

    // A member that is gone keeps answering the one the location was made with.
    ctClass.addMethod(CtNewMethod.make(
        "private static Member jrCurrentMember(Member m) {" +
        "  try {" +
        "    AccessibleObject current = null;" +
        "    if (m instanceof Field) {" +
        "      current = m.getDeclaringClass().getDeclaredField(m.getName());" +
        "    } else if (m instanceof Method) {" +
        "      current = m.getDeclaringClass().getDeclaredMethod(m.getName(), ((Method) m).getParameterTypes());" +
        "    }" +
        "    if (current == null) return m;" +
        "    current.setAccessible(((AccessibleObject) m).isAccessible());" +
        "    return (Member) current;" +
        "  } catch (Exception e) {" +
        "    return m;" +
        "  }" +
        "}", ctClass));
    // $_ is getMember's return value, replaced on each normal return. A method is matched by name
    // and parameter types, and the new member takes the old one's accessible flag.
    ctClass.getDeclaredMethod("getMember").insertAfter("$_ = jrCurrentMember($_);");
  }
}
