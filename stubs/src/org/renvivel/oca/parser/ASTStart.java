// Stand-in for the FITS and rules library's ASTStart: a parsed rules text (see the grammar in
// OcaParser), which classifies OCAFiles by setting its meta keywords on them.
package org.renvivel.oca.parser;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.renvivel.oca.fits.OCAFile;

/**
 * The rules of one rules text, in order, with the header keywords they read and the meta keywords
 * they set.
 */
public class ASTStart {

    /** A condition over the values of a file. */
    interface Condition {
        boolean holds(OCAFile file) throws InterpretationException;
    }

    /** The value given to a meta keyword. */
    interface Value {
        String of(OCAFile file);
    }

    /** A condition and the meta keywords it sets when it holds. */
    static final class Rule {
        final Condition condition;
        final Map<String, Value> assignments = new LinkedHashMap<String, Value>();

        Rule(final Condition condition) {
            this.condition = condition;
        }
    }

    private final List<Rule> rules;
    private final String[] requestedData;
    private final Set<String> metaKeywordCorpus;

    ASTStart(final List<Rule> rules, final String[] requestedData, final Set<String> metaKeywordCorpus) {
        this.rules = rules;
        this.requestedData = requestedData;
        this.metaKeywordCorpus = metaKeywordCorpus;
    }

    /**
     * Applies the rules, in order, to each file: every rule whose condition holds sets its meta
     * keywords (a later rule overrides an earlier one). A meta keyword of the corpus that no rule
     * set is given the empty string.
     *
     * @return the files given, classified
     * @throws InterpretationException if a rule compares a number with a value that is not one
     */
    public OCAFile[] classify(final OCAFile[] files) throws InterpretationException {
        for (final OCAFile file : files) {
            final Set<String> set = new HashSet<String>();
            for (final Rule rule : rules) {
                if (rule.condition.holds(file)) {
                    for (final Map.Entry<String, Value> a : rule.assignments.entrySet()) {
                        file.setCard(a.getKey(), a.getValue().of(file));
                        set.add(a.getKey());
                    }
                }
            }
            for (final String meta : metaKeywordCorpus) {
                if (!set.contains(meta)) {
                    file.setCard(meta, "");
                }
            }
        }
        return files;
    }

    /** @return the meta keywords the rules set, in order of first appearance */
    public Set<String> getMetaKeywordCorpus() {
        return metaKeywordCorpus;
    }

    /** @return the header keywords the rules read (meta keywords excepted), sorted */
    public String[] getRequestedData() {
        return requestedData.clone();
    }
}
