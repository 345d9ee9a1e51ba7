package ch.lorlenix.jira.jsu.util.condition;

import ch.lorlenix.jira.jsu.util.condition.checkers.ComparingChecker;

/**
 * A comparison operator as it is stored, shown and evaluated. The id is what workflow descriptors
 * store, so it must never change. The instances are the constants of ConditionCheckerFactory.
 */
public final class ConditionType {
    private final String id;
    private final String mnemonic;
    private final String displayTextKey;
    private final ComparingChecker.Operator operator;

    ConditionType(final String id, final String mnemonic, final String displayTextKey,
            final ComparingChecker.Operator operator) {
        this.id = id;
        this.mnemonic = mnemonic;
        this.displayTextKey = displayTextKey;
        this.operator = operator;
    }

    public String getId() {
        return id;
    }

    /**
     * The operator symbol, such as ">=".
     */
    public String getMnemonic() {
        return mnemonic;
    }

    /**
     * i18n key of the text shown for this condition.
     */
    public String getDisplayTextKey() {
        return displayTextKey;
    }

    ComparingChecker.Operator getOperator() {
        return operator;
    }
}
