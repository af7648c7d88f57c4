// Stand-in for Fabric API's Event: listeners registered in order; the game calls each one.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;

public final class Event<T> {
    private final List<T> listeners = new ArrayList<>();

    public void register(T listener) { listeners.add(listener); }

    /** Stand-in: the registered listeners, for the game to call in order. */
    public List<T> listeners() { return List.copyOf(listeners); }
}
