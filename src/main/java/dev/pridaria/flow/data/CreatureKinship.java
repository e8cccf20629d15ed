/*
 * Guesses which vanilla creature a non-vanilla entity most resembles and returns that vanilla type
 * id, or null, so blood profiles written for vanilla mobs can be borrowed. of checks the entity's
 * Java class first, then its vanilla entity-type tags, then the words in its registry path, with
 * pick reconciling the tag and name guesses. The name guess reads the ordered WORDS table, and
 * byName is also used alone when no entity instance exists.
 */
package dev.pridaria.flow.data;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Đoán loài vanilla họ hàng của một sinh vật mod — theo lớp, theo tag, rồi theo TÊN.
 */
public final class CreatureKinship {
    /**
     * Holds only static helpers, so no instances are made.
     */
    private CreatureKinship() {}

    /** Từ khóa trong tên → loài vanilla; xét theo thứ tự danh sách, khớp đầu tiên thắng. */
    static final List<Map.Entry<String, Set<String>>> WORDS = List.of(
        Map.entry("minecraft:iron_golem", Set.of(
            "golem", "construct", "automaton", "robot", "mech", "mecha", "drone",
            "turret", "sentry", "clockwork", "statue", "gargoyle", "dummy",
            "scarecrow", "android"
        )),
        Map.entry("minecraft:skeleton", Set.of("skeleton", "skeletons", "skeletal", "bone", "bones", "bony", "lich")),
        Map.entry("minecraft:vex", Set.of(
            "ghost", "ghosts", "spirit", "spirits", "wisp", "wraith", "specter",
            "spectre", "phantasm", "apparition", "shade", "poltergeist",
            "banshee", "spook"
        )),
        Map.entry("minecraft:blaze", Set.of("elemental", "blaze")),
        Map.entry("minecraft:enderman", Set.of("ender", "enderman", "endermen")),
        Map.entry("minecraft:slime", Set.of(
            "slime", "slimes", "ooze", "jelly", "gel", "blob", "goo", "sludge"
        )),
        Map.entry("minecraft:spider", Set.of(
            "spider", "spiders", "tarantula", "arachnid", "scorpion", "centipede",
            "millipede", "tick", "mite", "widow", "recluse", "huntsman", "harvestman"
        )),
        // Côn trùng thì về BEE.
        Map.entry("minecraft:bee", Set.of(
            "insect", "bug", "beetle", "ant", "ants", "mantis", "cockroach",
            "roach", "termite", "wasp", "hornet", "locust", "larva", "bee", "bees",
            "fly", "flies", "moth", "butterfly", "dragonfly", "firefly",
            "mosquito", "cricket", "grasshopper", "ladybug", "caterpillar", "maggot"
        )),
        // Xác sống về ZOMBIE.
        Map.entry("minecraft:zombie", Set.of(
            "zombie", "zombies", "ghoul", "undead", "mummy", "revenant", "corpse"
        ))
    );

    /** Đoán theo TÊN: tách tên thành từ rồi so với WORDS. */
    public static String byName(final String shortName) {
        // Tách từ ở MỌI ký tự không phải chữ/số — "lich_boss_the_eternal" phải gãy thành lich/boss.
        java.util.HashSet<String> words = new java.util.HashSet<>(Arrays.asList(
            shortName.toLowerCase(Locale.ROOT).split("[^a-z0-9]+")
        ));
        // The name is lowercased before splitting, so capital letters still count as letters. A
        // leading separator yields an empty first word, which matches nothing. Entries are tried
        // in list order, so a name with words from two groups takes the earlier group:
        // skeleton_wasp gives skeleton and wasp, and the skeleton entry precedes the bee entry, so
        // minecraft:skeleton wins.
        for (Map.Entry<String, Set<String>> entry : WORDS) {
            for (String word : entry.getValue()) {
                // Only whole words match: giant_ant splits into giant and ant, so ant maps to
                // minecraft:bee, while antelope stays one word and matches nothing. Iteration
                // order inside a Set does not matter, because every word in an entry returns the
                // same key.
                if (words.contains(word)) {
                    return entry.getKey();
                }
            }
        }
        // No word matched in any group.
        return null;
    }

    /** Lớp trước, rồi tag, rồi TÊN. Loài vanilla không đoán. */
    public static String of(
        final net.minecraft.world.entity.LivingEntity entity,
        final String typeId
    ) {
        // Vanilla ids get null, so a vanilla mob is never mapped onto another vanilla profile.
        if (typeId.startsWith("minecraft:")) {
            return null;
        }
        // A class match decides alone; the tag and name guesses are consulted only when no class
        // matched.
        String kin = byClass(entity);
        return kin != null ? kin
            : pick(byTag(entity), byName(typeId.substring(typeId.indexOf(':') + 1)));
    }

    // Tag chân đốt (bee) quá rộng — nhường cho tên nếu tên đoán được.
    static String pick(final String classKin, final String nameKin) {
        if (classKin == null) {
            return nameKin;
        }
        // Here classKin receives the tag guess from of. For example, a mod scorpion in the
        // arthropod tag named desert_scorpion gets minecraft:bee from byTag and minecraft:spider
        // from byName, so spider is returned. Any other tag result beats the name.
        return "minecraft:bee".equals(classKin) && nameKin != null
            ? nameKin : classKin;
    }

    /** Đoán theo lớp Java của con mob; lớp con xét trước lớp cha. */
    public static String byClass(final net.minecraft.world.entity.LivingEntity e) {
        // instanceof also matches subclasses, so a more specific class must be tested before its
        // parent, such as CaveSpider before Spider and MagmaCube before Slime. Otherwise a cave
        // spider would come back as minecraft:spider.
        if (e instanceof net.minecraft.world.entity.monster.AbstractSkeleton) return "minecraft:skeleton";
        if (e instanceof net.minecraft.world.entity.monster.Zombie) return "minecraft:zombie";
        if (e instanceof net.minecraft.world.entity.monster.CaveSpider) return "minecraft:cave_spider";
        if (e instanceof net.minecraft.world.entity.monster.Spider) return "minecraft:spider";
        if (e instanceof net.minecraft.world.entity.monster.Endermite) return "minecraft:endermite";
        if (e instanceof net.minecraft.world.entity.monster.EnderMan) return "minecraft:enderman";
        if (e instanceof net.minecraft.world.entity.monster.MagmaCube) return "minecraft:magma_cube";
        if (e instanceof net.minecraft.world.entity.monster.Slime) return "minecraft:slime";
        if (e instanceof net.minecraft.world.entity.monster.Blaze) return "minecraft:blaze";
        if (e instanceof net.minecraft.world.entity.monster.Vex) return "minecraft:vex";
        if (e instanceof net.minecraft.world.entity.animal.allay.Allay) return "minecraft:allay";
        if (e instanceof net.minecraft.world.entity.monster.breeze.Breeze) return "minecraft:breeze";
        // Shulker and SnowGolem are tested before AbstractGolem, which both extend, so only the
        // remaining golems fall through to minecraft:iron_golem.
        if (e instanceof net.minecraft.world.entity.monster.Shulker) return "minecraft:shulker";
        if (e instanceof net.minecraft.world.entity.animal.SnowGolem) return "minecraft:snow_golem";
        if (e instanceof net.minecraft.world.entity.animal.AbstractGolem) return "minecraft:iron_golem";
        if (e instanceof net.minecraft.world.entity.monster.Guardian) return "minecraft:guardian";
        if (e instanceof net.minecraft.world.entity.monster.Silverfish) return "minecraft:silverfish";
        if (e instanceof net.minecraft.world.entity.animal.Bee) return "minecraft:bee";
        if (e instanceof net.minecraft.world.entity.monster.Phantom) return "minecraft:phantom";
        if (e instanceof net.minecraft.world.entity.monster.Ghast) return "minecraft:ghast";
        if (e instanceof net.minecraft.world.entity.boss.wither.WitherBoss) return "minecraft:wither";
        if (e instanceof net.minecraft.world.entity.monster.warden.Warden) return "minecraft:warden";
        if (e instanceof net.minecraft.world.entity.monster.Creeper) return "minecraft:creeper";
        if (e instanceof net.minecraft.world.entity.monster.piglin.AbstractPiglin) return "minecraft:piglin";
        if (e instanceof net.minecraft.world.entity.monster.hoglin.Hoglin) return "minecraft:hoglin";
        if (e instanceof net.minecraft.world.entity.animal.Squid) return "minecraft:squid";
        // Every fish subclass is mapped to cod.
        if (e instanceof net.minecraft.world.entity.animal.AbstractFish) return "minecraft:cod";
        return null;
    }

    /** Đoán theo tag vanilla của loài. */
    public static String byTag(final net.minecraft.world.entity.LivingEntity e) {
        net.minecraft.world.entity.EntityType<?> type = e.getType();
        // Tags are tested in this order, so a type carrying both the skeleton and zombie tags
        // counts as a skeleton. The arthropod tag is tested last and is the broadest.
        if (type.is(net.minecraft.tags.EntityTypeTags.SKELETONS)) return "minecraft:skeleton";
        if (type.is(net.minecraft.tags.EntityTypeTags.ZOMBIES)) return "minecraft:zombie";
        if (type.is(net.minecraft.tags.EntityTypeTags.ARTHROPOD)) return "minecraft:bee";
        return null;
    }
}
