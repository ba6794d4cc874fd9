// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

public class GsonHelper {
    private static String typeOf(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return "null";
        }
        if (element.isJsonArray()) {
            return "an array";
        }
        if (element.isJsonObject()) {
            return "an object";
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isNumber()) {
            return "a number (" + primitive + ")";
        }
        if (primitive.isBoolean()) {
            return "a boolean (" + primitive + ")";
        }
        return "a string (" + primitive + ")";
    }

    private static JsonSyntaxException expected(String name, String type, JsonElement found) {
        return new JsonSyntaxException("Expected " + name + " to be " + type + ", was " + typeOf(found));
    }

    private static JsonElement member(JsonObject object, String name, String type) {
        JsonElement element = object.get(name);
        if (element == null) {
            throw new JsonSyntaxException("Missing " + name + ", expected to find " + type);
        }
        return element;
    }

    private static JsonPrimitive number(JsonElement element, String name, String type) {
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
            return element.getAsJsonPrimitive();
        }
        throw expected(name, type, element);
    }

    public static JsonElement m_289747_(JsonObject object, String name) {
        JsonElement element = object.get(name);
        if (element == null || element.isJsonNull()) {
            throw new JsonSyntaxException("Missing field " + name);
        }
        return element;
    }

    public static JsonObject m_13918_(JsonElement element, String name) {
        if (element != null && element.isJsonObject()) {
            return element.getAsJsonObject();
        }
        throw expected(name, "a JsonObject", element);
    }

    public static JsonArray m_13924_(JsonElement element, String name) {
        if (element != null && element.isJsonArray()) {
            return element.getAsJsonArray();
        }
        throw expected(name, "a JsonArray", element);
    }

    public static String m_13906_(JsonObject object, String name) {
        JsonElement element = member(object, name, "a string");
        if (element.isJsonPrimitive()) {
            return element.getAsString();
        }
        throw expected(name, "a string", element);
    }

    public static String m_13851_(JsonObject object, String name, String fallback) {
        return object.has(name) ? m_13906_(object, name) : fallback;
    }

    public static boolean m_13855_(JsonObject object, String name, boolean fallback) {
        if (!object.has(name)) {
            return fallback;
        }
        JsonElement element = object.get(name);
        if (element.isJsonPrimitive()) {
            return element.getAsBoolean();
        }
        throw expected(name, "a Boolean", element);
    }

    public static int m_13927_(JsonObject object, String name) {
        return number(member(object, name, "a Int"), name, "a Int").getAsInt();
    }

    public static int m_13824_(JsonObject object, String name, int fallback) {
        return object.has(name) ? m_13927_(object, name) : fallback;
    }

    public static long m_13921_(JsonObject object, String name) {
        return number(member(object, name, "a Long"), name, "a Long").getAsLong();
    }

    public static float m_13915_(JsonObject object, String name) {
        return number(member(object, name, "a Float"), name, "a Float").getAsFloat();
    }

    public static float m_13820_(JsonObject object, String name, float fallback) {
        return object.has(name) ? m_13915_(object, name) : fallback;
    }

    public static double m_144784_(JsonObject object, String name) {
        return number(member(object, name, "a Double"), name, "a Double").getAsDouble();
    }

    public static double m_144742_(JsonObject object, String name, double fallback) {
        return object.has(name) ? m_144784_(object, name) : fallback;
    }
}
