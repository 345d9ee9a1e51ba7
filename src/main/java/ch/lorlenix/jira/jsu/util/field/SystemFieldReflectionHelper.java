package ch.lorlenix.jira.jsu.util.field;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.Field;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class uses the System fields' getters and setters to get and set their
 * value. This means it respects custom objects. We don't need to know what type
 * a field has - we just get it's value and store it into another fields setter,
 * no matter what objects are involved.
 */
class SystemFieldReflectionHelper {

	private static final Logger log = Logger.getLogger(SystemFieldReflectionHelper.class);

	/**
	 * Maps the name parsed from a field's class to the accessor stem that Issue actually uses. For
	 * example, "TimeEstimate" yields getEstimate/setEstimate instead of getTimeEstimate.
	 */
	private static final Map<String, String> UNCONVENTIONAL_METHOD_NAMES = new HashMap<String, String>();
	static {
		UNCONVENTIONAL_METHOD_NAMES.put("TimeEstimate", "Estimate");
		UNCONVENTIONAL_METHOD_NAMES.put("TimeOriginalEstimate", "OriginalEstimate");
	}

	/**
	 * Holds only static helpers, so it is never instantiated.
	 */
	private SystemFieldReflectionHelper() {
	}

	/**
	 * checks if the field represents an Issue attribute, i.e. if we can find a
	 * corresponding getter that does not take any arguments
	 * 
	 * @param systemField
	 * @return true if we found some matching getter
	 */
	public static boolean canHandle(final Field systemField) {
		// Only a no-argument getter on Issue is checked. A field accepted here can still have no
		// matching setter, so invokeSetter may still return false.
		return isValidIssueMethod(getterName(systemField));
	}

	/**
	 * E.g. "AssigneeSystemField" will be translated to "getAssignee".
	 */
	private static String getterName(final Field systemField) {
		return createMethodName("get", systemField);
	}

	/**
	 * E.g. "AssigneeSystemField" will be translated to "setAssignee".
	 */
	private static String setterName(final Field systemField) {
		return createMethodName("set", systemField);
	}

	/**
	 * Returns null when the field class name does not end in "SystemField". Every caller treats
	 * null as "not a system field" and logs instead of calling a method.
	 */
	private static String createMethodName(final String prefix, final Field systemField) {
		String systemFieldName;
		if ((systemFieldName = parseSystemFieldName(systemField)) != null) {
			if (UNCONVENTIONAL_METHOD_NAMES.containsKey(systemFieldName)) {
				systemFieldName = UNCONVENTIONAL_METHOD_NAMES.get(systemFieldName);
			}
			return prefix + systemFieldName;
		}
		return null;
	}

	/**
	 * E.g. "AssigneeSystemField" will be turned to "Assignee".
	 * 
	 * @param field
	 *            to beautify
	 * @return the name part of the field
	 */
	private static String parseSystemFieldName(final Field field) {
		// Works from the runtime class name, not the field id. lastIndexOf keeps the leading dot,
		// which substring(1, ...) then drops. Example: "a.b.AssigneeSystemField" becomes
		// ".AssigneeSystemField" and then "Assignee".
		String name = field.getClass().getName();
		// truncate: "...fields...ComponentSystemField"
		name = name.substring(name.lastIndexOf('.'));
		if (name.endsWith("SystemField")) {
			return name.substring(1, name.indexOf("SystemField"));
		}
		return null;
	}

	/**
	 * Looks only for a public no-argument method on the Issue interface. A null name and a missing
	 * method both give false.
	 */
	private static boolean isValidIssueMethod(final String methodName) {
		if (methodName != null) {
			try {
				Issue.class.getMethod(methodName);
				return true;
			} catch (final NoSuchMethodException e) {
			}
		}
		return false;
	}

	public static Method findMethod(final Field systemField, final Class parameterType) throws NoSuchMethodException {
		final String methodName = setterName(systemField);
		return findMethod(methodName, parameterType);
	}

	/**
	 * The search starts at the value's runtime class and climbs superclasses until getSuperclass
	 * returns null. At each level the exact class is tried first, then its directly declared
	 * interfaces in declaration order. The first match wins. Superinterfaces of those interfaces
	 * are not searched.
	 */
	private static Method findMethod(final String methodName, final Class parameterType) throws NoSuchMethodException {
		/*
		 * The given value may be inherits from a value type expected by one of
		 * the various setter methods e.g. ProjectCategory (instead of just
		 * interface GenericValue) In that case, we lookup all the implemented
		 * interfaces to find out if the method accepts the interface to call
		 * via reflection. If we don't find an according method, we'll travers
		 * up the item's class tree to find a match.
		 */
		for (Class clazz = parameterType; clazz != null; clazz = clazz.getSuperclass()) {
			try {
				return MutableIssue.class.getMethod(methodName, new Class[] { clazz });
			} catch (final NoSuchMethodException e) {
				// no method found for class; so we'll try all interfaces
				for (final Class interfaze : clazz.getInterfaces()) {
					try {
						return MutableIssue.class.getMethod(methodName, new Class[] { interfaze });
					} catch (final NoSuchMethodException ex) {
						// keep seeking for a match
					}
				}
			}
		}
		// Reached only when no class or interface on the chain has a matching single-argument
		// setter on MutableIssue.
		throw new NoSuchMethodException(methodName);
	}

	/**
	 * Searches for a matching MutableIssue setter to determine the class the
	 * system field's value must adhere to.
	 * 
	 * @param systemField
	 *            whose setter to use to discover the type
	 * @throws NoSuchMethodException
	 *             if no matching setter found
	 */
	public static Class getExpectedTypeOfSystemField(final Field systemField) throws NoSuchMethodException {
		final String methodName;
		// For the "components" field id the name "setComponent" is used instead of the name
		// derived from the field class.
		if ("components".equals(systemField.getId())) {
			methodName = "setComponent";
		} else {
			methodName = setterName(systemField);
		}
		// Takes the first public single-argument method with that name. getMethods returns methods
		// in no guaranteed order, so with overloads the type returned is not fixed.
		final Method[] methods = MutableIssue.class.getMethods();
		for (final Method method : methods) {
			if (method.getName().equals(methodName)) {
				final Class[] parameterTypes = method.getParameterTypes();
				if (parameterTypes.length == 1) {
					return parameterTypes[0];
				}
			}
		}
		throw new NoSuchMethodException("No method found for field + " + systemField.getName());
	}

	public static Object invokeGetter(final Issue issue, final Field systemField) {
		final String methodName = getterName(systemField);
		if (methodName != null) {
			try {
				// The lookup uses the issue's runtime class, so public getters declared only on
				// the implementation also match. A null return can mean "no getter", "getter
				// threw" or a genuinely empty value.
				final Method method = issue.getClass().getMethod(methodName, new Class[] {});
				try {
					return method.invoke(issue, new Object[] {});
				} catch (final Exception e) {
					log.error("Exception while executing Issue." + methodName + "() - ", e);
				}
			} catch (final NoSuchMethodException e) {
				log.error("Method not found: Issue." + methodName + "() - ", e);
			}
		} else {
			log.error("Don't know how to get " + systemField.getName() + ". Not custom field, not system field?");
		}
		return null;
	}

	/**
	 * @return false if the setter cannot be accessed or throws an exception.
	 */
	public static boolean invokeSetter(final MutableIssue issue, final Field systemField, final Object value) {
		final String methodName = setterName(systemField);
		if (methodName != null) {
			try {
				// A null value has no class for findMethod to search with, so the setter is chosen
				// by name only.
				if (value == null) {
					return invokeSetNull(issue, methodName);
				} else {
					try {
						final Method method = findMethod(methodName, value.getClass());
						method.invoke(issue, new Object[] { value });
						return true;
					} catch (final NoSuchMethodException e) {
						log.error("Don't  know how to set " + systemField.getName() + ". No method MutableIssue." + methodName + "(" + value.getClass() + ") found.");
					}
				}
			} catch (final Exception e) {
				// Catches reflection failures and exceptions thrown by the setter itself. Either
				// way the call returns false without rethrowing.
				log.error("Exception while executiong MutableIssue." + methodName + "(" + value + ") - ", e);
				return false;
			}
		} else {
			log.error("Don't  know how to set " + systemField.getName() + ". Not custom field, not system field?");
		}
		return false;
	}

	/**
	 * Invokes the first public single-argument method with this name on the target's runtime
	 * class, passing null. Returns false when no such method exists.
	 */
	private static boolean invokeSetNull(final Object target, final String methodName) throws InvocationTargetException, IllegalAccessException {
		for (final Method method : target.getClass().getMethods()) {
			if (methodName.equals(method.getName()) && method.getParameterTypes().length == 1) { // TODO:
																								// check
																								// for
																								// arg
																								// type
																								// not
																								// null
				Object objectToNullify = null;
				// The null is held in an Object-typed variable so varargs wraps it into a
				// one-element argument array. A bare null literal would be taken as the whole
				// argument array.
				method.invoke(target, objectToNullify);
				return true;
			}
		}
		return false;
	}

}
