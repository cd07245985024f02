/*
 * Collects Closeable objects and closes them together, by default newest first, catching each
 * failure so that the rest still close.
 */
package com.oracle.tee.tools.util;

import java.io.Closeable;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Library class hiding throw of checked exceptions.
 */
public class Closables implements Closeable {
    
    private final ArrayList<Closeable> list = new ArrayList<>();
    /**
     * When false, close runs in reverse: after adding a, b and c, it closes c, then b, then a.
     */
    private boolean directOrder = false;

    public Closables() {
    }

    public void setDirectOrder(boolean order) {
        directOrder = order;
    }


    @Override
    public void close() {
        close(null);
    }
    
    public void close(PrintWriter log) {
        // The list is copied and emptied under the lock, so each element is closed at most once,
        // and anything added during closing waits for the next close.
        ArrayList<Closeable> actions = new ArrayList<>();
        synchronized (list) {
            actions.addAll(list);
            list.clear();
        }
        if (!directOrder) {
            Collections.reverse(actions);
        }
        for (Closeable action: actions) {
            try {
                action.close();
            } catch (Exception e) {
                // Failures are printed only when a log is given; otherwise they are dropped.
                if (log != null) {
                    log.println("While closing Closables");
                    e.printStackTrace(log);
                }
            }
        }
    }
    
    public Closables(Closeable[] list) {
        this.list.addAll(Arrays.asList(list));
    }
    
    public void add(Closeable element) {
        synchronized (list) {
            list.add(element);
        }
    }

    public void flush() {
        // Unlike close, flush keeps the list, reaches only the elements that implement Flushable
        // and ignores their exceptions.
        ArrayList<Closeable> actions = new ArrayList<>();
        synchronized (list) {
            actions.addAll(list);
        }
        for (Closeable action: actions) {
            try {
                if (action instanceof Flushable) {
                    ((Flushable)action).flush();
                }
            } catch (Exception e) {}
        }
    }
}
