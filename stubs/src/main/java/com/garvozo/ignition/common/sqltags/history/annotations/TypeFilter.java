// Stand-in for the gateway host: an annotation type filter, passed through to annotation queries.
package com.garvozo.ignition.common.sqltags.history.annotations;

public class TypeFilter {
}
