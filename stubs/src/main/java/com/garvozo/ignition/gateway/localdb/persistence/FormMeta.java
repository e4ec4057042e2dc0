// Stand-in for the gateway host: how a field shows on a settings form (UI only, so nothing is kept).
package com.garvozo.ignition.gateway.localdb.persistence;

public class FormMeta {
    public void setVisible(boolean visible) {
    }

    public void setEditorSource(Object editorSource) {
    }
}
