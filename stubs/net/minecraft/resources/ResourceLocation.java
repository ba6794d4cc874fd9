// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.resources;

public class ResourceLocation implements Comparable<ResourceLocation> {
    public static final char f_179907_ = ':';
    public static final String f_179908_ = "minecraft";

    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        // A null or empty namespace falls back to minecraft here; the game's two-argument
        // constructor does not default it.
        if (namespace == null || namespace.isEmpty()) {
            namespace = f_179908_;
        }
        if (!m_135843_(namespace)) {
            // Bad characters throw IllegalArgumentException here, where the game throws its
            // ResourceLocationException, so code that catches that type will not catch these.
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in namespace of location: " + namespace + ":" + path);
        }
        if (path == null || !m_135841_(path)) {
            throw new IllegalArgumentException("Non [a-z0-9/._-] character in path of location: " + namespace + ":" + path);
        }
        this.namespace = namespace;
        this.path = path;
    }

    public ResourceLocation(String location) {
        this(namespaceOf(location), pathOf(location));
    }

    private static String namespaceOf(String location) {
        int i = location.indexOf(f_179907_);
        return i > 0 ? location.substring(0, i) : f_179908_;
    }

    private static String pathOf(String location) {
        int i = location.indexOf(f_179907_);
        return i >= 0 ? location.substring(i + 1) : location;
    }

    public static ResourceLocation m_135820_(String location) {
        if (location == null) {
            return null;
        }
        String namespace = namespaceOf(location);
        String path = pathOf(location);
        if (!m_135843_(namespace) || !m_135841_(path)) {
            return null;
        }
        return new ResourceLocation(namespace, path);
    }

    public static boolean m_135841_(String path) {
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (!(c == '_' || c == '-' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '/' || c == '.')) {
                return false;
            }
        }
        return true;
    }

    public static boolean m_135843_(String namespace) {
        for (int i = 0; i < namespace.length(); i++) {
            char c = namespace.charAt(i);
            if (!(c == '_' || c == '-' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '.')) {
                return false;
            }
        }
        return true;
    }

    public String m_135815_() {
        return path;
    }

    public String m_135827_() {
        return namespace;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public int compareTo(ResourceLocation other) {
        int c = path.compareTo(other.path);
        return c != 0 ? c : namespace.compareTo(other.namespace);
    }

    @Override
    public String toString() {
        return namespace + f_179907_ + path;
    }
}
