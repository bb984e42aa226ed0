/*
 * Checks SavedDataCapitalSettlementPlanStorage.inspect against the plan file's path inside a
 * b7_cities directory, going from absent, to small regular file, to oversized file, to symbolic
 * link.
 */
package com.ixnovik.cities.city.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CC2: capital_settlement_plan.dat is written only where nothing stands, and read only from a bounded regular file. */
class CapitalSettlementPlanPathTest {
    @Test
    void onlyAMissingOrBoundedRegularPlanFilePasses(@TempDir Path root) throws Exception {
        Path plan = Files.createDirectories(root.resolve("b7_cities")).resolve("capital_settlement_plan.dat");
        assertEquals(CapitalSettlementPlanStorage.PathState.MISSING, SavedDataCapitalSettlementPlanStorage.inspect(root, plan));
        // Sixteen bytes are well under the limit and give REGULAR_FILE.
        Files.write(plan, new byte[16]);
        assertEquals(CapitalSettlementPlanStorage.PathState.REGULAR_FILE, SavedDataCapitalSettlementPlanStorage.inspect(root, plan));
        // One byte past PLAN_NBT_LIMIT_BYTES is enough to make the file INVALID.
        Files.write(plan, new byte[(int) SavedDataCapitalSettlementPlanStorage.PLAN_NBT_LIMIT_BYTES + 1]);
        assertEquals(CapitalSettlementPlanStorage.PathState.INVALID, SavedDataCapitalSettlementPlanStorage.inspect(root, plan));
        Files.delete(plan);
        // The link target elsewhere.dat is never created; a symbolic link counts as INVALID here
        // even though the plan path itself exists.
        Files.createSymbolicLink(plan, root.resolve("elsewhere.dat"));
        assertEquals(CapitalSettlementPlanStorage.PathState.INVALID, SavedDataCapitalSettlementPlanStorage.inspect(root, plan));
    }
}
