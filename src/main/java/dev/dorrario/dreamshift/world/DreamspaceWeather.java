/*
 * Weather kinds read from text.
 */
package dev.dorrario.dreamshift.world;

import com.google.gson.JsonParseException;

public enum DreamspaceWeather {
    CLEAR,
    RAIN,
    THUNDER,
    SNOW;

    /**
     * Case-insensitive; "thunder", "thunderstorm" and "storm" all give THUNDER, and any other text
     * throws JsonParseException.
     */
    public static DreamspaceWeather fromJson(String value) {
        return switch (value.toLowerCase()) {
            case "clear" -> CLEAR;
            case "rain" -> RAIN;
            case "thunder", "thunderstorm", "storm" -> THUNDER;
            case "snow" -> SNOW;
            default -> throw new JsonParseException("Unknown Dreamspace weather: " + value);
        };
    }
}
