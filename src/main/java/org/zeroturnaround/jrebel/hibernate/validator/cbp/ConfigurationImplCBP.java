/*
 * Rewrites a Hibernate Validator configuration class with Javassist so it exposes its bootstrap
 * parameters and can be copied through a shared interface. process reads the
 * validationBootstrapParameters field if it exists, injects a static logger, a jrGetVBP getter and
 * a jrClone method, then marks the class Cloneable and JrCloneableInterface. The injected sources
 * are compiled against the class pool, so the package imports and the logger field must exist
 * before the methods that use them.
 */
package org.zeroturnaround.jrebel.hibernate.validator.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.hibernate.validator.JrCloneableInterface;

public class ConfigurationImplCBP
    extends JavassistClassBytecodeProcessor {

  private static final Logger logger =
      LoggerFactory.getInstance().productPrefix(
          "HibernateValidator-ConfigurationImplCBP"
      );

  public void process (
      ClassPool cp,
      ClassLoader cl,
      CtClass ctClass
  ) throws Exception {
    // These imports let the injected source use short names such as Logger, LoggerFactory and
    // ValidationBootstrapParameters.
    cp.importPackage( "org.zeroturnaround.javarebel" );
    cp.importPackage( "org.hibernate.validator.xml" );
    cp.importPackage( "org.hibernate.validator.engine" );
    CtField ctVBP = null;
    // A missing field is only logged, so processing continues and the class is still rewritten.
    try {
      ctVBP = ctClass.getDeclaredField( "validationBootstrapParameters" );
    } catch ( NotFoundException e ) {
      logger.log(
          "Incompatible version of Hibernate Validator: !vbp"
      );
      logger.error( e );
    }
    // With no field, the getter body becomes "return null;" and compiles regardless of the
    // validator version.
    String vbpField = ( ctVBP != null ) ? ctVBP.getName() : null;
    // Must run before jrClone is added, because jrClone's body refers to jrLogger.
    addLogger( ctClass );
    ctClass.addMethod(
        CtNewMethod.make(
            new StringBuilder()
              .append(
                "public ValidationBootstrapParameters jrGetVBP() {"
              )
              .append(
                "   return ").append(
                  ( vbpField != null ) ? vbpField : "null"
                ).append("; ")
              .append(
                "}"
              )
              .toString(),
              ctClass
        )
    );
    // check if already implements Cloneable
    CtClass[] interfaces = ctClass.getInterfaces();
    CtClass ctCloneable = cp.get( "java.lang.Cloneable" );
    boolean alreadyCloneable = false;
    // Cloneable is added only when absent; without it Object.clone throws
    // CloneNotSupportedException, which jrClone would log and rethrow as a RuntimeException.
    for ( int i = 0; i < interfaces.length; i++ ) {
      if ( interfaces[ i ].equals( ctCloneable ) ) {
        alreadyCloneable = true;
        break;
      }
    }
    if ( !alreadyCloneable )
      ctClass.addInterface( ctCloneable );
    ctClass.addMethod(
        CtNewMethod.make(
            "public Object jrClone() { " +
            "  try { " +
            "    return clone(); " +
            "  } catch (Exception e) { " +
            "    jrLogger.log(\"UNEXPECTED EXCEPTION\"); " +
            "    jrLogger.error(e); " +
            "    throw new RuntimeException(\"UNEXPECTED\", e); " +
            "  }"
            + "}",
            ctClass
        )
    );
    ctClass.addInterface( cp.get( JrCloneableInterface.class.getName() ) );
  }

  private void addLogger ( CtClass ctClass )
      throws CannotCompileException {
    ctClass.addField(
        CtField.make(
            "private static final Logger jrLogger = " +
            "  LoggerFactory.getInstance().productPrefix( " +
            "    \"HibernateValidator-ConfigurationImpl\");",
            ctClass
        )
    );
  }

}
