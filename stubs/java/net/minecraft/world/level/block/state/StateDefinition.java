// Stand-in: a plain replacement for the game class net.minecraft.world.level.block.state.StateDefinition, written from the mod's callers.
package net.minecraft.world.level.block.state;

import java.util.List;

public final class StateDefinition<O, S> {
    private final List<S> states;

    public StateDefinition(O owner, List<S> states) {
        this.states = List.copyOf(states);
    }

    public List<S> getPossibleStates() {
        return states;
    }
}
