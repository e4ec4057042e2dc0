package com.garvozo.gateway.tags.history.thsplitter.config;

/**
 * The editor of the splitter's connection fields on the settings form: one shared instance, handed to the form
 * meta of both fields.
 */
public class TagHistoryListEditorSource {
    private static final TagHistoryListEditorSource SHARED = new TagHistoryListEditorSource();

    public static TagHistoryListEditorSource getSharedInstance() {
        return SHARED;
    }
}
