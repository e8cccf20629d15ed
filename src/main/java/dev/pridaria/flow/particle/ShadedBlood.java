package dev.pridaria.flow.particle;

/** Marker interface for blood particles. */
interface ShadedBlood {}
