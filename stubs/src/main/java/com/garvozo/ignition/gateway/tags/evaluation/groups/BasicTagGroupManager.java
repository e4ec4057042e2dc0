// Stand-in for the gateway host: runs each tag group's tasks at the group's rate and tells listeners of changes.
package com.garvozo.ignition.gateway.tags.evaluation.groups;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class BasicTagGroupManager implements TagGroupManager {
    private static final Logger LOG = Logger.getLogger(BasicTagGroupManager.class);

    private final ScheduledExecutorService scheduler;
    // Group names are case-insensitive. An entry exists as soon as anyone refers to the name, defined or not.
    private final Map<String, Entry> entries = new HashMap<>();

    public BasicTagGroupManager(ScheduledExecutorService scheduler) {
        this.scheduler = scheduler;
    }

    private static final class Entry {
        volatile TagGroup group;
        final List<TagGroupListener> listeners = new CopyOnWriteArrayList<>();
        final List<GroupTask> tasks = new CopyOnWriteArrayList<>();
        ScheduledFuture<?> future;
    }

    private synchronized Entry entry(String name) {
        return entries.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new Entry());
    }

    @Override
    public TagGroup addListener(String groupName, TagGroupListener listener) {
        Entry e = entry(groupName);
        e.listeners.add(listener);
        return e.group;
    }

    @Override
    public void removeListener(String groupName, TagGroupListener listener) {
        entry(groupName).listeners.remove(listener);
    }

    @Override
    public GroupTaskHandle registerTask(String groupName, GroupTask task) {
        Entry e = entry(groupName);
        e.tasks.add(task);
        return () -> e.tasks.remove(task);
    }

    public TagGroup getGroup(String groupName) {
        return entry(groupName).group;
    }

    // Adds or redefines a group: (re)schedules it at its rate and tells its listeners.
    public void putGroup(TagGroup group) {
        Entry e = entry(group.getName());
        synchronized (e) {
            e.group = group;
            if (e.future != null) {
                e.future.cancel(false);
                e.future = null;
            }
            if (group.getRate() > 0) {
                e.future = scheduler.scheduleAtFixedRate(() -> runTasks(e), group.getRate(), group.getRate(), TimeUnit.MILLISECONDS);
            }
        }
        for (TagGroupListener l : e.listeners) {
            l.onGroupModified(group);
        }
    }

    public void removeGroup(String groupName) {
        Entry e = entry(groupName);
        TagGroup old;
        synchronized (e) {
            old = e.group;
            e.group = null;
            if (e.future != null) {
                e.future.cancel(false);
                e.future = null;
            }
        }
        if (old != null) {
            for (TagGroupListener l : e.listeners) {
                l.onGroupDeleted(old);
            }
        }
    }

    // One execution of the group now, in the calling thread; false if the group is not defined.
    public boolean executeGroup(String groupName) {
        Entry e = entry(groupName);
        if (e.group == null) {
            return false;
        }
        runTasks(e);
        return true;
    }

    public synchronized void shutdown() {
        for (Entry e : entries.values()) {
            synchronized (e) {
                if (e.future != null) {
                    e.future.cancel(false);
                    e.future = null;
                }
            }
        }
    }

    private void runTasks(Entry e) {
        for (GroupTask t : e.tasks) {
            try {
                t.scheduleTaskEvaluation();
            } catch (Throwable ex) {
                LOG.error("Error running tag group task", ex);
            }
        }
    }
}
