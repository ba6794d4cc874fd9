// Stand-in for DataFixerUpper (com.mojang.datafixers / com.mojang.serialization): only what Dreamshift uses.
package com.mojang.datafixers.kinds;

/**
 * A value of type A inside a container kind F (for example a record codec field being built).
 */
public interface App<F, A> {
}
