// Stand-in: a plain replacement for the game interface net.minecraft.world.phys.shapes.BooleanOp, written from the mod's callers.
package net.minecraft.world.phys.shapes;

public interface BooleanOp {
    BooleanOp OR = (a, b) -> a || b;
    BooleanOp NOT_SAME = (a, b) -> a != b;

    boolean apply(boolean a, boolean b);
}
