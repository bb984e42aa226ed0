package com.ixnovik.cities.deko;

import net.minecraft.util.RandomSource;

/**
 * The notes' paper types and the stories behind the 64 note ids: paper per
 * id, story per id range, and the translation keys per id.
 */
public final class NoteStories {

    private NoteStories() {
    }

    /** The six paper kinds. */
    public enum Paper { LINED, GRID, ENVELOPE, STICKY, CHILD, FORM }

    /**
     * One-letter aliases keep the 64-entry table below to eight per row.
     */
    private static final Paper L = Paper.LINED, G = Paper.GRID, E = Paper.ENVELOPE,
            S = Paper.STICKY, C = Paper.CHILD, F = Paper.FORM;
    /** Paper per note id. */
    private static final Paper[] PAPER = {
            L, S, E, L, G, S, L, C, // 0-7 flight
            G, G, G, G, L, G, G, L, // 8-15 last stand
            G, G, S, L, G, G, F, S, // 16-23 prepper
            L, E, L, S, L, E, L, L, // 24-31 old lady
            F, F, L, S, L, F, G, C, // 32-39 quarantine
            G, S, L, G, F, L, F, S, // 40-47 looters, doctor
            S, G, S, L, G, G, C, E, // 48-55 students, hunter, birthday
            G, F, G, S, S, L, G, S  // 56-63 radio, survivors
    };

    /** The stories with their note id ranges. */
    public enum Story {
        /**
         * The ranges cover 0..63 without gaps or overlap. story() returns the first match, so an
         * overlap would hide the later story.
         */
        FLIGHT(0, 7), LAST_STAND(8, 15), PREPPER(16, 23), OLD_LADY(24, 31),
        QUARANTINE(32, 39), LOOTERS(40, 43), DOCTOR(44, 47), STUDENTS(48, 51),
        HUNTER(52, 53),
        BIRTHDAY(54, 55), RADIO(56, 59), SURVIVORS(60, 63);

        public final int first, last;
        Story(int first, int last) {
            this.first = first;
            this.last = last;
        }

        /**
         * For example, HUNTER(52, 53) has count 2.
         */
        public int count() {
            return last - first + 1;
        }
    }

    public static Paper paper(int noteId) {
        // floorMod wraps any int into 0..63: -1 maps to 63 and 64 maps to 0.
        return PAPER[Math.floorMod(noteId, PAPER.length)];
    }

    /** The story whose range holds the id; unknown ids fall back to FLIGHT. */
    public static Story story(int noteId) {
        for (Story story : Story.values()) {
            if (noteId >= story.first && noteId <= story.last) return story;
        }
        // Only ids outside 0..63 get here.
        return Story.FLIGHT;
    }

    /** A random note id from the story's range. */
    public static int pick(Story story, RandomSource random) {
        // nextInt(count) gives 0..count-1, so the result stays within first..last. For HUNTER it
        // is 52 or 53.
        return story.first + random.nextInt(story.count());
    }

    /**
     * Produces keys of the form note.b7_cities.12.title; bodyKey uses the same scheme with
     * ".body".
     */
    public static String titleKey(int pageId) {
        return "note." + DtcDeko.MOD_ID + "." + pageId + ".title";
    }

    public static String bodyKey(int pageId) {
        return "note." + DtcDeko.MOD_ID + "." + pageId + ".body";
    }
}
