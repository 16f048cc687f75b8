/*
 * Checks the service's animation and grouping rules through the example server. It covers easing
 * curves at the half-way point, "next" cycling, queue rotation and dropping, keyframes relative to
 * a rebased origin with scale, children placed in their parent's origin space, the hand-over of
 * children when a child joins a group, and the first parent found for a child. Entities sit far
 * apart so that grouping and nearest-keyframe lookups do not cross between them.
 */
package anima.entities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anima.ServerTestBase;

import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.modules.entity.component.EntityScaleComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;

import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class AnimaEntityServiceTest extends ServerTestBase {
    /**
     * Positions and scales are compared to within a thousandth.
     */
    private static final double TOLERANCE = 1e-3;

    @Test
    void easingCurvesReachTheirDocumentedPointsHalfWay() {
        String[] eases = { "easein", "easeout", "cubic", "bounce", "snap" };
        // The expected fraction of the one-block move reached at t = 0.5 for each ease, in the
        // same order as eases. For example easein at 0.25 puts the entity at 10 + 0.25 = 10.25.
        // Snap stays at 0 until the end.
        double[] halfWay = { 0.25, 0.75, 0.5, 0.766, 0 };
        for (int i = 0; i < eases.length; i++) {
            // The entities stand 10 blocks apart along x, so entity i starts at i * 10 and
            // keyframe "up" is one block further.
            animaEntity(eases[i], eases[i], i * 10, 64, 20, "up", 1, 0, 0);
        }
        animaEntity("zero", "zero", 50, 64, 20, "up", 1, 0, 0);
        for (String ease : eases) {
            run("/anima " + ease + " " + ease + " up 1");
        }
        run("tick 0.5");
        for (int i = 0; i < eases.length; i++) {
            assertEquals(i * 10 + halfWay[i], position(eases[i]).x, TOLERANCE, eases[i]);
        }
        run("tick 0.6");
        // After the full second, snap has jumped to its target: 40 + 1 = 41.
        assertEquals(41, position("snap").x, TOLERANCE);

        // A zero-duration move reaches its target within one tick: 50 + 1 = 51.
        run("/anima linear zero up 0", "tick 0.04");
        assertEquals(51, position("zero").x, TOLERANCE);
    }

    @Test
    void nextCyclesInStoredOrderAndFollowsTheNearestKeyframeAfterAHandMove() {
        animaEntity("door", "door", 0, 64, 10, "a", 1, 0, 0);
        putKeyframe("door", "b", 2);
        // Keyframes are stored in the order a (x 1) then b (x 2). "next" walks a, b, then wraps to
        // origin at x 0.
        for (double x : new double[] { 1, 2, 0 }) {
            run("/anima linear door next 0", "tick 0.04");
            assertEquals(x, position("door").x, TOLERANCE);
        }
        // The last frame is now "origin"; a hand move renames it "last", nearest to a.
        run("move door 1.1 64 10", "tick 0.04", "/anima linear door next 0", "tick 0.04");
        // From x 1.1 the nearest keyframe is a at x 1, so "next" goes on to b at x 2.
        assertEquals(2, position("door").x, TOLERANCE);
    }

    @Test
    void queueRotatesWhenLoopingDropsOtherwiseAndKeepsUnresolvableEntries() {
        animaEntity("lift", "lift", 0, 64, 30, "a", 1, 0, 0);
        putKeyframe("lift", "b", 2);
        putKeyframe("lift", "c", 3);
        // Three zero-duration entries are queued with looping on by default. One tick plays a and
        // moves it to the back, giving b, c, a with the lift at x 1.
        run("/anima queue linear lift a 0", "/anima queue linear lift b 0", "/anima queue linear lift c 0", "tick 0.04");
        assertArrayEquals(new String[] { "b", "c", "a" }, targets("lift"));
        assertEquals(1, position("lift").x, TOLERANCE);

        // With looping off, b plays and is dropped, leaving c, a with the lift at x 2.
        run("/anima queue loop lift false", "tick 0.04");
        assertArrayEquals(new String[] { "c", "a" }, targets("lift"));
        assertEquals(2, position("lift").x, TOLERANCE);

        // No keyframe matches "nowhere". The entry stays queued, nothing becomes active and the
        // lift stays at x 2.
        run("/anima queue clear lift", "/anima queue linear lift nowhere 1", "tick 0.2");
        assertArrayEquals(new String[] { "nowhere" }, targets("lift"));
        assertNull(anima("lift").getActive());
        assertEquals(2, position("lift").x, TOLERANCE);
    }

    @Test
    void keyframesAreRelativeToTheOriginAndMoveWhenItIsRebased() {
        run("spawn crate 10 64 10");
        // A scale of 2 is set before the component exists, at x 10. From the asserts that follow,
        // the origin records this scale and position.
        store().putComponent(ref("crate"), EntityScaleComponent.getComponentType(), new EntityScaleComponent(2));
        AnimaEntityService.ensure(store(), ref("crate")).setHandle("crate");
        run("move crate 12 64 10");
        store().getComponent(ref("crate"), EntityScaleComponent.getComponentType()).setScale(3);
        // Captured at x 12 with a scale of 3: the position is 12 - 10 = 2 and the scale is the
        // ratio 3 / 2 = 1.5.
        AnimaEntityComponent.Keyframe side = AnimaEntityService.captureRelativeToOrigin(store(), ref("crate"), "side");
        assertTrue(side.position.equals(new Vector3d(2, 0, 0), TOLERANCE), side.position::toString);
        assertEquals(1.5f, side.scale, TOLERANCE);

        AnimaEntityService.addCurrentKeyframe(store(), ref("crate"), "side");
        run("move crate 20 64 10");
        // Adding "Origin" rebases the origin to x 20 at the current scale of 3, rather than adding
        // a keyframe, so the count stays 1.
        AnimaEntityService.addCurrentKeyframe(store(), ref("crate"), "Origin");
        assertEquals(1, anima("crate").getKeyframes().length);
        run("/anima linear crate side 0", "tick 0.04");
        // "side" now lands at 20 + 2 = 22 with a scale of 3 * 1.5 = 4.5.
        assertAt("crate", 22, 64, 10);
        assertEquals(4.5f, scale("crate"), TOLERANCE);
    }

    @Test
    void childrenArePlacedFromAndJoinInTheParentsOriginSpace() {
        animaEntity("arm", "arm", 20, 64, 20, null, 0, 0, 0);
        anima("arm").putKeyframe(new AnimaEntityComponent.Keyframe("turn", new Vector3d(2, 0, 0),
                new Rotation3f(0, (float) Math.toRadians(90), 0), 2f));
        run("spawn hand 21 64 20");
        // The hand at x 21 joins the arm with an offset of (1,0,0).
        assertTrue(AnimaEntityService.groupWithNearest(store(), ref("hand"), new Vector3d(21, 64, 20)));
        run("/anima linear arm turn 1", "tick 1.1");
        // Offset (1,0,0) doubled, then turned by rotationY(+90 degrees) to (0,0,-2).
        assertAt("hand", 22, 64, 18);
        // The child also takes on the parent's yaw of pi/2 and its scale of 2.
        assertEquals(Math.PI / 2, store().getComponent(ref("hand"), TransformComponent.getComponentType()).getRotation().yaw(), TOLERANCE);
        assertEquals(2f, scale("hand"), TOLERANCE);

        animaEntity("post", "post", 40, 64, 40, null, 0, 0, 0);
        // The post's origin stays at x 40 while a hand move puts the post at 43.
        run("move post 43 64 40", "spawn sign 45 64 40");
        assertTrue(AnimaEntityService.groupWithNearest(store(), ref("sign"), new Vector3d(45, 64, 40)));
        // The sign is 2 from the post's current spot, so its origin is stored in the parent's
        // origin space: 40 + 2 = 42.
        assertEquals(42, anima("sign").getOrigin().position.x, TOLERANCE);
    }

    @Test
    void joiningChildHandsOverItsChildrenAndChildrenNeverAnimate() {
        animaEntity("base", "base", 60, 64, 60, null, 0, 0, 0);
        animaEntity("mid", "mid", 64, 64, 60, null, 0, 0, 0);
        run("spawn leaf 68 64 60");
        assertTrue(AnimaEntityService.groupWithNearest(store(), ref("leaf"), new Vector3d(68, 64, 60)));
        // When mid joins base, it hands its child leaf over. Base then lists both, mid lists none,
        // and leaf names base as its parent.
        assertTrue(AnimaEntityService.groupWithNearest(store(), ref("mid"), new Vector3d(64, 64, 60)));
        assertEquals(Set.of(uuid("mid"), uuid("leaf")), Set.of(anima("base").getChildUuids()));
        assertEquals(0, anima("mid").getChildUuids().length);
        assertEquals(uuid("base"), anima("leaf").getParentUuid());

        // A start or enqueue aimed at a child changes nothing on it.
        AnimaEntityService.startAnimation(store(), ref("mid"), "linear", "origin", 1);
        AnimaEntityService.enqueueAnimation(store(), ref("mid"), "linear", "origin", 1);
        assertNull(anima("mid").getActive());
        assertEquals(0, anima("mid").getQueue().length);

        AnimaEntityComponent.Keyframe here = AnimaEntityService.captureAbsolute(store(), ref("mid"), "start");
        AnimaEntityComponent.Keyframe away = here.withName("away");
        away.position.x += 5;
        // An active animation is forced straight onto the child. The next tick clears it without
        // moving mid from x 64.
        anima("mid").setActive(new AnimaEntityComponent.ActiveAnimation("linear", "away", 1, here, away));
        run("tick 0.04");
        assertNull(anima("mid").getActive());
        assertAt("mid", 64, 64, 60);
    }

    @Test
    void walksStopWhereTheConsumerAsksSoTheFirstListingParentWins() {
        animaEntity("first", "first", 0, 64, 50, null, 0, 0, 0);
        animaEntity("second", "second", 3, 64, 50, null, 0, 0, 0);
        run("spawn child 1 64 50");
        // Both parents list the same child. The lookup returns "first", the parent the walk
        // reaches before "second".
        anima("first").addChild(uuid("child"));
        anima("second").addChild(uuid("child"));
        assertEquals(uuid("first"), AnimaEntityService.findParentUuidForChild(store(), uuid("child")));
    }

    private void putKeyframe(String name, String keyframe, double dx) {
        anima(name).putKeyframe(new AnimaEntityComponent.Keyframe(keyframe, new Vector3d(dx, 0, 0), new Rotation3f(), 1f));
    }

    private String[] targets(String name) {
        return Arrays.stream(anima(name).getQueue()).map(q -> q.target).toArray(String[]::new);
    }

    private UUID uuid(String name) {
        return AnimaEntityService.uuidOf(store(), ref(name));
    }

    private float scale(String name) {
        return store().getComponent(ref(name), EntityScaleComponent.getComponentType()).getScale();
    }

    private void assertAt(String name, double x, double y, double z) {
        Vector3d actual = position(name);
        assertTrue(actual.equals(new Vector3d(x, y, z), TOLERANCE), () -> name + " at " + actual);
    }
}
