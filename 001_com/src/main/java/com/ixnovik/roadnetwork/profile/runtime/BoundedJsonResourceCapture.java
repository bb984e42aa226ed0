/*
 * Reads every JSON resource under one converter's prefix into an in-memory list within count and
 * byte limits, or stops at the first problem with a failure result. capture enumerates the index,
 * rejects too many entries, and copies and sorts the entries by location before any read. It then
 * opens each entry in order, reads at most one byte past the single-resource limit, keeps a
 * running total and converts the file location to a resource ID. Any failure returns the counts
 * reached so far plus a code and a sanitized detail produced by bounded.
 */
package com.ixnovik.roadnetwork.profile.runtime;

import com.ixnovik.roadnetwork.profile.ResourceId;
import com.ixnovik.roadnetwork.profile.StructureProfileResource;
import com.ixnovik.roadnetwork.profile.StructureProfileResourceBatchLimits;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/** Exhaustively captures one bounded immutable JSON resource view. */
final class BoundedJsonResourceCapture {
    record Result(
            List<StructureProfileResource> resources,
            int discoveredResources,
            int capturedResources,
            long capturedBytes,
            String failureCode,
            String detail) {
        Result {
            resources = List.copyOf(resources);
            Objects.requireNonNull(failureCode, "failureCode");
            Objects.requireNonNull(detail, "detail");
            // An accepted result, marked by an empty failure code, must have captured every
            // discovered resource and hold exactly that many. Results built through failed carry
            // partial counts but no resources.
            if (discoveredResources < 0
                    || capturedResources < 0
                    || capturedResources > discoveredResources
                    || capturedBytes < 0
                    || failureCode.length() > 128
                    || detail.length() > 512
                    || failureCode.codePoints().anyMatch(Character::isISOControl)
                    || detail.codePoints().anyMatch(Character::isISOControl)
                    || (failureCode.isEmpty()
                    && (capturedResources != discoveredResources
                    || resources.size() != discoveredResources))) {
                throw new IllegalArgumentException(
                        "INVALID_BOUNDED_JSON_RESOURCE_CAPTURE");
            }
        }

        boolean accepted() { return failureCode.isEmpty(); }

        static Result failed(
                int discoveredResources,
                int capturedResources,
                long capturedBytes,
                String failureCode,
                String detail) {
            return new Result(
                    List.of(),
                    discoveredResources,
                    capturedResources,
                    capturedBytes,
                    failureCode,
                    detail);
        }
    }

    private BoundedJsonResourceCapture() {}

    static Result capture(
            ResourceManager resourceManager,
            FileToIdConverter converter,
            StructureProfileResourceBatchLimits limits,
            String boundedDetail) {
        Objects.requireNonNull(resourceManager, "resourceManager");
        Objects.requireNonNull(converter, "converter");
        Objects.requireNonNull(limits, "limits");
        // Sanitized once, so every failure below can reuse it.
        String detail = bounded(boundedDetail);
        final Map<ResourceLocation, Resource> index;
        // Enumeration and even size() run inside a catch, so a throwing resource manager becomes a
        // failure result rather than an exception out of the reload.
        try {
            index = converter.listMatchingResources(resourceManager);
        } catch (RuntimeException exception) {
            return Result.failed(0, 0, 0, "RESOURCE_ENUMERATION_FAILED", detail);
        }
        final int discovered;
        try {
            discovered = index.size();
        } catch (RuntimeException exception) {
            return Result.failed(0, 0, 0, "RESOURCE_ENUMERATION_FAILED", detail);
        }
        // A negative size is reported as 0 so that the Result constructor accepts it.
        if (discovered < 0 || discovered > limits.maxResources()) {
            return Result.failed(
                    Math.max(0, discovered),
                    0,
                    0,
                    "RESOURCE_COUNT_LIMIT_EXCEEDED",
                    detail);
        }
        final ArrayList<Map.Entry<ResourceLocation, Resource>> orderedEntries;
        try {
            // Freeze one deterministic, sorted view before the first read.
            orderedEntries = new ArrayList<>(index.entrySet());
            // Checked on both the copy and the map: if the index changed while being copied, the
            // capture is refused rather than reading from a moving view.
            if (orderedEntries.size() != discovered || index.size() != discovered) {
                return Result.failed(
                        discovered, 0, 0, "UNSTABLE_RESOURCE_INDEX", detail);
            }
            // Sorting by location string makes the read order and the resource order independent
            // of the map's iteration order.
            orderedEntries.sort(Comparator.comparing(entry -> entry.getKey().toString()));
        } catch (RuntimeException exception) {
            return Result.failed(
                    discovered, 0, 0, "UNSTABLE_RESOURCE_INDEX", detail);
        }
        ArrayList<StructureProfileResource> resources =
                new ArrayList<>(discovered);
        long totalBytes = 0;
        for (Map.Entry<ResourceLocation, Resource> entry : orderedEntries) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                return Result.failed(
                        discovered,
                        resources.size(),
                        totalBytes,
                        "INVALID_RESOURCE_ENTRY",
                        detail);
            }
            final byte[] bytes;
            // Reading limit plus one bytes means a resource longer than maxSingleResourceBytes
            // yields exactly limit+1 bytes. It therefore stays detectable as oversized instead of
            // looking like a file of exactly the limit. If the limit is Integer.MAX_VALUE,
            // addExact throws and the catch reports a read failure.
            try (InputStream input = entry.getValue().open()) {
                bytes = input.readNBytes(Math.addExact(
                        limits.maxSingleResourceBytes(), 1));
            } catch (IOException | RuntimeException exception) {
                return Result.failed(
                        discovered,
                        resources.size(),
                        totalBytes,
                        "RESOURCE_READ_FAILED",
                        bounded(entry.getKey().toString()));
            }
            try {
                totalBytes = Math.addExact(totalBytes, bytes.length);
            } catch (ArithmeticException exception) {
                // The detail here is fixed text, and capturedResources excludes the current entry.
                return Result.failed(
                        discovered,
                        resources.size(),
                        totalBytes,
                        "TOTAL_BYTES_LIMIT_EXCEEDED",
                        "aggregate byte overflow");
            }
            // capturedResources counts the entry just read (size+1) even though it is not kept.
            // Example: with a limit of 100, totals of 60 and then 60+50=110 report 2 captured and
            // 110 bytes.
            if (totalBytes > limits.maxTotalBytes()) {
                return Result.failed(
                        discovered,
                        resources.size() + 1,
                        totalBytes,
                        "TOTAL_BYTES_LIMIT_EXCEEDED",
                        bounded(entry.getKey().toString()));
            }
            try {
                // Converts the file path back to an ID without prefix and extension; a failed
                // conversion or a ResourceId rejection becomes INVALID_RESOURCE_ID.
                ResourceLocation resourceId = converter.fileToId(entry.getKey());
                resources.add(new StructureProfileResource(
                        ResourceId.of(resourceId.toString()), bytes));
            } catch (RuntimeException exception) {
                return Result.failed(
                        discovered,
                        resources.size() + 1,
                        totalBytes,
                        "INVALID_RESOURCE_ID",
                        bounded(entry.getKey().toString()));
            }
        }
        // An empty code and detail mark acceptance; captured equals discovered because every entry
        // was read.
        return new Result(
                resources,
                discovered,
                discovered,
                totalBytes,
                "",
                "");
    }

    /**
     * Drops control code points, so newlines cannot enter details, and keeps at most the first 512
     * remaining code points; null becomes empty.
     */
    static String bounded(String value) {
        if (value == null) return "";
        StringBuilder builder = value.codePoints()
                .filter(codePoint -> !Character.isISOControl(codePoint))
                .limit(512)
                .collect(StringBuilder::new,
                        StringBuilder::appendCodePoint,
                        StringBuilder::append);
        return builder.toString();
    }
}
