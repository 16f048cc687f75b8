/*
 * Checks when debug markers are drawn and how their displays change. The held item's id is matched
 * only in its path part and without regard to case. Each keyframe gets a display id built from the
 * handle and the hex hash of its name, and displays that go stale are reported as removed on the
 * next dump.
 */
package anima.visuals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anima.ServerTestBase;
import anima.entities.AnimaEntityService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class AnimaDebugVisualsServiceTest extends ServerTestBase {
    private static final String NONE = "debug shapes none; trigger-volume displays added none; removed none";

    @Test
    void toolIsRecognisedAfterItsNamespace() {
        animaEntity("door", "door", 0, 64, 3, null, 0, 0, 0);
        // Tool ids are matched after the namespace and path and without regard to case.
        // "CREATIVE_ANIMA_TOOL_X" counts, but the same text as a namespace, or a name without that
        // prefix, shows nothing.
        assertTrue(run("hold mod:tools/CREATIVE_ANIMA_TOOL_X", "packets").contains("Cube="));
        run("hold -", "packets");
        assertTrue(run("hold creative_anima_tool_x:pickaxe", "packets").contains(NONE));
        assertTrue(run("hold anima_tool", "packets").contains(NONE));
    }

    @Test
    void farKeyframesGetCubesAndStaleDisplaysAreRemoved() {
        animaEntity("door", "door", 0, 64, 3, "open", 0, 2, 0);
        // A keyframe's display id is the handle plus the hex of the name's String hash.
        String keyframeId = "door:keyframe-" + Integer.toHexString("open".hashCode());
        String near = run("hold Creative_Anima_Tool_Editor", "packets");
        assertTrue(near.contains(keyframeId) && near.contains("door:origin"), near);
        // When keyframes are near, there are as many cubes as cylinders.
        assertEquals(count(near, "Cylinder"), count(near, "Cube"), near);

        run("move door 12 66 3");
        AnimaEntityService.addCurrentKeyframe(store(), ref("door"), "open");
        String changed = run("move door 0 64 3", "packets");
        // Re-recording "open" 12 blocks along x and 2 up makes the next dump remove the old
        // display id.
        assertTrue(changed.substring(changed.indexOf("removed")).contains(keyframeId), changed);
        String far = run("packets");
        // In the dump after that, cubes number twice the cylinders, the old id is gone and nothing
        // else is removed.
        assertEquals(2 * count(far, "Cylinder"), count(far, "Cube"), far);
        assertFalse(far.contains(keyframeId), far);
        assertTrue(far.contains("door:origin") && far.contains("removed none"), far);
    }

    private static int count(String summary, String shape) {
        // Reads the number after "shape=" in a dump and fails the test if none is there.
        Matcher matcher = Pattern.compile(shape + "=(\\d+)").matcher(summary);
        assertTrue(matcher.find(), summary);
        return Integer.parseInt(matcher.group(1));
    }
}
