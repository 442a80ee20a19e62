// Stand-in for Minecraft 1.20.1's com.mojang.math.Axis: rotations about the positive X, Y and Z axes.
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis {
    Axis XP = degrees -> new Quaternionf().rotationX((float) Math.toRadians(degrees));
    Axis YP = degrees -> new Quaternionf().rotationY((float) Math.toRadians(degrees));
    Axis ZP = degrees -> new Quaternionf().rotationZ((float) Math.toRadians(degrees));
    Axis f_252403_ = ZP;

    /** A new quaternion rotating by the given degrees about this axis. */
    Quaternionf m_252977_(float degrees);

    default Quaternionf rotationDegrees(float degrees) {
        return m_252977_(degrees);
    }
}
