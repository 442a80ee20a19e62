// Stand-in for Minecraft 1.20.1's net.minecraft.client.Camera: sits at an entity's eyes and looks where it looks.
package net.minecraft.client;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final Vector3f look = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Quaternionf rotation = new Quaternionf();

    public Camera() {
    }

    /** Moves the camera to the entity's eyes; rotation turns +Z onto the look direction. */
    public void setup(Entity entity) {
        position = entity.m_146892_();
        Vec3 direction = entity.m_20154_();
        look.set((float) direction.f_82479_, (float) direction.f_82480_, (float) direction.f_82481_).normalize();
        rotation.rotationTo(0.0F, 0.0F, 1.0F, look.x, look.y, look.z);
    }

    public Vec3 m_90583_() {
        return position;
    }

    public Quaternionf m_253121_() {
        return rotation;
    }

    public Vector3f m_253058_() {
        return look;
    }
}
