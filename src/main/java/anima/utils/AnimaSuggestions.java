/*
 * Builds command autocomplete providers for three cases: fixed word lists, the handles of
 * top-level Anima entities in the sender's store, and the keyframe names of the handle typed just
 * before the cursor. Each provider takes the partial word that ends at the cursor and lowercases
 * it. It then offers only the candidates whose lowercased form starts with that word, or every
 * candidate when the word is blank. Entity lookups go from the sender's UUID to the player's
 * entity reference through the universe. Any failure on that path gives no entity-based
 * suggestions instead of an error.
 */
package anima.utils;

import anima.entities.AnimaEntityComponent;
import anima.entities.AnimaEntityService;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.command.system.suggestion.SuggestionProvider;
import com.hypixel.hytale.server.core.command.system.suggestion.SuggestionResult;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;

/** Shared command autocomplete helpers for Anima. */
public final class AnimaSuggestions {

  private AnimaSuggestions() {}

  @Nonnull
  public static SuggestionProvider eases() {
    return fixed("easein", "easeout", "cubic", "linear", "bounce", "snap");
  }

  @Nonnull
  public static SuggestionProvider origin() {
    return fixed("origin");
  }

  @Nonnull
  public static SuggestionProvider handles() {
    // Handles are gathered into a LinkedHashSet, which drops duplicates and keeps first-seen order
    // before filtering. Any exception during the walk is swallowed, so the list is simply left
    // empty.
    return (sender, input, cursor, result) -> {
      String fragment = currentFragment(input, cursor).toLowerCase(Locale.ROOT);
      try {
        Ref<EntityStore> senderRef =
            senderRef(sender != null ? sender.getUuid() : null);
        if (senderRef == null || senderRef.getStore() == null) {
          return;
        }

        Set<String> handles = new LinkedHashSet<>();
        AnimaEntityService.forEachAnima(
            senderRef.getStore(),
            (chunk, index, ref, component) -> {
              // Entities that carry a parent UUID are skipped, so only top-level entities offer
              // their handle.
              if (component.getParentUuid() != null) {
                return true;
              }
              String entryHandle = component.getHandle();
              if (entryHandle != null && !entryHandle.isBlank()) {
                handles.add(entryHandle);
              }
              return true;
            });
        for (String handle : handles) {
          suggest(result, handle, fragment);
        }
      } catch (Exception ignored) {
      }
    };
  }

  @Nonnull
  public static SuggestionProvider keyframesForHandle() {
    return (sender, input, cursor, result) -> {
      String fragment = currentFragment(input, cursor).toLowerCase(Locale.ROOT);
      // These two words are offered before any entity lookup, so they still appear when the sender
      // has no store or the handle matches nothing.
      suggest(result, "next", fragment);
      suggest(result, "origin", fragment);

      try {
        Ref<EntityStore> senderRef =
            senderRef(sender != null ? sender.getUuid() : null);
        if (senderRef == null || senderRef.getStore() == null) {
          return;
        }

        // The text up to the cursor is split on whitespace, and the handle is the next-to-last
        // token, the word before the one being typed. With "a b door ke" the handle is "door",
        // and with "a b door " the word being typed is empty and the handle is still "door".
        // With fewer than three tokens there is no handle position yet.
        String[] parts = input.substring(0, Math.min(cursor, input.length())).stripLeading().split("\\s+", -1);
        if (parts.length < 3) {
          return;
        }

        String handle = parts[parts.length - 2];
        Set<String> names = new LinkedHashSet<>();
        // Every entity that carries the typed handle contributes its keyframe names. The names are
        // merged in first-seen order without duplicates, and null or blank names are skipped.
        for (Ref<EntityStore> ref : AnimaEntityService.findByHandle(senderRef.getStore(), handle)) {
          AnimaEntityComponent component =
              senderRef.getStore().getComponent(ref, AnimaEntityComponent.getComponentType());
          if (component == null) {
            continue;
          }
          for (AnimaEntityComponent.Keyframe keyframe : component.getKeyframes()) {
            if (keyframe != null && keyframe.name != null && !keyframe.name.isBlank()) {
              names.add(keyframe.name);
            }
          }
        }
        for (String name : names) {
          suggest(result, name, fragment);
        }
      } catch (Exception ignored) {
      }
    };
  }

  /**
   * The varargs array is captured by the lambda, and suggestions are offered in the order the
   * values were passed.
   */
  @Nonnull
  private static SuggestionProvider fixed(@Nonnull String... values) {
    return (sender, input, cursor, result) -> {
      String fragment = currentFragment(input, cursor).toLowerCase(Locale.ROOT);
      for (String value : values) {
        suggest(result, value, fragment);
      }
    };
  }

  /**
   * The match is a case-insensitive prefix test, because the fragment is already lowercased by the
   * caller. For example, the candidate "Bounce" matches the fragment "bo". A blank fragment,
   * whether empty or whitespace, accepts every candidate.
   */
  private static void suggest(
      @Nonnull SuggestionResult result, @Nonnull String candidate, @Nonnull String fragment) {
    if (fragment.isBlank() || candidate.toLowerCase(Locale.ROOT).startsWith(fragment)) {
      result.suggest(candidate);
    }
  }

  /**
   * Returns the text after the last whitespace before the cursor. The cursor is clamped to the
   * input length, and a cursor of zero or less yields "". For "anima play do" with the cursor at
   * 13, the last space is at index 10, so the result is "do". A trailing space yields "".
   */
  @Nonnull
  private static String currentFragment(@Nonnull String input, int cursor) {
    String text = cursor <= 0 ? "" : input.substring(0, Math.min(cursor, input.length()));
    int lastWhitespace = -1;
    for (int i = 0; i < text.length(); i++) {
      if (Character.isWhitespace(text.charAt(i))) {
        lastWhitespace = i;
      }
    }
    return text.substring(lastWhitespace + 1);
  }

  /**
   * Returns null for a null UUID, a missing universe or player, or any exception thrown during the
   * lookup.
   */
  private static Ref<EntityStore> senderRef(UUID uuid) {
    if (uuid == null) {
      return null;
    }
    try {
      Universe universe = Universe.get();
      PlayerRef playerRef = universe != null ? universe.getPlayer(uuid) : null;
      return playerRef != null ? playerRef.getReference() : null;
    } catch (Exception ignored) {
      return null;
    }
  }
}
