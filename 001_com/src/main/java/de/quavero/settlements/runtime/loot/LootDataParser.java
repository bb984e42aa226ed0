/*
 * Reads each reader fully into a string, deserializes the strings through DtcJson into the two
 * document records, and returns them together for validation.
 */
package de.quavero.settlements.runtime.loot;

import com.google.gson.JsonParseException;

import de.quavero.settlements.common.codec.DtcJson;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;

/** Reads the verified loot catalog and the loot class profiles in the pack's JSON form. */
public final class LootDataParser {
    private LootDataParser() {}

    public record Documents(LootCatalogDocument catalog, LootProfilesDocument profiles) {}

    public static Documents parse(Reader catalog, Reader profiles) throws IOException {
        LootCatalogDocument catalogDocument = DtcJson.fromJson(read(catalog), LootCatalogDocument.class);
        LootProfilesDocument profilesDocument = DtcJson.fromJson(read(profiles), LootProfilesDocument.class);
        // A null result for either document fails the whole parse, so a Documents value with a
        // missing half is never returned.
        if (catalogDocument == null || profilesDocument == null) throw new JsonParseException("empty loot document");
        return new Documents(catalogDocument, profilesDocument);
    }

    private static String read(Reader reader) throws IOException {
        StringWriter out = new StringWriter();
        // transferTo reads until end of stream but does not close the reader, so closing stays
        // with the caller.
        reader.transferTo(out);
        return out.toString();
    }
}
