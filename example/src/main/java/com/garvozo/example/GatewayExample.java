/*
 * Reads commands from standard input, one per line, and turns each into calls on the selected
 * gateway's persistence interface, tag history manager or tag manager. It prints an echo of each
 * command, then its result or a single "error:" line. Gateways are created on first use by name
 * and kept for the rest of the run. Selecting one makes it the process-wide context through
 * IgnitionGateway.set, and every helper reaches its state through the current field. Datasource
 * and profile commands save records and then send the matching add, update or delete notification,
 * while the other commands go straight to the managers. Shutdown closes every gateway that was
 * created.
 */
package com.garvozo.example;

import com.garvozo.gateway.tags.history.module.TagHistorianGatewayHook;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.QualifiedPathUtils;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.config.TagPropertyDirectory;
import com.garvozo.ignition.common.tags.config.properties.TagHistoryProps;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.util.Timeline;
import com.garvozo.ignition.common.util.TimelineSet;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.StandInGateway;
import com.garvozo.ignition.gateway.datasource.records.DatasourceRecord;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.FieldMeta;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.ignition.gateway.sqltags.TagHistoryManager;
import com.garvozo.ignition.gateway.sqltags.config.TagHistoryProviderRecord;
import com.garvozo.ignition.gateway.sqltags.config.TagHistoryProviderType;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryProvider;
import com.garvozo.ignition.gateway.tags.model.BasicTag;
import com.garvozo.ignition.gateway.tags.model.BasicTagManager;
import com.garvozo.ignition.gateway.web.models.KeyValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

import simpleorm.dataset.SQuery;

/**
 * Plays the gateway host for the tag historian module: builds the stand-in gateway on a data folder, loads the
 * module's hook, and runs the commands read from standard input, one per line, printing what comes back.
 */
public class GatewayExample {
    /**
     * Module id given to every gateway this class builds, each along with a new
     * TagHistorianGatewayHook.
     */
    static final String MODULE_ID = "com.garvozo.taghistorian";
    /**
     * Name of the gateway the constructor selects; unlike any other gateway, its files live
     * directly in the data folder.
     */
    static final String FIRST_GATEWAY = "Gateway";

    private final File dataRoot;
    private final PrintStream out;
    /**
     * Every gateway created so far, by name, in creation order, so shutdown closes them in that
     * order.
     */
    private final Map<String, StandInGateway> gateways = new LinkedHashMap<>();
    /**
     * The gateway that commands act on; only useGateway assigns it.
     */
    private StandInGateway current;

    public GatewayExample(File dataRoot, PrintStream out) throws Exception {
        this.dataRoot = dataRoot;
        this.out = out;
        // Selecting the first gateway here means current is set before any command runs.
        useGateway(FIRST_GATEWAY);
    }

    public static void main(String[] args) throws Exception {
        // The module's warnings go to standard error, the results to standard output.
        Logger.getRootLogger().addAppender(new ConsoleAppender(new PatternLayout("%p %c: %m%n"), ConsoleAppender.SYSTEM_ERR));
        Logger.getRootLogger().setLevel(Level.WARN);
        // The first program argument names the data folder; without one, a folder called "data"
        // relative to the working directory is used.
        GatewayExample example = new GatewayExample(new File(args.length > 0 ? args[0] : "data"), System.out);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
            String line;
            // Reading stops at end of input, and only then does the program shut down and exit.
            while ((line = in.readLine()) != null) {
                example.run(line);
            }
        } finally {
            // Runs even when something escapes the loop, so the gateways are still closed.
            example.shutdown();
        }
        System.exit(0);
    }

    /**
     * The first gateway lives in the data folder itself, the others in a folder of their name inside it.
     */
    void useGateway(String name) throws Exception {
        StandInGateway gw = gateways.get(name);
        if (gw == null) {
            File dir = FIRST_GATEWAY.equals(name) ? dataRoot : new File(dataRoot, name);
            // Clears the process-wide context before a new gateway is built, so it is not built
            // while another gateway's context is set.
            IgnitionGateway.set(null);
            gw = new StandInGateway(dir, name, MODULE_ID, new TagHistorianGatewayHook());
            gateways.put(name, gw);
        }
        current = gw;
        // Switching back to a known gateway also restores its context, without building it again.
        IgnitionGateway.set(gw.getContext());
    }

    void shutdown() throws Exception {
        for (StandInGateway gw : gateways.values()) {
            // Each gateway is made the context before it is closed; the last one closed stays set
            // afterwards.
            IgnitionGateway.set(gw.getContext());
            gw.close();
        }
    }

    public void run(String line) {
        String trimmed = line.trim();
        // Blank lines and lines starting with '#' are skipped silently, with no echo.
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return;
        }
        // The echo comes first, so each result or error line follows its command.
        out.println("> " + trimmed);
        try {
            // Tokens are split on runs of whitespace, so extra spaces never give empty arguments;
            // any exception becomes one error line and the next command still runs.
            execute(trimmed.split("\\s+"));
        } catch (Exception e) {
            // Falls back to the exception's own text when it has no message, so the line is never
            // just "error: null".
            out.println("error: " + (e.getMessage() == null ? e.toString() : e.getMessage()));
        }
    }

    private PersistenceInterface persistence() {
        // Every helper goes through current, so a "gateway" command takes effect from the next
        // command on.
        return current.getContext().getPersistenceInterface();
    }

    private TagHistoryManager history() {
        return current.getContext().getTagHistoryManager();
    }

    private BasicTagManager tags() {
        // A tag manager of another class makes this cast fail, and run reports that as an error
        // line.
        return (BasicTagManager) current.getContext().getTagManager();
    }

    private void execute(String[] a) throws Exception {
        // The first two words are tried first, for example "profile set p1 a=1" matches "profile
        // set"; when no two-word case matches, as with "write t 5", the first word alone is
        // matched.
        switch (a[0] + (a.length > 1 ? " " + a[1] : "")) {
            case "datasource add" -> addDatasource(arg(a, 2), arg(a, 3));
            case "datasource rename" -> renameDatasource(arg(a, 2), arg(a, 3));
            case "datasource delete" -> deleteDatasource(arg(a, 2));
            case "profile add" -> addProfile(arg(a, 2), arg(a, 3), settings(a, 4));
            case "profile set" -> setProfile(arg(a, 2), settings(a, 3));
            case "profile delete" -> deleteProfile(arg(a, 2));
            case "tag add" -> addTag(arg(a, 2), arg(a, 3), arg(a, 4), settings(a, 5));
            // Prints "no such tag" instead of failing when deleteTag returns false.
            case "tag delete" -> out.println(tags().deleteTag(tagPath(arg(a, 2))) ? "deleted" : "no such tag");
            default -> {
                switch (a[0]) {
                    case "write" -> write(a);
                    case "query" -> query(a);
                    // With only a profile name, browsing starts at that profile's histprov root;
                    // with a path, it starts at that path resolved by path().
                    case "browse" -> browse(arg(a, 1), a.length > 2 ? path(a[1], a[2]) : new QualifiedPath().extend("histprov", a[1]));
                    case "density" -> density(arg(a, 1), arg(a, 2), time(arg(a, 3)), time(arg(a, 4)));
                    case "annotate" -> annotate(a);
                    case "annotations" -> annotations(arg(a, 1), arg(a, 2), time(arg(a, 3)), time(arg(a, 4)));
                    case "status" -> status(arg(a, 1));
                    case "gateway" -> {
                        useGateway(arg(a, 1));
                        out.println("gateway " + a[1]);
                    }
                    default -> throw new IllegalArgumentException("unknown command '" + String.join(" ", a) + "'");
                }
            }
        }
    }

    /**
     * The index counts every token, command words included, and the error message names it that
     * way.
     */
    private static String arg(String[] a, int i) {
        if (i >= a.length) {
            throw new IllegalArgumentException("missing argument " + i + " of '" + String.join(" ", a) + "'");
        }
        return a[i];
    }

    private static Map<String, String> settings(String[] a, int from) {
        Map<String, String> ret = new LinkedHashMap<>();
        for (int i = from; i < a.length; i++) {
            int eq = a[i].indexOf('=');
            // Rejects tokens with no '=' and tokens with an empty name such as "=5".
            if (eq <= 0) {
                throw new IllegalArgumentException("expected setting=value, got '" + a[i] + "'");
            }
            // The split is at the first '=', so "url=a=b" gives url and "a=b"; a repeated name
            // keeps its first position but takes the later value.
            ret.put(a[i].substring(0, eq), a[i].substring(eq + 1));
        }
        return ret;
    }

    private static Date time(String iso) {
        // Accepts only ISO-8601 instant text; anything else throws a parse exception, which run
        // prints.
        return Date.from(Instant.parse(iso));
    }

    /**
     * A path of a profile, as "[histprov/drv]tag" or "[drv]tag", the form of a qualified path, or a bare tag path.
     * Like the gateway, it names the profile as "histprov" when the path doesn't.
     */
    private static QualifiedPath path(String profile, String s) {
        // Text that starts with '[' or contains ":/" is parsed as a historical path; anything else
        // is wrapped as a tag component.
        QualifiedPath qp = s.startsWith("[") || s.contains(":/") ? QualifiedPathUtils.toPathFromHistoricalString(s)
                : new QualifiedPath().extend("tag", s);
        // A path with no histprov component is rebuilt by putting "histprov:" plus the profile and
        // ":/" in front of its string form.
        return qp.hasPathComponent("histprov") ? qp : QualifiedPathUtils.toPathFromHistoricalString("histprov:" + profile + ":/" + qp);
    }

    private static TagPath tagPath(String s) throws Exception {
        return TagPathParser.parse(s);
    }

    private DatasourceRecord findDatasource(String name) {
        // Datasources are looked up by name; when no record matches, the command fails with a
        // named error.
        DatasourceRecord r = persistence().queryOne(new SQuery<>(DatasourceRecord.META).eq(DatasourceRecord.Name, name));
        if (r == null) {
            throw new IllegalArgumentException("no datasource '" + name + "'");
        }
        return r;
    }

    private void addDatasource(String name, String url) {
        DatasourceRecord r = persistence().createNew(DatasourceRecord.META);
        r.setString(DatasourceRecord.Name, name);
        r.setString(DatasourceRecord.ConnectURL, url);
        persistence().save(r);
        // The notification comes after the save, and the profile names printed next show its
        // effect.
        persistence().notifyRecordAdded(r);
        out.println("datasource " + name + " added; profiles: " + history().getProviderNames());
    }

    private void renameDatasource(String oldName, String newName) {
        DatasourceRecord r = findDatasource(oldName);
        r.setString(DatasourceRecord.Name, newName);
        persistence().save(r);
        persistence().notifyRecordUpdated(r);
        out.println("datasource " + oldName + " renamed to " + newName + "; profiles: " + history().getProviderNames());
    }

    private void deleteDatasource(String name) {
        DatasourceRecord r = findDatasource(name);
        // The key is taken before the record is deleted and is what the delete notification
        // carries.
        KeyValue key = new KeyValue(r);
        r.deleteRecord();
        persistence().notifyRecordDeleted(DatasourceRecord.META, key);
        out.println("datasource " + name + " deleted; profiles: " + history().getProviderNames());
    }

    private TagHistoryProviderRecord findProfile(String name) {
        TagHistoryProviderRecord p = persistence().queryOne(
                new SQuery<>(TagHistoryProviderRecord.META).eq(TagHistoryProviderRecord.Name, name));
        if (p == null) {
            throw new IllegalArgumentException("no profile '" + name + "'");
        }
        return p;
    }

    private RecordMeta<?> settingsMeta(TagHistoryProviderRecord profile) {
        // Null when the stored type id has no registered type or the type declares no settings
        // record type.
        TagHistoryProviderType type = history().getTagHistoryProviderType(profile.getString(TagHistoryProviderRecord.Type));
        return type == null ? null : type.getSettingsRecordType();
    }

    private void addProfile(String name, String typeId, Map<String, String> settings) {
        // The type is checked before anything is saved, so an unknown type leaves no record.
        if (history().getTagHistoryProviderType(typeId) == null) {
            throw new IllegalArgumentException("no provider type '" + typeId + "'");
        }
        TagHistoryProviderRecord p = persistence().createNew(TagHistoryProviderRecord.META);
        p.setString(TagHistoryProviderRecord.Name, name);
        p.setString(TagHistoryProviderRecord.Type, typeId);
        // The profile must be saved first because the settings record is found by the profile's id
        // and references the profile.
        persistence().save(p);
        try {
            saveSettings(p, settings);
        } catch (RuntimeException e) {
            // A refused profile leaves no record behind.
            p.deleteRecord();
            throw e;
        }
        // Announced only once its settings are saved, so the notification covers a complete
        // profile.
        persistence().notifyRecordAdded(p);
        status(name);
    }

    private void setProfile(String name, Map<String, String> settings) {
        TagHistoryProviderRecord p = findProfile(name);
        saveSettings(p, settings);
        // The notification is for the profile record, even when only its settings record changed.
        persistence().notifyRecordUpdated(p);
        status(name);
    }

    private void saveSettings(TagHistoryProviderRecord profile, Map<String, String> settings) {
        RecordMeta<?> meta = settingsMeta(profile);
        // A type without a settings record accepts only an empty settings list.
        if (meta == null) {
            if (!settings.isEmpty()) {
                throw new IllegalArgumentException("this profile type has no settings");
            }
            return;
        }
        // The settings record is found under the profile's own id.
        PersistentRecord s = persistence().find(meta, profile.getId());
        if (s == null) {
            s = persistence().createNew(meta);
            // A new settings record gets every reference field pointed at this profile, since
            // castReference treats each one as a reference to a profile record.
            for (FieldMeta<?> f : meta.getFields()) {
                if (f instanceof ReferenceField<?> ref) {
                    s.setReference(castReference(ref), profile);
                }
            }
        }
        // Only the named settings change; all other fields keep their current or default values.
        for (Map.Entry<String, String> e : settings.entrySet()) {
            setField(s, e.getKey(), e.getValue());
        }
        persistence().save(s);
    }

    @SuppressWarnings("unchecked")
    private static ReferenceField<TagHistoryProviderRecord> castReference(ReferenceField<?> ref) {
        return (ReferenceField<TagHistoryProviderRecord>) ref;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void setField(PersistentRecord r, String name, String value) {
        // Names match case-insensitively, and the first field that matches is used.
        FieldMeta<?> f = r.getMeta().getFields().stream().filter(x -> x.getName().equalsIgnoreCase(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no setting '" + name + "'"));
        if (f instanceof StringField s) {
            r.setString(s, value);
        } else if (f instanceof IntField i) {
            r.setInt(i, Integer.parseInt(value));
        } else if (f instanceof LongField l) {
            r.setLong(l, Long.parseLong(value));
        } else if (f instanceof BooleanField b) {
            // Only "true" in any case gives true; "yes" or "1" gives false.
            r.setBoolean(b, Boolean.parseBoolean(value));
        } else if (f instanceof EnumField e) {
            // The enum class comes from the field's default value, and the text is upper-cased, so
            // "fast" is read as FAST.
            r.setEnum(e, Enum.valueOf(((Enum) e.getDefault()).getDeclaringClass(), value.toUpperCase()));
        } else {
            throw new IllegalArgumentException("setting '" + name + "' can't be set here");
        }
    }

    private void deleteProfile(String name) {
        TagHistoryProviderRecord p = findProfile(name);
        RecordMeta<?> meta = settingsMeta(p);
        // With no settings type, nothing is looked up, and only the profile record is deleted.
        PersistentRecord s = meta == null ? null : persistence().find(meta, p.getId());
        if (s != null) {
            // The settings record is removed before the profile it references.
            s.deleteRecord();
        }
        KeyValue key = new KeyValue(p);
        p.deleteRecord();
        persistence().notifyRecordDeleted(TagHistoryProviderRecord.META, key);
        out.println("profile " + name + " deleted; profiles: " + history().getProviderNames());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void addTag(String path, String profile, String dataType, Map<String, String> props) throws Exception {
        BasicPropertySet config = new BasicPropertySet();
        // History is always switched on and pointed at the given profile, though a later property
        // such as historyEnabled=false can override it.
        config.set(TagHistoryProps.HistoryEnabled, true);
        config.set(TagHistoryProps.HistoryProvider, profile);
        for (Map.Entry<String, String> e : props.entrySet()) {
            // Names pass through the property directory and are then matched case-insensitively,
            // only against the history properties.
            String propName = TagPropertyDirectory.getInstance().resolve(e.getKey());
            Property p = TagHistoryProps.VALUES.stream().filter(x -> x.getName().equalsIgnoreCase(propName)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("no tag property '" + e.getKey() + "'"));
            // The text is converted to the property's own type before it is set.
            config.set(p, TypeUtilities.coerceGeneric(e.getValue(), ((BasicProperty<?>) p).getType()));
        }
        // The data type must be spelled as an exact constant name of DataType.
        tags().addTag(tagPath(path), DataType.valueOf(dataType), config);
        out.println("tag " + path + " added");
    }

    private void write(String[] a) throws Exception {
        // Arguments are path, value, then an optional quality and time; the quality is read by
        // reflection as a public static field of QualityCode, defaulting to Good, and the time
        // defaults to now.
        QualityCode quality = a.length > 3 ? (QualityCode) QualityCode.class.getField(a[3]).get(null) : QualityCode.Good;
        Date t = a.length > 4 ? time(a[4]) : new Date();
        TagPath path = tagPath(arg(a, 1));
        BasicTag tag = tags().getTag(path);
        if (tag == null) {
            throw new IllegalArgumentException("no tag '" + a[1] + "'");
        }
        // The value text is converted to the Java type of the tag's data type, so "5" becomes an
        // integer on an integer tag.
        Object value = TypeUtilities.coerce(arg(a, 2), tag.getDataType().getJavaType());
        QualifiedValue v = tags().writeValue(path, new BasicQualifiedValue(value, quality, t));
        // Prints the value that writeValue returns, not the one that was sent.
        out.println(format(v));
    }

    private void query(String[] a) throws Exception {
        List<QualifiedPath> paths = new ArrayList<>();
        // Arguments are profile, comma-separated paths, start, end, then an optional aggregation
        // mode and return size; each path is resolved against the profile.
        for (String p : arg(a, 2).split(",")) {
            paths.add(path(arg(a, 1), p));
        }
        AggregationMode mode = a.length > 5 ? AggregationMode.valueOf(a[5]) : null;
        // Without a mode, null is passed, and without a size, -1.
        int returnSize = a.length > 6 ? Integer.parseInt(a[6]) : -1;
        List<List<QualifiedValue>> cols = history().queryValues(arg(a, 1), paths, time(arg(a, 3)), time(arg(a, 4)),
                mode, returnSize, 0);
        // Columns are paired with paths by position, one header line per path.
        for (int i = 0; i < cols.size(); i++) {
            out.println(paths.get(i) + ":");
            for (QualifiedValue v : cols.get(i)) {
                out.println("  " + format(v));
            }
        }
    }

    private void browse(String profile, QualifiedPath root) {
        var results = history().browse(profile, root, null);
        // A null or empty result list prints the result quality instead of paths.
        if (results.getResults() == null || results.getResults().isEmpty()) {
            out.println("(nothing) " + results.getResultQuality());
            return;
        }
        for (Result r : results.getResults()) {
            out.println(r.getPath() + (r.hasChildren() ? " (has children)" : ""));
        }
    }

    private void density(String profile, String path, Date start, Date end) throws Exception {
        TimelineSet set = history().queryDensity(profile, Collections.singletonList(path(profile, path)), start, end);
        // A null density set gets its own message rather than an empty listing.
        if (set == null) {
            out.println("(no density)");
            return;
        }
        for (Timeline t : set.getTimelines()) {
            out.println(t);
        }
    }

    private void annotate(String[] a) {
        // Arguments are profile, path, start, end, type, then free data.
        Annotation ann = Annotation.newBuilder()
                .path(path(arg(a, 1), arg(a, 2)))
                .start(time(arg(a, 3)))
                .end(time(arg(a, 4)))
                .type(arg(a, 5))
                .data(String.join(" ", Arrays.copyOfRange(a, 6, Math.max(6, a.length))))
                .build();
        // Prints one line for each result that storeAnnotations returns.
        for (QualifiedValue v : history().storeAnnotations(Collections.singletonList(ann))) {
            out.println("stored: " + format(v));
        }
    }

    private void annotations(String profile, String path, Date start, Date end) throws Exception {
        List<Annotation> found = history().queryAnnotations(profile, Collections.singletonList(path(profile, path)), start, end, null);
        // An empty list prints a note, and the loop below then prints nothing.
        if (found.isEmpty()) {
            out.println("(no annotations)");
        }
        for (Annotation ann : found) {
            out.println(String.format("%s %s %s..%s %s [%s]", ann.getPath(), ann.getType(), ann.getRangeStart().toInstant(),
                    ann.getRangeEnd() == null ? "" : ann.getRangeEnd().toInstant(), ann.getData(), ann.getStorageId()));
        }
    }

    private void status(String name) {
        TagHistoryProvider p = history().getTagHistoryProvider(name);
        // No provider and a provider with no status both print "not running".
        ProfileStatus s = p == null ? null : p.getStatus();
        out.println("profile " + name + ": " + (s == null ? "not running" : s.getState() + " " + s.getMessage().getKey()
                + (s.getDetail() == null ? "" : " (" + s.getDetail() + ")")));
    }

    private static String format(QualifiedValue v) {
        // A missing value prints "null", and a missing timestamp leaves the last field empty.
        return v == null ? "null" : String.format("%s %s %s", v.getValue(), v.getQuality(),
                v.getTimestamp() == null ? "" : v.getTimestamp().toInstant());
    }
}
