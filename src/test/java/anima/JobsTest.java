/*
 * Exercises each plug-in job end to end by typing lines into the example server through the base
 * class's run helper, then reading components and transforms straight from the entity store. Most
 * tests build their scene with animaEntity, which spawns an entity, sets its handle and can record
 * one keyframe. Tests then push time forward with "tick" lines so that animations and
 * group-following advance. The base class creates a fresh server before every test, so no entity
 * or queue carries over from one test to the next.
 */
package anima;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anima.entities.AnimaEntityComponent;
import anima.entities.AnimaEntityService;

import com.hypixel.hytale.builtin.triggervolumes.effect.TriggerEffect;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/** One test for each job of the plug-in, driven through the example server's lines. */
class JobsTest extends ServerTestBase {
    /**
     * Held-item line used whenever a test needs the editor tool in hand. Holding it is what makes
     * "packets" show debug markers and lets "use" lines open the editor or change groups.
     */
    private static final String TOOL = "hold Creative_Anima_Tool_Editor";

    /** A door with keyframe "open" two blocks up and a knob grouped under it. */
    private void doorWithKnob() {
        // The keyframe "open" is offset (0,2,0), so playing it lifts the door from y 64 to 66. The
        // knob has no handle, so commands that name "door" reach it only as the door's child.
        animaEntity("door", "door", 0, 64, 3, "open", 0, 2, 0);
        animaEntity("knob", null, 1, 64, 3, null, 0, 0, 0);
        // groupWithNearest returns true when it attached the knob to a parent. The knob at x 1 is
        // one block from the door, the only other anima entity here.
        assertTrue(AnimaEntityService.groupWithNearest(store(), ref("knob"), position("knob")));
    }

    @Test
    void loadRegistersEverythingAndShutdownStopsVisuals() {
        // Loading must register the command, the component type, both interactions with their root
        // assets and the three trigger effect types. A root-asset index of Integer.MIN_VALUE is
        // taken to mean the asset is absent.
        assertNotNull(server.commands().getCommand("anima"));
        assertNotNull(server.registry().getComponentType("anima:entity"));
        assertTrue(Interaction.CODEC.isRegistered("anima:open_editor") && Interaction.CODEC.isRegistered("anima:group_nearest"));
        assertNotEquals(Integer.MIN_VALUE, RootInteraction.getAssetMap().getIndex("anima:open_editor_root"));
        assertNotEquals(Integer.MIN_VALUE, RootInteraction.getAssetMap().getIndex("anima:group_nearest_root"));
        for (String type : new String[] { "AnimaAnimation", "ClearAnimaEntities", "ClearDisplayEntities" }) {
            assertTrue(TriggerEffect.CODEC.isRegistered(type), type);
        }
        // The count of registered systems is pinned at three, so adding or removing a system
        // breaks this line.
        assertEquals(3, server.registry().getSystems().size());
        animaEntity("door", "door", 0, 64, 3, null, 0, 0, 0);
        // With the tool held and one anima entity present, the packet dump must contain cubes,
        // showing the markers are live before shutdown.
        assertTrue(run(TOOL, "packets").contains("Cube="));

        // After shutdown the static instance is cleared, and a later dump reports no shapes and no
        // display changes, so no marker keeps being drawn.
        server.shutdown();
        assertNull(AnimaPlugin.getInstance());
        assertTrue(run("packets", "packets").endsWith("debug shapes none; trigger-volume displays added none; removed none\n"));
    }

    @Test
    void animationEasesTheEntityAndItsChildren() {
        doorWithKnob();
        // The linear move lasts one second. After 0.5 s the door is half way, at 64 + 0.5 * 2 =
        // 65. After a further 0.6 s the time has run out and the door rests at 66.
        assertTrue(run("/anima linear door open 1").contains("Started Anima animation for 1 entity/entities."));
        run("tick 0.5");
        assertEquals(65.0, position("door").y, 1e-4);
        run("tick 0.6");
        assertEquals(66.0, position("door").y, 1e-4);
        // The knob rises with its parent but keeps its own x of 1, so a child moves by the
        // parent's offset and is not snapped onto it.
        assertEquals(66.0, position("knob").y, 1e-4);
        assertEquals(1.0, position("knob").x, 1e-4);
        // An unknown handle yields an error message instead of starting anything.
        assertTrue(run("/anima linear nope open 1").contains("No Anima entities with handle: nope"));
    }

    @Test
    void queuePlaysInOrderAndClearStopsWhereItIs() {
        animaEntity("door", "door", 0, 64, 3, "open", 0, 2, 0);
        // Queues open and then origin with looping turned off. After 1.02 s the first entry has
        // finished near y 66 and been dropped, leaving one entry. After another 1.1 s origin has
        // brought the door back to 64 and the queue is empty.
        run("/anima queue linear door open 1", "/anima queue linear door origin 1", "/anima queue loop door false", "tick 1.02");
        assertEquals(66.0, position("door").y, 0.1);
        assertEquals(1, anima("door").getQueue().length);
        run("tick 1.1");
        assertEquals(64.0, position("door").y, 1e-4);
        assertEquals(0, anima("door").getQueue().length);

        // A direct start replaces the playing head; the head plays again once it ends.
        run("/anima queue linear door open 1", "/anima queue linear door origin 1", "/anima linear door origin 0", "tick 0.04");
        // Two entries remain, so the direct start took nothing from the queue. Because that start
        // has zero duration, a single 0.04 s tick finishes it and hands playback back to the
        // queue.
        assertEquals(2, anima("door").getQueue().length);
        assertEquals("open", anima("door").getActive().target);

        // The first clear empties the queue left by the previous step. Open is then queued and
        // played for half of its one second, which puts the door at y 65.
        run("/anima queue clear door", "/anima queue linear door open 1", "tick 0.5");
        assertTrue(run("/anima queue clear door").contains("Cleared Anima queue for 1 entity/entities."));
        run("tick 1");
        // After the clear at the half-way point, the door stays at y 65 rather than moving to
        // either end, and no animation is left active.
        assertEquals(65.0, position("door").y, 0.05);
        assertNull(anima("door").getActive());
    }

    @Test
    void selectedBlocksBecomeGroupedEntities() {
        // Three blocks lie in a row along x from 0 to 2. Running fromblocks before anything is
        // selected reports that there are no blocks.
        run("block 0 64 0 Rock_Stone", "block 1 64 0 Wood_Oak_Planks 1", "block 2 64 0 Glass");
        assertTrue(run("/anima fromblocks").contains("No blocks in current selection."));
        assertTrue(run("select 0 64 0 2 64 0", "/anima fromblocks").contains("Converted 3 block(s) to Anima block entities, grouped 2"
                + " child entity/entities under the closest parent. Cleared 3 source block(s)."));
        // The new entity e1 sits at the block's centre, x 0.5. It becomes the parent of the other
        // two, so e3 names e1 as its parent.
        assertEquals(0.5, position("e1").x, 1e-9);
        assertEquals(2, anima("e1").getChildUuids().length);
        assertEquals(AnimaEntityService.uuidOf(store(), ref("e1")), anima("e3").getParentUuid());
        // The source blocks were cleared, so a second run over the same selection finds nothing it
        // can convert. This message differs from the one shown when nothing is selected.
        assertTrue(run("/anima fromblocks").contains("No convertible blocks in current selection."));
    }

    @Test
    void completionOffersHandlesAndKeyframes() {
        animaEntity("door", "door", 0, 64, 3, "open", 0, 2, 0);
        animaEntity("gate", "gate", 5, 64, 3, null, 0, 0, 0);
        // Handle suggestions come from every anima entity. Keyframe suggestions put "next" and
        // "origin" ahead of the entity's own names. The prefix "O" still matches lowercase names,
        // so matching ignores case.
        assertTrue(run("complete anima linear ").contains("[suggestions] door, gate"));
        assertTrue(run("complete anima linear door ").contains("[suggestions] next, origin, open"));
        assertTrue(run("complete anima queue easein door O").contains("[suggestions] origin, open"));
    }

    @Test
    void toolOpensTheEditorForTheGroupParent() {
        doorWithKnob();
        // Secondary use on the child knob opens the editor for its parent door, whose page reports
        // one child.
        String out = run(TOOL, "use secondary knob");
        assertTrue(out.contains("[page build] TitleLabel.Text=\"Anima Entity door\""), out);
        assertTrue(out.contains("ChildrenLabel.Text=\"Children: 1\""), out);
        assertFalse(out.contains("[client error]"), out);
    }

    @Test
    void editorPageEditsKeyframes() {
        // Opens the editor on a plain door and sets its handle through the "handle" action.
        run("spawn door 0 64 3", TOOL, "use secondary door", "ui {\"Action\":\"handle\",\"@Text\":\"door\"}");
        // captureOrigin records the origin at y 65. A later addCurrent with a blank name stores
        // the keyframe "keyframe_1" relative to that origin: 67 - 65 = 2.
        run("move door 0 65 3", "ui {\"Action\":\"captureOrigin\"}", "move door 0 67 3", "ui {\"Action\":\"addCurrent\",\"@Text\":\" \"}");
        assertEquals("door", anima("door").getHandle());
        assertEquals(65.0, anima("door").getOrigin().position.y, 1e-9);
        assertEquals(2.0, anima("door").findKeyframe("keyframe_1").position.y, 1e-9);

        // saveSelected renames the selected keyframe to "open" and replaces its values. The yaw is
        // typed as 90 degrees and stored as pi/2 radians.
        String out = run("ui {\"Action\":\"saveSelected\",\"@Name\":\"open\",\"@X\":\"1\",\"@Y\":\"3\",\"@Z\":\"0\",\"@Pitch\":\"0\","
                + "\"@Yaw\":\"90\",\"@Roll\":\"0\",\"@Scale\":\"2\"}");
        // The row at index 1 shows the renamed keyframe marked with ">".
        assertTrue(out.contains("KeyframeList[1]/Button.Text=\"> open\""), out);
        AnimaEntityComponent.Keyframe open = anima("door").findKeyframe("open");
        assertNull(anima("door").findKeyframe("keyframe_1"));
        assertEquals(Math.PI / 2, open.rotation.yaw(), 1e-6);
        assertEquals(3.0, open.position.y, 1e-9);

        // Deleting the selected keyframe removes it. Selecting origin and deleting again leaves
        // the origin in place.
        run("ui {\"Action\":\"delete\"}", "ui {\"Action\":\"select\",\"Name\":\"origin\"}", "ui {\"Action\":\"delete\"}");
        assertEquals(0, anima("door").getKeyframes().length);
        assertNotNull(anima("door").getOrigin());
        assertTrue(run("ui {\"Action\":\"close\"}").contains("[page closed]"));
        // A second close finds no open page and says so.
        assertTrue(run("ui {\"Action\":\"close\"}").contains("No page is open."));
    }

    @Test
    void toolGroupsWithTheNearestAndToggles() {
        // The knob is 3 blocks from the door and "far" is 20 blocks away, so only the knob has the
        // door close enough to join.
        animaEntity("door", "door", 0, 64, 3, null, 0, 0, 0);
        animaEntity("knob", null, 3, 64, 3, null, 0, 0, 0);
        animaEntity("far", null, 20, 64, 3, null, 0, 0, 0);
        UUID door = AnimaEntityService.uuidOf(store(), ref("door"));
        assertTrue(run(TOOL, "use primary knob").contains("[notification Success] Anima group updated."));
        assertEquals(door, anima("knob").getParentUuid());
        assertArrayEquals(new UUID[] { AnimaEntityService.uuidOf(store(), ref("knob")) }, anima("door").getChildUuids());

        // Using the tool on the knob again toggles it back out of the group. Both the child's
        // parent link and the door's child list are cleared.
        assertTrue(run("use primary knob").contains("Anima group updated."));
        assertNull(anima("knob").getParentUuid());
        assertEquals(0, anima("door").getChildUuids().length);
        // Nothing unparented lies near "far", so the tool warns and changes nothing.
        assertTrue(run("use primary far").contains("[notification Warning] No nearby unparented Anima entity found."));
    }

    @Test
    void animationTriggerStartsOrQueuesInsideItsVolume() {
        animaEntity("door", "door", 0, 64, 3, "open", 0, 2, 0);
        animaEntity("gate", "gate", 20, 64, 3, "open", 0, 2, 0);
        // The volume spans x -5 to 5. It covers the door at x 0 but not the gate at x 20, so only
        // the door moves, and a zero duration finishes in one tick.
        run("trigger {\"Type\":\"AnimaAnimation\",\"Keyframe\":\"open\",\"Duration\":0,\"OnlyWithinVolume\":true} -5 60 -5 5 70 5", "tick 0.04");
        assertEquals(66.0, position("door").y, 1e-4);
        assertEquals(64.0, position("gate").y, 1e-4);

        // This effect has no volume and is aimed at the gate by handle. The queued entry becomes
        // active at once, one entry stays in the queue, and LoopQueue false is kept on the
        // component.
        run("trigger {\"Type\":\"AnimaAnimation\",\"Handle\":\"gate\",\"Keyframe\":\"open\",\"Duration\":1,\"Queue\":true,\"LoopQueue\":false}");
        assertEquals("open", anima("gate").getActive().target);
        assertEquals(1, anima("gate").getQueue().length);
        assertFalse(anima("gate").isQueueLoops());
    }

    @Test
    void clearAnimaTriggerStripsTheComponent() {
        animaEntity("door", "door", 0, 64, 3, null, 0, 0, 0);
        animaEntity("gate", "gate", 5, 64, 3, null, 0, 0, 0);
        // The handle "DOOR" matches "door" ignoring case. The door loses its anima component while
        // the gate keeps its own.
        run("trigger {\"Type\":\"ClearAnimaEntities\",\"Handle\":\"DOOR\"}");
        assertNull(anima("door"));
        assertNotNull(anima("gate"));
    }

    @Test
    void clearDisplayTriggerRemovesModelEntitiesButNotPlayers() {
        // Model entities are removed whatever their distance, here at x 0 and x 30, while the
        // player entity stays.
        run("spawn a 0 64 3", "spawn b 30 64 3", "trigger {\"Type\":\"ClearDisplayEntities\"}");
        assertNull(ref("a"));
        assertNull(ref("b"));
        assertNotNull(ref("player"));
    }

    @Test
    void pastedCopyResetsItsOriginAndDropsAnimations() {
        animaEntity("door", "door", 0, 64, 3, "open", 0, 2, 0);
        // Two five-second entries are queued and played for 0.1 s before the door is pasted at
        // (10,64,10).
        run("/anima queue linear door open 5", "/anima queue linear door origin 5", "tick 0.1", "paste door 10 64 10", "tick 0.04");
        AnimaEntityComponent copy = anima("door_copy");
        // The copy's origin is rebased to where it was pasted, and it carries no active or queued
        // animation. The source keeps both queued entries.
        assertEquals(10.0, copy.getOrigin().position.x, 1e-9);
        assertNull(copy.getActive());
        assertEquals(0, copy.getQueue().length);
        assertEquals(2, anima("door").getQueue().length);
        // Keyframes are relative to the origin, so the copy's "open" is still 2 above its own
        // origin.
        assertEquals(2.0, copy.findKeyframe("open").position.y, 1e-9);
    }

    @Test
    void reloadKeepsTheDataAndSnapsToTheNearestKeyframe() {
        doorWithKnob();
        // The door is moved by hand to y 65.8 and then the plug-in reloads. Origin at 64 is 1.8
        // away and open at 66 is 0.2 away, so the door snaps to 66. The knob follows, and the
        // handle and parent link survive the reload.
        run("move door 0 65.8 3", "tick 0.04", "reload", "tick 0.04");
        assertEquals("door", anima("door").getHandle());
        assertEquals(66.0, position("door").y, 1e-6);
        assertEquals(66.0, position("knob").y, 1e-6);
        assertEquals(AnimaEntityService.uuidOf(store(), ref("door")), anima("knob").getParentUuid());
    }

    @Test
    void handEditsCarryChildrenAndKeepNewOffsets() {
        doorWithKnob();
        // Moving the door by hand from z 3 to 5 carries the knob along to z 5.
        run("move door 0 64 5", "tick 0.04");
        assertEquals(5.0, position("knob").z, 1e-6);
        // The knob is then moved by hand to x 4, which becomes its new offset. When the door
        // returns to z 3, the knob keeps x 4 and follows to z 3.
        run("move knob 4 64 5", "tick 0.04", "move door 0 64 3", "tick 0.04");
        assertEquals(4.0, position("knob").x, 1e-6);
        assertEquals(3.0, position("knob").z, 1e-6);
    }

    @Test
    void debugMarkersShowWhileTheToolIsHeld() {
        doorWithKnob();
        // While the tool is held, each anima entity shows cubes and cylinders with labels such as
        // "[door] origin" and "[door] open".
        String shown = run(TOOL, "packets");
        assertTrue(shown.contains("Cube=") && shown.contains("Cylinder="), shown);
        assertTrue(shown.contains("\"[door] origin\"") && shown.contains("\"[door] open\""), shown);
        // Holding nothing removes the markers. The removal list includes a display id ending in
        // ":origin".
        String hidden = run("hold -", "packets");
        assertTrue(hidden.contains("removed [") && hidden.contains(":origin"), hidden);
    }
}
