/*
 * Builds the text table of contents of a release from the validated file list and the parser's
 * dataset and provenance maps. generate writes one entry per ValidatorFile in list order, then one
 * per dataset, then one per provenance. Each entry goes through append, which wraps long entries
 * onto indented lines. Provenance components that are neither local nor remote files get the
 * archived marker when they are in the archived set, and the maybe-archived suffix when
 * archiveError is set.
 */
package org.renvivel.phase3.validator;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The table of contents of a validated release: a line per file (name, category, where it is,
 * VALID or ERROR), then the datasets and the provenance of the release.
 */
public class ValidatorToc {

    private final ReleaseParser parser;
    private final List<ValidatorFile> files;
    /**
     * Names of provenance components found at the archive; only checked for components that are
     * neither local nor remote.
     */
    private final Set<String> archived;
    /**
     * When true, provenance components missing from archived get the MAYBE_ARCHIVED suffix instead
     * of staying bare.
     */
    private final boolean archiveError;

    public ValidatorToc(ReleaseParser parser, List<ValidatorFile> files, Set<String> archived,
            boolean archiveError) {
        this.parser = parser;
        this.files = files;
        this.archived = archived;
        this.archiveError = archiveError;
    }

    public String generate() {
        StringBuilder sb = new StringBuilder();
        for (ValidatorFile f : files) {
            String category = f.category == null ? Consts.UNKNOWN_VAL : f.category;
            // A file only on disk or only in the structure is always ERROR, with its message as a
            // fourth item.
            if (f.getError() != null) {
                append(sb, f.name, new String[] {category, f.location, "ERROR", f.getError()});
            } else {
                // A file whose validation step was never set counts as ERROR.
                boolean valid = f.validationStep != null && f.validationStep.isValid();
                append(sb, f.name, new String[] {category, f.location, valid ? "VALID" : "ERROR"});
            }
        }
        for (Map.Entry<String, Set<String>> dataset : parser.getDatasetMap().entrySet()) {
            append(sb, "DATASET " + dataset.getKey() + ":", dataset.getValue().toArray(new String[0]));
        }
        for (Map.Entry<String, Set<String>> provenance : parser.getProvenanceMap().entrySet()) {
            String[] components = provenance.getValue().toArray(new String[0]);
            // Edits the array copy in place; the set in the parser's map is left unchanged.
            for (int i = 0; i < components.length; i++) {
                String c = components[i];
                if (parser.getLocalFilesMap().containsKey(c) || parser.isRemoteFile(c)) {
                    continue;
                }
                if (archived.contains(c)) {
                    // ARCHIVED is joined with a space, while MAYBE_ARCHIVED is appended directly.
                    components[i] = c + " " + Consts.ARCHIVED;
                } else if (archiveError) {
                    components[i] = c + Consts.MAYBE_ARCHIVED;
                }
            }
            append(sb, "PROVENANCE " + provenance.getKey() + ":", components);
        }
        return sb.toString();
    }

    /** Appends the head and the items, in lines of at most Consts.LINE_OUTPUT_LENGTH. */
    private static void append(StringBuilder sb, String head, String[] items) {
        StringBuilder line = new StringBuilder(head);
        for (String item : items) {
            // Breaks before an item that would overflow; the 1 is the space before it. An item
            // longer than the limit still goes whole on its own line. For example, with a limit of
            // 20, head "abc" and items of 10 and 8 chars: 3+1+10=14 fits, and 14+1+8=23 breaks, so
            // the second line is four spaces, a space and the 8-char item.
            if (line.length() + 1 + item.length() > Consts.LINE_OUTPUT_LENGTH) {
                sb.append(line).append('\n');
                line = new StringBuilder("    ");
            }
            line.append(' ').append(item);
        }
        sb.append(line).append('\n');
    }
}
