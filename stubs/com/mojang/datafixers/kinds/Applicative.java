// Stand-in for DataFixerUpper (com.mojang.datafixers / com.mojang.serialization): only what Dreamshift uses.
package com.mojang.datafixers.kinds;

import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Combines values inside the kind F with a plain function.
 */
public interface Applicative<F, Mu> {
    <A, R> App<F, R> ap(Function<A, R> function, App<F, A> a);

    <A, B, R> App<F, R> ap2(BiFunction<A, B, R> function, App<F, A> a, App<F, B> b);
}
