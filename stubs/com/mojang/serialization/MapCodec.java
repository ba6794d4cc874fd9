// Stand-in for DataFixerUpper (com.mojang.datafixers / com.mojang.serialization): only what Dreamshift uses.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Function;

/**
 * Reads and writes a value as fields of a JSON object.
 */
public abstract class MapCodec<A> {
    public abstract A decode(JsonObject object);

    public abstract void encode(A value, JsonObject object);

    /** One field of a record codec, read back from the record with the given getter. */
    public final <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    /** This map codec as a codec of whole JSON objects. */
    public Codec<A> codec() {
        return Codec.of(value -> {
            JsonObject object = new JsonObject();
            encode(value, object);
            return object;
        }, json -> decode(json.getAsJsonObject()));
    }

    static <A> MapCodec<A> field(String name, Codec<A> codec) {
        return new MapCodec<>() {
            @Override
            public A decode(JsonObject object) {
                JsonElement element = object.get(name);
                // A missing key throws here; the real field codec returns an error result instead.
                if (element == null) {
                    throw new IllegalArgumentException("No key " + name + " in " + object);
                }
                return codec.decode(element);
            }

            @Override
            public void encode(A value, JsonObject object) {
                object.add(name, codec.encode(value));
            }

            @Override
            public String toString() {
                return "Field[" + name + "]";
            }
        };
    }
}
