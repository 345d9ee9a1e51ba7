/*
 * Converts an implementing object into a map of its field values by reflection. build collects the
 * declared fields of the object's class and every superclass, and skips those marked
 * ExcludedField. It keeps only fields whose current value is non-null, keyed by field name.
 */
package ch.lorlenix.jira.jsu.analytics.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public interface AnalyticsEventMap {

    static Map<String, Object > build(AnalyticsEventMap analyticsEventMap) throws IllegalAccessException {
        Set<Field> fields = new HashSet<Field>();
        Class<?> c = analyticsEventMap.getClass();
        while (c != null) {
            Field[] declaredFields = c.getDeclaredFields();
            for (Field field: declaredFields) {
                if (!field.isAnnotationPresent(ExcludedField.class)) {
                    fields.add(field);
                }
            }
            c = c.getSuperclass();
        }

        Map<String, Object > map = new HashMap<String, Object>();
        for (Field field: fields) {
            field.setAccessible(true);
            // A non-null field whose type is itself an AnalyticsEventMap is converted by a
            // recursive build call, so nested objects become nested maps instead of object
            // references.
            if (AnalyticsEventMap.class.isAssignableFrom(field.getType()) && field.get(analyticsEventMap) != null) {
                map.put(field.getName(), AnalyticsEventMap.build((AnalyticsEventMap)field.get(analyticsEventMap)));
            } else if(field.get(analyticsEventMap) != null) {
                map.put(field.getName(), field.get(analyticsEventMap));
            }
        }
        return map;
    }

    /**
     * Marks a field that build must leave out of the map.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    @interface ExcludedField {
        public String key() default "";
    }
}
