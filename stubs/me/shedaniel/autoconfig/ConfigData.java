// Stand-in for Cloth Config/AutoConfig (me.shedaniel.autoconfig): only what Dreamshift uses.
package me.shedaniel.autoconfig;

/**
 * Implemented by config classes; validatePostLoad runs after each load and may fix values.
 */
public interface ConfigData {
    default void validatePostLoad() throws ValidationException {
    }

    class ValidationException extends Exception {
        public ValidationException(String message) {
            super(message);
        }
    }
}
