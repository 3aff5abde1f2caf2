package com.norrilin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Hands each DataEvent to every listener added, on the thread that notifies.
 */
public class EventSourceObject {
    private final List<Consumer<DataEvent>> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Consumer<DataEvent> l) {
        listeners.add(l);
    }

    public void removeListener(Consumer<DataEvent> l) {
        listeners.remove(l);
    }

    public void notifies(DataEvent e) {
        for (Consumer<DataEvent> l : listeners) {
            l.accept(e);
        }
    }
}
