package com.ixnovik.cities.deko.block;

import net.minecraft.util.StringRepresentable;

/**
 * What the wardrobe's lower cell holds. Every container mode also names one
 * loot profile and one sound family, so opening code never branches on the
 * mode by hand.
 */
public enum WardrobeContent implements StringRepresentable {
    /**
     * Modes without a box hold nothing: container() is false, and profile, sound and ownTable are
     * all null.
     */
    EMPTY("empty", null, null, null),
    LURKER("lurker", null, null, null),
    SUITCASE("suitcase", "travel", "suitcase", new double[]{3, 0, 11, 13, 13, 15}),
    BOX("box", "supplies", "cardboard", new double[]{3, 0, 6, 13, 10, 15});

    private final String name;
    private final String profile;
    private final String sound;
    /** Box on the model pixel grid; null when nothing sits here. */
    private final double[] box;

    WardrobeContent(String name, String profile, String sound, double[] box) {
        this.name = name;
        this.profile = profile;
        this.sound = sound;
        this.box = box;
    }

    @Override
    public String getSerializedName() {
        return name;
    }

    /** True when the cell holds something to open. */
    public boolean container() {
        // Keyed on the box alone, so a mode's box, profile and sound must be null together or set
        // together.
        return box != null;
    }

    /** The {@code furniture/} loot table family, null without a container. */
    public String profile() {
        return profile;
    }

    /** The sound family, null without a container. */
    public String sound() {
        return sound;
    }

    /** A fresh copy of the pixel box, null without a container. */
    double[] box() {
        // Cloned, so a caller cannot change the shared array of the enum constant.
        return box == null ? null : box.clone();
    }

    /**
     * Picks the content a freshly furnished wardrobe starts with from a
     * lurker, a fill roll and a travel roll, in that order: a lurker is a
     * lurker before any roll is taken.
     */
    public static WardrobeContent furnished(boolean lurker, boolean filled, boolean travel) {
        // A lurker wins even when both rolls came up true.
        if (lurker) {
            return LURKER;
        }
        if (!filled) {
            return EMPTY;
        }
        return travel ? SUITCASE : BOX;
    }

    /**
     * The datapack loot table path of this container's contents, null when the
     * mode holds nothing of its own.
     */
    public String ownTable() {
        // SUITCASE gives "wardrobe/suitcase" and BOX gives "wardrobe/box".
        return container() ? "wardrobe/" + name : null;
    }
}
