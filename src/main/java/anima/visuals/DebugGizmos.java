/*
 * Draws debug shapes for a single player by building a transform matrix per shape and sending it
 * to that player's client as one DisplayDebug packet. The line, arrow and wireframe helpers all
 * reduce to calls to shape: line stretches a cylinder between two points, arrow adds a cone at the
 * far end, and each wireframe draws twelve lines. orientYAligned supplies the rotation that turns
 * a shape's local Y axis toward the target direction. The short overloads only fill in the
 * DEFAULT_ constants.
 */
package anima.visuals;

import com.hypixel.hytale.math.matrix.Matrix4dUtil;
import com.hypixel.hytale.protocol.DebugShape;
import com.hypixel.hytale.protocol.packets.player.DisplayDebug;
import com.hypixel.hytale.server.core.modules.debug.DebugUtils;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;

import org.joml.Matrix4d;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Sends generic debug shapes to clients using the {@link DisplayDebug} packet.
 */
public final class DebugGizmos {
    /**
     * Passed to every packet after a cast to byte, so only its low eight bits reach the client.
     */
    public static final int DEFAULT_FLAGS = 3;
    public static final float DEFAULT_SECONDS = 0.7f;
    public static final float DEFAULT_OPACITY = 0.8f;
    /**
     * Used by line and boxWireframe; the short arrow overload uses 0.016 instead, twice this
     * value.
     */
    public static final double DEFAULT_LINE_THICKNESS = 0.008;

    private DebugGizmos() {
    }

    public static void cube(@Nonnull PlayerRef playerRef, @Nonnull Vector3d worldPos, double size, @Nonnull Vector3f color) {
        cube(playerRef, worldPos, size, color, DEFAULT_SECONDS, DEFAULT_FLAGS, DEFAULT_OPACITY);
    }

    public static void cube(@Nonnull PlayerRef playerRef, @Nonnull Vector3d worldPos, double size, @Nonnull Vector3f color,
                            float displayTime, int flags, float opacity) {
        // The matrix comes from DebugUtils.makeMatrix with the position and size, so it carries no
        // rotation.
        shape(playerRef, DebugShape.Cube, DebugUtils.makeMatrix(worldPos, size), color, displayTime, flags, opacity);
    }

    public static void line(@Nonnull PlayerRef playerRef, @Nonnull Vector3d start, @Nonnull Vector3d end, @Nonnull Vector3f color) {
        line(playerRef, start, end, color, DEFAULT_LINE_THICKNESS, DEFAULT_SECONDS, DEFAULT_FLAGS, DEFAULT_OPACITY);
    }

    public static void line(@Nonnull PlayerRef playerRef, @Nonnull Vector3d start, @Nonnull Vector3d end, @Nonnull Vector3f color,
                            double thickness, float displayTime, int flags, float opacity) {
        Vector3d diff = new Vector3d(end).sub(start);
        double dist = diff.length();
        // Spans shorter than this draw nothing, which also keeps orientYAligned and the Y scale
        // away from a zero-length direction.
        if (dist < 0.001) {
            return;
        }

        Matrix4d matrix = orientYAligned(start, diff);
        // orientYAligned only rotates, so one local Y unit equals one world unit along diff, and
        // this move places the shape's origin at the midpoint of start and end.
        matrix.translate(0.0, dist / 2.0, 0.0);
        // Stretches local Y to the full span while X and Z take the thickness.
        matrix.scale(thickness, dist, thickness);

        shape(playerRef, DebugShape.Cylinder, matrix, color, displayTime, flags, opacity);
    }

    public static void arrow(@Nonnull PlayerRef playerRef, @Nonnull Vector3d start, @Nonnull Vector3d end, @Nonnull Vector3f color) {
        arrow(playerRef, start, end, color, 0.016, DEFAULT_SECONDS, DEFAULT_FLAGS, DEFAULT_OPACITY);
    }

    public static void arrow(@Nonnull PlayerRef playerRef, @Nonnull Vector3d start, @Nonnull Vector3d end, @Nonnull Vector3f color,
                             double thickness, float displayTime, int flags, float opacity) {
        Vector3d diff = new Vector3d(end).sub(start);
        double dist = diff.length();
        if (dist < 0.001) {
            return;
        }

        Matrix4d base = orientYAligned(start, diff);
        // Leaves four thicknesses of length for the head. For dist 1 and thickness 0.016 the shaft
        // is 0.936 long and centred at 0.468. Any arrow of 0.064 or less gets no shaft.
        double shaftLength = Math.max(0.0, dist - thickness * 4.0);
        if (shaftLength > 0.0) {
            Matrix4d shaft = new Matrix4d(base).translate(0.0, shaftLength / 2.0, 0.0)
                    .scale(thickness, shaftLength, thickness);
            shape(playerRef, DebugShape.Cylinder, shaft, color, displayTime, flags, opacity);
        }

        // The cone sits two thicknesses past the shaft end and is scaled to three thicknesses on
        // every axis. For the example above it is centred at 0.968 with scale 0.048. With no shaft
        // it sits 0.032 from start.
        Matrix4d head = new Matrix4d(base).translate(0.0, shaftLength + thickness * 2.0, 0.0)
                .scale(thickness * 3.0, thickness * 3.0, thickness * 3.0);
        shape(playerRef, DebugShape.Cone, head, color, displayTime, flags, opacity);
    }

    public static void boxWireframe(@Nonnull PlayerRef playerRef, @Nonnull Vector3d min, @Nonnull Vector3d max, @Nonnull Vector3f color) {
        boxWireframe(playerRef, min, max, color, DEFAULT_LINE_THICKNESS, DEFAULT_SECONDS, DEFAULT_FLAGS, DEFAULT_OPACITY);
    }

    public static void boxWireframe(@Nonnull PlayerRef playerRef, @Nonnull Vector3d min, @Nonnull Vector3d max, @Nonnull Vector3f color,
                                    double thickness, float displayTime, int flags, float opacity) {
        // The unprimed corners go around the face at min.y and the primed ones around the face at
        // max.y in the same order. The twelve calls below draw each face's loop and then the four
        // vertical edges.
        Vector3d a = new Vector3d(min.x, min.y, min.z);
        Vector3d b = new Vector3d(max.x, min.y, min.z);
        Vector3d c = new Vector3d(max.x, min.y, max.z);
        Vector3d d = new Vector3d(min.x, min.y, max.z);
        Vector3d aPrime = new Vector3d(min.x, max.y, min.z);
        Vector3d bPrime = new Vector3d(max.x, max.y, min.z);
        Vector3d cPrime = new Vector3d(max.x, max.y, max.z);
        Vector3d dPrime = new Vector3d(min.x, max.y, max.z);

        line(playerRef, a, b, color, thickness, displayTime, flags, opacity);
        line(playerRef, b, c, color, thickness, displayTime, flags, opacity);
        line(playerRef, c, d, color, thickness, displayTime, flags, opacity);
        line(playerRef, d, a, color, thickness, displayTime, flags, opacity);

        line(playerRef, aPrime, bPrime, color, thickness, displayTime, flags, opacity);
        line(playerRef, bPrime, cPrime, color, thickness, displayTime, flags, opacity);
        line(playerRef, cPrime, dPrime, color, thickness, displayTime, flags, opacity);
        line(playerRef, dPrime, aPrime, color, thickness, displayTime, flags, opacity);

        line(playerRef, a, aPrime, color, thickness, displayTime, flags, opacity);
        line(playerRef, b, bPrime, color, thickness, displayTime, flags, opacity);
        line(playerRef, c, cPrime, color, thickness, displayTime, flags, opacity);
        line(playerRef, d, dPrime, color, thickness, displayTime, flags, opacity);
    }

    public static void boxWireframe(@Nonnull PlayerRef playerRef, @Nonnull Vector3d[] corners, @Nonnull Vector3f color) {
        boxWireframe(playerRef, corners, color, DEFAULT_LINE_THICKNESS, DEFAULT_SECONDS, DEFAULT_FLAGS, DEFAULT_OPACITY);
    }

    public static void boxWireframe(@Nonnull PlayerRef playerRef, @Nonnull Vector3d[] corners, @Nonnull Vector3f color,
                                    double thickness, float displayTime, int flags, float opacity) {
        // Arrays with fewer than eight corners are ignored silently, and any elements after index
        // 7 are never read.
        if (corners.length < 8) {
            return;
        }
        // Indices 0 to 3 and 4 to 7 must each go around one face in order, with corner i joined to
        // corner i + 4. Any other ordering draws diagonals instead of edges.
        line(playerRef, corners[0], corners[1], color, thickness, displayTime, flags, opacity);
        line(playerRef, corners[1], corners[2], color, thickness, displayTime, flags, opacity);
        line(playerRef, corners[2], corners[3], color, thickness, displayTime, flags, opacity);
        line(playerRef, corners[3], corners[0], color, thickness, displayTime, flags, opacity);

        line(playerRef, corners[4], corners[5], color, thickness, displayTime, flags, opacity);
        line(playerRef, corners[5], corners[6], color, thickness, displayTime, flags, opacity);
        line(playerRef, corners[6], corners[7], color, thickness, displayTime, flags, opacity);
        line(playerRef, corners[7], corners[4], color, thickness, displayTime, flags, opacity);

        line(playerRef, corners[0], corners[4], color, thickness, displayTime, flags, opacity);
        line(playerRef, corners[1], corners[5], color, thickness, displayTime, flags, opacity);
        line(playerRef, corners[2], corners[6], color, thickness, displayTime, flags, opacity);
        line(playerRef, corners[3], corners[7], color, thickness, displayTime, flags, opacity);
    }

    public static void shape(@Nonnull PlayerRef playerRef, @Nonnull DebugShape shape, @Nonnull Matrix4d matrix,
                             @Nonnull Vector3f color, float displayTime, int flags, float opacity) {
        // The matrix is converted to float data here. Each call sends exactly one packet, so one
        // boxWireframe sends up to twelve and one arrow up to two.
        DisplayDebug packet = new DisplayDebug(
                shape,
                Matrix4dUtil.asFloatData(matrix),
                color,
                displayTime,
                (byte) flags,
                null,
                opacity
        );
        playerRef.getPacketHandler().write(packet);
    }

    /**
     * Builds a transform at {@code pos} whose local Y axis points along {@code diff}.
     */
    @Nonnull
    private static Matrix4d orientYAligned(@Nonnull Vector3d pos, @Nonnull Vector3d diff) {
        // Post-multiplied rotations apply to the shape's own axes in reverse order: pitch first,
        // then yaw, then the translation to pos.
        Matrix4d matrix = new Matrix4d().identity();
        matrix.translate(pos);

        double yaw = Math.atan2(diff.z, diff.x);
        // For diff (1, 0, 0), yaw is 0, so the rotation about Y is by minus a quarter turn.
        matrix.rotate(-(yaw + Math.PI / 2.0), 0.0, 1.0, 0.0);

        double xzLen = Math.sqrt(diff.x * diff.x + diff.z * diff.z);
        // Measured from straight up, this is 0 for diff pointing up. For (1, 0, 0) it is a quarter
        // turn, which tips local Y to (0, 0, -1); the yaw rotation above then carries it to (1, 0,
        // 0).
        double pitch = Math.atan2(xzLen, diff.y);
        matrix.rotate(-pitch, 1.0, 0.0, 0.0);

        return matrix;
    }
}
