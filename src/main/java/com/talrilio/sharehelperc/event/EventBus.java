/*
 * For each exact event class, keeps a list of subscriber objects and delivers a posted event by
 * reflectively calling each subscriber's public onEvent method that takes that class. Registration
 * and lookup are synchronized, and delivery runs later on the main thread over a copy of the list.
 */
package com.talrilio.sharehelperc.event;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 事件总线：post 在主线程调用每个订阅者的 onEvent(事件)
 */
public class EventBus {
    private static final EventBus instance = new EventBus();
    /**
     * Keyed by exact class, so a subscriber registered for a supertype does not receive subclass
     * events.
     */
    private final Map<Class<?>, List<Object>> subscribers = new HashMap<>();

    public static EventBus getInstance() {
        return instance;
    }

    public synchronized void register(Object subscriber, Class<?> eventType, Class<?>... more) {
        add(subscriber, eventType);
        for (Class<?> type : more) {
            add(subscriber, type);
        }
    }

    private void add(Object subscriber, Class<?> eventType) {
        List<Object> list = subscribers.get(eventType);
        if (list == null) {
            list = new ArrayList<>();
            subscribers.put(eventType, list);
        }
        // Registering the same object twice for one type keeps a single entry.
        if (!list.contains(subscriber)) {
            list.add(subscriber);
        }
    }

    /**
     * Removes the subscriber for this type only, so an object registered for several types needs
     * one call per type.
     */
    public synchronized void unregister(Object subscriber, Class<?> eventType) {
        List<Object> list = subscribers.get(eventType);
        if (list != null) {
            list.remove(subscriber);
        }
    }

    public void post(final Object event) {
        final List<Object> targets;
        synchronized (this) {
            List<Object> list = subscribers.get(event.getClass());
            // Delivery uses a copy, so subscribers that register or unregister during delivery
            // don't change this round.
            targets = list == null ? new ArrayList<>() : new ArrayList<>(list);
        }
        // Even a post from the main thread is delivered on a later turn of its loop, never inline.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Object subscriber : targets) {
                    try {
                        // A subscriber without a matching public onEvent fails with
                        // IllegalStateException. An exception inside onEvent is rethrown wrapped
                        // in a RuntimeException. Either way, the remaining subscribers are not
                        // called.
                        subscriber.getClass().getMethod("onEvent", event.getClass()).invoke(subscriber, event);
                    } catch (InvocationTargetException e) {
                        throw new RuntimeException(e.getCause());
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        });
    }
}
