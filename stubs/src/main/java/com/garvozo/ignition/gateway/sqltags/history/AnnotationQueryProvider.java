// Stand-in for the gateway host: a provider that can query annotations.
package com.garvozo.ignition.gateway.sqltags.history;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;

import java.util.Date;
import java.util.List;

public interface AnnotationQueryProvider {
    List<Annotation> queryAnnotations(List<QualifiedPath> paths, Date start, Date end, TypeFilter filter,
                                      String queryId) throws Exception;
}
