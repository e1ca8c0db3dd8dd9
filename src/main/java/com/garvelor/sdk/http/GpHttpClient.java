/*
 * Talks to the runtime endpoint at one fixed URL. head asks only for bundle metadata, while get
 * downloads the bundle body, optionally as a conditional request. Both send the runtime key and
 * user agent with the same timeout and reject 401 and 403 with HttpException. Both build
 * BundleMeta from the etag, x-gp-bundle-version and x-gp-updated-at response headers. head returns
 * null for any response it cannot use, while get hands the raw status and body back for the caller
 * to interpret.
 */
package com.garvelor.sdk.http;

import com.garvelor.sdk.errors.HttpException;
import com.garvelor.sdk.types.BundleMeta;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Optional;

/**
 * HTTP client for the GarveLor runtime.
 * Handles HEAD (check/meta) and GET (fetch bundle) using java.net.http.HttpClient.
 */
public final class GpHttpClient {
    private final String baseUrl;
    private final String runtimeKey;
    private final Duration timeout;
    private final String userAgent;
    private final HttpClient httpClient;

    public GpHttpClient(String baseUrl, String runtimeKey, Duration timeout, String userAgent) {
        // Removes a single trailing slash, so base URLs with and without a final "/" build the
        // same URI; baseUrl must be non-null.
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.runtimeKey = runtimeKey;
        // The same timeout bounds both connecting here and each whole request below, and a null
        // timeout means five seconds.
        this.timeout = timeout != null ? timeout : Duration.ofSeconds(5);
        this.userAgent = userAgent != null ? userAgent : "garvelor-runtime-sdk-java/0.1.0";
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(this.timeout)
            .build();
    }

    /**
     * Result from a HEAD request.
     */
    public record HeadResult(BundleMeta meta) {}

    /**
     * Performs a HEAD request to check bundle freshness.
     *
     * @return BundleMeta from response headers, or null if no meta
     * @throws HttpException for 401/403 and 5xx responses
     * @throws Exception for network errors
     */
    public BundleMeta head() throws Exception {
        // The runtime key goes into the Authorization header exactly as given, with no scheme
        // prefix added.
        HttpRequest req = HttpRequest.newBuilder()
            .uri(URI.create(baseUrl))
            .method("HEAD", HttpRequest.BodyPublishers.noBody())
            .header("Authorization", runtimeKey)
            .header("User-Agent", userAgent)
            .timeout(timeout)
            .build();

        // ofString is used even though a HEAD response has no body, and only the status and
        // headers are read.
        HttpResponse<String> res = httpClient.send(req, HttpResponse.BodyHandlers.ofString());

        int status = res.statusCode();

        if (status == 401 || status == 403) {
            throw new HttpException("Unauthorized (" + status + ")", status);
        }

        // Server errors throw here, while every other status below is treated as "no metadata".
        if (status >= 500) {
            throw new HttpException("Runtime server error (" + status + ")", status);
        }

        // Both 200 and 304 carry usable metadata, and any other status, such as 404 or a redirect,
        // yields null.
        if (status != 200 && status != 304) {
            return null;
        }

        // HttpHeaders lookups ignore the case of header names, so "ETag" from the server matches
        // "etag".
        String etag = res.headers().firstValue("etag").orElse("");
        // Without an etag there is nothing to check freshness against, so a missing or empty etag
        // also yields null.
        if (etag.isEmpty()) {
            return null;
        }

        Optional<String> bundleVersionHeader = res.headers().firstValue("x-gp-bundle-version");
        Optional<String> updatedAtHeader = res.headers().firstValue("x-gp-updated-at");

        // A version header that is not a plain integer, such as "7.1", becomes null instead of
        // failing the call.
        Integer bundleVersion = bundleVersionHeader.map(v -> {
            try { return Integer.parseInt(v); }
            catch (NumberFormatException e) { return null; }
        }).orElse(null);

        String updatedAt = updatedAtHeader.orElse(null);

        return new BundleMeta(etag, bundleVersion, updatedAt);
    }

    /**
     * Result from a GET request.
     */
    public record GetResult(int statusCode, String body, BundleMeta meta) {}

    /**
     * Performs a GET request to fetch the bundle.
     *
     * @param ifNoneMatch ETag value for conditional GET
     * @return GetResult with status, body, and meta
     * @throws HttpException for 401/403
     * @throws Exception for network errors
     */
    public GetResult get(String ifNoneMatch) throws Exception {
        HttpRequest.Builder reqBuilder = HttpRequest.newBuilder()
            .uri(URI.create(baseUrl))
            .GET()
            .header("Authorization", runtimeKey)
            .header("User-Agent", userAgent)
            .timeout(timeout);

        // An empty etag counts as none, so no conditional header is sent.
        if (ifNoneMatch != null && !ifNoneMatch.isEmpty()) {
            reqBuilder.header("If-None-Match", ifNoneMatch);
        }

        HttpResponse<String> res = httpClient.send(reqBuilder.build(), HttpResponse.BodyHandlers.ofString());

        int status = res.statusCode();

        // Unlike head, get does not throw on 5xx or other statuses; the caller receives them in
        // GetResult.
        if (status == 401 || status == 403) {
            throw new HttpException("Unauthorized (" + status + ")", status);
        }

        // Falls back to the If-None-Match value that was sent, so get("abc") answered by a 304
        // without an etag still reports "abc". When no value was sent, the etag is empty.
        String etag = res.headers().firstValue("etag").orElse(ifNoneMatch != null ? ifNoneMatch : "");

        Optional<String> bundleVersionHeader = res.headers().firstValue("x-gp-bundle-version");
        Optional<String> updatedAtHeader = res.headers().firstValue("x-gp-updated-at");

        Integer bundleVersion = bundleVersionHeader.map(v -> {
            try { return Integer.parseInt(v); }
            catch (NumberFormatException e) { return null; }
        }).orElse(null);

        BundleMeta meta = new BundleMeta(
            etag,
            bundleVersion,
            updatedAtHeader.orElse(null)
        );

        return new GetResult(status, res.body(), meta);
    }
}
