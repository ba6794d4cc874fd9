/*
 * Reads seven book definitions (a title plus page strings) from a JSON data resource, and swaps in
 * a hard-coded seven-book set if reading or parsing fails. load builds the pool once. After that,
 * personalize is called per book number and turns one definition into a ScriptedBook for one
 * player. It substitutes ${player} with the player's profile name and ${observationN} with the
 * three sentences that observations derives from the player's ComplexMemory snapshot. Definitions
 * do not change after construction, so one pool can serve any number of personalize calls.
 */
package dev.dorrario.dreamshift.dreamspace.encounter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.complex.ComplexMemory;
import dev.dorrario.dreamshift.complex.PlayerBehavioralProfile;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;

/// Loads the configured seven-book pool and adapts authored tokens to the entering player.
final class ParagraphAisleBookPool {
    /**
     * Ordered by book number, so index 0 holds book 1; both load and fallback build it with
     * exactly seven entries.
     */
    private final List<BookDefinition> books;

    private ParagraphAisleBookPool(List<BookDefinition> books) {
        // List.copyOf detaches the pool from the caller's list and makes it unmodifiable, and it
        // would throw on a null definition.
        this.books = List.copyOf(books);
    }

    /// Parses the pool, falling back to a built-in pool when the resource is missing
    /// or malformed.
    static ParagraphAisleBookPool load(MinecraftServer server, ResourceLocation poolId) {
        // The JSON path is the folder paragraph_aisle_book_pools/ plus one part of poolId plus
        // .json, with the other part of poolId carried over unchanged.
        ResourceLocation resourceId = new ResourceLocation(poolId.m_135827_(),
                "paragraph_aisle_book_pools/" + poolId.m_135815_() + ".json");
        try {
            // A missing resource is turned into an IOException so it reaches the same
            // log-and-fallback branch as bad content.
            Resource resource = server.m_177941_().m_213713_(resourceId)
                    .orElseThrow(() -> new IOException("missing " + resourceId));
            try (var reader = new InputStreamReader(resource.m_215507_(), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                JsonArray array = root.getAsJsonArray("books");
                // Six or eight books reject the whole file; nothing from a partly valid file is
                // kept.
                if (array == null || array.size() != 7) {
                    throw new IOException(resourceId + " must define exactly seven books");
                }
                List<BookDefinition> books = new ArrayList<>(7);
                for (int index = 0; index < array.size(); index++) {
                    JsonObject object = array.get(index).getAsJsonObject();
                    // With Gson, a missing title makes get return null, so getAsString throws
                    // NullPointerException, which the RuntimeException branch turns into the
                    // fallback pool.
                    String title = object.get("title").getAsString();
                    JsonArray pagesArray = object.getAsJsonArray("pages");
                    if (pagesArray == null || pagesArray.isEmpty()) {
                        throw new IOException("book " + (index + 1) + " has no pages");
                    }
                    List<String> pages = new ArrayList<>();
                    // Any page element that cannot be read as a string throws here, which also
                    // leads to the fallback pool.
                    pagesArray.forEach(element -> pages.add(element.getAsString()));
                    books.add(new BookDefinition(title, List.copyOf(pages)));
                }
                return new ParagraphAisleBookPool(books);
            }
        } catch (IOException | RuntimeException exception) {
            // Because RuntimeException is caught as well, malformed JSON, wrong member types and
            // missing members are all logged and answered with the built-in books instead of
            // propagating to the server.
            Dreamshift.LOGGER.error("Unable to load Paragraph Aisle book pool {}.", poolId, exception);
            return fallback();
        }
    }

    /// Builds a fresh scripted book for the given one-based number, with the player's tokens filled in.
    ScriptedBook personalize(int number, ServerPlayer player) {
        // The valid range comes from books.size(), which is seven on both construction paths,
        // matching the message.
        if (number < 1 || number > books.size()) {
            throw new IllegalArgumentException("Paragraph Aisle book number must be 1..7");
        }
        BookDefinition definition = books.get(number - 1);
        // Computed once per call so the title and every page see the same three sentences.
        List<String> observations = observations(player);
        String playerName = player.m_36316_().getName();
        Component title = Component.m_237113_(replace(definition.title(), playerName, observations));
        // Each page becomes literal text coloured dark grey while the title keeps no style, and
        // the cast widens each element so toList yields List<Component>.
        List<Component> pages = definition.pages().stream()
                .map(page -> Component.m_237113_(replace(page, playerName, observations))
                        .m_130940_(ChatFormatting.DARK_GRAY))
                .map(Component.class::cast)
                .toList();
        return new ScriptedBook(number, title, pages);
    }

    /**
     * Uses plain String.replace, so there is no regex handling; any token numbered above the
     * observation count, such as ${observation4}, stays in the text as written.
     */
    private static String replace(String text, String playerName, List<String> observations) {
        String result = text.replace("${player}", playerName);
        for (int index = 0; index < observations.size(); index++) {
            result = result.replace("${observation" + (index + 1) + "}", observations.get(index));
        }
        return result;
    }

    /// Uses the player's complex-memory snapshot when it has useful history and falls back to neutral observations.
    static List<String> observations(ServerPlayer player) {
        // A snapshot without useful history is treated exactly like no snapshot at all.
        Optional<ComplexMemory.ProfileSnapshot> stored = ComplexMemory.snapshot(player)
                .filter(ComplexMemory.ProfileSnapshot::hasUsefulHistory);
        if (stored.isEmpty()) {
            // Every such player gets the same three neutral lines, in this order, matching
            // ${observation1} to ${observation3}.
            return List.of(
                    "The copy accelerates when an aisle narrows.",
                    "It turns toward noises, except when it believes it does not.",
                    "Several earlier pages remain unavailable.");
        }
        var snapshot = stored.get();
        List<String> result = new ArrayList<>();
        // A ratio of 0.30 yields the unsafe-speed sentence, while 0.10 yields the measured-running
        // one.
        if (snapshot.sprintRatio() >= 0.22) {
            result.add("The copy prefers to cross known ground at an unsafe speed.");
        } else {
            result.add("The copy saves its running for places it has already measured.");
        }
        int explorer = snapshot.tendencies().getOrDefault(PlayerBehavioralProfile.Tendency.EXPLORER, 0);
        // Example: explorer 20, 12 chunk visits and interaction density 0.4 fail the first test
        // and pass the second, so the touching sentence is chosen.
        if (explorer >= 50 || snapshot.chunkVisits() >= 30L) {
            result.add("It continues through new rooms after their purpose is clear.");
        } else if (snapshot.interactionDensity() >= 0.35) {
            result.add("It touches the room repeatedly, as though the room might answer.");
        } else {
            result.add("It leaves many doors unopened and remembers opening them.");
        }
        int hunter = snapshot.tendencies().getOrDefault(PlayerBehavioralProfile.Tendency.HUNTER, 0);
        int passive = snapshot.tendencies().getOrDefault(PlayerBehavioralProfile.Tendency.PASSIVE, 0);
        // A tie between hunter and passive falls through to the placed-versus-broken block
        // comparison.
        if (hunter > passive) {
            result.add("It approaches living threats; this may be an error in the catalogue.");
        } else if (snapshot.blocksPlaced() > snapshot.blocksBroken()) {
            result.add("It adds pieces to places that did not request completion.");
        } else {
            result.add("It avoids confrontation, except in the entries where it does not.");
        }
        // Each of the three decisions adds exactly one sentence, so result always has three
        // entries and the copy is an unmodifiable list of them.
        return List.copyOf(result.subList(0, 3));
    }

    /**
     * Only books three and seven use tokens, and both use just ${player} and ${observation1}.
     */
    private static ParagraphAisleBookPool fallback() {
        List<BookDefinition> books = List.of(
                new BookDefinition("A Book With No Title",
                        List.of("Please return this when you are finished being here.")),
                new BookDefinition("The Proper Arrangement of Empty Rooms",
                        List.of("The room you left is filed after this one.")),
                new BookDefinition("People Observed Between Paragraphs",
                        List.of("SUBJECT: ${player}\n\n${observation1}")),
                new BookDefinition("An Index of Missing Things",
                        List.of("NAMES — [REDACTED]\n\nYOU — see CURRENT COPY.")),
                new BookDefinition("Do Not Read Beyond This Page",
                        List.of("DON'T LOOK DOWN THE AISLE.")),
                new BookDefinition("The Seventh Book",
                        List.of("The remaining volume is already carrying you.")),
                new BookDefinition("${player}, Abridged",
                        List.of("${observation1}\n\nThis copy may now be returned.")));
        return new ParagraphAisleBookPool(books);
    }

    /**
     * number is one-based, as passed to personalize.
     */
    record ScriptedBook(int number, Component title, List<Component> pages) {}
    private record BookDefinition(String title, List<String> pages) {}
}
