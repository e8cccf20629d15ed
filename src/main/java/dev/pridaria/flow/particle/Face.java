package dev.pridaria.flow.particle;

/**
 * Value key for one face of a block: the block as a packed long plus a face index.
 */
record Face(long block, int face) {
    @Override
    public boolean equals(Object other) {
        return other instanceof Face that && (block == that.block && face == that.face);
    }

    @Override
    public int hashCode() {
        // The two halves of block are XORed, truncated to int, multiplied by 31 and the face is
        // added.
        return (int) (block ^ block >>> 32) * 31 + face;
    }
}
