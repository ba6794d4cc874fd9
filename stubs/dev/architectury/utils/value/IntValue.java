// Stand-in for Architectury (dev.architectury): only what Dreamshift uses.
package dev.architectury.utils.value;

import java.util.function.IntSupplier;

/**
 * A mutable int handed to listeners (for example the experience a broken block drops).
 */
public interface IntValue extends IntSupplier {
    void accept(int value);
}
