// Stand-in for NeoForge 21.1 (net.neoforged.neoforge.client.event.RenderFrameEvent): posted around each rendered frame.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class RenderFrameEvent extends Event {
    public static class Post extends RenderFrameEvent {
    }
}
