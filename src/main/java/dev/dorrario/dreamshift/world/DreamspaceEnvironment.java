/*
 * Time-of-day and weather settings for a dreamspace, and whether each is locked. fromJson builds
 * the record from an optional "environment" object and falls back to defaults when it is absent or
 * null. resolveDayTime then picks the fixed time if set, otherwise a per-world random daytime,
 * otherwise noon.
 */
package dev.dorrario.dreamshift.world;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.Optional;
import java.util.Random;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;

public record DreamspaceEnvironment(Optional<Long> fixedTime,
                                    boolean randomizedDaytime,
                                    DreamspaceWeather weather,
                                    boolean lockTime,
                                    boolean lockWeather) {
    /**
     * Day-time values in ticks, with the four quarter points of the day 6000 ticks apart.
     */
    public static final long SUNRISE = 0L;
    public static final long NOON = 6_000L;
    public static final long SUNSET = 12_000L;
    public static final long MIDNIGHT = 18_000L;

    public static DreamspaceEnvironment defaults() {
        return new DreamspaceEnvironment(Optional.empty(), true, DreamspaceWeather.CLEAR, true, true);
    }

    public static DreamspaceEnvironment midnight(DreamspaceWeather weather) {
        return new DreamspaceEnvironment(Optional.of(MIDNIGHT), false, weather, true, true);
    }

    /**
     * A "fixedTime" key takes precedence over "time". With "fixedTime", randomizedDaytime defaults
     * to false, and setting it to true throws. "time" always turns randomization off, and with
     * neither key the daytime stays randomized. Example: {"time": 13000} yields fixed 13000, not
     * randomized, CLEAR weather and both locks true.
     */
    public static DreamspaceEnvironment fromJson(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return defaults();
        }

        JsonObject object = GsonHelper.m_13918_(element, "environment");
        Optional<Long> fixedTime = Optional.empty();
        boolean randomizedDaytime = true;

        if (object.has("fixedTime")) {
            fixedTime = Optional.of(readTickTime(object.get("fixedTime"), "fixedTime"));
            randomizedDaytime = GsonHelper.m_13855_(object, "randomizedDaytime", false);
        } else if (object.has("time")) {
            fixedTime = Optional.of(readTickTime(object.get("time"), "time"));
            randomizedDaytime = false;
        }

        DreamspaceWeather weather = object.has("weather")
                ? DreamspaceWeather.fromJson(GsonHelper.m_13906_(object, "weather"))
                : DreamspaceWeather.CLEAR;
        // The default is true in every accepted input, because either a fixed time is set or
        // randomization stays on.
        boolean lockTime = GsonHelper.m_13855_(object, "lockTime", fixedTime.isPresent() || randomizedDaytime);
        boolean lockWeather = GsonHelper.m_13855_(object, "lockWeather", true);

        // Runs after weather parsing, so a malformed weather value is reported before this
        // conflict.
        if (fixedTime.isPresent() && randomizedDaytime) {
            throw new JsonParseException("environment cannot set both fixedTime and randomizedDaytime");
        }

        return new DreamspaceEnvironment(fixedTime, randomizedDaytime, weather, lockTime, lockWeather);
    }

    public long resolveDayTime(ResourceLocation worldId) {
        if (fixedTime.isPresent()) {
            return fixedTime.get();
        }
        if (randomizedDaytime) {
            return randomDaytimeWeightedTowardNoon(worldId);
        }
        return NOON;
    }

    public static long randomDaytimeWeightedTowardNoon(ResourceLocation worldId) {
        // Seeded from the id's hash, so the same world id always yields the same time across calls
        // and restarts.
        Random random = new Random(worldId.hashCode());
        // Averaging two uniform samples peaks the distribution at noon.
        double bias = (random.nextDouble() + random.nextDouble()) * 0.5D;
        // Each sample lies in [0, 1), so the result falls between 0 and 12000 ticks and averages
        // 6000. Example: samples 0.2 and 0.3 give a bias of 0.25, and 0.25 × 12000 = 3000.
        return Math.round(bias * (SUNSET - SUNRISE));
    }

    /**
     * Only JSON numbers are accepted; strings and booleans throw. There is no upper bound, so
     * values past one day are kept as given.
     */
    private static long readTickTime(JsonElement element, String key) {
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            throw new JsonParseException(key + " must be a non-negative number");
        }

        long time = element.getAsLong();
        if (time < 0L) {
            throw new JsonParseException(key + " must be non-negative");
        }
        return time;
    }
}
