// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.minecraft.resources.ResourceLocation;

/**
 * A command source as seen by suggestions, and helpers that suggest from lists.
 */
public interface SharedSuggestionProvider {
    /** Whether this source has at least the given permission level. */
    boolean m_6761_(int level);

    /** Suggests each string that starts with what has been typed (case-insensitive). */
    static CompletableFuture<Suggestions> m_82970_(Iterable<String> strings, SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        for (String string : strings) {
            // Only prefixes match here; Minecraft also matches after a word break such as '_'.
            if (string.toLowerCase(Locale.ROOT).startsWith(typed)) {
                builder.suggest(string);
            }
        }
        return builder.buildFuture();
    }

    /** Suggests each id whose full form, or path alone, starts with what has been typed. */
    static CompletableFuture<Suggestions> m_82926_(Iterable<ResourceLocation> ids, SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        for (ResourceLocation id : ids) {
            String full = id.toString();
            if (full.startsWith(typed) || (typed.indexOf(':') < 0 && id.m_135815_().startsWith(typed))) {
                builder.suggest(full);
            }
        }
        return builder.buildFuture();
    }
}
