package ch.lorlenix.jira.jsu.integration.cmj.check;

import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportContext;

/**
 * Describe the handled transitions conditions, validators, and preconditions
 */
public interface WorkflowCheckArgumentsDescriptor {
  /**
   * Called once per instance from the handler's describeArguments to register the arguments of its
   * check class.
   */
  void describeArguments();

  /**
   * Allows to apply additional transformation for any other argument not handled by describeArguments on export
   *
   * @param className fully qualified classname
   * @param argName argument name
   * @param argValue argument value
   * @param exportContext context transient for the whole export
   */
  default String transformUnhandledArgumentForExport(String className, String argName, String argValue,
                                                            ExportContext exportContext) {
    // The default returns the value unchanged. The handler passes every argument of every class
    // through all descriptors in turn, so an override must return the input untouched for classes
    // and arguments it does not own.
    return argValue;
  }

  /**
   * Allows to apply additional transformation for any other argument not handled by describeArguments on import
   *
   * @param className fully qualified classname
   * @param argName argument name
   * @param argValue argument value
   * @param importContext context transient for the whole import
   */
  default String transformUnhandledArgumentForImport(String className, String argName, String argValue,
                                                            ImportContext importContext) {
    // Same chaining rule as on export: anything not owned must be returned as received.
    return argValue;
  }
}
