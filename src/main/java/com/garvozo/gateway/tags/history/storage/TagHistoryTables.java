package com.garvozo.gateway.tags.history.storage;

import java.util.Collections;

/**
 * The SQL of the tag history tables. Column names stand between '$' so that the query cache quotes them for the
 * datasource; table names stay raw. Values are always bound as parameters.
 */
public final class TagHistoryTables {
    private TagHistoryTables() {}

    /**
     * Returns "?,?,...,?" with n markers.
     */
    static String markers(int n) {
        return String.join(",", Collections.nCopies(n, "?"));
    }

    public static final class Drivers {
        public static final String TABLE = "sqlth_drv";

        public static String queryProvidersForSystem_v2() {
            return "SELECT $id$,$name$,$provider$ FROM " + TABLE + " WHERE lower($name$)=?";
        }

        public static String queryInsert() {
            return "INSERT INTO " + TABLE + "($name$,$provider$) VALUES(?,?)";
        }

        public static String queryUpdate() {
            return "UPDATE " + TABLE + " SET $name$=? WHERE lower($name$)=lower(?)";
        }

        public static String queryProviders_v2() {
            return "SELECT $id$,$name$,$provider$ FROM " + TABLE;
        }

        public static String queryProviders_v1() {
            return "SELECT $id$,$name$ FROM " + TABLE;
        }
    }

    public static final class ScanclassInfo {
        public static final String TABLE = "sqlth_scinfo";

        public static String queryScIdForName() {
            return "SELECT $id$ FROM " + TABLE + " WHERE lower($scname$)=? AND $drvid$=?";
        }

        public static String queryInsert() {
            return "INSERT INTO " + TABLE + "($scname$,$drvid$) VALUES(?,?)";
        }
    }

    public static final class ScanclassExecutions {
        public static final String TABLE = "sqlth_sce";

        public static String queryGetCountSCToUpdate() {
            return "SELECT COUNT(*) FROM " + TABLE + " WHERE $scid$=? AND $rate$=? AND $start_time$<=? AND $end_time$>=?";
        }

        public static String queryInsertExec() {
            return "INSERT INTO " + TABLE + "($scid$,$start_time$,$end_time$,$rate$) VALUES(?,?,?,?)";
        }

        public static String queryUpdateEndTime() {
            return "UPDATE " + TABLE + " SET $end_time$=? WHERE $scid$=? AND $rate$=? AND $start_time$<=? AND $end_time$>=?";
        }

        /**
         * The executions of n scan classes that overlap a range: parameters are the n ids, the range start, the range
         * end.
         */
        public static String queryRead(int n) {
            return "SELECT $scid$,$start_time$,$end_time$,$rate$ FROM " + TABLE + " WHERE $scid$ IN (" + markers(n)
                    + ") AND $end_time$>=? AND $start_time$<=? ORDER BY $scid$,$start_time$";
        }
    }

    public static final class TagRecord {
        public static final String TABLE = "sqlth_te";

        private static final String TAG_INFO = "SELECT te.$id$,te.$tagpath$,te.$datatype$,te.$scid$,te.$querymode$,"
                + "te.$created$,sc.$drvid$,te.$retired$ FROM " + TABLE + " te JOIN " + ScanclassInfo.TABLE
                + " sc ON te.$scid$=sc.$id$ WHERE sc.$drvid$ IN (%s)";

        public static String queryGetActiveTagsForSystem(int n) {
            return String.format(TAG_INFO, n == 0 ? "NULL" : markers(n)) + " AND te.$retired$ IS NULL";
        }

        /**
         * Every entry, retired or not, of the given lower-cased paths under nProv provider rows: parameters are the
         * provider row ids, then the paths. Column 7 is the retired time.
         */
        public static String queryTagInfoForPaths(int nProv, int nPaths) {
            return String.format(TAG_INFO, nProv == 0 ? "NULL" : markers(nProv)) + " AND lower(te.$tagpath$) IN ("
                    + markers(nPaths) + ")";
        }

        public static String queryInsTag() {
            return "INSERT INTO " + TABLE + "($tagpath$,$scid$,$datatype$,$querymode$,$created$,$retired$) VALUES(?,?,?,?,?,?)";
        }

        public static String queryRetireTag() {
            return "UPDATE " + TABLE + " SET $retired$=? WHERE $id$=?";
        }

        public static String queryNonRetiredTags() {
            return "SELECT te.$tagpath$, sc.$drvid$ FROM " + TABLE + " te JOIN " + ScanclassInfo.TABLE
                    + " sc ON te.$scid$=sc.$id$ WHERE te.$retired$ IS NULL";
        }
    }

    public static final class TagValues {
        private static final String COLUMNS = "SELECT $tagid$,$intvalue$,$floatvalue$,$stringvalue$,$datevalue$,$t_stamp$,$dataintegrity$ FROM %s";

        /**
         * Formatted with the partition name and the id markers; the last parameter is the start, excluded.
         */
        public static String queryReadSeedValue() {
            return COLUMNS + " WHERE $tagid$ IN (%s) AND $t_stamp$<? ORDER BY $t_stamp$ DESC";
        }

        /**
         * Formatted with the partition name and the id markers; the last parameter is the end, excluded.
         */
        public static String queryReadPostValue() {
            return COLUMNS + " WHERE $tagid$ IN (%s) AND $t_stamp$>? ORDER BY $t_stamp$ ASC";
        }

        /**
         * Raw rows of a partition from a time on, formatted with the partition name.
         */
        public static String queryReadFrom() {
            return COLUMNS + " WHERE $t_stamp$>=? ORDER BY $t_stamp$,$tagid$";
        }

        public static String queryInsert(String table, boolean withVType) {
            return "INSERT INTO " + table + "($tagid$,$intvalue$,$floatvalue$,$stringvalue$,$datevalue$,$dataintegrity$,$t_stamp$"
                    + (withVType ? ",$vtype$) VALUES(?,?,?,?,?,?,?,?)" : ") VALUES(?,?,?,?,?,?,?)");
        }
    }

    public static final class Partitions {
        public static final String TABLE = "sqlth_partitions";

        public static String querySelectForSystem() {
            return "SELECT $pname$,$drvid$,$start_time$,$end_time$,$blocksize$,$flags$ FROM " + TABLE
                    + " WHERE $drvid$=? ORDER BY $start_time$";
        }

        public static String queryInsert() {
            return "INSERT INTO " + TABLE + "($pname$,$drvid$,$start_time$,$end_time$,$blocksize$,$flags$) VALUES(?,?,?,?,?,?)";
        }

        public static String queryDelete() {
            return "DELETE FROM " + TABLE + " WHERE $pname$=?";
        }
    }

    public static final class Annotations {
        public static final String TABLE = "sqlth_annotations";

        public static String getInsertQuery() {
            return "INSERT INTO " + TABLE + "($tagid$,$type$,$start_time$,$end_time$,$datavalue$,$annotationid$) VALUES(?,?,?,?,?,?)";
        }

        public static String getUpdateQuery() {
            return "UPDATE " + TABLE + " SET $type$=?,$start_time$=?,$end_time$=?,$datavalue$=? WHERE $annotationid$=?";
        }

        public static String getDeleteQuery() {
            return "DELETE FROM " + TABLE + " WHERE $annotationid$=?";
        }

        /**
         * Annotations of n tag ids overlapping a range: parameters are the ids, the range end, the range start.
         */
        public static String getSelectQuery(int n) {
            return "SELECT $id$,$annotationid$,$tagid$,$type$,$start_time$,$end_time$,$datavalue$ FROM " + TABLE
                    + " WHERE $tagid$ IN (" + markers(n) + ") AND $start_time$<=? AND ($end_time$ IS NULL OR $end_time$>=?)";
        }

        public static String getSetIdQuery() {
            return "UPDATE " + TABLE + " SET $annotationid$=? WHERE $id$=?";
        }
    }
}
