// Stand-in for authlib (com.mojang.authlib): only what Dreamshift uses.
package com.mojang.authlib.properties;

import java.util.Objects;

/**
 * One named profile property (for example "textures"), with an optional signature.
 */
public class Property {
    private final String name;
    private final String value;
    private final String signature;

    public Property(String name, String value) {
        this(name, value, null);
    }

    public Property(String name, String value, String signature) {
        this.name = name;
        this.value = value;
        this.signature = signature;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getSignature() {
        return signature;
    }

    public boolean hasSignature() {
        return signature != null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Property other && Objects.equals(name, other.name)
                && Objects.equals(value, other.value) && Objects.equals(signature, other.signature);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value, signature);
    }

    @Override
    public String toString() {
        return "Property{name=" + name + ", value=" + value + ", signature=" + signature + "}";
    }
}
