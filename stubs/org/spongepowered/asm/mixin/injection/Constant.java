// Stand-in for Mixin (org.spongepowered): only what Dreamshift uses.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A constant in the target method.
 */
@Retention(RetentionPolicy.CLASS)
@Target({})
public @interface Constant {
    float floatValue() default 0.0F;
}
