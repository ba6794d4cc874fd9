package dev.dorrario.dreamshift.world;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;

/**
 * Cleans block entity NBT copied from elsewhere so Create Addition connectors are not left linked
 * to nodes that no longer exist.
 */
final class FamiliarBackroomsBlockEntitySanitizer {
	private static final String CREATE_ADDITION_CONNECTOR = "createaddition:connector";
	private static final Set<String> LEGACY_CONNECTION_PREFIXES = Set.of("node", "type", "x", "y", "z");

	private FamiliarBackroomsBlockEntitySanitizer() {
	}

	// Strips stored connector links from a copy so the copied connector does not reference foreign nodes.
	static CompoundTag sanitizeCopy(CompoundTag source) {
		// Works on a copy, so the source tag is never modified; tags for other block entity ids
		// come back unchanged.
		CompoundTag sanitized = source.m_6426_();
		if (!CREATE_ADDITION_CONNECTOR.equals(sanitized.m_128461_("id"))) {
			return sanitized;
		}

		sanitized.m_128473_("nodes");
		// Iterates a snapshot of the key set because keys are removed from the same tag during the
		// loop.
		for (String key : Set.copyOf(sanitized.m_128431_())) {
			if (isLegacyConnectionKey(key)) {
				sanitized.m_128473_(key);
			}
		}
		return sanitized;
	}

	// True for keys made of a known prefix followed only by digits, e.g. "node0" or "x12".
	private static boolean isLegacyConnectionKey(String key) {
		for (String prefix : LEGACY_CONNECTION_PREFIXES) {
			// The bare prefix itself, such as "x", is not treated as a connection key; a suffix of
			// at least one digit is required.
			if (key.startsWith(prefix) && key.length() != prefix.length()) {
				boolean numericSuffix = true;
				for (int index = prefix.length(); index < key.length(); index++) {
					if (!Character.isDigit(key.charAt(index))) {
						numericSuffix = false;
						break;
					}
				}
				if (numericSuffix) {
					return true;
				}
			}
		}
		return false;
	}
}
