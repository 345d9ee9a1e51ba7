package ch.lorlenix.jira.jsu.config;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A utility for Fields (custom and system) that makes sure that they all have a distinct (unique) name.
 * <p>
 * Fields sharing a name are renamed by appending their type; if the names are still equal, the ID is appended as well.
 */
public class DistinctFieldNames {

    private static final String FIELD_TYPE_SYSTEM_FIELD_LABEL = "System Field";

    private static final Comparator<Field> LONG_FIELD_NAME_COMPARATOR = new LongFieldNameComparator();

    /*
     * Method to rename fields with the same name:
     * 1. append the Type
     * 2. append the ID
     */
    public static List<Field> renameFieldsWithSameName(List<? extends Field> allFields) {
        // Sorts a copy, so the caller's list keeps its order. Fields with a unique name come back
        // as the same objects, and only fields that share a name are wrapped.
        List<Field> fields = new ArrayList<>(allFields);
        // Duplicates are found only between neighbours, so fields with equal names must sit next
        // to each other before the two passes run.
        fields.sort(LONG_FIELD_NAME_COMPARATOR);

        renameFieldsWithSameNameByAppendingType(fields);
        // This pass runs after the type pass, so it only renames fields whose name and type both
        // match. For example, two "Due" custom fields of the same type end as "Due - <type> -
        // <id1>" and "Due - <type> - <id2>".
        renameFieldsWithSameNameByAppendingId(fields);

        return fields;
    }

    /*
     * 1. append the Type
     */
    private static void renameFieldsWithSameNameByAppendingType(List<Field> allFields) {

        // Every member of a duplicate group is renamed, including the first one.
        for (int duplicatePosition : getDuplicateNamePositions(allFields)) {
            allFields.set(duplicatePosition, appendTypeToName(allFields.get(duplicatePosition)));
        }
    }

    private static RenamedField appendTypeToName(Field field) {
        RenamedField renamedField;
        if (field instanceof CustomField) {
            renamedField =
                    new RenamedField(field, field.getName() + " - " + ((CustomField) field).getCustomFieldType().getName());
        } else {
            renamedField = new RenamedField(field, field.getName() + " - " + FIELD_TYPE_SYSTEM_FIELD_LABEL);
        }
        return renamedField;
    }

    /*
     * 2. append the ID
     */
    private static void renameFieldsWithSameNameByAppendingId(List<Field> allFields) {
        // Fields renamed in the first pass are wrapped a second time, and getId still reaches the
        // original field through both wrappers.
        for (int duplicatePosition : getDuplicateNamePositions(allFields)) {
            allFields.set(duplicatePosition, appendIdToName(allFields.get(duplicatePosition)));
        }

    }

    private static RenamedField appendIdToName(Field field) {
        return new RenamedField(field, field.getName() + " - " + field.getId());
    }

    /**
     * Returns, in ascending order, the index of every field whose name equals a neighbour's. An
     * empty list or a single field gives an empty result. Example: names A, A, A, B give 0, 1, 2.
     */
    private static List<Integer> getDuplicateNamePositions(List<Field> allFields) {
        List<Integer> duplicatePositions = new ArrayList<>();

        int j;
        for (int i = 0; i < allFields.size() - 1; i++) {
            if (namesAreEqual(allFields, i, i + 1)) {
                duplicatePositions.add(i);
                for (j = i + 1; j < allFields.size() && namesAreEqual(allFields, i, j); j++) {
                    duplicatePositions.add(j);
                }
                // continue with the first field of the next name (the loop increments i)
                i = j - 1;
            }
        }

        return duplicatePositions;
    }

    /**
     * The check is case-sensitive, unlike the comparator, and a null name throws
     * NullPointerException.
     */
    private static boolean namesAreEqual(List<Field> allFields, int x, int y) {
        String nameX = allFields.get(x).getName();
        String nameY = allFields.get(y).getName();
        return nameX.equals(nameY);
    }

    public static class LongFieldNameComparator implements Comparator<Field> {

        /*
         * Orders by name, then Type, then ID
         */
        @Override
        public int compare(Field o1, Field o2) {
            int byName = o1.getName().compareToIgnoreCase(o2.getName());
            if (byName == 0) {
                byName = o1.getName().compareTo(o2.getName());
            }
            if (byName != 0) {
                return byName;
            }
            String longName1 = makeLongName(o1);
            String longName2 = makeLongName(o2);
            return longName1.compareToIgnoreCase(longName2);
        }

        private String makeLongName(Field field) {
            String type =
                    field instanceof CustomField ? ((CustomField) field).getCustomFieldType().getName() : FIELD_TYPE_SYSTEM_FIELD_LABEL;
            // The parts are joined without a separator, and the comparison ignores case.
            return field.getName() + type + field.getId();
        }

    }

    /** A Field that delegates to the original field but reports a different name. */
    public static class RenamedField implements Field {
        Field origField;
        String newName;

        public RenamedField(Field origField, String newName) {
            this.origField = origField;
            this.newName = newName;
        }

        @Override
        public String getId() {
            return origField.getId();
        }

        @Override
        public String getNameKey() {
            return origField.getNameKey();
        }

        @Override
        public String getName() {
            return newName;
        }

        /**
         * Ordering uses the original field, not the new name.
         */
        @Override
        public int compareTo(Object o) {
            return origField.compareTo(o);
        }

    }
}
