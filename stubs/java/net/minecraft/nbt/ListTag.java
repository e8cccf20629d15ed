// Stand-in: a plain replacement for the game's ListTag, a plain list of tags used by the stand-in NbtOps.
package net.minecraft.nbt;

import java.util.ArrayList;

public class ListTag extends ArrayList<Tag> implements Tag {
}
