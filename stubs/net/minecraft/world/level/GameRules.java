// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

/**
 * The boolean game rules the mod reads; each level holds its own values.
 */
public class GameRules {
    public static final Key<BooleanValue> f_46140_ = new Key<>("doDaylightCycle", true);

    private final Map<String, Boolean> values = new HashMap<>();

    public boolean m_46207_(Key<BooleanValue> key) {
        return values.getOrDefault(key.id, key.defaultValue);
    }

    public void setBoolean(Key<BooleanValue> key, boolean value) {
        values.put(key.id, value);
    }

    public static final class Key<T> {
        private final String id;
        private final boolean defaultValue;

        Key(String id, boolean defaultValue) {
            this.id = id;
            this.defaultValue = defaultValue;
        }

        public String getId() {
            return id;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    public static final class BooleanValue {
        private BooleanValue() {
        }
    }
}
