// Stand-in for Forge 47's net.minecraftforge.client.event.RegisterGuiOverlaysEvent: collects HUD overlays (mod bus).
package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.Event;

public class RegisterGuiOverlaysEvent extends Event {
    private final Map<String, IGuiOverlay> overlays = new LinkedHashMap<>();

    public void registerAboveAll(String id, IGuiOverlay overlay) {
        // A repeated id replaces the old overlay; Forge throws instead.
        overlays.put(id, overlay);
    }

    public Map<String, IGuiOverlay> getOverlays() {
        return Map.copyOf(overlays);
    }
}
