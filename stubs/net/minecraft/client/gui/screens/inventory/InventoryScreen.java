// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.inventory.InventoryScreen: entity previews draw nothing here.
package net.minecraft.client.gui.screens.inventory;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;

/**
 * Both methods draw nothing here, whereas Minecraft's render the entity model into the GUI.
 */
public class InventoryScreen {
    public static void renderEntityInInventoryFollowsAngle(GuiGraphics graphics, int x, int y, int scale, float angleX, float angleY,
            LivingEntity entity) {
    }

    public static void renderEntityInInventory(GuiGraphics graphics, float x, float y, int scale, Vector3f translation, Quaternionf pose,
            Quaternionf cameraOrientation, LivingEntity entity) {
    }
}
