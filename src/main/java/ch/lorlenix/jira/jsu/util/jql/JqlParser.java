/*
 * Prepares a JQL text for searching. After a coarse bracket check it hands the issue, the text and
 * the delimiters "{", "}" and "'" to the macro parser, whose result is the query to run.
 */
package ch.lorlenix.jira.jsu.util.jql;

import ch.lorlenix.jira.jsu.util.MacroParser;

import com.atlassian.jira.issue.Issue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JqlParser {
    private static final Logger log = LoggerFactory.getLogger(JqlParser.class);

    private final MacroParser macroParser;

    @Autowired
    public JqlParser(MacroParser macroParser) {
        this.macroParser = macroParser;
    }

    public String parseAndReplaceFieldsInJql(Issue issue, String jql) throws IllegalArgumentException {
        boolean isValidQuery = validateBracketsInQuery(jql);

        if (isValidQuery) {
            return macroParser.parseAndReplaceFieldsInString(issue, jql, "{", "}", "'");

        } else {
            throw new IllegalArgumentException("Jql Query syntax is not correct.");
        }
    }

    /**
     * Compares only the counts, not order or nesting: "{a}}" fails (one opening, two closing)
     * while "}a{" passes.
     */
    private boolean validateBracketsInQuery(String jqlQuery) {
        return (jqlQuery.chars().filter(ch -> ch == '{').count() == jqlQuery.chars().filter(ch -> ch == '}').count());
    }
}
