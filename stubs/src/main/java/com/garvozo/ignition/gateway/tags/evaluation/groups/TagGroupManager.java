// Stand-in for the gateway host: a tag provider's tag groups, their listeners and their periodic tasks.
package com.garvozo.ignition.gateway.tags.evaluation.groups;

public interface TagGroupManager {
    // Returns the group's current definition, or null if there is none.
    TagGroup addListener(String groupName, TagGroupListener listener);

    void removeListener(String groupName, TagGroupListener listener);

    GroupTaskHandle registerTask(String groupName, GroupTask task);
}
