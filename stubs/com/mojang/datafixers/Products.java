// Stand-in for DataFixerUpper (com.mojang.datafixers / com.mojang.serialization): only what Dreamshift uses.
package com.mojang.datafixers;

import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;

import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Groups of values inside a kind, waiting to be combined by a function.
 */
public final class Products {
    private Products() {
    }

    /** One value. */
    public static final class P1<F, T1> {
        private final App<F, T1> t1;

        public P1(App<F, T1> t1) {
            this.t1 = t1;
        }

        public App<F, T1> t1() {
            return t1;
        }

        public <R> App<F, R> apply(Applicative<F, ?> instance, Function<T1, R> function) {
            return instance.ap(function, t1);
        }
    }

    /** Two values. */
    public static final class P2<F, T1, T2> {
        private final App<F, T1> t1;
        private final App<F, T2> t2;

        public P2(App<F, T1> t1, App<F, T2> t2) {
            this.t1 = t1;
            this.t2 = t2;
        }

        public App<F, T1> t1() {
            return t1;
        }

        public App<F, T2> t2() {
            return t2;
        }

        public <R> App<F, R> apply(Applicative<F, ?> instance, BiFunction<T1, T2, R> function) {
            return instance.ap2(function, t1, t2);
        }
    }
}
