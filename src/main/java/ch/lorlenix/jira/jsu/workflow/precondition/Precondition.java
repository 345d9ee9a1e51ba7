package ch.lorlenix.jira.jsu.workflow.precondition;

import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.Validator;

public interface Precondition extends FunctionProvider, Validator {

    /**
     * Param key that marks a descriptor as a precondition. Its descriptor value is the string
     * "true".
     */
    String PRECONDITION = "precondition";

    /**
     * Name of the variable available to the post-function to decide if it should be executed or not.
     * The possible values are 'true' or 'false'
     */
    String PRECONDITION_RESULT_VALUE = "ch.lorlenix.jira.jsu.workflow.precondition.result.value";
}
