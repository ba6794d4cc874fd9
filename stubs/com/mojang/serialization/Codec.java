// Stand-in for DataFixerUpper (com.mojang.datafixers / com.mojang.serialization): only what Dreamshift uses.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.function.Function;

/**
 * Turns values into JSON and back. (The real library works through any data format; this
 * stand-in only knows JSON.)
 */
public interface Codec<A> {
    Codec<Long> LONG = of(value -> new JsonPrimitive(value), JsonElement::getAsLong);

    JsonElement encode(A value);

    A decode(JsonElement json);

    /** This codec as a named field of a JSON object. */
    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this);
    }

    static <A> Codec<A> of(Function<A, JsonElement> encoder, Function<JsonElement, A> decoder) {
        return new Codec<>() {
            @Override
            public JsonElement encode(A value) {
                return encoder.apply(value);
            }

            @Override
            public A decode(JsonElement json) {
                return decoder.apply(json);
            }
        };
    }
}
