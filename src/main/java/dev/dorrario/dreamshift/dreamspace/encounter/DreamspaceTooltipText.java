package dev.dorrario.dreamshift.dreamspace.encounter;

/**
 * Text helpers for action-bar tooltips. Authored tooltips and guidance are often written as
 * "(...)" thoughts; the action bar shows them without the enclosing parentheses.
 */
public final class DreamspaceTooltipText {
    private DreamspaceTooltipText() {
    }

    /**
     * Strips one pair of parentheses that encloses the whole trimmed text, for example
     * "(Find the door.)" becomes "Find the door.". Text such as "(a) (b)", whose opening
     * parenthesis closes before the end, is returned unchanged, as is any other text; null stays
     * null.
     */
    public static String unwrapOuterParentheses(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        int last = trimmed.length() - 1;
        // Fewer than two characters can't be wrapped. "()" passes this check and becomes "".
        if (last < 1 || trimmed.charAt(0) != '(' || trimmed.charAt(last) != ')') {
            // Unchanged text is returned untrimmed; only unwrapped text comes back trimmed.
            return text;
        }
        // The opening parenthesis must be matched by the last character, not by one earlier.
        int depth = 0;
        for (int i = 0; i < last; i++) {
            char c = trimmed.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
                if (depth == 0) {
                    return text;
                }
            }
        }
        // Any other depth means unbalanced text, e.g. "((a)" ends at depth 2 and is returned
        // unchanged.
        return depth == 1 ? trimmed.substring(1, last) : text;
    }
}
