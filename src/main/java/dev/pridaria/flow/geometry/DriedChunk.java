package dev.pridaria.flow.geometry;

/**
 * A chunk's dried-tile store; a null value means nothing dried.
 */
public interface DriedChunk {
    /**
     * Returns null when nothing has dried in this chunk.
     */
    DriedTiles bloodmarks$dried();

    void bloodmarks$dried(DriedTiles dried);
}
