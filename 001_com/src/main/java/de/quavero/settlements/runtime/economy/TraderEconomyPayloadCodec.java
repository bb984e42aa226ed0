package de.quavero.settlements.runtime.economy;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores the economy's JSON in saved data. An NBT string holds at most 65535 UTF-8 bytes, and the
 * ledgers can outgrow that, so a large payload is written as a list of smaller strings and joined
 * again on read. A small payload stays a single string.
 */
final class TraderEconomyPayloadCodec {
    private static final int CHUNK_CHARS = 16_384;

    static final Codec<String> JSON = Codec.either(Codec.STRING, Codec.STRING.listOf()).xmap(
            stored -> stored.map(text -> text, chunks -> String.join("", chunks)),
            TraderEconomyPayloadCodec::store);

    private TraderEconomyPayloadCodec() {}

    private static Either<String, List<String>> store(String json) {
        if (json.getBytes(StandardCharsets.UTF_8).length <= 60_000) return Either.left(json);
        List<String> chunks = new ArrayList<>();
        for (int start = 0; start < json.length(); ) {
            int end = Math.min(json.length(), start + CHUNK_CHARS);
            // A surrogate pair is never split between two chunks.
            if (end < json.length() && Character.isHighSurrogate(json.charAt(end - 1))) end--;
            chunks.add(json.substring(start, end));
            start = end;
        }
        return Either.right(chunks);
    }
}
