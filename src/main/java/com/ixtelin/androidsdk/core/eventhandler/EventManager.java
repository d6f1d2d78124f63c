package com.ixtelin.androidsdk.core.eventhandler;

import com.ixtelin.androidsdk.core.datahandler.IxtelinEvent;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each event to the listeners registered under its name. Listeners may register and
 * deregister on any thread while events are dispatched on another.
 */
public class EventManager {

    private final ConcurrentHashMap<String, List<EventListener>> listeners = new ConcurrentHashMap<>();

    public void registerToEvent(String eventName, EventListener listener) {
        // computeIfAbsent makes one list per name even when two threads register at once; a
        // listener added twice is called twice.
        listeners.computeIfAbsent(eventName, name -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void deregisterFromEvent(String eventName, EventListener listener) {
        List<EventListener> list = listeners.get(eventName);
        if (list != null) {
            // Removes one registration; an emptied list stays in the map.
            list.remove(listener);
        }
    }

    public void dispatchEvent(IxtelinEvent event) {
        String name = event.getEventName();
        // ConcurrentHashMap rejects null keys, so an event with no name reaches no listener.
        List<EventListener> list = name == null ? null : listeners.get(name);
        if (list != null) {
            // Iterates a snapshot, so a change made during dispatch applies from the next event.
            for (EventListener listener : list) {
                listener.onEvent(event);
            }
        }
    }
}
