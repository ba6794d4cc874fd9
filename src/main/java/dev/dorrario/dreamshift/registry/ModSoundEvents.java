/*
 * Registers the mod's sound events under the "dreamshift" namespace through one deferred register,
 * exposing each as a RegistrySupplier field that resolves once init() has submitted the register.
 * Field initializers queue entries in declaration order, some written inline and some through the
 * private register(path) helper; both forms build the same kind of supplier. A fixed subset of the
 * music entries is gathered into DREAMSPACE_MUSIC_TRACKS, from which pickRandomDreamspaceTrack
 * draws one at random.
 */
package dev.dorrario.dreamshift.registry;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;
import dev.dorrario.dreamshift.Dreamshift;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;

public final class ModSoundEvents {
    /**
     * Declared before every entry because static initializers run top to bottom and each field
     * below calls register on this object; moved lower, it would still be null when the first
     * entry is queued and class loading would fail.
     */
    private static final DeferredRegister<SoundEvent> SOUND_EVENTS = DeferredRegister.create("dreamshift", Registries.f_256840_);

    /**
     * The same string serves as the registry name and as the argument to Dreamshift.id, and the
     * lambda defers building the SoundEvent until the register runs rather than at class load.
     */
    public static final RegistrySupplier<SoundEvent> MUSIC_C418_DREITON = SOUND_EVENTS.register(
        "music.dreamspace.c418_dreiton",
        () -> SoundEvent.m_262824_(Dreamshift.id("music.dreamspace.c418_dreiton"))
    );

    public static final RegistrySupplier<SoundEvent> MUSIC_MIDNIGHT_THE_STARS_AND_YOU = SOUND_EVENTS.register(
        "music.dreamspace.midnight_the_stars_and_you",
        () -> SoundEvent.m_262824_(Dreamshift.id("music.dreamspace.midnight_the_stars_and_you"))
    );

    public static final RegistrySupplier<SoundEvent> MUSIC_OLD_DOLL = SOUND_EVENTS.register(
        "music.dreamspace.old_doll",
        () -> SoundEvent.m_262824_(Dreamshift.id("music.dreamspace.old_doll"))
    );

    public static final RegistrySupplier<SoundEvent> MUSIC_A4_CHILDISHLY_FRESH_EYES = SOUND_EVENTS.register(
        "music.dreamspace.a4_childishly_fresh_eyes",
        () -> SoundEvent.m_262824_(Dreamshift.id("music.dreamspace.a4_childishly_fresh_eyes"))
    );

    public static final RegistrySupplier<SoundEvent> MUSIC_WORRY = SOUND_EVENTS.register(
        "music.dreamspace.worry",
        () -> SoundEvent.m_262824_(Dreamshift.id("music.dreamspace.worry"))
    );

    public static final RegistrySupplier<SoundEvent> MUSIC_THE_TALE_OF_BARRY = SOUND_EVENTS.register(
        "music.dreamspace.the_tale_of_barry",
        () -> SoundEvent.m_262824_(Dreamshift.id("music.dreamspace.the_tale_of_barry"))
    );

    public static final RegistrySupplier<SoundEvent> MUSIC_MAGICAL_TOY_FACTORY = SOUND_EVENTS.register(
        "music.dreamspace.magical_toy_factory",
        () -> SoundEvent.m_262824_(Dreamshift.id("music.dreamspace.magical_toy_factory"))
    );

    public static final RegistrySupplier<SoundEvent> MUSIC_TIMEZONES_AMBIENT = SOUND_EVENTS.register(
        "music.dreamspace.timezones_ambient",
        () -> SoundEvent.m_262824_(Dreamshift.id("music.dreamspace.timezones_ambient"))
    );

    public static final RegistrySupplier<SoundEvent> MUSIC_FRUTIGO_AERO = SOUND_EVENTS.register(
        "music.dreamspace.frutigo_aero",
        () -> SoundEvent.m_262824_(Dreamshift.id("music.dreamspace.frutigo_aero"))
    );

    public static final RegistrySupplier<SoundEvent> MUSIC_SEVEN_WEEKS_THREE_DAYS = SOUND_EVENTS.register(
        "music.dreamspace.seven_weeks_three_days",
        () -> SoundEvent.m_262824_(Dreamshift.id("music.dreamspace.seven_weeks_three_days"))
    );

    public static final RegistrySupplier<SoundEvent> MUSIC_EVERYONE_HAS_A_WEAKNESS = SOUND_EVENTS.register(
        "music.dreamspace.everyone_has_a_weakness",
        () -> SoundEvent.m_262824_(Dreamshift.id("music.dreamspace.everyone_has_a_weakness"))
    );

    public static final RegistrySupplier<SoundEvent> MUSIC_TOO_PERFECT_TO_LOSE = SOUND_EVENTS.register(
        "music.dreamspace.too_perfect_to_lose",
        () -> SoundEvent.m_262824_(Dreamshift.id("music.dreamspace.too_perfect_to_lose"))
    );

    public static final RegistrySupplier<SoundEvent> MUSIC_FABLE_4 = SOUND_EVENTS.register(
        "music.dreamspace.fable_4",
        () -> SoundEvent.m_262824_(Dreamshift.id("music.dreamspace.fable_4"))
    );

    /**
     * Uses the register(path) helper, which queues the same supplier the inline form above builds,
     * so the two styles can be mixed freely.
     */
    public static final RegistrySupplier<SoundEvent> MUSIC_THE_COMPLEX_AMBIENCE = register("music.dreamspace.the_complex_ambience");
    public static final RegistrySupplier<SoundEvent> MUSIC_ANGELIC_STATION = SOUND_EVENTS.register(
        "music.dreamspace.angelic_station",
        () -> SoundEvent.m_262824_(Dreamshift.id("music.dreamspace.angelic_station"))
    );
    public static final RegistrySupplier<SoundEvent> MUSIC_AND_YOU_WERE_HERE_FOR_ME_ARCTIC_WAVES = register("music.dreamspace.and_you_were_here_for_me_arctic_waves");
    public static final RegistrySupplier<SoundEvent> MUSIC_MOTEL_TREATS_REVELATION = register("music.dreamspace.motel_treats_revelation");
    public static final RegistrySupplier<SoundEvent> MUSIC_DYSTOPIAN_STUDIO_MONOCHROME = SOUND_EVENTS.register(
        "music.dreamspace.dystopian_studio_monochrome",
        () -> SoundEvent.m_262824_(Dreamshift.id("music.dreamspace.dystopian_studio_monochrome"))
    );
    /**
     * The registry path puts "pursuit_super_slowed" before "dystopic_upbring", the reverse of the
     * field name, so anything that looks this sound up by id must use the path as written here.
     */
    public static final RegistrySupplier<SoundEvent> MUSIC_DYSTOPIC_UPBRING_PURSUIT_SUPER_SLOWED = register("music.dreamspace.pursuit_super_slowed_dystopic_upbring");
    /**
     * Entries without the "music.dreamspace." prefix are registered like the rest but sit outside
     * DREAMSPACE_MUSIC_TRACKS, so the random picker never returns them.
     */
    public static final RegistrySupplier<SoundEvent> DYSTOPIC_UPBRING_ROSE_BRIGHT_HIT = register("dystopic_upbring.rose_bright_hit");
    public static final RegistrySupplier<SoundEvent> DYSTOPIC_UPBRING_ROSE_GLEAM = register("dystopic_upbring.rose_gleam");
    public static final RegistrySupplier<SoundEvent> DYSTOPIC_UPBRING_ROSE_SCI_FI_50 = register("dystopic_upbring.rose_sci_fi_50");
    public static final RegistrySupplier<SoundEvent> DYSTOPIC_UPBRING_ROSE_SCI_FI_IMPACT = register("dystopic_upbring.rose_sci_fi_impact");
    public static final RegistrySupplier<SoundEvent> DYSTOPIC_UPBRING_FROGLIGHT_IMPACT = register("dystopic_upbring.froglight_impact");
    public static final RegistrySupplier<SoundEvent> MUSIC_lost_homes_suspense_sequence = SOUND_EVENTS.register(
        "music.dreamspace.lost_homes_suspense_sequence",
        () -> SoundEvent.m_262824_(Dreamshift.id("music.dreamspace.lost_homes_suspense_sequence"))
    );
    public static final RegistrySupplier<SoundEvent> MUSIC_INSTANT_LN = register("music.dreamspace.instant_ln");
    public static final RegistrySupplier<SoundEvent> INSTANT_LN_REVEAL = register("instant_ln_reveal");
    public static final RegistrySupplier<SoundEvent> INSTANT_LN_JUMPSCARE = register("instant_ln_jumpscare");
    public static final RegistrySupplier<SoundEvent> INSTANT_LN_IMPACT = register("instant_ln_impact");
    public static final RegistrySupplier<SoundEvent> TIMEZONES = SOUND_EVENTS.register(
        "timezones",
        () -> SoundEvent.m_262824_(Dreamshift.id("timezones"))
    );

    public static final RegistrySupplier<SoundEvent> TIMEZONES_SHATTER = SOUND_EVENTS.register(
        "timezones_shatter",
        () -> SoundEvent.m_262824_(Dreamshift.id("timezones_shatter"))
    );

    public static final RegistrySupplier<SoundEvent> SLIPPAGE_AMBIENCE = SOUND_EVENTS.register(
        "slippage_ambience",
        () -> SoundEvent.m_262824_(Dreamshift.id("slippage_ambience"))
    );

    public static final RegistrySupplier<SoundEvent> INDUSTRIAL_REBIRTH_CHEST = SOUND_EVENTS.register(
        "industrial_rebirth_chest",
        () -> SoundEvent.m_262824_(Dreamshift.id("industrial_rebirth_chest"))
    );

    public static final RegistrySupplier<SoundEvent> UNAUTHORIZED_CHURCH_BELL = SOUND_EVENTS.register(
        "unauthorized_church_bell",
        () -> SoundEvent.m_262824_(Dreamshift.id("unauthorized_church_bell"))
    );
    /**
     * Paths with dots, such as "still_life.step.sand_left", are passed through unchanged as both
     * registry name and id argument.
     */
    public static final RegistrySupplier<SoundEvent> GLITCH_TRANSFER = register("glitch_transfer");
    public static final RegistrySupplier<SoundEvent> STILL_LIFE_AMBIENT = register("still_life.ambient");
    public static final RegistrySupplier<SoundEvent> STILL_LIFE_STEP_SAND_LEFT = register("still_life.step.sand_left");
    public static final RegistrySupplier<SoundEvent> STILL_LIFE_STEP_SAND_RIGHT = register("still_life.step.sand_right");
    public static final RegistrySupplier<SoundEvent> STILL_LIFE_STEP_STONE_LEFT = register("still_life.step.stone_left");
    public static final RegistrySupplier<SoundEvent> STILL_LIFE_STEP_STONE_RIGHT = register("still_life.step.stone_right");
    public static final RegistrySupplier<SoundEvent> STILL_LIFE_BONZE_EYES = register("still_life.bonze_eyes");
    public static final RegistrySupplier<SoundEvent> POCKET_PE_PIGMAN_AMBIENT = register("pocket_horizon.pe061.pigman.ambient");
    public static final RegistrySupplier<SoundEvent> POCKET_PE_PIGMAN_ANGRY = register("pocket_horizon.pe061.pigman.angry");
    public static final RegistrySupplier<SoundEvent> POCKET_PE_PIGMAN_HURT = register("pocket_horizon.pe061.pigman.hurt");
    public static final RegistrySupplier<SoundEvent> POCKET_PE_PIGMAN_DEATH = register("pocket_horizon.pe061.pigman.death");

    /**
     * Only these ten suppliers are candidates for the random picker; other music.dreamspace
     * entries such as timezones_ambient, frutigo_aero or the_complex_ambience are registered but
     * never drawn. It must follow the fields it lists, since List.of throws on a null element. Its
     * order fixes the index each track gets.
     */
    public static final List<RegistrySupplier<SoundEvent>> DREAMSPACE_MUSIC_TRACKS = List.of(
        MUSIC_C418_DREITON,
        MUSIC_MIDNIGHT_THE_STARS_AND_YOU,
        MUSIC_OLD_DOLL,
        MUSIC_A4_CHILDISHLY_FRESH_EYES,
        MUSIC_WORRY,
        MUSIC_THE_TALE_OF_BARRY,
        MUSIC_MAGICAL_TOY_FACTORY,
        MUSIC_EVERYONE_HAS_A_WEAKNESS,
        MUSIC_TOO_PERFECT_TO_LOSE,
        MUSIC_FABLE_4
    );

    private ModSoundEvents() {
    }

    /**
     * Submits every queued entry; until this has run and registration has happened, calling get()
     * on any supplier above, including through pickRandomDreamspaceTrack, cannot yield a
     * SoundEvent.
     */
    public static void init() {
        SOUND_EVENTS.register();
    }

    /**
     * Uses the value random returns for the list size, 10 here, as the index and then resolves
     * that supplier; for example, 3 selects MUSIC_A4_CHILDISHLY_FRESH_EYES, after indices 0 to 2
     * for dreiton, midnight and old_doll.
     */
    public static SoundEvent pickRandomDreamspaceTrack(RandomSource random) {
        return DREAMSPACE_MUSIC_TRACKS.get(random.m_188503_(DREAMSPACE_MUSIC_TRACKS.size())).get();
    }

    /**
     * Captures path in the lambda so the registry name and the Dreamshift.id argument can never
     * drift apart, unlike the inline entries, where the string is typed twice.
     */
    private static RegistrySupplier<SoundEvent> register(String path) {
        return SOUND_EVENTS.register(path, () -> SoundEvent.m_262824_(Dreamshift.id(path)));
    }
}
