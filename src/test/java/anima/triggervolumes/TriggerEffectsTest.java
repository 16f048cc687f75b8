/*
 * Checks how the three trigger effects treat OnlyWithinVolume. When the effect runs with no
 * volume, the animation still plays, while both clear effects leave the door as it was. When the
 * effect runs with a volume, only entities inside it are cleared.
 */
package anima.triggervolumes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import anima.ServerTestBase;

import org.junit.jupiter.api.Test;

class TriggerEffectsTest extends ServerTestBase {
    @Test
    void volumeFilterWithoutAVolume() {
        animaEntity("door", "door", 0, 64, 3, "open", 0, 2, 0);
        run("trigger {\"Type\":\"AnimaAnimation\",\"Handle\":\"door\",\"Keyframe\":\"open\",\"Duration\":0,\"OnlyWithinVolume\":true}",
                "tick 0.04");
        // With no volume given, the filter does not stop the animation, and a zero duration lifts
        // the door to 66 in one tick.
        assertEquals(66.0, position("door").y, 1e-6);

        run("trigger {\"Type\":\"ClearAnimaEntities\",\"OnlyWithinVolume\":true}", "trigger {\"Type\":\"ClearDisplayEntities\",\"OnlyWithinVolume\":true}");
        // Neither clear effect acted without a volume, so the door keeps its component.
        assertNotNull(anima("door"));
    }

    @Test
    void clearEffectsKeepEntitiesOutsideTheVolume() {
        animaEntity("door", "door", 0, 64, 3, null, 0, 0, 0);
        animaEntity("gate", "door", 20, 64, 3, null, 0, 0, 0);
        // The gate shares the handle "door" but stands at x 20, outside -5 to 5, so only the door
        // loses its component.
        run("trigger {\"Type\":\"ClearAnimaEntities\",\"OnlyWithinVolume\":true} -5 60 -5 5 70 5");
        assertNull(anima("door"));
        assertNotNull(anima("gate"));

        // The display clear over x 15 to 25 removes the gate entity but leaves the door.
        run("trigger {\"Type\":\"ClearDisplayEntities\",\"OnlyWithinVolume\":true} 15 60 -5 25 70 5");
        assertNull(ref("gate"));
        assertNotNull(ref("door"));
    }
}
