package com.ixnovik.cities.deko.neu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

/**
 * A declarative block definition behind one {@code NeuDecoBlock} /
 * {@code NeuContainerBlock} instance: shapes, placement rules, material,
 * sound, loot and renderer parts as plain data.
 *
 * <p>All fluent setters mutate and return the def so registration can chain
 * them.
 */
public final class NeuDef {

    public enum Kind { CONTAINER, DECO }

    public enum Mount { FLOOR, WALL, CEILING, IN_WALL, FREE }

    public enum Collision { SOLID, NONE, DECAL, CUSTOM }

    public enum Material { METAL, WOOD, CLOTH, SAND, STONE, PLASTIC, PAPER, GLASS }

    public final String name;
    public final Kind kind;

    /**
     * Read once by NeuDecoBlock's constructor to build the state definition; properties added
     * after the block is built have no effect on it.
     */
    final List<Property<?>> props = new ArrayList<>();
    /** Property names (in order) that select the outline/collision boxes. */
    String[] shapeProps = new String[0];
    /** Boxes per shape key. */
    final Map<String, double[]> outline = new HashMap<>();
    /** Collision boxes per shape key. */
    final Map<String, double[]> collision = new HashMap<>();

    Mount mount = Mount.FLOOR;
    /** Property whose value selects the mount from {@code mountByValue}. */
    String mountProp;
    /**
     * Shares a single mountProp: each mountBy call overwrites the property name, while values from
     * earlier calls stay in this map.
     */
    final Map<String, Mount> mountByValue = new HashMap<>();

    Collision collisionMode = Collision.SOLID;
    Material material = Material.METAL;
    boolean tall;
    boolean dropsSelf = true;
    /** Light level when lit. */
    int lightLit;
    /** Values of the "type" property that entangle entities inside the block. */
    final List<String> entangle = new ArrayList<>();

    // container-only
    int rows;
    String sound = "lid";
    float pitch = 1.0F;
    /**
     * When the container has no def, openness also falls back to 10 ticks.
     */
    int openTicks = 10;
    int closeTicks = 9;
    /** loot variant override */
    String lootVariant;
    /** natural-loot profile keys */
    final Map<String, String> profiles = new LinkedHashMap<>();
    String profile = "supplies";

    /** renderer parts */
    final List<Part> parts = new ArrayList<>();

    /** per-property default overrides for the default block state */
    final Map<String, String> defaults = new LinkedHashMap<>();
    /** extra creative-tab entries */
    final List<String[]> creative = new ArrayList<>();

    public record Part(
            String model, String when,
            float px, float py, float pz, char axis, float angle,
            float tx, float ty, float tz) {}

    private NeuDef(String name, Kind kind) {
        this.name = name;
        this.kind = kind;
    }

    public static NeuDef container(String name) {
        return new NeuDef(name, Kind.CONTAINER);
    }

    public static NeuDef deco(String name) {
        return new NeuDef(name, Kind.DECO);
    }

    // -- builder ---------------------------------------------------------------

    public NeuDef props(Property<?>... extra) {
        // List.of throws on a null element, so a null property fails here at definition time.
        this.props.addAll(List.of(extra));
        return this;
    }

    /** Properties (in index order) that select the outline/collision boxes. */
    public NeuDef shapeProps(String... names) {
        // The caller's array is stored itself, not a copy.
        this.shapeProps = names;
        return this;
    }

    public NeuDef outline(String key, double... boxes) {
        // A repeated key replaces its earlier boxes.
        this.outline.put(key, boxes);
        return this;
    }

    public NeuDef collision(String key, double... boxes) {
        this.collision.put(key, boxes);
        return this;
    }

    public NeuDef mount(Mount mount) {
        this.mount = mount;
        return this;
    }

    public NeuDef mountBy(String prop, String value, Mount mount) {
        this.mountProp = prop;
        this.mountByValue.put(value, mount);
        return this;
    }

    public NeuDef collisionMode(Collision collision) {
        this.collisionMode = collision;
        return this;
    }

    public NeuDef material(Material material) {
        this.material = material;
        return this;
    }

    public NeuDef tall() {
        this.tall = true;
        return this;
    }

    public NeuDef noDrop() {
        this.dropsSelf = false;
        return this;
    }

    public NeuDef light(int lightWhenLit) {
        this.lightLit = lightWhenLit;
        return this;
    }

    public NeuDef entangle(String... types) {
        this.entangle.addAll(List.of(types));
        return this;
    }

    public NeuDef rows(int rows) {
        // There is no range check here; the value is clamped where it is used.
        this.rows = rows;
        return this;
    }

    public NeuDef sound(String sound, float pitch) {
        this.sound = sound;
        this.pitch = pitch;
        return this;
    }

    public NeuDef ticks(int open, int close) {
        this.openTicks = open;
        this.closeTicks = close;
        return this;
    }

    public NeuDef lootVariant(String id) {
        this.lootVariant = id;
        return this;
    }

    public NeuDef profile(String id) {
        this.profile = id;
        return this;
    }

    /** override a natural-loot profile key */
    public NeuDef profile(String key, String value) {
        this.profiles.put(key, value);
        return this;
    }

    /** adds one renderer part */
    public NeuDef part(String model, String when,
                       float px, float py, float pz, char axis, float angleDeg,
                       float tx, float ty, float tz) {
        this.parts.add(new Part(model, when, px, py, pz, axis, angleDeg,
                tx, ty, tz));
        return this;
    }

    public NeuDef defaults(String... keyValues) {
        // Pairs are read as key then value. A trailing unpaired key is dropped, so ("a", "1", "b")
        // stores only a=1. A repeated key keeps its last value.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            this.defaults.put(keyValues[i], keyValues[i + 1]);
        }
        return this;
    }

    public NeuDef creative(String... entry) {
        this.creative.add(entry);
        return this;
    }

    // -- accessors -------------------------------------------------------------

    public List<Part> parts() { return this.parts; }

    public int openTicks() { return this.openTicks; }

    public int closeTicks() { return this.closeTicks; }

    public boolean isTall() { return this.tall; }
}
