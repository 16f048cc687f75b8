/*
 * Checks the component on its own, without a server: how its BSON codec fills defaults and rejects
 * bad keyframes, that a full encode and decode loses nothing, and how keyframe names are matched,
 * replaced and removed. Each test builds its component directly, and two helpers make keyframes
 * whose x position and scale vary.
 */
package anima.entities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.codec.CodecException;
import com.hypixel.hytale.math.vector.Rotation3f;

import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class AnimaEntityComponentTest {

    @Test
    void codecFillsDefaultsForMissingKeysAndRejectsAKeyframeWithoutPosition() {
        // A handle made only of spaces decodes to null. QueueLoops defaults to true when the key
        // is absent.
        AnimaEntityComponent decoded = AnimaEntityComponent.CODEC.decode(BsonDocument.parse("{\"Handle\": \"  \"}"));
        assertNull(decoded.getHandle());
        assertTrue(decoded.isQueueLoops());
        // Encoding writes the three list keys as empty arrays rather than leaving them out.
        BsonDocument encoded = AnimaEntityComponent.CODEC.encode(decoded).asDocument();
        for (String key : new String[] { "Keyframes", "ChildUuids", "Queue" }) {
            assertEquals(new BsonArray(), encoded.get(key), key);
        }

        // A keyframe that has a rotation but no Position must fail with CodecException.
        assertThrows(CodecException.class, () -> AnimaEntityComponent.CODEC.decode(BsonDocument.parse(
                "{\"Keyframes\": [{\"Name\": \"up\", \"Rotation\": {\"Pitch\": 0, \"Yaw\": 0, \"Roll\": 0}}]}")));
    }

    @Test
    void codecRoundTripsEveryField() {
        AnimaEntityComponent.Keyframe origin = keyframe("origin", 1, 2f);
        AnimaEntityComponent.Keyframe up = keyframe("up", 3, 1.5f);
        AnimaEntityComponent component = new AnimaEntityComponent();
        component.setOrigin(origin);
        component.setLastFrame(keyframe("last", 2, 0.5f));
        component.putKeyframe(up);
        component.setParentUuid(UUID.randomUUID());
        component.addChild(UUID.randomUUID());
        component.setHandle("door");
        AnimaEntityComponent.ActiveAnimation active = new AnimaEntityComponent.ActiveAnimation("cubic", "up", 2f, origin, up);
        active.elapsed = 0.5f;
        component.setActive(active);
        component.enqueue(new AnimaEntityComponent.QueuedAnimation("snap", "origin", 1f));
        component.setQueueLoops(false);

        // Every field set above must appear as a key. Encoding again after decoding from JSON text
        // must give an identical document.
        BsonDocument encoded = AnimaEntityComponent.CODEC.encode(component).asDocument();
        assertEquals(Set.of("Origin", "LastFrame", "Keyframes", "ParentUuid", "ChildUuids", "Handle", "Active", "Queue", "QueueLoops"),
                encoded.keySet());
        AnimaEntityComponent decoded = AnimaEntityComponent.CODEC.decode(BsonDocument.parse(encoded.toJson()));
        assertEquals(encoded, AnimaEntityComponent.CODEC.encode(decoded));
    }

    @Test
    void keyframeNamesMatchIgnoringCaseAndOriginIsReserved() {
        AnimaEntityComponent component = new AnimaEntityComponent();
        component.setOrigin(keyframe("origin", 1, 1f));
        // A keyframe named "Origin" does go into the list, yet looking up "ORIGIN" returns the
        // separate origin with x 1, not 5.
        component.putKeyframe(keyframe("Origin", 5, 1f));
        component.putKeyframe(keyframe("up", 2, 1f));
        assertEquals(1, component.findKeyframe("ORIGIN").position.x);

        // A blank name is stored as "keyframe". Putting "UP" replaces "up" in place, so it stays
        // at index 1 but takes the new name and x 9.
        component.putKeyframe(keyframe(" ", 4, 1f));
        component.putKeyframe(keyframe("UP", 9, 1f));
        assertArrayEquals(new String[] { "Origin", "UP", "keyframe" }, names(component));
        assertEquals(9, component.getKeyframes()[1].position.x);

        // removeKeyframe drops every entry whose name matches ignoring case, here both "up" and
        // "Up".
        component.setKeyframes(new AnimaEntityComponent.Keyframe[] { keyframe("up", 1, 1f), keyframe("down", 2, 1f), keyframe("Up", 3, 1f) });
        component.removeKeyframe("UP");
        assertArrayEquals(new String[] { "down" }, names(component));
    }

    private static AnimaEntityComponent.Keyframe keyframe(String name, double x, float scale) {
        return new AnimaEntityComponent.Keyframe(name, new Vector3d(x, 0, 0), new Rotation3f(0.1f, 0.2f, 0.3f), scale);
    }

    private static String[] names(AnimaEntityComponent component) {
        return Arrays.stream(component.getKeyframes()).map(k -> k.name).toArray(String[]::new);
    }
}
