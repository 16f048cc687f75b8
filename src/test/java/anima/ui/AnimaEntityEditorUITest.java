/*
 * Checks how the editor's save handles odd input. The page opens with the origin selected, so the
 * first test edits the origin itself, and the second edits a keyframe added from the door's
 * current spot. Both read the results from the stored component.
 */
package anima.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anima.ServerTestBase;
import anima.entities.AnimaEntityComponent;

import org.junit.jupiter.api.Test;

class AnimaEntityEditorUITest extends ServerTestBase {
    @Test
    void savingTheOriginKeepsItsNameAndClampsScale() {
        // Saving with the origin selected keeps the name "origin" and leaves no keyframes. An
        // unparsable Y becomes 0 and a scale of -3 is clamped to 0.01. Degrees turn into radians,
        // so 180 becomes pi and -90 becomes -pi/2.
        String out = run("spawn door 0 64 3", "hold Creative_Anima_Tool_Editor", "use secondary door",
                "ui {\"Action\":\"saveSelected\",\"@Name\":\"renamed\",\"@X\":\"1\",\"@Y\":\"x\",\"@Z\":\"2\",\"@Pitch\":\"180\","
                        + "\"@Yaw\":\"\",\"@Roll\":\"-90\",\"@Scale\":\"-3\"}");
        AnimaEntityComponent.Keyframe origin = anima("door").getOrigin();
        assertEquals("origin", origin.name);
        assertEquals(0.0, origin.position.y, 1e-9);
        assertEquals(2.0, origin.position.z, 1e-9);
        assertEquals(Math.PI, origin.rotation.pitch(), 1e-6);
        assertEquals(-Math.PI / 2, origin.rotation.roll(), 1e-6);
        assertEquals(0.01f, origin.scale, 1e-6);
        assertEquals(0, anima("door").getKeyframes().length);
        // Delete is disabled while the origin is selected.
        assertTrue(out.contains("DeleteKeyframeButton.Disabled=true"), out);
    }

    @Test
    void blankRenameKeepsTheSelectedName() {
        // A blank name on save keeps "open". Its Y is replaced with 4, and no second keyframe is
        // created.
        run("spawn door 0 64 3", "hold Creative_Anima_Tool_Editor", "use secondary door", "move door 0 65 3",
                "ui {\"Action\":\"addCurrent\",\"@Text\":\"open\"}",
                "ui {\"Action\":\"saveSelected\",\"@Name\":\" \",\"@X\":\"0\",\"@Y\":\"4\",\"@Z\":\"0\",\"@Scale\":\"1\"}");
        assertEquals(4.0, anima("door").findKeyframe("open").position.y, 1e-9);
        assertEquals(1, anima("door").getKeyframes().length);
    }
}
