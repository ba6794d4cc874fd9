// Stand-in for Mixin (org.spongepowered): only what Dreamshift uses.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Where in the target method an injection applies.
 */
@Retention(RetentionPolicy.CLASS)
@Target({})
public @interface At {
    String value();

    String target() default "";
}
