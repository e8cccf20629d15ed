package dev.pridaria.flow.compat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * JCraft Stand support through reflection by class name, so JCraft classes are
 * never resolved unless the mod is present.
 *
 * <p>A Stand is treated as the body of its User.</p>
 */
public final class JCraftStands {
    static final String STAND = "net.arna.jcraft.api.stand.StandEntity";
    static final String UTILS = "net.arna.jcraft.common.util.JUtils";

    /**
     * Splash reach in blocks.
     */
    static final double REACH = 4.0D;

    private static final ResourceLocation STAND_BLOW = new ResourceLocation("jcraft", "stand");

    /**
     * ClassValue caches per class, so the superclass walk runs once per entity class.
     */
    private static final ClassValue<Boolean> STANDS = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            return standClass(type);
        }
    };
    /**
     * A class without a usable public getUser maps to null, and user() then returns null.
     */
    private static final ClassValue<MethodHandle> USER = new ClassValue<>() {
        @Override
        protected MethodHandle computeValue(Class<?> type) {
            return userGetter(type);
        }
    };

    private JCraftStands() {}

    /**
     * True when {@code type} or one of its superclasses is StandEntity.
     */
    static boolean standClass(Class<?> type) {
        // Compares names rather than Class objects, so no JCraft class has to be loaded. Only
        // superclasses are walked, not interfaces.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            if (STAND.equals(c.getName())) {
                return true;
            }
        }
        return false;
    }

    private static MethodHandle userGetter(Class<?> type) {
        try {
            Method method = type.getMethod("getUser");
            // publicLookup reaches public methods only. asType widens the handle to
            // (Object)Object, so invoke accepts any receiver.
            return MethodHandles.publicLookup()
                    .unreflect(method)
                    .asType(MethodType.methodType(Object.class, Object.class));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError absent) {
            return null;
        }
    }

    /**
     * True when the entity is a JCraft Stand. Only class names are compared, so
     * this is false while JCraft is absent.
     */
    public static boolean is(Entity entity) {
        return entity != null && STANDS.get(entity.getClass());
    }

    /**
     * Whether JCraft's Stand class can be loaded.
     */
    public static boolean present() {
        return Lookup.PRESENT;
    }

    /**
     * True for damage types in the JCraft namespace, or when a Stand is the
     * attacker or the direct source.
     */
    public static boolean blow(DamageSource source) {
        return source.m_269150_().m_203543_().map(key -> "jcraft".equals(key.m_135782_().m_135827_())).orElse(false)
                || is(source.m_7639_())
                || is(source.m_7640_());
    }

    /**
     * The result of the entity's {@code getUser} method, or {@code null} when it
     * has none or the call fails.
     */
    static Object user(Object stand) {
        MethodHandle getter = USER.get(stand.getClass());
        if (getter == null) {
            return null;
        }
        try {
            return getter.invoke(stand);
        } catch (Throwable failed) {
            return null;
        }
    }

    /**
     * The user when {@code entity} is a Stand, otherwise the entity itself.
     *
     * <p>{@code null} when entity is a Stand without a living user that is not
     * itself a Stand.</p>
     */
    public static LivingEntity body(LivingEntity entity) {
        if (!is(entity)) {
            return entity;
        }
        // A Stand whose user is itself a Stand gives null, so chains of Stands never resolve to a
        // body.
        return user(entity) instanceof LivingEntity user && !is(user) ? user : null;
    }

    static boolean splashesUser(double distance) {
        // Strict comparison: a distance of exactly 4.0 does not splash.
        return distance < REACH;
    }

    /**
     * The living body credited for {@code source} striking {@code victim}, or
     * {@code null}.
     */
    public static LivingEntity striker(DamageSource source, Entity victim) {
        if (!(source.m_7639_() instanceof LivingEntity named)) {
            return null;
        }
        final LivingEntity stand;
        Entity direct = source.m_7640_();
        /*
         * A non-Stand attacker hitting directly counts as a Stand blow only with
         * JCraft's stand damage type.
         */
        if (direct == named) {
            // The attacker is itself the Stand.
            if (is(named)) {
                stand = named;
            } else if (source.m_269150_().m_203373_(STAND_BLOW)) {
                // When no Stand is found, stand stays null and the attacker is credited below
                // without any reach check.
                stand = standOf(named);
            } else {
                return named;
            }
        } else if (direct instanceof LivingEntity strikes && is(strikes) && body(strikes) == named) {
            stand = strikes;
        } else {
            return null;
        }
        // stand is null only when the lookup at the stand damage type found nothing.
        final LivingEntity user = stand == null ? named : body(stand);
        if (user == null) {
            return null;
        }
        if (stand == null) {
            return user;
        }
        /*
         * Credit the user only when the Stand is within reach of its user and the
         * user is within reach of the victim.
         */
        return splashesUser(stand.m_20270_(user)) && splashesUser(gap(user, victim)) ? user : null;
    }

    /**
     * Distance from the centre of the user's box to the victim's box.
     */
    static double gap(Entity user, Entity victim) {
        return gap(victim.m_20191_(), user.m_20191_().m_82399_());
    }

    static double gap(AABB box, Vec3 at) {
        // Per axis this is 0 inside the box span, otherwise the distance to the nearer face. For a
        // box spanning x 0 to 2, x = 5 gives 3, and x = 1 gives 0.
        double dx = Math.max(Math.max(box.f_82288_ - at.f_82479_, 0.0D), at.f_82479_ - box.f_82291_);
        double dy = Math.max(Math.max(box.f_82289_ - at.f_82480_, 0.0D), at.f_82480_ - box.f_82292_);
        double dz = Math.max(Math.max(box.f_82290_ - at.f_82481_, 0.0D), at.f_82481_ - box.f_82293_);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * JUtils.getStand through reflection; only a Stand other than {@code user}
     * counts.
     */
    private static LivingEntity standOf(LivingEntity user) {
        // Null when JUtils or its getStand method could not be found.
        MethodHandle getter = Lookup.STAND_OF;
        if (getter == null) {
            return null;
        }
        try {
            // Excludes the user itself, so the caller's fallback of crediting the attacker
            // directly applies.
            return getter.invoke(user) instanceof LivingEntity stand && is(stand) && stand != user ? stand : null;
        } catch (Throwable failed) {
            return null;
        }
    }

    /**
     * Presence and lookups in one holder, so {@link #present} also starts them.
     */
    private static final class Lookup {
        static final boolean PRESENT = present(STAND);
        static final MethodHandle STAND_OF = standGetter();

        private static boolean present(String name) {
            try {
                // initialize is false, so the class is located without running its static
                // initializer.
                Class.forName(name, false, JCraftStands.class.getClassLoader());
                return true;
            } catch (ClassNotFoundException | LinkageError absent) {
                return false;
            }
        }

        private static MethodHandle standGetter() {
            try {
                // Resolved once, on first use of the holder. Later calls reuse the result, even
                // when it is null.
                Class<?> utils = Class.forName(UTILS, false, JCraftStands.class.getClassLoader());
                return MethodHandles.publicLookup()
                        .unreflect(utils.getMethod("getStand", LivingEntity.class))
                        .asType(MethodType.methodType(Object.class, LivingEntity.class));
            } catch (ReflectiveOperationException | RuntimeException | LinkageError absent) {
                return null;
            }
        }
    }
}
