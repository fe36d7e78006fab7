/*
 * Registers bytecode processors for Hibernate Validator and classmate classes with the
 * class-reloading integration, and reports fixed plugin metadata. preinit hands each processor to
 * the integration under one target class name, or under an array of alternative names so that one
 * processor covers a class found at different package paths. checkDependencies decides whether the
 * plugin applies by probing the class resource source for marker classes. The remaining getters
 * return constant strings. The product prefix constant is shared with the processors, which write
 * it into the logger fields they generate.
 */
package org.zeroturnaround.jrebel.hibernate.validator;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.hibernate.validator.cbp.AnnotationMetaDataProviderCBP;
import org.zeroturnaround.jrebel.hibernate.validator.cbp.BeanMetaDataCacheCBP;
import org.zeroturnaround.jrebel.hibernate.validator.cbp.BeanMetaDataManagerCBP;
import org.zeroturnaround.jrebel.hibernate.validator.cbp.ConfigurationImplCBP;
import org.zeroturnaround.jrebel.hibernate.validator.cbp.ConstraintHelperCBP;
import org.zeroturnaround.jrebel.hibernate.validator.cbp.ConstraintLocationCBP;
import org.zeroturnaround.jrebel.hibernate.validator.cbp.ConstraintValidatorManagerCBP;
import org.zeroturnaround.jrebel.hibernate.validator.cbp.ResolvedTypeCacheCBP;
import org.zeroturnaround.jrebel.hibernate.validator.cbp.ResourceBundleMessageInterpolatorCBP;
import org.zeroturnaround.jrebel.hibernate.validator.cbp.ValidationBootstrapParametersCBP;
import org.zeroturnaround.jrebel.hibernate.validator.cbp.ValidatorClassMapCBP;
import org.zeroturnaround.jrebel.hibernate.validator.cbp.ValidatorDescriptorMapCBP;
import org.zeroturnaround.jrebel.hibernate.validator.cbp.ValidatorFactoryImpl43CBP;
import org.zeroturnaround.jrebel.hibernate.validator.cbp.ValidatorFactoryImplCBP;
import org.zeroturnaround.jrebel.hibernate.validator.cbp.VersionCBP;

public class HibernateValidatorPlugin implements Plugin {

  /**
   * Written as a string literal into generated logger fields (see BeanMetaDataManagerCBP), so log
   * output from patched classes carries this prefix.
   */
  public static final String PRODUCT_PREFIX = "HibernateValidator";

  @Override
  public void preinit() {
    // The plugin's own class loader is passed with every registration below.
    ClassLoader cl = getClass().getClassLoader();
    Integration integration = IntegrationFactory.getInstance();
    integration.addIntegrationProcessor(cl, "org.hibernate.cfg.annotations.Version", new VersionCBP());
    integration.addIntegrationProcessor(cl, "org.hibernate.validator.metadata.BeanMetaDataCache", new BeanMetaDataCacheCBP());
    integration.addIntegrationProcessor(cl, "org.hibernate.validator.engine.ValidatorFactoryImpl", new ValidatorFactoryImplCBP());
    // The array form registers one processor for every listed name, so ConstraintHelper is patched
    // whether it sits in the metadata package or in internal.metadata.core.
    integration.addIntegrationProcessor(cl, new String[] {"org.hibernate.validator.metadata.ConstraintHelper","org.hibernate.validator.internal.metadata.core.ConstraintHelper"}, new ConstraintHelperCBP());

    integration.addIntegrationProcessor(cl, "org.hibernate.validator.engine.ConfigurationImpl", new ConfigurationImplCBP());
    integration.addIntegrationProcessor(cl, "org.hibernate.validator.xml.ValidationBootstrapParameters", new ValidationBootstrapParametersCBP());
    integration.addIntegrationProcessor(cl, "org.hibernate.validator.internal.engine.ValidatorFactoryImpl", new ValidatorFactoryImpl43CBP());
    // The manager may be an interface or its Impl class; the same processor takes both and
    // branches on isInterface.
    integration.addIntegrationProcessor(cl, new String[] {"org.hibernate.validator.internal.metadata.BeanMetaDataManager","org.hibernate.validator.internal.metadata.BeanMetaDataManagerImpl"}, new BeanMetaDataManagerCBP() );
    integration.addIntegrationProcessor(cl, "org.hibernate.validator.internal.metadata.core.ConstraintHelper$ValidatorClassMap", new ValidatorClassMapCBP());
    integration.addIntegrationProcessor(cl, "org.hibernate.validator.internal.metadata.provider.AnnotationMetaDataProvider", new AnnotationMetaDataProviderCBP());
    integration.addIntegrationProcessor(cl, "org.hibernate.validator.internal.metadata.location.ConstraintLocation", new ConstraintLocationCBP());
    // As with the metadata manager, the processor receives both the interface and the Impl class
    // and leaves the interface unchanged.
    integration.addIntegrationProcessor(cl, new String[] {"org.hibernate.validator.internal.engine.constraintvalidation.ConstraintValidatorManager","org.hibernate.validator.internal.engine.constraintvalidation.ConstraintValidatorManagerImpl"}, new ConstraintValidatorManagerCBP());
    integration.addIntegrationProcessor(cl, "org.hibernate.validator.internal.metadata.core.ConstraintHelper$ValidatorDescriptorMap", new ValidatorDescriptorMapCBP());
    // Three names share one processor, including an abstract base class next to the concrete
    // interpolator classes.
    integration.addIntegrationProcessor(cl, new String[] {"org.hibernate.validator.engine.ResourceBundleMessageInterpolator","org.hibernate.validator.messageinterpolation.ResourceBundleMessageInterpolator","org.hibernate.validator.messageinterpolation.AbstractMessageInterpolator"}, new ResourceBundleMessageInterpolatorCBP());
    // The classmate type cache and its nested Key class ($ separates a nested class in a binary
    // name) get separate processors, the latter nested inside ResolvedTypeCacheCBP.
    integration.addIntegrationProcessor(cl, "com.fasterxml.classmate.util.ResolvedTypeCache", new ResolvedTypeCacheCBP());
    integration.addIntegrationProcessor(cl, "com.fasterxml.classmate.util.ResolvedTypeCache$Key", new ResolvedTypeCacheCBP.KeyCBP());
  }

  @Override
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // Because && binds tighter than ||, this is true when BeanMetaDataManager exists, or when
    // ClassValidator exists, or when all six older engine, metadata and xml classes exist
    // together. For example, a loader with BeanMetaDataCache and ConstraintHelper but no
    // ValidatorImpl yields false unless one of the first two classes is present.
    return crs.getClassResource("org.hibernate.validator.internal.metadata.BeanMetaDataManager") != null
        ||
           crs.getClassResource("org.hibernate.validator.ClassValidator") != null
        ||
           crs.getClassResource("org.hibernate.validator.metadata.BeanMetaDataCache") != null
        && crs.getClassResource("org.hibernate.validator.metadata.ConstraintHelper") != null
        && crs.getClassResource("org.hibernate.validator.engine.ValidatorFactoryImpl") != null
        && crs.getClassResource("org.hibernate.validator.engine.ValidatorImpl") != null
        && crs.getClassResource("org.hibernate.validator.engine.ConfigurationImpl") != null
        && crs.getClassResource("org.hibernate.validator.xml.ValidationBootstrapParameters") != null;
  }

  @Override
  public String getId() {
    return "hibernate_validator_plugin";
  }

  @Override
  public String getName() {
    return "Hibernate Validator plugin";
  }

  @Override
  public String getDescription() {
    // Returned as concatenated HTML list items with no enclosing list element.
    return "<li>Enables adding/editing/removing Bean Validation constraint annotations on bean classes and parent constraint annotation types (i.e., supports composite constraints).</li>" +
           "<li>Enables creating/editing custom Bean Validation constraint annotation types.</li>" +
           "<li><em>Limitations:</em> Does not alter database schema.</li>" +
           "<li><em>Limitations:</em> Changes to META-INF/validation.xml are not propagated.</li>" +
           "<li><em>Limitations:</em> Changes to XML constraint mappings are not propagated (initial mappings are retained).</li>";
  }

  @Override
  public String getAuthor() {
    // No author or website is reported; both getters return null.
    return null;
  }

  @Override
  public String getWebsite() {
    return null;
  }

  @Override
  public String getSupportedVersions() {
    // Free-form text; the tested list below names specific releases within these lines.
    return "3.x, 4.x, 5.x";
  }

  @Override
  public String getTestedVersions() {
    return "3.2.1.GA, 4.0.2.GA, 4.1.0.Final, 4.2.0.Beta2, 4.3.0.Final, 5.0.0";
  }

}
