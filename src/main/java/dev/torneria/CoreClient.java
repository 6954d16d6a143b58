/*
 * Sends authenticated JSON requests to the Core HTTP service and returns each result as a
 * CompletableFuture. Every call runs on its own virtual thread, resolves the connection from
 * AdapterConfig afresh, attaches the bearer token and mod version header, and reads the body
 * through a size-capped subscriber. It then checks Core's version header, parses a JSON object and
 * turns non-2xx statuses into ApiException. Failures complete the future with a
 * CompletionException, which cause() unwraps.
 */
package dev.torneria;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Flow;
import java.util.function.Supplier;

final class CoreClient implements AutoCloseable {
    private final AdapterConfig config;
    /**
     * Each blocking send in requestLazy occupies one virtual thread from this executor.
     */
    private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    CoreClient(AdapterConfig config) { this.config = config; }

    CompletableFuture<JsonObject> request(String method, String path, Object body) {
        return requestLazy(method, path, () -> body);
    }

    CompletableFuture<JsonObject> requestLazy(String method, String path, Supplier<Object> body) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // The supplier runs first on the worker thread, so an exception while building the
                // body fails the future before any connection lookup.
                var value = body.get();
                final AdapterConfig.Connection connection;
                try {
                    // The discovery and token files are read again for every request; setup
                    // problems surface as TokenException rather than ApiException.
                    connection = config.connection();
                } catch (IOException e) {
                    throw new TokenException(e.getMessage());
                }
                var builder = HttpRequest.newBuilder(URI.create(connection.serviceUrl() + path))
                    .timeout(Duration.ofSeconds(20))
                    .header("Authorization", "Bearer " + connection.bearerToken())
                    .header(Versions.MOD_HEADER, Versions.MOD);
                // A non-null body is sent as JSON with the given method, even GET; without a body,
                // non-GET methods still send an empty one.
                if (value != null) {
                    builder.header("Content-Type", "application/json")
                        .method(method, HttpRequest.BodyPublishers.ofString(new Gson().toJson(value)));
                } else if (method.equals("GET")) {
                    builder.GET();
                } else {
                    builder.method(method, HttpRequest.BodyPublishers.noBody());
                }
                // Result downloads may reach 128 MiB (134,217,728 bytes); every other response is
                // capped at 8 MiB.
                var maxBytes = path.endsWith("/result") ? 128 * 1024 * 1024 : 8 * 1024 * 1024;
                var response = client.send(builder.build(), boundedBody(maxBytes));
                // The version check comes before the status and JSON checks, so a mismatch is
                // reported as 409 even on a 2xx or unparsable reply; a missing header is passed as
                // null.
                var mismatch = Versions.coreMismatch(response.headers()
                    .firstValue(Versions.CORE_HEADER).orElse(null));
                if (mismatch != null) {
                    throw new ApiException(409, mismatch, Versions.MISMATCH);
                }
                final JsonObject payload;
                try {
                    // A JSON array or scalar fails getAsJsonObject and is reported like invalid
                    // text, with the HTTP status.
                    payload = JsonParser.parseString(response.body()).getAsJsonObject();
                } catch (RuntimeException e) {
                    throw new ApiException(response.statusCode(), "Core returned invalid JSON.");
                }
                if (response.statusCode() / 100 != 2) {
                    var message = payload.has("error") && payload.get("error").isJsonPrimitive()
                        ? payload.get("error").getAsString() : "Core HTTP " + response.statusCode();
                    // Machine-readable error code; empty when Core sends none.
                    var code = payload.has("code") && payload.get("code").isJsonPrimitive()
                        ? payload.get("code").getAsString() : "";
                    throw new ApiException(response.statusCode(), message, code);
                }
                return payload;
            } catch (Exception e) {
                // Checked exceptions from send, such as IOException or InterruptedException, need
                // this wrapping to leave the lambda.
                throw new CompletionException(e);
            }
        }, executor);
    }

    CompletableFuture<ReplayPayload> result(String path) {
        // Parsing runs on the executor, and a parse failure fails the returned future.
        return request("GET", path, null).thenApplyAsync(ReplayPayload::parse, executor);
    }

    // Counts bytes while they arrive instead of trusting Content-Length, and fails once the limit is passed.
    static HttpResponse.BodyHandler<String> boundedBody(int maxBytes) {
        return info -> new HttpResponse.BodySubscriber<>() {
            final HttpResponse.BodySubscriber<String> downstream =
                HttpResponse.BodySubscribers.ofString(StandardCharsets.UTF_8);
            // received is a long running total across onNext calls; rejected stays true once the
            // cap is passed.
            Flow.Subscription subscription; long received; boolean rejected;

            @Override public CompletionStage<String> getBody() { return downstream.getBody(); }

            @Override public void onSubscribe(Flow.Subscription subscription) {
                this.subscription = subscription;
                downstream.onSubscribe(subscription);
            }

            @Override public void onNext(List<ByteBuffer> buffers) {
                if (rejected) return;
                for (var buffer : buffers) received += buffer.remaining();
                // With an 8 MiB cap, 8,388,600 bytes received plus a 100-byte batch reach
                // 8,388,700 and trigger rejection; that whole batch is dropped.
                if (received > maxBytes) {
                    rejected = true;
                    subscription.cancel();
                    downstream.onError(new IOException("Core response exceeds the allowed size."));
                } else {
                    downstream.onNext(buffers);
                }
            }

            @Override public void onError(Throwable throwable) {
                // Once rejected, later upstream signals are suppressed so the downstream sees only
                // the size error.
                if (!rejected) downstream.onError(throwable);
            }

            @Override public void onComplete() {
                if (!rejected) downstream.onComplete();
            }
        };
    }

    static Throwable cause(Throwable exception) {
        // Nested wrappers are stripped one by one; a wrapper without a cause is returned itself.
        while ((exception instanceof CompletionException || exception instanceof ExecutionException)
            && exception.getCause() != null) exception = exception.getCause();
        return exception;
    }

    @Override public void close() { executor.shutdown(); }

    static final class TokenException extends RuntimeException {
        TokenException(String message) { super(message); }
    }

    static final class ApiException extends RuntimeException {
        /**
         * HTTP status, or 409 for a version mismatch; code is empty unless Core or the version
         * check supplies one.
         */
        final int status;
        final String code;
        ApiException(int status, String message) { this(status, message, ""); }
        ApiException(int status, String message, String code) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }
}
