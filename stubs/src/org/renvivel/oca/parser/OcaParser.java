// Stand-in for the FITS and rules library's OcaParser: parses a rules text into an ASTStart. The
// rules language is this stand-in's own, small and plain:
//
//   rules      ::= rule* EOF
//   rule       ::= "when" condition "set" assignment ("," assignment)* ";"
//   condition  ::= conjunct ("or" conjunct)*
//   conjunct   ::= factor ("and" factor)*
//   factor     ::= "not" factor | "(" condition ")" | "defined" "(" NAME ")" | NAME op literal
//   op         ::= "=" | "!=" | "<" | "<=" | ">" | ">="
//   assignment ::= NAME "=" (literal | NAME)
//   literal    ::= STRING | NUMBER | "true" | "false"
//   NAME       ::= letter (letter | digit | "_" | "-" | ".")*    e.g. EXPTIME, DATE-OBS, IS.VALID
//   STRING     ::= '"' characters other than '"' and newline '"'
//   NUMBER     ::= ["-"] digits ["." digits] [("e" | "E") ["+" | "-"] digits]
//   "#" starts a comment up to the end of the line; the lowercase words above are reserved.
//
// Meaning: the NAMEs on the left of assignments are the meta keywords (the corpus); all other
// NAMEs are keywords read from the file (the requested data). The rules are applied in order and
// every rule whose condition holds sets its meta keywords, a later rule overriding an earlier one;
// a meta keyword no rule set is given "". "defined(K)" holds when the file has K. "K op literal"
// is false when the file lacks K; against a NUMBER it compares numerically (a value that is not a
// number is an InterpretationException), against a STRING as text, against true/false (only = and
// !=) as the logical value T/F. Assigning a NAME gives its value as text, "" when the file lacks it.
package org.renvivel.oca.parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvivel.oca.fits.KeywordNotFoundException;
import org.renvivel.oca.fits.OCAFile;

/**
 * A recursive-descent parser of one rules text (grammar above).
 */
public class OcaParser {

    private static final Set<String> RESERVED = new HashSet<String>(
            Arrays.asList("when", "set", "and", "or", "not", "defined", "true", "false"));

    /** Groups: 1 name, 2 string, 3 number, 4 symbol; no group: blank or comment. */
    private static final Pattern TOKEN = Pattern.compile("\\s+|#[^\\n]*|([A-Za-z][A-Za-z0-9_.\\-]*)"
            + "|\"([^\"\\n]*)\"|(-?\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?)|(!=|<=|>=|[(),;=<>])");

    private final String text;
    private Matcher matcher;
    private int pos;
    private int line = 1;

    /** The current token: its group (0 at the end of the text) and text. */
    private int kind;
    private String token;

    /** Keywords read by the rules, and meta keywords set by them. */
    private final Set<String> read = new TreeSet<String>();
    private final Set<String> corpus = new LinkedHashSet<String>();

    /**
     * @param stream the rules text (UTF-8), read in full
     * @throws IOException if the stream cannot be read
     */
    public OcaParser(final InputStream stream) throws IOException {
        text = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * @return the parsed rules
     * @throws ParseException if the text does not follow the grammar
     */
    public ASTStart Start() throws ParseException {
        matcher = TOKEN.matcher(text);
        next();
        final List<ASTStart.Rule> rules = new ArrayList<ASTStart.Rule>();
        while (kind != 0) {
            rules.add(rule());
        }
        read.removeAll(corpus);
        return new ASTStart(rules, read.toArray(new String[0]), corpus);
    }

    private ASTStart.Rule rule() throws ParseException {
        expect("when");
        final ASTStart.Rule rule = new ASTStart.Rule(condition());
        expect("set");
        do {
            final String meta = name();
            expect("=");
            corpus.add(meta);
            if (kind == 1 && !RESERVED.contains(token)) {
                final String keyword = name();
                read.add(keyword);
                rule.assignments.put(meta, f -> {
                    final String v = value(f, keyword);
                    return v == null ? "" : v;
                });
            } else {
                final String literal = kind == 1 ? (token.equals("true") ? "T" : "F") : token;
                literal();
                rule.assignments.put(meta, f -> literal);
            }
        } while (accept(","));
        expect(";");
        return rule;
    }

    private ASTStart.Condition condition() throws ParseException {
        ASTStart.Condition c = conjunct();
        while (accept("or")) {
            final ASTStart.Condition a = c;
            final ASTStart.Condition b = conjunct();
            c = f -> a.holds(f) || b.holds(f);
        }
        return c;
    }

    private ASTStart.Condition conjunct() throws ParseException {
        ASTStart.Condition c = factor();
        while (accept("and")) {
            final ASTStart.Condition a = c;
            final ASTStart.Condition b = factor();
            c = f -> a.holds(f) && b.holds(f);
        }
        return c;
    }

    private ASTStart.Condition factor() throws ParseException {
        if (accept("not")) {
            final ASTStart.Condition c = factor();
            return f -> !c.holds(f);
        }
        if (accept("(")) {
            final ASTStart.Condition c = condition();
            expect(")");
            return c;
        }
        if (accept("defined")) {
            expect("(");
            final String keyword = name();
            expect(")");
            read.add(keyword);
            return f -> value(f, keyword) != null;
        }
        final String keyword = name();
        read.add(keyword);
        final String op = token;
        if (kind != 4 || !Arrays.asList("=", "!=", "<", "<=", ">", ">=").contains(op)) {
            throw error("a comparison operator");
        }
        next();
        final int literalKind = kind;
        final String literal = token;
        literal();
        if (literalKind == 3) {
            final double number = Double.parseDouble(literal);
            return f -> {
                final String v = value(f, keyword);
                if (v == null) {
                    return false;
                }
                try {
                    return test(op, Double.compare(Double.parseDouble(v), number));
                } catch (NumberFormatException e) {
                    throw new InterpretationException(keyword + " = " + v + " is not a number, compared with "
                            + literal + " in file " + f.getFilename());
                }
            };
        }
        if (literalKind == 2) {
            return f -> {
                final String v = value(f, keyword);
                return v != null && test(op, v.compareTo(literal));
            };
        }
        if (!op.equals("=") && !op.equals("!=")) {
            throw new ParseException("line " + line + ": " + op + " cannot compare with " + literal);
        }
        final String logical = literal.equals("true") ? "T" : "F";
        return f -> {
            final String v = value(f, keyword);
            return v != null && v.equals(logical) == op.equals("=");
        };
    }

    private static boolean test(final String op, final int comparison) {
        switch (op) {
            case "=":
                return comparison == 0;
            case "!=":
                return comparison != 0;
            case "<":
                return comparison < 0;
            case "<=":
                return comparison <= 0;
            case ">":
                return comparison > 0;
            default:
                return comparison >= 0;
        }
    }

    /** @return the value of the keyword on the file, null if it has none */
    private static String value(final OCAFile file, final String keyword) {
        try {
            return file.getKeywordValue(keyword);
        } catch (KeywordNotFoundException e) {
            return null;
        }
    }

    /** Consumes a literal. */
    private void literal() throws ParseException {
        if (kind == 2 || kind == 3 || (kind == 1 && (token.equals("true") || token.equals("false")))) {
            next();
        } else {
            throw error("a literal");
        }
    }

    /** Consumes a NAME and returns it. */
    private String name() throws ParseException {
        if (kind != 1 || RESERVED.contains(token)) {
            throw error("a keyword name");
        }
        final String n = token;
        next();
        return n;
    }

    /** Consumes the word or symbol if it is the current token. */
    private boolean accept(final String word) throws ParseException {
        if ((kind == 1 || kind == 4) && token.equals(word)) {
            next();
            return true;
        }
        return false;
    }

    private void expect(final String word) throws ParseException {
        if (!accept(word)) {
            throw error("'" + word + "'");
        }
    }

    private ParseException error(final String expected) {
        return new ParseException("line " + line + ": expected " + expected + ", found "
                + (kind == 0 ? "the end of the text" : "'" + token + "'"));
    }

    /** Moves to the next token, skipping blanks and comments. */
    private void next() throws ParseException {
        while (pos < text.length()) {
            matcher.region(pos, text.length());
            if (!matcher.lookingAt()) {
                throw new ParseException("line " + line + ": unexpected character '" + text.charAt(pos) + "'");
            }
            pos = matcher.end();
            for (kind = 4; kind > 0 && matcher.group(kind) == null; kind--) {
                // find the group matched
            }
            if (kind > 0) {
                token = matcher.group(kind);
                return;
            }
            line += matcher.group().chars().filter(ch -> ch == '\n').count();
        }
        kind = 0;
        token = null;
    }
}
