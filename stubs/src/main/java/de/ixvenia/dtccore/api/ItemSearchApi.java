// Stand-in for b7_core (de.ixvenia.dtccore.api.ItemSearchApi): the shared item search: every word of the query must occur in one of the texts.
package de.ixvenia.dtccore.api;

import java.util.Locale;

public final class ItemSearchApi {
    private ItemSearchApi() {}

    public static boolean matches(String query, String[] texts) {
        String normalized = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) return true;
        for (String word : normalized.split("\\s+")) {
            boolean found = false;
            for (String text : texts) {
                if (text != null && text.toLowerCase(Locale.ROOT).contains(word)) {
                    found = true;
                    break;
                }
            }
            if (!found) return false;
        }
        return true;
    }
}
