package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.Request;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.handler.AbstractHandler;

/**
 * Stand-in for the project server (JSON POSTs to /capi.pl) and the logs service (POSTs to
 * LOGS_PATH), written from the app's callers. It serves the projects under its data folder: a
 * project link http://host/demo is the folder data/demo, each of its folders a study. What the
 * server keeps of its own lies in data/.capi: the password (password), a project's settings
 * (PROJECT/project.properties, offline_enabled=false turns it away) and a study's (PROJECT/STUDY/
 * settings.properties: delete_before, delete_respondents as respnum:starttime pairs,
 * close_survey, close_survey_msg), read at each request, beside the study's acknowledged
 * deletions, uploads and backups. A study's own admin/STUDY.sqlite holds the respondents merged
 * from the devices and is not sent with the study's files. Uploaded logs go to data/logs.
 */
public class ProjectServer {
    public static final String LOGS_PATH = "/v1.2/Logs/Upload";
    private static final Gson gson = new Gson();

    private final Server server = new Server();
    private final SocketConnector connector = new SocketConnector();
    private final Path data;
    private final Path state;
    private final Map<String, Boolean> monitors = new ConcurrentHashMap<>();

    /**
     * Jetty 6, as the JDK's own server would send "Content-type" where web servers send the
     * "Content-Type" that RestHandler looks up.
     */
    public ProjectServer(int port, Path data) throws Exception {
        this.data = data.toAbsolutePath().normalize();
        this.state = this.data.resolve(".capi");
        connector.setHost("localhost");
        connector.setPort(port);
        server.addConnector(connector);
        server.setHandler(new AbstractHandler() {
            @Override
            public void handle(String target, HttpServletRequest request, HttpServletResponse response, int dispatch) throws IOException {
                ((Request) request).setHandled(true);
                if (!request.getMethod().equals("POST")) {
                    response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                } else if (target.equals("/capi.pl")) {
                    capi(request, response);
                } else if (target.equals(LOGS_PATH)) {
                    logs(request, response);
                } else {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                }
            }
        });
        server.start();
    }

    /** Arguments: port, data folder, and optionally the project password. */
    public static void main(String[] args) throws Exception {
        Path data = Paths.get(args[1]);
        copySampleIfEmpty(Paths.get("stubs/sample"), data);
        ProjectServer server = new ProjectServer(Integer.parseInt(args[0]), data);
        if (args.length > 2) {
            server.setPassword(args[2]);
        }
        System.out.printf("Project server at http://localhost:%d/ over %s; logs service at http://localhost:%d%s%n",
                server.port(), server.data, server.port(), LOGS_PATH);
    }

    /** Copies the sample projects into a data folder that is missing or empty. */
    public static void copySampleIfEmpty(Path sample, Path data) throws IOException {
        if (Files.isDirectory(data)) {
            try (Stream<Path> entries = Files.list(data)) {
                if (entries.findAny().isPresent()) {
                    return;
                }
            }
        }
        try (Stream<Path> files = Files.walk(sample)) {
            for (Path source : files.collect(Collectors.toList())) {
                Path target = data.resolve(sample.relativize(source).toString());
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(source, target);
                }
            }
        }
    }

    public int port() {
        return connector.getLocalPort();
    }

    public void stop() throws Exception {
        server.stop();
    }

    /** Sets the password every request must carry; null lets any request through. */
    public void setPassword(String password) throws IOException {
        Path file = state.resolve("password");
        if (password == null) {
            Files.deleteIfExists(file);
        } else {
            Files.createDirectories(state);
            Files.writeString(file, password);
        }
    }

    private void capi(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException {
        JsonObject response = new JsonObject();
        String action = null;
        try {
            JsonObject request = readJson(httpRequest);
            action = text(request, "action");
            Path passwordFile = state.resolve("password");
            if (Files.exists(passwordFile) && !Files.readString(passwordFile).equals(text(request, "password"))) {
                response.addProperty("result", true);
                response.addProperty("action", "verify_password");
                response.addProperty("match", false);
                send(httpResponse, "application/json", gson.toJson(response).getBytes(StandardCharsets.UTF_8));
                return;
            }
            response.addProperty("result", true);
            response.addProperty("action", action);
            switch (String.valueOf(action)) {
                case "verify_password":
                    response.addProperty("match", true);
                    break;
                case "list_studies":
                    listStudies(text(request, "sub_directory"), response);
                    break;
                case "study_list_files":
                    listFiles(study(request), response);
                    break;
                case "download_study":
                    download(httpResponse, study(request), request.getAsJsonArray("study_files"));
                    return;
                case "study_respondent_check":
                    response.add("respondents", respondents(study(request)));
                    break;
                case "study_data_upload_status":
                case "study_backup_status":
                    Path part = part(request);
                    response.addProperty("offset", Files.exists(part) ? Files.size(part) : 0);
                    break;
                case "study_data_upload":
                    if (request.has("offset") && !request.get("offset").isJsonNull()) {
                        writeChunk(request);
                    } else {
                        merge(study(request), rebuild(request, "length"));
                        String monitorId = UUID.randomUUID().toString();
                        monitors.put(monitorId, true);
                        response.addProperty("mid", monitorId);
                    }
                    break;
                case "study_backup":
                    writeChunk(request);
                    if (request.has("last") && request.get("last").getAsBoolean()) {
                        backup(request, rebuild(request, "final_length"));
                    }
                    break;
                case "monitor_check":
                    Boolean finished = monitors.get(text(request, "mid"));
                    if (finished == null) {
                        throw new IllegalArgumentException("Unknown monitor id.");
                    }
                    response.addProperty("finished", finished);
                    break;
                case "study_info_sync":
                    studyInfo(request, response);
                    break;
                case "study_info_ack":
                    Path acked = stateOf(study(request)).resolve("acked.txt");
                    Files.createDirectories(acked.getParent());
                    Files.writeString(acked, text(request, "deleted_respondents").replace(',', '\n') + "\n",
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    break;
                default:
                    throw new IllegalArgumentException(String.format("Unknown action '%s'.", action));
            }
        } catch (Exception e) {
            response = new JsonObject();
            response.addProperty("result", false);
            response.addProperty("action", action);
            response.addProperty("error", String.valueOf(e.getMessage()));
        }
        send(httpResponse, "application/json", gson.toJson(response).getBytes(StandardCharsets.UTF_8));
    }

    private void listStudies(String subDirectory, JsonObject response) throws IOException {
        Path project = inside(data, subDirectory == null ? "" : subDirectory);
        if (project == null || project.equals(data) || !Files.isDirectory(project)) {
            response.addProperty("directory_error", true);
            response.addProperty("error", String.format("The project folder '%s' was not found on the server.", subDirectory));
            return;
        }
        Properties settings = properties(stateOf(project).resolve("project.properties"));
        if ("false".equals(settings.getProperty("offline_enabled"))) {
            throw new IllegalStateException("The surveys at this location are not enabled for offline interviewing.");
        }
        response.addProperty("project_name", project.getFileName().toString());
        JsonArray studies = new JsonArray();
        try (Stream<Path> folders = Files.list(project)) {
            for (Path folder : folders.filter(Files::isDirectory).sorted().collect(Collectors.toList())) {
                JsonObject study = new JsonObject();
                study.addProperty("study_name", folder.getFileName().toString());
                study.addProperty("study_path", relative(data, folder));
                studies.add(study);
            }
        }
        response.add("studies", studies);
    }

    private void listFiles(Path study, JsonObject response) throws Exception {
        response.addProperty("exists", study != null && Files.isDirectory(study));
        JsonArray files = new JsonArray();
        if (study != null && Files.isDirectory(study)) {
            for (Path file : studyFiles(study)) {
                JsonObject entry = new JsonObject();
                entry.addProperty("name", relative(study, file));
                entry.addProperty("size", Files.size(file));
                entry.addProperty("checksum", sha256(Files.readAllBytes(file)));
                files.add(entry);
            }
        }
        response.add("study_files", files);
    }

    /** Every file of the study but its SQLite database, which is the server's own. */
    private static List<Path> studyFiles(Path study) throws IOException {
        try (Stream<Path> files = Files.walk(study)) {
            return files.filter(Files::isRegularFile)
                    .filter(file -> !file.getFileName().toString().matches(".*\\.sqlite(-journal)?$"))
                    .sorted().collect(Collectors.toList());
        }
    }

    /** For each requested name: its gzip's length as 8 bytes big-endian, then the gzip. */
    private void download(HttpServletResponse httpResponse, Path study, JsonArray names) throws IOException {
        Set<Path> files = new HashSet<>(study == null ? List.of() : studyFiles(study));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        for (JsonElement name : names) {
            Path file = study == null ? null : inside(study, name.getAsString());
            if (file == null || !files.contains(file)) {
                out.writeLong(0);
                continue;
            }
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(Files.readAllBytes(file));
            }
            out.writeLong(zipped.size());
            zipped.writeTo(out);
        }
        send(httpResponse, "application/octet-stream", body.toByteArray());
    }

    private static JsonArray respondents(Path study) throws SQLException {
        JsonArray respondents = new JsonArray();
        String name = study.getFileName().toString();
        try (Connection db = connect(study.resolve("admin").resolve(name + ".sqlite"));
             Statement statement = db.createStatement()) {
            if (hasTable(db, "main", name + "_data1")) {
                try (ResultSet rows = statement.executeQuery(String.format("SELECT sys_RespNum, sys_EndTimeStamp FROM \"%s_data1\"", name))) {
                    while (rows.next()) {
                        JsonObject respondent = new JsonObject();
                        respondent.addProperty("sys_RespNum", rows.getInt(1));
                        respondent.addProperty("sys_EndTimeStamp", rows.getLong(2));
                        respondents.add(respondent);
                    }
                }
            }
        }
        return respondents;
    }

    /** Checks a chunk against its length and checksum and writes it at its offset. */
    private void writeChunk(JsonObject request) throws Exception {
        byte[] chunk = Base64.getUrlDecoder().decode(text(request, "data"));
        long offset = request.get("offset").getAsLong();
        if (chunk.length != request.get("length").getAsLong() || !sha256(chunk).equals(text(request, "checksum"))) {
            throw new IllegalArgumentException(String.format("The data at offset %d does not match its length or checksum.", offset));
        }
        Path part = part(request);
        Files.createDirectories(part.getParent());
        try (RandomAccessFile file = new RandomAccessFile(part.toFile(), "rw")) {
            file.seek(offset);
            file.write(chunk);
        }
    }

    /**
     * Checks the whole upload against its version and length, and the SQLite header against its
     * checksum, then rebuilds the SQLite file: the header, then the rest unzipped.
     */
    private Path rebuild(JsonObject request, String lengthKey) throws Exception {
        Path part = part(request);
        byte[] zipped = Files.readAllBytes(part);
        byte[] header = Base64.getUrlDecoder().decode(text(request, "sqlite_header"));
        if (zipped.length != request.get(lengthKey).getAsLong() || !sha256(zipped).equals(text(request, "version"))) {
            throw new IllegalArgumentException("The uploaded file does not match its length or version.");
        }
        if (!sha256(header).equals(text(request, "sqlite_header_checksum"))) {
            throw new IllegalArgumentException("The SQLite header does not match its checksum.");
        }
        Path rebuilt = part.resolveSibling(text(request, "version") + ".sqlite");
        try (OutputStream out = Files.newOutputStream(rebuilt);
             InputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
            out.write(header);
            in.transferTo(out);
        }
        Files.delete(part);
        return rebuilt;
    }

    /** Replaces the server's respondents by the uploaded ones with the same numbers. */
    private static void merge(Path study, Path upload) throws Exception {
        String table = study.getFileName() + "_data1";
        try (Connection db = connect(study.resolve("admin").resolve(study.getFileName() + ".sqlite"));
             Statement statement = db.createStatement()) {
            statement.execute(String.format("ATTACH DATABASE '%s' AS up", upload.toString().replace("'", "''")));
            if (hasTable(db, "up", table)) {
                statement.execute(String.format("CREATE TABLE IF NOT EXISTS main.\"%s\" AS SELECT * FROM up.\"%s\" WHERE 0", table, table));
                List<String> existing = columns(db, "main", table);
                List<String> uploaded = columns(db, "up", table);
                for (String column : uploaded) {
                    if (!existing.contains(column)) {
                        statement.execute(String.format("ALTER TABLE main.\"%s\" ADD COLUMN \"%s\"", table, column));
                    }
                }
                String list = uploaded.stream().map(c -> '"' + c + '"').collect(Collectors.joining(", "));
                statement.execute(String.format("DELETE FROM main.\"%s\" WHERE sys_RespNum IN (SELECT sys_RespNum FROM up.\"%s\")", table, table));
                statement.execute(String.format("INSERT INTO main.\"%s\" (%s) SELECT %s FROM up.\"%s\"", table, list, list, table));
            }
            statement.execute("DETACH DATABASE up");
        }
        Files.delete(upload);
    }

    /** Keeps the rebuilt file as a backup of the study, named by time and removal time. */
    private void backup(JsonObject request, Path rebuilt) throws IOException {
        Path backups = stateOf(study(request)).resolve("backups");
        Files.createDirectories(backups);
        String removal = request.has("removal_backup") ? "-removal-" + request.get("removal_backup").getAsLong() : "";
        Files.move(rebuilt, backups.resolve(System.currentTimeMillis() + removal + ".sqlite"));
    }

    private void studyInfo(JsonObject request, JsonObject response) throws IOException {
        Path studyState = stateOf(study(request));
        Properties settings = properties(studyState.resolve("settings.properties"));
        Path ackedFile = studyState.resolve("acked.txt");
        Set<String> acked = new HashSet<>(Files.exists(ackedFile) ? Files.readAllLines(ackedFile) : List.of());
        JsonArray deletions = new JsonArray();
        for (String pair : settings.getProperty("delete_respondents", "").split(",")) {
            String[] parts = pair.trim().split(":");
            if (parts.length == 2 && !acked.contains(parts[0])) {
                JsonObject respondent = new JsonObject();
                respondent.addProperty("respnum", Integer.parseInt(parts[0]));
                respondent.addProperty("starttime", Long.parseLong(parts[1]));
                deletions.add(respondent);
            }
        }
        response.addProperty("delete_before", Long.parseLong(settings.getProperty("delete_before", "0")));
        response.add("delete_respondents", deletions);
        response.addProperty("server_timestamp", System.currentTimeMillis() / 1000);
        response.addProperty("close_survey", Integer.parseInt(settings.getProperty("close_survey", "0")));
        response.addProperty("close_survey_msg", settings.getProperty("close_survey_msg", ""));
    }

    /** Stores an uploaded log whose gzip matches its checksum, with the request's other fields. */
    private void logs(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException {
        JsonObject response = new JsonObject();
        try {
            JsonObject request = readJson(httpRequest);
            byte[] zipped = Base64.getUrlDecoder().decode(text(request, "data"));
            if (!sha256(zipped).equals(text(request, "checksum"))) {
                throw new IllegalArgumentException("The log does not match its checksum.");
            }
            Path logs = data.resolve("logs");
            Files.createDirectories(logs);
            String name = System.currentTimeMillis() + "-" + text(request, "device_id");
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
                Files.write(logs.resolve(name + ".log"), in.readAllBytes());
            }
            request.remove("data");
            Files.writeString(logs.resolve(name + ".json"), gson.toJson(request));
            response.addProperty("result", true);
        } catch (Exception e) {
            response.addProperty("result", false);
            response.addProperty("error", String.valueOf(e.getMessage()));
        }
        send(httpResponse, "application/json", gson.toJson(response).getBytes(StandardCharsets.UTF_8));
    }

    private Path study(JsonObject request) {
        return inside(data, text(request, "study_path"));
    }

    private Path stateOf(Path folder) {
        return state.resolve(relative(data, folder));
    }

    private Path part(JsonObject request) {
        String version = text(request, "version");
        if (version == null || !version.matches("[A-Za-z0-9_-]+")) {
            throw new IllegalArgumentException("The upload has no valid version.");
        }
        return stateOf(study(request)).resolve("uploads").resolve(version + ".part");
    }

    /** The path below the folder, or null for one outside it or in the server's own folder. */
    private Path inside(Path folder, String name) {
        if (name == null) {
            return null;
        }
        Path path = folder.resolve(name).normalize();
        return path.startsWith(folder) && !path.startsWith(state) ? path : null;
    }

    private static String relative(Path folder, Path path) {
        return folder.relativize(path).toString().replace('\\', '/');
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static Properties properties(Path file) throws IOException {
        Properties properties = new Properties();
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                properties.load(in);
            }
        }
        return properties;
    }

    private static Connection connect(Path file) throws SQLException {
        return DriverManager.getConnection("jdbc:sqlite:" + file);
    }

    private static boolean hasTable(Connection db, String schema, String table) throws SQLException {
        return !columns(db, schema, table).isEmpty();
    }

    private static List<String> columns(Connection db, String schema, String table) throws SQLException {
        List<String> columns = new ArrayList<>();
        try (Statement statement = db.createStatement();
             ResultSet rows = statement.executeQuery(String.format("PRAGMA %s.table_info(\"%s\")", schema, table))) {
            while (rows.next()) {
                columns.add(rows.getString("name"));
            }
        }
        return columns;
    }

    static String sha256(byte[] bytes) throws Exception {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    private static JsonObject readJson(HttpServletRequest request) throws IOException {
        return JsonParser.parseString(new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static void send(HttpServletResponse response, String contentType, byte[] body) throws IOException {
        response.setContentType(contentType);
        response.setContentLength(body.length);
        try (OutputStream out = response.getOutputStream()) {
            out.write(body);
        }
    }
}
