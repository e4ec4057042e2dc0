// Stand-in for the gateway host: a provider that can store annotations.
package com.garvozo.ignition.gateway.sqltags.history;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;

import java.util.List;

public interface AnnotationStorageProvider {
    /** One result per annotation, in input order. */
    List<QualifiedValue> storeAnnotations(List<Annotation> annotations);
}
