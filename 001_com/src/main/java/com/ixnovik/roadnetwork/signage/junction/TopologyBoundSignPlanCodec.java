/*
 * Writes a TopologyBoundSignPlan as one big-endian DataOutputStream artifact and reads it back
 * only after several checks pass. encode writes a magic tag and format version, then the named
 * destinations, then the signs with their targets and arc lists, then the receipt's record
 * components by reflection and the plan root; each string is a length-prefixed UTF-8 block. decode
 * checks the size and the artifact hash first. It then parses the same layout under the count,
 * text and work limits of TopologyBoundSignPlanCodecLimits, resolves each sign's binding from the
 * caller's set and issues the plan through the private CodecIssueProof. Finally it requires the
 * recomputed root to match both the stored and the expected root, and encode(plan) to reproduce
 * the input bytes exactly.
 */
package com.ixnovik.roadnetwork.signage.junction;

import com.ixnovik.roadnetwork.signage.NamedDestination;
import com.ixnovik.roadnetwork.signage.TurnArrow;
import com.ixnovik.roadnetwork.signage.junction.function.JunctionRoadFunctionSignBinding;
import com.ixnovik.roadnetwork.signage.junction.function.JunctionRoadFunctionSignBindingSet;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.RecordComponent;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Canonical binary codec of a {@link TopologyBoundSignPlan}: names, signs with their targets, the
 * planning receipt and the plan root, in fixed order. A decoded plan is re-issued against the
 * caller's binding set and limits, and its bytes must re-encode to exactly the same bytes.
 */
public final class TopologyBoundSignPlanCodec {
    /**
     * Eight ASCII bytes that open every artifact; decode compares them before it reads the
     * version.
     */
    private static final byte[] MAGIC = "DTCTBSP2".getBytes(StandardCharsets.US_ASCII);
    /**
     * The single proof instance this codec passes to TopologyBoundSignPlan.issue when decoding.
     */
    private static final CodecIssueProof CODEC_ISSUE_PROOF = new CodecIssueProof();

    private TopologyBoundSignPlanCodec() {
    }

    /**
     * Only code in this file can construct a CodecIssueProof, because its constructor is private.
     * It is the token a decoded plan is issued with.
     */
    static final class CodecIssueProof implements TopologyBoundSignPlan.IssueProof {
        private CodecIssueProof() {
        }
    }

    public static byte[] encode(TopologyBoundSignPlan plan) {
        Objects.requireNonNull(plan, "plan");
        // Encoding uses the same default limits decode uses for text length and total size; text
        // over maxTextUtf8Bytes makes writeText throw IllegalArgumentException.
        TopologyBoundSignPlanCodecLimits limits = TopologyBoundSignPlanCodecLimits.defaults();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.write(MAGIC);
            out.writeInt(TopologyBoundSignPlan.FORMAT_VERSION);
            // Each list is preceded by its size as a 4-byte int, the form count() reads back.
            out.writeInt(plan.namedDestinations().size());
            for (NamedDestination name : plan.namedDestinations()) {
                writeText(out, name.nodeId(), limits);
                writeText(out, name.destinationDisplayName(), limits);
                writeOptional(out, name.biomeDisplayName(), limits);
            }
            out.writeInt(plan.signs().size());
            for (TopologyBoundPlannedSign sign : plan.signs()) {
                writeText(out, sign.dimension(), limits);
                writeText(out, sign.siteId(), limits);
                out.writeInt(sign.targets().size());
                for (JunctionSignTarget target : sign.targets()) {
                    writeText(out, target.destinationNodeId(), limits);
                    writeText(out, target.destinationDisplayName(), limits);
                    writeOptional(out, target.biomeDisplayName(), limits);
                    // Distance takes a full 8-byte long, and the arrow is written by constant
                    // name, so the bytes depend on enum names, not ordinals.
                    out.writeLong(target.distanceBlocks());
                    writeText(out, target.arrow().name(), limits);
                    writeText(out, target.nextArcId(), limits);
                    out.writeInt(target.pathArcIds().size());
                    for (String arc : target.pathArcIds()) writeText(out, arc, limits);
                    writeText(out, target.pathRootSha256(), limits);
                }
            }
            // The receipt is written component by component in declaration order.
            for (RecordComponent component : JunctionSignPlanningReceipt.class.getRecordComponents()) {
                // The accessor is invoked on the plan's receipt; Integer and Long values go out as
                // 4 and 8 bytes, enums by name and all other components as text, the same split
                // decode makes on each component's declared type.
                Object value = component.getAccessor().invoke(plan.receipt());
                if (value instanceof Integer i) out.writeInt(i);
                else if (value instanceof Long l) out.writeLong(l);
                else if (value instanceof Enum<?> e) writeText(out, e.name(), limits);
                else writeText(out, (String) value, limits);
            }
            // The root is written as the plan holds it; decode recomputes it and compares.
            writeText(out, plan.rootSha256(), limits);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Total size is checked only after the whole artifact is built, while the per-text limit
        // fires during writing.
        if (bytes.size() > limits.maxBytes()) {
            throw new IllegalArgumentException("topology-bound sign plan exceeds codec limits");
        }
        return bytes.toByteArray();
    }

    /** The SHA-256 of the complete artifact bytes, envelope included. */
    public static String artifactSha256(byte[] encoded) {
        // decode calls this on the raw input, so the hash also covers the magic tag and version.
        return CanonicalSha256.bytes(Objects.requireNonNull(encoded, "encoded"));
    }

    /**
     * Decodes the plan only when the artifact and plan roots match the expected values, re-issuing
     * it against the binding set and planning limits. Malformed, non-canonical or oversized input
     * is an IOException; a plan the issuer refuses is an IllegalArgumentException.
     */
    public static TopologyBoundSignPlan decode(byte[] encoded, String expectedArtifactSha256,
            String expectedPlanRootSha256, JunctionRoadFunctionSignBindingSet bindingSet,
            JunctionSignPlanningLimits planningLimits) throws IOException {
        Objects.requireNonNull(encoded, "encoded");
        Objects.requireNonNull(bindingSet, "bindingSet");
        Objects.requireNonNull(planningLimits, "planningLimits");
        TopologyBoundSignPlanCodecLimits limits = TopologyBoundSignPlanCodecLimits.defaults();
        // Size and artifact hash are both checked before any byte is parsed; a null expected hash
        // also fails here, as a mismatch.
        if (encoded.length > limits.maxBytes()) throw new IOException("TOPOLOGY_SIGN_PLAN_TOO_LARGE");
        if (!artifactSha256(encoded).equals(expectedArtifactSha256)) throw new IOException("TOPOLOGY_SIGN_ARTIFACT_MISMATCH");
        // Over a ByteArrayInputStream, readFully on truncated input throws EOFException, an
        // IOException, and available() later gives the exact number of bytes left.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(encoded));
        // A running total of every count read, shared by all count() calls and capped by
        // maxWorkUnits.
        long[] work = {0L};
        byte[] magic = new byte[MAGIC.length];
        in.readFully(magic);
        // The version int is read only when the magic matched, because the || short-circuits.
        if (!Arrays.equals(magic, MAGIC) || in.readInt() != TopologyBoundSignPlan.FORMAT_VERSION) {
            throw new IOException("TOPOLOGY_SIGN_PLAN_FORMAT");
        }
        int nameCount = count(in, limits.maxNamedDestinations(), work, limits);
        List<NamedDestination> names = new ArrayList<>(nameCount);
        for (int i = 0; i < nameCount; i++) {
            // Arguments are evaluated left to right, giving node id, display name, then optional
            // biome, the order encode wrote them in.
            names.add(new NamedDestination(readText(in, limits), readText(in, limits), readOptional(in, limits)));
        }
        int signCount = count(in, limits.maxSigns(), work, limits);
        List<TopologyBoundPlannedSign> signs = new ArrayList<>(signCount);
        // These totals run across all signs, so the target and arc caps bound the whole plan, not
        // one sign or target.
        long totalTargets = 0, totalArcs = 0;
        for (int s = 0; s < signCount; s++) {
            String dimension = readText(in, limits);
            String siteId = readText(in, limits);
            int targetCount = count(in, limits.maxTargetsPerSign(), work, limits);
            totalTargets += targetCount;
            // The total is checked before this sign's target list is allocated.
            if (totalTargets > limits.maxTotalTargets()) throw new IOException("TOPOLOGY_SIGN_PLAN_TARGET_LIMIT");
            List<JunctionSignTarget> targets = new ArrayList<>(targetCount);
            for (int t = 0; t < targetCount; t++) {
                String node = readText(in, limits);
                String display = readText(in, limits);
                Optional<String> biome = readOptional(in, limits);
                long distance = in.readLong();
                TurnArrow arrow = readEnum(TurnArrow.class, in, limits);
                String nextArc = readText(in, limits);
                // The per-target arc limit is Integer.MAX_VALUE, so arc counts are bounded only by
                // the running totalArcs cap and the work budget.
                int arcCount = count(in, Integer.MAX_VALUE, work, limits);
                totalArcs += arcCount;
                if (totalArcs > limits.maxTotalPathArcs()) throw new IOException("TOPOLOGY_SIGN_PLAN_ARC_LIMIT");
                List<String> arcs = new ArrayList<>(arcCount);
                for (int a = 0; a < arcCount; a++) arcs.add(readText(in, limits));
                // The path root is read last, as the final constructor argument, matching its
                // place after the arc list in encode.
                targets.add(new JunctionSignTarget(node, display, biome, distance, arrow, nextArc, arcs, readText(in, limits)));
            }
            // The stored site id only selects a binding, and the sign is issued from that binding;
            // a site the caller's set does not bind is an IOException.
            JunctionRoadFunctionSignBinding binding = bindingSet.bindingAtSite(siteId)
                    .orElseThrow(() -> new IOException("TOPOLOGY_SIGN_PLAN_UNBOUND_SITE"));
            signs.add(TopologyBoundPlannedSign.issue(dimension, binding, targets));
        }
        // Components are read in the same declaration order encode used, each by its declared
        // type: int, long, enum by name, otherwise text.
        RecordComponent[] components = JunctionSignPlanningReceipt.class.getRecordComponents();
        Object[] values = new Object[components.length];
        Class<?>[] types = new Class<?>[components.length];
        for (int i = 0; i < components.length; i++) {
            Class<?> type = types[i] = components[i].getType();
            values[i] = type == int.class ? in.readInt() : type == long.class ? in.readLong()
                    : type.isEnum() ? readEnum(type, in, limits) : readText(in, limits);
        }
        JunctionSignPlanningReceipt receipt;
        try {
            // The constructor is looked up by the component types in declaration order, which is
            // the record's canonical constructor.
            receipt = JunctionSignPlanningReceipt.class.getDeclaredConstructor(types).newInstance(values);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // An IllegalArgumentException from the receipt constructor is passed on unwrapped, as
            // the refusal case documented above; any other constructor failure becomes an
            // IOException.
            if (e.getCause() instanceof IllegalArgumentException refused) throw refused;
            throw new IOException("TOPOLOGY_SIGN_PLAN_RECEIPT", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        String storedRoot = readText(in, limits);
        // Any byte left after the stored root is refused before the plan is issued.
        if (in.available() != 0) throw new IOException("TOPOLOGY_SIGN_PLAN_TRAILING_BYTES");
        // A refusal thrown by issue is not caught here, so it reaches the caller as thrown.
        TopologyBoundSignPlan plan = TopologyBoundSignPlan.issue(CODEC_ISSUE_PROOF, bindingSet, names, planningLimits, signs, receipt);
        // The recomputed root must equal both the root stored in the bytes and the caller's
        // expected root, so a stored root edited to match the expected one still fails if the
        // recomputed root differs.
        if (!plan.rootSha256().equals(storedRoot) || !plan.rootSha256().equals(expectedPlanRootSha256)) {
            throw new IOException("TOPOLOGY_SIGN_PLAN_ROOT_MISMATCH");
        }
        // Only the canonical encoding of the plan is accepted.
        if (!Arrays.equals(encode(plan), encoded)) throw new IOException("TOPOLOGY_SIGN_PLAN_NON_CANONICAL");
        return plan;
    }

    /**
     * Example: a name count of 3 and then a sign count of 2 leave work at 5 before any target or
     * arc count is added; a count read with its high bit set is negative and fails as COUNT_LIMIT.
     */
    private static int count(DataInputStream in, int max, long[] work, TopologyBoundSignPlanCodecLimits limits) throws IOException {
        int count = in.readInt();
        if (count < 0 || count > max) throw new IOException("TOPOLOGY_SIGN_PLAN_COUNT_LIMIT");
        work[0] += count;
        if (work[0] > limits.maxWorkUnits()) throw new IOException("TOPOLOGY_SIGN_PLAN_WORK_LIMIT");
        return count;
    }

    /**
     * The length is the UTF-8 byte count, not the char count: "ab" becomes the int 2 followed by
     * two bytes, six bytes in all.
     */
    private static void writeText(DataOutputStream out, String text, TopologyBoundSignPlanCodecLimits limits) throws IOException {
        byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
        if (utf8.length > limits.maxTextUtf8Bytes()) throw new IllegalArgumentException("topology-bound sign text too long");
        out.writeInt(utf8.length);
        out.write(utf8);
    }

    private static void writeOptional(DataOutputStream out, Optional<String> text, TopologyBoundSignPlanCodecLimits limits) throws IOException {
        // The presence flag is one boolean byte; an absent value writes no length at all.
        out.writeBoolean(text.isPresent());
        if (text.isPresent()) writeText(out, text.get(), limits);
    }

    private static String readText(DataInputStream in, TopologyBoundSignPlanCodecLimits limits) throws IOException {
        int length = in.readInt();
        // The length is checked before the array is allocated, so a stated length can never ask
        // for more than maxTextUtf8Bytes.
        if (length < 0 || length > limits.maxTextUtf8Bytes()) throw new IOException("TOPOLOGY_SIGN_PLAN_TEXT_LIMIT");
        byte[] utf8 = new byte[length];
        in.readFully(utf8);
        try {
            // A fresh decoder with REPORT refuses invalid UTF-8 instead of replacing it.
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(utf8)).toString();
        } catch (CharacterCodingException e) {
            throw new IOException("TOPOLOGY_SIGN_PLAN_TEXT_ENCODING", e);
        }
    }

    private static Optional<String> readOptional(DataInputStream in, TopologyBoundSignPlanCodecLimits limits) throws IOException {
        return in.readBoolean() ? Optional.of(readText(in, limits)) : Optional.empty();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <E> E readEnum(Class<E> type, DataInputStream in, TopologyBoundSignPlanCodecLimits limits) throws IOException {
        try {
            // The raw Class cast lets one method serve both TurnArrow and receipt enum components;
            // a name that is no constant of the given type becomes TOPOLOGY_SIGN_PLAN_ENUM.
            return (E) Enum.valueOf((Class) type, readText(in, limits));
        } catch (IllegalArgumentException e) {
            throw new IOException("TOPOLOGY_SIGN_PLAN_ENUM", e);
        }
    }
}
