// Stand-in for Architectury (dev.architectury): only what Dreamshift uses.
package dev.architectury.platform;

/**
 * A loaded mod as the platform reports it.
 */
public interface Mod {
    String getVersion();
}
