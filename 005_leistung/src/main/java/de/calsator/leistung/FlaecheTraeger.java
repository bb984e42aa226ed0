package de.calsator.leistung;

/** Von {@code NoiseChunkFlaecheMixin} an {@code NoiseChunk} angefügt: die gemerkte Fläche des Chunks. */
public interface FlaecheTraeger {
    /** {@code null} für geblendete oder noch nicht eingerichtete Chunks. */
    Streifen b7leistung$flaeche();
}
