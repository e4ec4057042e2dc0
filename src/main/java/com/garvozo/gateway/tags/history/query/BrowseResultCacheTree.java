package com.garvozo.gateway.tags.history.query;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.browsing.BasicResult;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.sqltags.model.TagPath;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stored tag paths of one system or source as a folder tree, for browsing. Folder and tag names match ignoring
 * case.
 */
public class BrowseResultCacheTree {
    private final Node top = new Node(null);

    private static class Node {
        final String path;
        final Map<String, Node> children = new LinkedHashMap<>();

        Node(String path) {
            this.path = path;
        }
    }

    public void put(TagPath key, TagPath value) {
        Node node = top;
        for (String part : value.toStringPartial().split("/")) {
            if (!part.isEmpty()) {
                String path = node.path == null ? part : node.path + "/" + part;
                node = node.children.computeIfAbsent(part.toLowerCase(), k -> new Node(path));
            }
        }
    }

    /**
     * The direct children of a folder, or of the top level when it is null, each with the root's path extended by the
     * child's path as its "tag" component. An unknown folder has none.
     */
    public List<Result> getResults(QualifiedPath root, TagPath folder) {
        Node node = top;
        if (folder != null) {
            for (String part : folder.toStringPartial().split("/")) {
                if (!part.isEmpty()) {
                    node = node.children.get(part.toLowerCase());
                    if (node == null) {
                        return new ArrayList<>();
                    }
                }
            }
        }
        List<Result> ret = new ArrayList<>();
        for (Node child : node.children.values()) {
            QualifiedPath childPath = root.hasPathComponent("tag") ? root.replace("tag", child.path) : root.extend("tag", child.path);
            ret.add(new BasicResult(childPath, !child.children.isEmpty()));
        }
        return ret;
    }
}
