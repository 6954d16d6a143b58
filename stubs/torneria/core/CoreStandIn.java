// Stands in for TorneRia Core, the separate local service that asks a language model for a build plan.
// It answers Core's HTTP API on 127.0.0.1 (DESIGN.md), writes the token and connection files where the mod's
// AdapterConfig.discoveryPath looks, and plans jobs in order on one worker thread. No model is at hand, so the
// plan is read from the prompt and lectern texts, rasterized over a simulated copy of the captured selection and
// encoded as ReplayPayload.parse reads it. Hollow shapes are the one-block shell of the solid; cylinders stand along y.
package torneria.core;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class CoreStandIn {
    /**
     * Base path of the job API; route reads what follows as ID or ID/ACTION, with ACTION being
     * result, application or cancel.
     */
    static final String JOBS = "/api/world/jobs";
    /**
     * Pause after entering planning and after entering reviewing, so a poller can observe both
     * statuses.
     */
    static final long PAUSE_MS = 300;
    /**
     * Words parse accepts as the start of an operation; a clause beginning with any other word,
     * such as prose, is skipped rather than rejected.
     */
    static final List<String> OPS = List.of("fill", "hollow_box", "solid_ellipsoid", "hollow_ellipsoid",
        "solid_cylinder", "hollow_cylinder", "single", "line", "replace");
    /**
     * Appended to the planner's error messages. The bracketed corners are optional; without them
     * parse covers the whole selection.
     */
    static final String GRAMMAR = "Write operations as clauses split by ';' or line breaks: fill|hollow_box|solid_ellipsoid|"
        + "hollow_ellipsoid|solid_cylinder|hollow_cylinder BLOCK [x1 y1 z1 x2 y2 z2], single BLOCK x y z, "
        + "line BLOCK x1 y1 z1 x2 y2 z2, replace BLOCK [x1 y1 z1 x2 y2 z2] match M1,M2 [preserve].";
    /**
     * STATE accepts a namespaced lowercase id with an optional bracketed list of name=value pairs:
     * minecraft:oak_stairs[facing=east,half=top] passes, Stone and stone[facing] fail.
     */
    private static final String PAIR = "[a-z0-9_]+=[a-z0-9_.-]+", STATE = "[a-z0-9_.-]+:[a-z0-9_./-]+(\\[(" + PAIR + "(," + PAIR + ")*)?])?";
    /**
     * Snake_case naming maps names both ways, e.g. request_id to requestId and operationCount to
     * operation_count, which move() reads back; map keys keep their names, as serviceUrl in the
     * connection file.
     */
    private static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    /**
     * Statuses a job can still leave; move() changes no other, so a cancel wins over the worker,
     * and json() counts these jobs as ahead.
     */
    private static final Set<String> WAITING = Set.of("queued", "planning", "reviewing");

    private final HttpServer server;
    private final Thread worker = Thread.ofPlatform().daemon().name("torneria-core-planner").unstarted(this::work);
    private final BlockingQueue<CoreJob> queue = new LinkedBlockingQueue<>();
    /**
     * Every submitted job in submission order, which json() relies on for queue_position; entries
     * are never removed. Access happens under the instance lock.
     */
    private final Map<String, CoreJob> jobs = new LinkedHashMap<>();
    /**
     * A dashless random UUID gives a 32-character hex token, written to the token file and
     * required as the Bearer token of every request.
     */
    private final String token = UUID.randomUUID().toString().replace("-", ""), version;
    private final Path connectionFile;

    record Source(int[] dimensions, List<String> palette, String runEncoding, String runsBase64) {}
    record Submit(String requestId, String ownerId, String ownerName, String prompt, String effort, Source source, List<Lectern> lecterns) {}
    record Lectern(int[] position, String text) {}
    record Application(String status, Integer operation, String message) {}
    record Usage(long totalTokens, boolean complete) {}
    /**
     * Gson leaves null fields out, so each operation shows only its kind's coordinates: at for
     * single, start and end for line, min and max otherwise.
     */
    record PlanOp(String op, Object block, int[] at, int[] start, int[] end, int[] min, int[] max, List<String> match, Boolean preserveProperties) {}
    record Plan(String summary, List<PlanOp> operations) {}
    record Encoded(int index, String op, int runCount, String runsBase64, long writes, boolean dynamicMatch) {}
    record Result(int resultVersion, String runEncoding, int[] dimensions, List<String> palette, Plan plan,
                  List<Encoded> operations, int operationCount, String draftPlanSummary) {}
    private record Op(String kind, List<String> blocks, int[] a, int[] b, List<String> match, boolean preserve) {}
    private interface Shape { boolean in(int x, int y, int z); }

    // Serialized as JOB; the transient fields stay inside the stand-in.
    private static final class CoreJob {
        String id, ownerId, ownerName, status = "queued", message = "Waiting for the planner";
        int queuePosition, operation, operationCount;
        String provider = "stand-in", model = "TorneRia Core stand-in", reasoningEffort;
        boolean fastMode;
        Usage tokenUsage;
        transient List<String> texts;
        transient String[] cells;
        transient int[] dimensions;
        transient JsonObject result;
    }

    private static final class ApiError extends RuntimeException {
        final int status;
        final String code;
        ApiError(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    public static void main(String[] args) throws IOException {
        CoreStandIn core = start(args);
        System.out.println("TorneRia Core stand-in on http://127.0.0.1:" + core.port() + " · connection file " + core.connectionFile);
    }

    /**
     * Options come in pairs, the last repeat winning; an unknown option or a missing value throws.
     * Port 0 lets the system choose, which port() reports.
     */
    public static CoreStandIn start(String... args) throws IOException {
        Map<String, String> options = new HashMap<>(Map.of("--port", "8768"));
        for (int i = 0; i < args.length; i += 2) {
            if (!Set.of("--port", "--connection-file", "--version").contains(args[i]) || i + 1 == args.length)
                throw new IllegalArgumentException("Options: --port N, --connection-file PATH, --version X (not " + args[i] + ")");
            options.put(args[i], args[i + 1].strip());
        }
        String file = options.get("--connection-file"), version = options.get("--version");
        return new CoreStandIn(Integer.parseInt(options.get("--port")), (file == null ? discoveryPath() : Path.of(file)).toAbsolutePath(),
            version == null ? modVersion() : version);
    }

    private CoreStandIn(int port, Path connectionFile, String version) throws IOException {
        this.version = version;
        this.connectionFile = connectionFile;
        // HttpServer.create binds the port here, so a port in use fails before any file is
        // written.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        // Requests run on virtual threads, one each; job state is guarded by the instance lock in
        // route, submit and move.
        server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        Path tokenFile = connectionFile.resolveSibling("token");
        Files.createDirectories(connectionFile.getParent());
        Files.writeString(tokenFile, token + "\n");
        Files.writeString(connectionFile, GSON.toJson(Map.of("serviceUrl", "http://127.0.0.1:" + port(), "tokenFile", tokenFile.toString())));
        worker.start();
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    /**
     * stop(0) waits for no exchange and the interrupt ends the worker at its next take or sleep;
     * both files stay on disk.
     */
    public void stop() {
        server.stop(0);
        worker.interrupt();
    }

    // Where AdapterConfig.discoveryPath looks (Linux and macOS).
    static Path discoveryPath() {
        String override = System.getenv().getOrDefault("TORNERIA_CONNECTION_FILE", "").strip();
        String xdg = System.getenv().getOrDefault("XDG_DATA_HOME", "").strip();
        // The override wins over XDG_DATA_HOME, which counts only when absolute;
        // XDG_DATA_HOME=data, for example, is ignored and ~/.local/share is used.
        if (!override.isEmpty()) return Path.of(override);
        return (!xdg.isEmpty() && Path.of(xdg).isAbsolute() ? Path.of(xdg) : Path.of(System.getProperty("user.home"), ".local/share"))
            .resolve("torneria/connection.json");
    }

    private static String modVersion() throws IOException {
        try (InputStream in = CoreStandIn.class.getClassLoader().getResourceAsStream("dev/torneria/version.txt")) {
            if (in == null) throw new IOException("No dev/torneria/version.txt on the classpath; pass --version X.");
            return new String(in.readAllBytes(), UTF_8).strip();
        }
    }

    /**
     * Every response, errors included, is JSON; an ApiError keeps its status and code, any other
     * runtime failure becomes 500 internal_error with the exception text.
     */
    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object body;
        try {
            body = route(exchange);
        } catch (ApiError e) {
            status = e.status;
            body = Map.of("error", e.getMessage(), "code", e.code);
        } catch (RuntimeException e) {
            status = 500;
            body = Map.of("error", "The Core stand-in failed: " + e, "code", "internal_error");
        }
        byte[] bytes = GSON.toJson(body).getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("X-TorneRia-Version", version);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
        String raw = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        // Checked before routing, so without the token even an unknown path answers 401.
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization")))
            throw new ApiError(401, "unauthorized", "Missing or wrong bearer token; use the token file named in the connection file.");
        if (path.equals(JOBS) && method.equals("POST")) return Map.of("job", submit(read(raw, Submit.class)));
        // Limit -1 keeps a trailing empty piece: .../jobs/abc gives [abc] and action "GET ",
        // .../abc/result gives [abc, result], and .../abc/ gives [abc, ""], read as the job
        // itself. Other paths get three nulls and a 404.
        String[] parts = path.startsWith(JOBS + "/") ? path.substring(JOBS.length() + 1).split("/", -1) : new String[3];
        String action = method + " " + (parts.length == 2 ? parts[1] : parts.length == 1 ? "" : "?");
        if (!Set.of("GET ", "GET result", "POST application", "POST cancel").contains(action))
            throw new ApiError(404, "not_found", "No such endpoint: " + method + " " + path);
        // Parsed before locking; a blank body reads as all nulls, so a bare cancel records the
        // message Cancelled.
        Application request = method.equals("POST") ? read(raw, Application.class) : null;
        // The same lock as move(), so a request and the worker never change a job at once.
        synchronized (this) {
            CoreJob job = jobs.get(parts[0]);
            if (job == null) throw new ApiError(404, "unknown_job", "Unknown job ID " + parts[0] + ".");
            if (action.equals("GET ")) return json(job);
            if (action.equals("GET result")) {
                if (!Set.of("ready", "reconstructing", "completed").contains(job.status))
                    throw new ApiError(409, "job_not_ready", "Job " + job.id + " is " + job.status + "; its result is not available.");
                return job.result;
            }
            // Cancelling marks the job failed and dequeues it; move() then refuses its later
            // stages even if the worker holds it. Cancelling a completed or failed job changes
            // nothing.
            if (action.equals("POST cancel") && !job.status.equals("completed") && !job.status.equals("failed")) {
                job.status = "failed";
                job.message = request.message() == null ? "Cancelled." : request.message();
                queue.remove(job);
            } else if (action.equals("POST application") && !(job.status.equals("completed") && "completed".equals(request.status()))) {
                if (!Set.of("reconstructing", "completed").contains(String.valueOf(request.status())) || request.operation() == null
                    || request.operation() < 0 || request.operation() > job.operationCount)
                    throw new ApiError(400, "bad_request", "Send status reconstructing or completed and an operation from 0 to " + job.operationCount + ".");
                if (!Set.of("ready", "reconstructing").contains(job.status))
                    throw new ApiError(409, "job_not_ready", "Job " + job.id + " is " + job.status + "; only a ready job can be applied.");
                job.status = request.status();
                job.operation = request.operation();
                job.message = request.message() == null ? job.status : request.message();
            }
            return Map.of("job", json(job));
        }
    }

    /**
     * Checks run in order: ids, then a known request_id, which returns the stored job unchecked,
     * then prompt, effort and source. An id with / could not be addressed by route.
     */
    private JsonObject submit(Submit request) {
        String id = request.requestId(), prompt = request.prompt() == null ? "" : request.prompt();
        if (id == null || id.isBlank() || id.contains("/") || request.ownerId() == null)
            throw new ApiError(400, "bad_request", "request_id and owner_id are required.");
        synchronized (this) {
            if (jobs.containsKey(id)) return json(jobs.get(id));
        }
        // Counts code points, so an emoji outside the BMP counts once.
        int length = prompt.codePointCount(0, prompt.length());
        if (prompt.isBlank() || length > 16000)
            throw new ApiError(400, "invalid_prompt", prompt.isBlank() ? "The prompt is empty." : "The prompt has " + length + " characters; the limit is 16000.");
        if (!Set.of("low", "high").contains(String.valueOf(request.effort()))) throw new ApiError(400, "bad_request", "effort must be low or high.");
        CoreJob job = new CoreJob();
        try {
            job.cells = blocks(request.source());
        } catch (RuntimeException e) {
            throw new ApiError(400, "invalid_source", "source is not a captured region: " + e.getMessage());
        }
        job.id = id;
        job.ownerId = request.ownerId();
        job.ownerName = request.ownerName() == null ? "" : request.ownerName();
        job.reasoningEffort = request.effort();
        job.dimensions = request.source().dimensions();
        job.texts = new ArrayList<>(List.of(prompt));
        // A lectern without text adds the word null, which parse skips as not an operation.
        if (request.lecterns() != null) request.lecterns().forEach(lectern -> job.texts.add(String.valueOf(lectern.text())));
        // Token usage here is a word count over the non-blank texts; the prompt fill stone 0 0 0 1
        // 1 1 counts 8.
        job.tokenUsage = new Usage(job.texts.stream().filter(text -> !text.isBlank()).mapToLong(text -> text.strip().split("\\s+").length).sum(), true);
        synchronized (this) {
            // Checked again under the lock, as a submission with the same id may have been stored
            // while this one decoded; the first stored job wins.
            if (jobs.containsKey(id)) return json(jobs.get(id));
            // An owner may hold at most two jobs that are neither failed nor completed, ready and
            // reconstructing ones included; a third gets 409.
            if (jobs.values().stream().filter(other -> other.ownerId.equals(job.ownerId)
                && !Set.of("failed", "completed").contains(other.status)).count() >= 2)
                throw new ApiError(409, "player_job_limit", (job.ownerName.isBlank() ? "This player" : job.ownerName)
                    + " already has 2 jobs running in TorneRia Core; wait for one to finish or cancel one.");
            jobs.put(id, job);
            queue.add(job);
            return json(job);
        }
    }

    // queued → planning → (reviewing for effort high) → ready, or failed; short pauses let heartbeats see each stage.
    private void work() {
        try {
            while (true) {
                CoreJob job = queue.take();
                // A job cancelled before this point stays failed and is skipped.
                if (!move(job, "planning", "Reading the plan from the prompt and lectern books")) continue;
                Thread.sleep(PAUSE_MS);
                String failure = null;
                try {
                    job.result = GSON.toJsonTree(plan(job.dimensions, job.cells, job.texts, job.reasoningEffort.equals("high"))).getAsJsonObject();
                } catch (RuntimeException e) {
                    // Messages of IllegalArgumentException from plan() become the failure message
                    // verbatim; any other exception is prefixed.
                    failure = e instanceof IllegalArgumentException ? e.getMessage() : "The stand-in planner failed: " + e;
                }
                job.cells = null;
                // Review follows only a successful plan at effort high; if the job was cancelled
                // meanwhile, move() refuses and the pause is skipped.
                if (failure == null && job.reasoningEffort.equals("high") && move(job, "reviewing", "Reviewing the draft plan")) Thread.sleep(PAUSE_MS);
                // Also refused after a cancel, so the job keeps its failed status and message.
                move(job, failure == null ? "ready" : "failed", failure == null ? "Plan ready" : failure);
            }
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
        }
    }

    // Moves a job on unless it was cancelled meanwhile; a ready result gets the model settings.
    private synchronized boolean move(CoreJob job, String status, String message) {
        if (!WAITING.contains(job.status)) return false;
        job.status = status;
        job.message = message;
        // The count is copied so application reports can be bounded, and the job's provider,
        // model, reasoning_effort, fast_mode and token_usage are added to the result.
        if (status.equals("ready")) {
            job.operationCount = job.result.get("operation_count").getAsInt();
            JsonObject settings = json(job);
            for (String key : List.of("provider", "model", "reasoning_effort", "fast_mode", "token_usage")) job.result.add(key, settings.get(key));
        }
        return true;
    }

    // queue_position counts the jobs ahead that are not planned yet.
    private JsonObject json(CoreJob job) {
        // Nonzero only while the job is queued: it counts earlier jobs still queued, planning or
        // reviewing, stopping at the job itself. With A planning, B ready, C and D queued, D gets
        // 2.
        job.queuePosition = 0;
        for (CoreJob other : jobs.values()) {
            if (other == job || !job.status.equals("queued")) break;
            if (WAITING.contains(other.status)) job.queuePosition++;
        }
        return GSON.toJsonTree(job).getAsJsonObject();
    }

    /**
     * A blank body reads as {} and so as a record of nulls; malformed JSON or a literal null gives
     * 400 bad_request.
     */
    private static <T> T read(String raw, Class<T> type) {
        try {
            T value = GSON.fromJson(raw.isBlank() ? "{}" : raw, type);
            if (value != null) return value;
        } catch (RuntimeException ignored) {}
        throw new ApiError(400, "bad_request", "The request body is not the JSON " + type.getSimpleName() + " needs.");
    }

    // The captured blocks; the runs must cover the box in index order.
    static String[] blocks(Source source) {
        int[] d = source.dimensions();
        if (d.length != 3 || Math.min(d[0], Math.min(d[1], d[2])) < 1 || (long) d[0] * d[1] * d[2] > 4_000_000
            || source.palette().isEmpty() || !"base64-u32le".equals(source.runEncoding()))
            throw new IllegalArgumentException("it needs dimensions, a palette and base64-u32le runs.");
        // Cell index is (y * d[2] + z) * d[0] + x, as plan() uses, so x varies fastest, then z,
        // then y.
        IntBuffer runs = ByteBuffer.wrap(Base64.getDecoder().decode(source.runsBase64())).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
        String[] cells = new String[d[0] * d[1] * d[2]];
        int cursor = 0;
        while (runs.remaining() >= 3) {
            int start = runs.get(), length = runs.get(), index = runs.get();
            // Each triple must start where the last ended, fit the box and name a palette entry;
            // the first bad one ends the loop and the check below fails. For a 2×1×2 box, (0,3,0)
            // (3,1,1) give cells 0 to 2 entry 0 and cell 3 entry 1.
            if (start != cursor || length < 1 || length > cells.length - start || index < 0 || index >= source.palette().size()) break;
            Arrays.fill(cells, start, cursor = start + length, source.palette().get(index));
        }
        if (cursor != cells.length || runs.hasRemaining()) throw new IllegalArgumentException("its runs must cover the selection in index order.");
        return cells;
    }

    // texts: the prompt, then each lectern book. A plan that cannot be built throws with the job's failure message.
    static Result plan(int[] dims, String[] cells, List<String> texts, boolean review) {
        List<Op> ops = new ArrayList<>();
        // Clauses are cut at semicolons and line breaks; an empty clause or one not starting with
        // an operation word adds nothing.
        for (String text : texts)
            for (String clause : text.split("[;\\r\\n]+")) {
                Op op = parse(clause.strip(), dims);
                if (op != null) ops.add(op);
            }
        if (ops.isEmpty()) throw new IllegalArgumentException("The stand-in planner found no operation in the prompt or lectern books. " + GRAMMAR);
        if (ops.size() > 512) throw new IllegalArgumentException("The plan has " + ops.size() + " operations; a result holds at most 512.");
        // Result palette in first-seen order; an op's listed blocks are added before its cells, so
        // each listed block has an index even if no cell takes it.
        Map<String, Integer> palette = new LinkedHashMap<>();
        List<PlanOp> planned = new ArrayList<>();
        List<Encoded> encoded = new ArrayList<>();
        List<String> told = new ArrayList<>();
        // True after the first op listing several blocks. The simulation writes only an op's first
        // block, so later replace ops cannot be matched against the grid; they are marked
        // dynamicMatch, skip matching and preserve, and encode their whole shape.
        boolean choice = false;
        long work = 0, bytes = 0;
        for (Op op : ops) {
            boolean replace = op.kind().equals("replace"), dynamic = replace && choice, at = op.kind().equals("single"), line = op.kind().equals("line");
            op.blocks().forEach(state -> palette.putIfAbsent(state, palette.size()));
            int[] min = new int[3], max = new int[3];
            for (int axis = 0; axis < 3; axis++) {
                min[axis] = Math.min(op.a()[axis], op.b()[axis]);
                max[axis] = Math.max(op.a()[axis], op.b()[axis]);
            }
            Shape shape = shape(op, min, max, dims);
            Map<String, Boolean> matched = new HashMap<>();
            int[] runs = new int[48];
            int size = 0, writes = 0;
            // y, z, x order makes indexes rise, so neighbouring writes of the same block can merge
            // into one run.
            for (int y = min[1]; y <= max[1]; y++)
                for (int z = min[2]; z <= max[2]; z++)
                    for (int x = min[0]; x <= max[0]; x++) {
                        int index = (y * dims[2] + z) * dims[0] + x;
                        String written = op.blocks().getFirst();
                        if (!shape.in(x, y, z) || replace && !dynamic && !matched.computeIfAbsent(cells[index], state -> matches(state, op.match())))
                            continue;
                        if (replace && !dynamic && op.preserve() && op.blocks().size() == 1) written = preserved(cells[index], written);
                        // The new block goes into the simulated grid, so later ops see it: a
                        // replace after a fill matches the filled blocks.
                        int paletteIndex = palette.computeIfAbsent(cells[index] = written, state -> palette.size());
                        writes++;
                        // Extends the last run when this cell follows it with the same palette
                        // index: a fill over x 0 to 2 in a 4-wide selection gives (0,3,p) and the
                        // next z row a new run at 4, unless x spans 0 to 3, where 3 and 4 join.
                        if (size > 0 && runs[size - 3] + runs[size - 2] == index && runs[size - 1] == paletteIndex) {
                            runs[size - 2]++;
                            continue;
                        }
                        if (size == runs.length) runs = Arrays.copyOf(runs, size * 2);
                        runs[size++] = index;
                        runs[size++] = 1;
                        runs[size++] = paletteIndex;
                    }
            work += writes;
            bytes += size * 4L;
            // The plan fails beyond 80,000,000 written cells or 64 MiB of run data in total.
            if (work > 80_000_000L || bytes > 64L << 20) throw new IllegalArgumentException("The plan writes more blocks than one result can carry.");
            ByteBuffer buffer = ByteBuffer.allocate(size * 4).order(ByteOrder.LITTLE_ENDIAN);
            buffer.asIntBuffer().put(runs, 0, size);
            encoded.add(new Encoded(encoded.size(), op.kind(), size / 3, Base64.getEncoder().encodeToString(buffer.array()), writes, dynamic));
            planned.add(new PlanOp(op.kind(), op.blocks().size() == 1 ? op.blocks().getFirst() : op.blocks(), at ? op.a() : null,
                line ? op.a() : null, line ? op.b() : null, at || line ? null : min, at || line ? null : max,
                replace ? op.match() : null, replace ? op.preserve() : null));
            told.add(op.kind().replace('_', ' ') + " " + String.join(" or ", op.blocks())
                + (replace ? " over " + String.join(" or ", op.match()) + (op.preserve() ? " keeping properties" : "") : "")
                + (dynamic ? " (matched while placing)" : " (" + writes + " blocks)"));
            choice |= op.blocks().size() > 1;
        }
        String from = "the prompt" + (texts.size() > 1 ? " and " + (texts.size() - 1) + " lectern book(s)" : "");
        return new Result(2, "base64-u32le", dims, List.copyOf(palette.keySet()),
            new Plan("Stand-in plan from " + from + ": " + String.join("; ", told) + ".", planned), encoded, encoded.size(),
            review ? "Draft from " + from + ": " + String.join(", ", ops.stream().map(op -> op.kind().replace('_', ' ')).toList()) + "." : null);
    }

    private static Op parse(String clause, int[] dims) {
        // Spaces around [ , = and before ] are removed, so oak_stairs [ facing = east ] becomes
        // the one word oak_stairs[facing=east] and match dirt, stone becomes match dirt,stone.
        List<String> words = new ArrayList<>(List.of(clause.replaceAll("\\s*([\\[,=])\\s*", "$1").replaceAll("\\s+]", "]").split("\\s+")));
        String kind = words.removeFirst().toLowerCase(Locale.ROOT);
        if (!OPS.contains(kind)) return null;
        IllegalArgumentException unreadable = new IllegalArgumentException("Cannot read \"" + clause + "\". " + GRAMMAR);
        boolean replace = kind.equals("replace"), preserve = replace && !words.isEmpty() && words.getLast().equalsIgnoreCase("preserve");
        if (preserve) words.removeLast();
        if (replace && (words.size() < 3 || !words.get(words.size() - 2).equalsIgnoreCase("match"))) throw unreadable;
        List<String> match = replace ? states(words.removeLast(), unreadable) : null;
        if (replace) words.removeLast();
        int count = words.size() - 1;
        // Allowed coordinate counts: 3 for single, 6 for line, 6 or 0 for the rest. A bare fill
        // leaves count at -1 and is unreadable.
        if (count != (kind.equals("single") ? 3 : 6) && (count != 0 || kind.equals("single") || kind.equals("line"))) throw unreadable;
        // Without coordinates the op covers the whole selection: a 10×5×8 selection gives 0 0 0 to
        // 9 4 7.
        int[] a = new int[3], b = {dims[0] - 1, dims[1] - 1, dims[2] - 1};
        try {
            for (int i = 0; i < count; i++) (i < 3 ? a : b)[i % 3] = Integer.parseInt(words.get(i + 1));
        } catch (NumberFormatException e) {
            throw unreadable;
        }
        if (count == 3) b = a;
        // Both corners must lie inside: fill stone 0 0 0 10 0 0 fails on a 10-wide selection,
        // whose x runs 0 to 9.
        for (int axis = 0; axis < 3; axis++)
            if (Math.min(a[axis], b[axis]) < 0 || Math.max(a[axis], b[axis]) >= dims[axis])
                throw new IllegalArgumentException("\"" + clause + "\" is outside the " + dims[0] + "×" + dims[1] + "×" + dims[2]
                    + " selection, whose coordinates run from 0 0 0 to " + (dims[0] - 1) + " " + (dims[1] - 1) + " " + (dims[2] - 1) + ".");
        return new Op(kind, states(words.getFirst(), unreadable), a, b, match, preserve);
    }

    // Several states joined by commas outside brackets; a name without namespace gets minecraft:.
    private static List<String> states(String text, IllegalArgumentException unreadable) {
        List<String> states = new ArrayList<>();
        // The end of the text acts as a final comma, so the last piece is taken even inside an
        // unclosed bracket, where STATE then rejects it.
        for (int i = 0, depth = 0, start = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : ',';
            depth += c == '[' ? 1 : c == ']' ? -1 : 0;
            // Commas inside brackets split properties, not states:
            // oak_stairs[facing=east,half=top],stone gives
            // minecraft:oak_stairs[facing=east,half=top] and minecraft:stone.
            if (c != ',' || depth > 0 && i < text.length()) continue;
            String state = text.substring(start, i).matches("[^\\[]*:.*") ? text.substring(start, i) : "minecraft:" + text.substring(start, i);
            if (!state.matches(STATE) || states.size() == 256) throw unreadable;
            states.add(state);
            start = i + 1;
        }
        return states;
    }

    private static Shape shape(Op op, int[] min, int[] max, int[] dims) {
        double[] c = new double[3], r = new double[3];
        for (int axis = 0; axis < 3; axis++) {
            // The extra 0.5 reaches the outer cell faces: min 0 and max 4 give centre 2 and radius
            // 2.5, putting cell 4 at 0.8, inside.
            c[axis] = (min[axis] + max[axis]) / 2.0;
            r[axis] = (max[axis] - min[axis]) / 2.0 + 0.5;
        }
        Set<Integer> line = new HashSet<>();
        int[] a = op.a(), b = op.b();
        // Steps equal the largest axis difference, each point rounded to a cell: 0 0 0 to 3 1 0
        // gives x 0 to 3 with y 0, 0, 1, 1.
        int steps = Math.max(Math.abs(b[0] - a[0]), Math.max(Math.abs(b[1] - a[1]), Math.abs(b[2] - a[2])));
        for (int i = 0; op.kind().equals("line") && i <= steps; i++) {
            double t = steps == 0 ? 0 : i / (double) steps;
            long x = Math.round(a[0] + (b[0] - a[0]) * t), y = Math.round(a[1] + (b[1] - a[1]) * t), z = Math.round(a[2] + (b[2] - a[2]) * t);
            line.add((int) ((y * dims[2] + z) * dims[0] + x));
        }
        Shape solid = switch (op.kind().substring(op.kind().indexOf('_') + 1)) {
            case "ellipsoid" -> (x, y, z) -> Math.pow((x - c[0]) / r[0], 2) + Math.pow((y - c[1]) / r[1], 2) + Math.pow((z - c[2]) / r[2], 2) <= 1;
            case "cylinder" -> (x, y, z) -> Math.pow((x - c[0]) / r[0], 2) + Math.pow((z - c[2]) / r[2], 2) <= 1;
            case "line" -> (x, y, z) -> line.contains((y * dims[2] + z) * dims[0] + x);
            default -> (x, y, z) -> true;
        };
        Shape inside = (x, y, z) -> x >= min[0] && x <= max[0] && y >= min[1] && y <= max[1] && z >= min[2] && z <= max[2] && solid.in(x, y, z);
        // A hollow cell has at least one of its six face neighbours outside: a 3×3×3 hollow box
        // keeps 26 cells, and a box 1 or 2 wide on an axis keeps all.
        return !op.kind().startsWith("hollow_") ? inside : (x, y, z) -> inside.in(x, y, z) && !(inside.in(x - 1, y, z)
            && inside.in(x + 1, y, z) && inside.in(x, y - 1, z) && inside.in(x, y + 1, z) && inside.in(x, y, z - 1) && inside.in(x, y, z + 1));
    }

    // An entry without [ matches by block name; with [ its properties must equal the state's.
    private static boolean matches(String state, List<String> entries) {
        // Property maps are compared whole, ignoring order: oak_stairs[facing=east] does not match
        // a state that also sets half or shape, while plain oak_stairs matches every oak_stairs
        // state.
        for (String entry : entries)
            if (name(entry).equals(name(state)) && (entry.indexOf('[') < 0 || properties(entry).equals(properties(state)))) return true;
        return false;
    }

    // preserve keeps the old properties when the new block is of the same kind (same last name word, e.g. *_stairs).
    private static String preserved(String old, String block) {
        Map<String, String> values = new LinkedHashMap<>();
        // The kind is the text after the last underscore, so oak_stairs and stone_brick_stairs are
        // both stairs. Old properties go first and the new block's override them:
        // oak_stairs[facing=east,half=top] to stone_brick_stairs keeps facing=east,half=top.
        if (name(old).replaceAll(".*_", "").equals(name(block).replaceAll(".*_", ""))) values.putAll(properties(old));
        values.putAll(properties(block));
        return name(block) + (values.isEmpty() ? "" : values.toString().replace(", ", ",").replace('{', '[').replace('}', ']'));
    }

    private static String name(String state) {
        return state.replaceAll("\\[.*", "");
    }

    private static Map<String, String> properties(String state) {
        Map<String, String> values = new LinkedHashMap<>();
        // Drops everything up to the first bracket and a trailing ], then keeps pieces with a key
        // before =; an id without brackets yields an empty map.
        for (String pair : state.replaceAll("^[^\\[]*\\[?|]$", "").split(","))
            if (pair.indexOf('=') > 0) values.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        return values;
    }
}
