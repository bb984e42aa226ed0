package de.calsator.leistung.mixin.start;

import com.ixnovik.cities.city.persistence.CapitalSettlementPlan;
import com.ixnovik.cities.city.persistence.CapitalSettlementPlanStorage;
import com.ixnovik.cities.city.persistence.SavedDataCapitalSettlementPlanStorage;

import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Zugriff auf den Server und die Datei-Helfer des gespeicherten Hauptstadt-Plans. The static
 * bodies never run, because Mixin replaces them with calls to the named methods.
 */
@Mixin(SavedDataCapitalSettlementPlanStorage.class)
public interface PlanSpeicherZugriff {
    @Accessor("server")
    MinecraftServer b7leistung$server();

    @Invoker("planPath")
    static Path b7leistung$pfad(MinecraftServer server) { throw new AssertionError(); }

    @Invoker("inspect")
    static CapitalSettlementPlanStorage.PathState b7leistung$pruefen(Path dataRoot, Path path) { throw new AssertionError(); }

    @Invoker("readBounded")
    static Optional<CapitalSettlementPlan> b7leistung$lesen(Path dataRoot, Path path) { throw new AssertionError(); }
}
