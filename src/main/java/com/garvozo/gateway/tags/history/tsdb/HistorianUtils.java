/*
 * Turns a qualified path into a string of the tag component, prefixed by a bracketed provider
 * taken from prov, or else from drv.
 */
package com.garvozo.gateway.tags.history.tsdb;

import com.garvozo.ignition.common.QualifiedPath;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.util.StringUtil;

public class HistorianUtils {
    public static String qualifiedPathToString(QualifiedPath path) {
        String provider = null;

        if (path.hasPathComponent("prov")) {
            provider = path.getPathComponent("prov");
        }
        else if (path.hasPathComponent("drv")) {
            provider = path.getPathComponent("drv");
            if (!StringUtil.isBlank(provider) && provider.contains(":")) {
                // Keeps only the text after the first colon, so a drv value of a:b:c gives the
                // provider b:c.
                provider = provider.substring(provider.indexOf(':') + 1);
            }
        }

        // A blank or absent provider yields the bare tag, with no brackets.
        return String.format("%s%s", StringUtils.isBlank(provider) ? "" : "[" + provider + "]",
                path.getPathComponent("tag"));
    }
}
