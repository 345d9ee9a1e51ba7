/*
 * Turns a license state into behaviour for workflow parts: conditions get true or false, functions
 * and validators get an exception, and configuration views get a warning or error text in their
 * Velocity parameters. All paths take their message from getLicenseErrorText, so wording changes
 * there reach logs, exceptions and views alike.
 */
package ch.lorlenix.jira.jsu.util;

import ch.lorlenix.jira.jsu.service.LicenseStateResult;

import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseHelper {

	private static final Logger LOG = LoggerFactory.getLogger(LicenseHelper.class);

	/**
	 * True only for LICENSED, even when maintenance has expired. The four failure states log the
	 * error text and give false; any other state gives false without logging.
	 */
	public static boolean validateLicenseForCondition(final LicenseStateResult licenseStateResult) {
		String msg = getLicenseErrorText(licenseStateResult);
		switch (licenseStateResult.getState()) {
		case LICENSED:
			return true;
		case LICENSE_EXPIRED:
		case NO_LICENSE:
		case EVAL_LICENSE_EXPIRED:
		case OTHER_ERROR:
			LOG.error(msg);
			return false;
		default:
			return false;
		}
	}

	/**
	 * Functions and validators share the same check.
	 */
	public static void validateLicenseForFunction(final LicenseStateResult licenseStateResult)
			throws WorkflowException {
		validateLicenseForWorkflow(licenseStateResult);
	}

	public static void validateLicenseForValidator(final LicenseStateResult licenseStateResult)
			throws WorkflowException {
		validateLicenseForWorkflow(licenseStateResult);
	}

	/**
	 * For the four failure states, logs the error text and throws WorkflowException with it;
	 * LICENSED and any other state pass.
	 */
	private static void validateLicenseForWorkflow(final LicenseStateResult licenseStateResult)
			throws WorkflowException {
		String msg = getLicenseErrorText(licenseStateResult);
		switch (licenseStateResult.getState()) {
		case LICENSED:
			break;
		case LICENSE_EXPIRED:
		case NO_LICENSE:
		case EVAL_LICENSE_EXPIRED:
		case OTHER_ERROR:
			LOG.error(msg);
			throw new WorkflowException(msg);
		default:
			break;
		}
	}

	/**
	 * LICENSED gives an empty string unless maintenance has expired, and states not listed give an
	 * empty string. OTHER_ERROR appends the license error key to its text.
	 */
	public static String getLicenseErrorText(final LicenseStateResult licenseStateResult) {
		String msg = "";
		switch (licenseStateResult.getState()) {
		case LICENSED:
			if (licenseStateResult.isMaintenanceExpired()) {
				msg = "Maintenance expired! Please purchase a renewal of your JSU app license to receive updates and support.";
			}
			break;
		case LICENSE_EXPIRED:
			msg = "License expired! Please purchase a renewal of your JSU app license to receive updates and support.";
			break;
		case NO_LICENSE:
			msg = "Missing License. Please create a Evaluation License to evaluate the JSU app.";
			break;
		case EVAL_LICENSE_EXPIRED:
			msg = "Evaluation License expired! Please purchase a valid JSU app license.";
			break;
		case OTHER_ERROR:
			msg = "Your JSU app license has an error: " + licenseStateResult.getLicenseErrorKey();
			break;
		default:
			break;
		}
		return msg;
	}
	
	/**
	 * A licensed state with expired maintenance adds licenseWarningText, and the failure states
	 * add licenseErrorText. Any other state leaves the map unchanged.
	 */
	public static void validateLicenseForWorkflowVelocityParams(
			final LicenseStateResult licenseStateResult,
			final Map<String, Object> velocityParams) {
		String msg = getLicenseErrorText(licenseStateResult);
		switch (licenseStateResult.getState()) {
		case LICENSED:
			if (licenseStateResult.isMaintenanceExpired()) {
				velocityParams.put("licenseWarningText", msg);
			}
			break;
		case LICENSE_EXPIRED:
		case NO_LICENSE:
		case EVAL_LICENSE_EXPIRED:
		case OTHER_ERROR:
			velocityParams.put("licenseErrorText", msg);
			break;
		default:
			break;
		}
	}

}
