// Stand-in for Architectury (dev.architectury): only what Dreamshift uses.
package dev.architectury.utils;

/**
 * The side the game runs as.
 */
public enum Env {
    CLIENT,
    SERVER
}
