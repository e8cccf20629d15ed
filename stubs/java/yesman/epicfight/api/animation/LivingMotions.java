// Stand-in: a plain replacement for the Epic Fight class of this name, written from the mod's callers.
package yesman.epicfight.api.animation;

/** The motions a living entity's animations are chosen by. */
public enum LivingMotions implements LivingMotion {
    IDLE,
    WALK,
    DRINK
}
