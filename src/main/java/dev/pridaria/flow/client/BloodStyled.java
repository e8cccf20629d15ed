package dev.pridaria.flow.client;

/** Marker for the mod's styled screens. */
public interface BloodStyled {
}
