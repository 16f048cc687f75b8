/*
 * Checks command completion across entities: a handle shared by several entities is offered once,
 * their keyframes are merged without repeats, and the handle is read from the word before the one
 * being typed.
 */
package anima.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import anima.ServerTestBase;
import anima.entities.AnimaEntityService;

import org.junit.jupiter.api.Test;

class AnimaSuggestionsTest extends ServerTestBase {
    @Test
    void sharedHandlesAndKeyframesAreOfferedOnce() {
        // Both entities use the handle "Door", and only "right" gets the extra keyframe "Shut".
        // Completion lists the handle once and merges the keyframes. The prefix "s" matches
        // "Shut", so matching ignores case.
        animaEntity("left", "Door", 0, 64, 3, "open", 0, 2, 0);
        animaEntity("right", "Door", 3, 64, 3, "open", 0, 2, 0);
        run("move right 3 64 4");
        AnimaEntityService.addCurrentKeyframe(store(), ref("right"), "Shut");
        assertTrue(run("complete anima linear d").contains("[suggestions] Door\n"));
        assertTrue(run("complete anima linear door ").contains("[suggestions] next, origin, open, Shut\n"));
        assertTrue(run("complete anima linear door s").contains("[suggestions] Shut\n"));
    }

    @Test
    void handleIsTheWordBeforeTheOneTyped() {
        animaEntity("door", "door", 0, 64, 3, "open", 0, 2, 0);
        // In the queue form, the word just before the partial one is taken as the handle.
        assertTrue(run("complete anima queue linear door o").contains("[suggestions] origin, open\n"));
    }
}
