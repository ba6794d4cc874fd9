// Stand-in for DataFixerUpper (com.mojang.datafixers / com.mojang.serialization): only what Dreamshift uses.
package com.mojang.serialization.codecs;

import com.google.gson.JsonObject;
import com.mojang.datafixers.Products;
import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Builds a codec for a record-like class from its fields: each field is a map codec with a
 * getter, and a constructor combines the decoded fields.
 *
 * @param <O> the class being encoded
 * @param <F> the value this part yields
 */
public final class RecordCodecBuilder<O, F> implements App<RecordCodecBuilder.Mu<O>, F> {
    /** The kind marker of record codec parts for O. */
    public static final class Mu<O> {
    }

    private final Function<JsonObject, F> decoder;
    private final BiConsumer<O, JsonObject> encoder;

    private RecordCodecBuilder(Function<JsonObject, F> decoder, BiConsumer<O, JsonObject> encoder) {
        this.decoder = decoder;
        this.encoder = encoder;
    }

    /** One field, read back from O with the getter. */
    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(codec::decode, (value, object) -> codec.encode(getter.apply(value), object));
    }

    public static <O, F> RecordCodecBuilder<O, F> unbox(App<Mu<O>, F> box) {
        return (RecordCodecBuilder<O, F>) box;
    }

    /** A codec for O built by the given function from the instance's field groups. */
    public static <O> Codec<O> create(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
        RecordCodecBuilder<O, O> record = unbox(builder.apply(new Instance<>()));
        return Codec.of(value -> {
            JsonObject object = new JsonObject();
            record.encoder.accept(value, object);
            return object;
        }, json -> record.decoder.apply(json.getAsJsonObject()));
    }

    /** Groups fields and combines them into the record. */
    public static final class Instance<O> implements Applicative<RecordCodecBuilder.Mu<O>, Instance.Mu<O>> {
        /** The kind marker of this applicative. */
        public static final class Mu<O> {
        }

        public <T1> Products.P1<RecordCodecBuilder.Mu<O>, T1> group(App<RecordCodecBuilder.Mu<O>, T1> t1) {
            return new Products.P1<>(t1);
        }

        public <T1, T2> Products.P2<RecordCodecBuilder.Mu<O>, T1, T2> group(App<RecordCodecBuilder.Mu<O>, T1> t1,
                                                                          App<RecordCodecBuilder.Mu<O>, T2> t2) {
            return new Products.P2<>(t1, t2);
        }

        @Override
        public <A, R> App<RecordCodecBuilder.Mu<O>, R> ap(Function<A, R> function, App<RecordCodecBuilder.Mu<O>, A> a) {
            RecordCodecBuilder<O, A> first = unbox(a);
            return new RecordCodecBuilder<>(object -> function.apply(first.decoder.apply(object)), first.encoder);
        }

        @Override
        public <A, B, R> App<RecordCodecBuilder.Mu<O>, R> ap2(BiFunction<A, B, R> function,
                                                              App<RecordCodecBuilder.Mu<O>, A> a,
                                                              App<RecordCodecBuilder.Mu<O>, B> b) {
            RecordCodecBuilder<O, A> first = unbox(a);
            RecordCodecBuilder<O, B> second = unbox(b);
            return new RecordCodecBuilder<>(
                    object -> function.apply(first.decoder.apply(object), second.decoder.apply(object)),
                    (value, object) -> {
                        first.encoder.accept(value, object);
                        second.encoder.accept(value, object);
                    });
        }
    }
}
