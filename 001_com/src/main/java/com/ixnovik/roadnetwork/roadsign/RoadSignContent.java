package com.ixnovik.roadnetwork.roadsign;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * The picture of one sign face: style, size in cells and up to four rows.
 *
 * <p>A line may carry a German and an English reading at once, separated by {@link #PAIR}; the
 * reading is chosen where the line is drawn.
 */
public record RoadSignContent(Style style, int width, int height, List<Row> rows) {

    /**
     * Constructor clamps width and height to these limits. breakOwningBoard also sizes its search
     * by them.
     */
    public static final int MAX_WIDTH = 7;
    public static final int MAX_HEIGHT = 3;
    public static final int MAX_ROWS = 4;
    public static final int MAX_TEXT = 24;

    /** Separates the German reading of a line from the English one. */
    public static final char PAIR = '\u001F';

    public static String pair(String first, String second) {
        String a = first == null ? "" : first.strip();
        String b = second == null ? "" : second.strip();
        // Equal readings, or an empty second one, give a single reading: ("Bonn", "Bonn") gives
        // "Bonn". An empty first with a non-empty second still pairs, leaving the German reading
        // empty.
        return a.equals(b) || b.isEmpty() ? a : a + PAIR + b;
    }

    public static String german(String text) {
        int split = text.indexOf(PAIR);
        // Without the separator, both readings are the whole text.
        return split < 0 ? text : text.substring(0, split);
    }

    public static String english(String text) {
        int split = text.indexOf(PAIR);
        return split < 0 ? text : text.substring(split + 1);
    }

    /**
     * One reading of a possibly paired line.
     *
     * <p>The English reading writes a comma between two digits as a point, so 8,5 becomes 8.5.
     */
    public static String localized(String text, boolean german) {
        if (german) {
            return german(text);
        }
        String english = english(text);
        StringBuilder out = new StringBuilder(english.length());
        for (int i = 0; i < english.length(); i++) {
            char c = english.charAt(i);
            // Only a comma with a digit on each side changes: "8,5 km" becomes "8.5 km", while "A,
            // B" and a trailing "8," stay as they are.
            boolean betweenDigits = c == ',' && i > 0 && i + 1 < english.length()
                    && Character.isDigit(english.charAt(i - 1)) && Character.isDigit(english.charAt(i + 1));
            out.append(betweenDigits ? '.' : c);
        }
        return out.toString();
    }

    /**
     * Every line of the result holds one reading only.
     */
    public RoadSignContent localized(boolean german) {
        List<Row> localized = new ArrayList<>(rows.size());
        for (Row row : rows) {
            localized.add(new Row(row.arrow(), row.shield(), localized(row.text(), german), localized(row.distance(), german)));
        }
        return new RoadSignContent(style, width, height, localized);
    }

    /**
     * The approximate drawn width of a line at the given scale. A paired line is measured by its
     * wider reading, so it fits in either language.
     */
    public static double textWidth(String text, double scale) {
        if (text.indexOf(PAIR) >= 0) {
            return Math.max(textWidth(german(text), scale), textWidth(english(text), scale));
        }
        // Widths are in eighths of the scale: "Ulm" is 6 + 3 + 6 = 15 units, giving 1.875 at scale
        // 1.
        int units = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            units += switch (c) {
                case 'I', 't' -> 4;
                case '.', ',', ':', ';', '\'' -> 2;
                case 'i', '|', '!' -> 2;
                case 'l' -> 3;
                case ' ', '(', ')', '[', ']' -> 4;
                case '<', '>', 'f', 'k', '{', '}' -> 5;
                case '@', '~' -> 7;
                default -> 6;
            };
        }
        return units * scale / 8.0;
    }

    public enum Style { DIRECTION, TABLE, TUNNEL, DEAD_END, ROADWORKS, NOTICE, PLACE }

    /** The arrow a row starts with. */
    public enum Arrow { NONE, LEFT, HALF_LEFT, STRAIGHT, HALF_RIGHT, RIGHT }

    /** Arrow, shield number, destination and distance. */
    public record Row(Arrow arrow, String shield, String text, String distance) {
        public Row(Arrow arrow, String shield, String text, String distance) {
            // Arrow must be non-null. Null strings become empty.
            this.arrow = Objects.requireNonNull(arrow, "arrow");
            this.shield = clip(shield);
            this.text = clip(text);
            this.distance = clip(distance);
        }
    }

    public RoadSignContent {
        Objects.requireNonNull(style, "style");
        // Width is held to 1..7 and height to 1..3, so a width of 0 becomes 1 and 9 becomes 7.
        width = Math.max(1, Math.min(MAX_WIDTH, width));
        height = Math.max(1, Math.min(MAX_HEIGHT, height));
        // Keep at most MAX_ROWS rows.
        rows = List.copyOf(rows.size() > MAX_ROWS ? rows.subList(0, MAX_ROWS) : rows);
    }

    /** Tunnel, dead-end and roadworks signs are small: two cells tall on a single post. */
    public boolean small() {
        return style == Style.TUNNEL || style == Style.DEAD_END || style == Style.ROADWORKS;
    }

    /** The columns carrying a post: both edges of a wide board, otherwise the first column only. */
    public int[] postColumns() {
        // Width 5 gives {0, 4}. Width 2 or less, or a small style, gives {0}. Never more than two
        // entries, matching the two stored drops.
        return small() || width <= 2 ? new int[] {0} : new int[] {0, width - 1};
    }

    /** Clips each reading of a possibly paired line on its own. */
    private static String clip(String text) {
        if (text == null) {
            return "";
        }
        int split = text.indexOf(PAIR);
        if (split >= 0) {
            return pair(clipOne(text.substring(0, split)), clipOne(text.substring(split + 1)));
        }
        return clipOne(text);
    }

    private static String clipOne(String text) {
        // The separators of the encoded form and the pair marker must not survive inside a reading.
        String clean = text.replace('\t', ' ').replace('\n', ' ').replace(PAIR, ' ').strip();
        // Cuts each reading at 24 characters, so a paired line holds up to 49 with the separator.
        return clean.length() <= MAX_TEXT ? clean : clean.substring(0, MAX_TEXT);
    }

    /** The compact form stored in the block entity. */
    public String encode() {
        StringBuilder out = new StringBuilder();
        // Header is style, width and height separated by tabs. Each row follows on its own line as
        // four tab-separated fields. clipOne keeps tabs and line breaks out of the fields.
        out.append(style.name()).append('\t').append(width).append('\t').append(height);
        for (Row row : rows) {
            out.append('\n').append(row.arrow().name()).append('\t')
                    .append(row.shield()).append('\t').append(row.text()).append('\t').append(row.distance());
        }
        return out.toString();
    }

    /** Returns null for empty or malformed data instead of carrying a partial sign forward. */
    public static RoadSignContent decode(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return null;
        }
        try {
            // Limit -1 keeps trailing empty fields, so a row with an empty distance still splits
            // into four parts.
            String[] lines = encoded.split("\n", -1);
            String[] header = lines[0].split("\t", -1);
            // Style is matched ignoring case, but arrow names must match exactly.
            Style style = Style.valueOf(header[0].toUpperCase(Locale.ROOT));
            int width = Integer.parseInt(header[1]);
            int height = Integer.parseInt(header[2]);
            List<Row> rows = new ArrayList<>();
            for (int i = 1; i < lines.length && rows.size() < MAX_ROWS; i++) {
                String[] parts = lines[i].split("\t", -1);
                // Rows with fewer than four fields are skipped. Rows after the fourth are ignored.
                if (parts.length >= 4) {
                    rows.add(new Row(Arrow.valueOf(parts[0]), parts[1], parts[2], parts[3]));
                }
            }
            return new RoadSignContent(style, width, height, rows);
        } catch (RuntimeException invalid) {
            return null;
        }
    }
}
