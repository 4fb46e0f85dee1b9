package org.renvivel.phase3.validator;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;

/**
 * The keyword-rules server: its declared categories, their selection rules and the rule files.
 */
public interface HttpConfMHI {

    /** The category list on the rules server: one "CATEGORY [SELECTION-RULES-FILE]" a line. */
    String CATG_LIST_FILE = Consts.CATG_OCA_FILE;

    Map<String, String> getDeclaredCategories();

    InputStream getFileStream(OcaRulesKey ocaRulesKey) throws IOException;

    InputStream getFileStream(String ocaRulesFileName) throws IOException;

    boolean hasRules(OcaRulesKey ocaRulesKey);

    boolean isValid(String catg);

    String getSelectionRulesFileName(String catg);

    /**
     * The keyword values that select a rule file, at an offset (EXTNUM) from the parsed header,
     * and the rule file associated with them, if any.
     */
    class OcaRulesKey {
        private final String[] keywords;
        private final String[] values;
        public final int offset;
        private String associateOcaRuleFile;

        public OcaRulesKey(String[] keywords, String[] values, int offset) {
            this.keywords = keywords;
            this.values = values;
            this.offset = offset;
        }

        public String getAssociateOcaRuleFile() {
            return associateOcaRuleFile;
        }

        public void setAssociateOcaRuleFile(String associateOcaRuleFile) {
            this.associateOcaRuleFile = associateOcaRuleFile;
        }

        public String toString() {
            return Arrays.toString(keywords) + "=" + Arrays.toString(values) + " offset=" + offset
                    + " rules=" + associateOcaRuleFile;
        }
    }
}
