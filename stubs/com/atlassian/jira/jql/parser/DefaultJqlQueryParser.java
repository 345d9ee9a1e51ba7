/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.jql.parser;

import com.atlassian.query.Query;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.NotClause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.EmptyOperand;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a small JQL: conditions "field OP value" joined with and / or / not and parentheses, then an
 * optional "order by ..." that is accepted and left out of the query. OP is one of = != ~ !~ > >= < <=,
 * in, not in, is, is not. A value is a word, a number, a "quoted" or 'quoted' string, EMPTY / NULL,
 * a function such as currentUser(), or after in / not in a list (a, b, ...).
 */
public class DefaultJqlQueryParser implements JqlQueryParser {

    private static final String OPERATOR_CHARS = "=!~<>";
    private static final String SPECIAL_CHARS = "=!~<>(),\"'";

    @Override
    public Query parseQuery(String jqlQuery) throws JqlParseException {
        if (jqlQuery == null) {
            throw new JqlParseException("Error in the JQL query: no query was given.");
        }
        Tokens tokens = new Tokens(split(jqlQuery));
        Clause where = null;
        if (!tokens.atEnd() && !tokens.peekWord("order")) {
            where = parseOr(tokens);
        }
        if (tokens.peekWord("order")) {
            tokens.next();
            if (!tokens.peekWord("by")) {
                throw tokens.error("expected 'by' after 'order'");
            }
            tokens.next();
            if (tokens.atEnd()) {
                throw tokens.error("expected a field to order by");
            }
            // Unlike Jira, whose query keeps the sort as its order-by clause, this stub skips
            // every token after 'order by' and builds the query without it.
            while (!tokens.atEnd()) {
                tokens.next();
            }
        }
        if (!tokens.atEnd()) {
            throw tokens.error("expected 'and', 'or' or the end of the query");
        }
        return new Query(where);
    }

    private Clause parseOr(Tokens tokens) throws JqlParseException {
        List<Clause> clauses = new ArrayList<>();
        clauses.add(parseAnd(tokens));
        while (tokens.peekWord("or")) {
            tokens.next();
            clauses.add(parseAnd(tokens));
        }
        return clauses.size() == 1 ? clauses.get(0) : new OrClause(clauses);
    }

    private Clause parseAnd(Tokens tokens) throws JqlParseException {
        List<Clause> clauses = new ArrayList<>();
        clauses.add(parseNot(tokens));
        while (tokens.peekWord("and")) {
            tokens.next();
            clauses.add(parseNot(tokens));
        }
        return clauses.size() == 1 ? clauses.get(0) : new AndClause(clauses);
    }

    private Clause parseNot(Tokens tokens) throws JqlParseException {
        if (tokens.peekWord("not")) {
            tokens.next();
            return new NotClause(parseNot(tokens));
        }
        if (tokens.peek(Kind.LEFT)) {
            tokens.next();
            Clause inner = parseOr(tokens);
            if (!tokens.peek(Kind.RIGHT)) {
                throw tokens.error("expected ')'");
            }
            tokens.next();
            return inner;
        }
        return parseTerminal(tokens);
    }

    private Clause parseTerminal(Tokens tokens) throws JqlParseException {
        if (!tokens.peek(Kind.WORD) && !tokens.peek(Kind.STRING)) {
            throw tokens.error("expected a field name");
        }
        String field = tokens.next().text;
        Operator operator = parseOperator(tokens, field);
        Operand operand;
        if (operator == Operator.IS || operator == Operator.IS_NOT) {
            if (!tokens.peekWord("empty") && !tokens.peekWord("null")) {
                throw tokens.error("expected EMPTY after '" + operator.getDisplayString() + "'");
            }
            tokens.next();
            operand = new EmptyOperand();
        } else if ((operator == Operator.IN || operator == Operator.NOT_IN) && tokens.peek(Kind.LEFT)) {
            tokens.next();
            List<Operand> values = new ArrayList<>();
            values.add(parseValue(tokens));
            while (tokens.peek(Kind.COMMA)) {
                tokens.next();
                values.add(parseValue(tokens));
            }
            if (!tokens.peek(Kind.RIGHT)) {
                throw tokens.error("expected ',' or ')' in the list of values");
            }
            tokens.next();
            operand = new MultiValueOperand(values);
        } else {
            operand = parseValue(tokens);
        }
        return new TerminalClause(field, operator, operand);
    }

    private Operator parseOperator(Tokens tokens, String field) throws JqlParseException {
        if (tokens.peek(Kind.OPERATOR)) {
            String text = tokens.peekText();
            for (Operator operator : Operator.values()) {
                if (operator.getDisplayString().equals(text)) {
                    tokens.next();
                    return operator;
                }
            }
            throw tokens.error("expected an operator");
        }
        if (tokens.peekWord("in")) {
            tokens.next();
            return Operator.IN;
        }
        if (tokens.peekWord("is")) {
            tokens.next();
            if (tokens.peekWord("not")) {
                tokens.next();
                return Operator.IS_NOT;
            }
            return Operator.IS;
        }
        if (tokens.peekWord("not")) {
            tokens.next();
            if (!tokens.peekWord("in")) {
                throw tokens.error("expected 'in' after 'not'");
            }
            tokens.next();
            return Operator.NOT_IN;
        }
        // Only the operators above are read, so JQL's history operators such as WAS and CHANGED,
        // which Jira accepts, end here with a parse error.
        throw tokens.error("expected an operator after the field '" + field + "'");
    }

    /** A word, number or string; EMPTY / NULL; or a function call such as currentUser(). */
    private Operand parseValue(Tokens tokens) throws JqlParseException {
        if (tokens.peek(Kind.STRING)) {
            return new SingleValueOperand(tokens.next().text);
        }
        if (!tokens.peek(Kind.WORD)) {
            throw tokens.error("expected a value");
        }
        Token word = tokens.next();
        if (tokens.peek(Kind.LEFT)) {
            tokens.next();
            List<String> args = new ArrayList<>();
            if (!tokens.peek(Kind.RIGHT)) {
                args.add(parseArgument(tokens));
                while (tokens.peek(Kind.COMMA)) {
                    tokens.next();
                    args.add(parseArgument(tokens));
                }
            }
            if (!tokens.peek(Kind.RIGHT)) {
                throw tokens.error("expected ')' to end the arguments of " + word.text + "()");
            }
            tokens.next();
            return new FunctionOperand(word.text, args);
        }
        if (word.text.equalsIgnoreCase("empty") || word.text.equalsIgnoreCase("null")) {
            return new EmptyOperand();
        }
        return new SingleValueOperand(word.text);
    }

    private String parseArgument(Tokens tokens) throws JqlParseException {
        if (!tokens.peek(Kind.WORD) && !tokens.peek(Kind.STRING)) {
            throw tokens.error("expected a function argument");
        }
        return tokens.next().text;
    }

    private static List<Token> split(String jql) throws JqlParseException {
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        while (i < jql.length()) {
            char c = jql.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '(' || c == ')' || c == ',') {
                tokens.add(new Token(c == '(' ? Kind.LEFT : c == ')' ? Kind.RIGHT : Kind.COMMA, String.valueOf(c), start));
                i++;
            } else if (c == '"' || c == '\'') {
                StringBuilder text = new StringBuilder();
                i++;
                while (i < jql.length() && jql.charAt(i) != c) {
                    if (jql.charAt(i) == '\\' && i + 1 < jql.length()) {
                        i++;
                    }
                    text.append(jql.charAt(i));
                    i++;
                }
                if (i >= jql.length()) {
                    throw new JqlParseException("Error in the JQL query: the quoted string at character "
                            + (start + 1) + " is not closed.");
                }
                i++;
                tokens.add(new Token(Kind.STRING, text.toString(), start));
            } else if (OPERATOR_CHARS.indexOf(c) >= 0) {
                String text = String.valueOf(c);
                if (i + 1 < jql.length() && jql.charAt(i + 1) == '=' && c != '=' && c != '~') {
                    text += "=";
                } else if (c == '!' && i + 1 < jql.length() && jql.charAt(i + 1) == '~') {
                    text += "~";
                }
                i += text.length();
                tokens.add(new Token(Kind.OPERATOR, text, start));
            } else {
                while (i < jql.length() && !Character.isWhitespace(jql.charAt(i))
                        && SPECIAL_CHARS.indexOf(jql.charAt(i)) < 0) {
                    i++;
                }
                tokens.add(new Token(Kind.WORD, jql.substring(start, i), start));
            }
        }
        return tokens;
    }

    private enum Kind {
        WORD, STRING, OPERATOR, LEFT, RIGHT, COMMA
    }

    private static final class Token {

        private final Kind kind;
        private final String text;
        private final int position;

        private Token(Kind kind, String text, int position) {
            this.kind = kind;
            this.text = text;
            this.position = position;
        }
    }

    private static final class Tokens {

        private final List<Token> tokens;
        private int index;

        private Tokens(List<Token> tokens) {
            this.tokens = tokens;
        }

        private boolean atEnd() {
            return index >= tokens.size();
        }

        private boolean peek(Kind kind) {
            return !atEnd() && tokens.get(index).kind == kind;
        }

        private boolean peekWord(String word) {
            return peek(Kind.WORD) && tokens.get(index).text.equalsIgnoreCase(word);
        }

        private String peekText() {
            return tokens.get(index).text;
        }

        private Token next() {
            return tokens.get(index++);
        }

        private JqlParseException error(String problem) {
            if (atEnd()) {
                return new JqlParseException("Error in the JQL query: " + problem + ", but the query ends there.");
            }
            Token token = tokens.get(index);
            return new JqlParseException("Error in the JQL query: " + problem + ", but found '" + token.text
                    + "' at character " + (token.position + 1) + ".");
        }
    }
}
