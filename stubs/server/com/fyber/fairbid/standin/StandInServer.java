// Stand-in for the SDK maker's ad server (mediate configuration, exchange auction, events,
// tracking, active-user), which is not rebuilt. It listens on 127.0.0.1 only and points the SDK at
// itself through the system properties fairbid.mediate.endpoint, fairbid.exchange.endpoint and
// fairbid.events.endpoint.
//
// The configuration is stubs/server/mediate.json, with "${base}" replaced by this server's URL.
// Placement ids in it (ad unit id = placement + 1000; network instance ids are "<network>-<format>",
// but 10000 + placement for inmobi and mytarget, whose SDKs take numbers):
//   10*n + f   one network on its own; n: 1 admob, 2 facebook, 3 vungle, 4 adcolony (banner only),
//              5 inmobi, 6 mytarget, 7 ogury, 8 snap; f: 1 interstitial, 2 rewarded, 3 banner
//   100        interstitial waterfall admob, facebook, vungle (in that order)
//   200-202    auction, TMN answer (local admob fill wins): interstitial, rewarded, banner
//   210-212    auction, marketplace (FMP) ad: interstitial, rewarded, banner (no local networks)
//   220        auction, PMN answer: InMobi interstitial (inmobi is programmatic there)
//   221        auction, PMN answer: AdColony banner (adcolony is programmatic there)
//   230        auction, no fill (204); the admob fill is kept through mediation fallback
//   300        interstitial capped at 1 impression per hour (frequency_limits), admob
// The auction answers from auctionRules, keyed by placement id; a placement not listed gets 204.
package com.fyber.fairbid.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInServer {

    private static final String TMN = "tmn";
    private static final String FMP = "fmp";
    private static final String PMN = "pmn";
    private static final String NO_FILL = "nofill";

    /**
     * How the auction answers each placement.
     */
    private final Map<Integer, String> auctionRules = new ConcurrentHashMap<>();

    /**
     * One request as received.
     */
    public static final class Request {
        public final String method;
        public final String path;
        public final String body;

        Request(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        public JSONObject json() {
            try {
                return new JSONObject(body);
            } catch (Exception e) {
                throw new IllegalStateException("Not a JSON body: " + body, e);
            }
        }
    }

    private final List<Request> requests = new ArrayList<>();
    private final AtomicInteger sessions = new AtomicInteger();
    private HttpServer server;
    private ExecutorService executor;
    private String base;
    /** stubs/server/mediate.json with "${base}" replaced, read once at start. */
    private String mediateConfiguration;

    public StandInServer() {
        auctionRules.put(200, TMN);
        auctionRules.put(201, TMN);
        auctionRules.put(202, TMN);
        auctionRules.put(210, FMP);
        auctionRules.put(211, FMP);
        auctionRules.put(212, FMP);
        auctionRules.put(220, PMN);
        auctionRules.put(221, PMN);
        auctionRules.put(230, NO_FILL);
    }

    public StandInServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        mediateConfiguration = new String(Files.readAllBytes(Paths.get("stubs/server/mediate.json")),
                StandardCharsets.UTF_8).replace("${base}", base);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("fairbid.mediate.endpoint", base + "/mediate");
        System.setProperty("fairbid.exchange.endpoint", base + "/auction");
        System.setProperty("fairbid.events.endpoint", base + "/events");
        return this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * The requests received so far whose path starts with the prefix, e.g. "/events" or
     * "/tracking/impression", in order.
     */
    public List<Request> requests(String pathPrefix) {
        List<Request> matching = new ArrayList<>();
        synchronized (requests) {
            for (Request request : requests) {
                if (request.path.startsWith(pathPrefix)) {
                    matching.add(request);
                }
            }
        }
        return matching;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            Request request = new Request(exchange.getRequestMethod(), path, body);
            synchronized (requests) {
                requests.add(request);
            }
            if (path.equals("/mediate")) {
                reply(exchange, 200, mediateConfiguration);
            } else if (path.equals("/auction")) {
                auction(exchange, request.json());
            } else if (path.equals("/events")) {
                reply(exchange, 200, new JSONObject().put("init_timestamp", System.currentTimeMillis()).toString());
            } else if (path.startsWith("/tracking/") || path.equals("/active-user")) {
                reply(exchange, 200, null);
            } else {
                reply(exchange, 404, null);
            }
        } catch (Exception e) {
            reply(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private void auction(HttpExchange exchange, JSONObject body) throws Exception {
        int placementId = body.getJSONObject("unit_params").getInt("placement_id");
        JSONObject data = body.optJSONObject("mediation_auction_data");
        String rule = auctionRules.get(placementId);
        JSONObject reply = new JSONObject();
        String adType;
        if (TMN.equals(rule)) {
            JSONArray bids = data == null ? null : data.optJSONArray("mediation_bids");
            if (bids == null || bids.length() == 0) {
                reply(exchange, 204, null);
                return;
            }
            adType = "14";
            // Takes the first mediation bid's price as it stands, with no bids compared against
            // each other as a real auction would.
            reply.put("auction", new JSONObject().put("pricing_value", bids.getJSONObject(0).optDouble("pricing_value", 0d)));
        } else if (PMN.equals(rule)) {
            JSONArray bids = data == null ? null : data.optJSONArray("pmn_bids");
            if (bids == null || bids.length() == 0) {
                reply(exchange, 204, null);
                return;
            }
            JSONObject bid = bids.getJSONObject(0);
            adType = "11";
            // The price is fixed at 2.0 and the network comes from the first PMN bid alone,
            // whatever the other bids offer, unlike a real auction.
            reply.put("auction", new JSONObject().put("pricing_value", 2.0));
            reply.put("pmn", new JSONObject().put("network", bid.getString("network")));
            reply.put("ad", new JSONObject().put("markup",
                    "<html>" + bid.getString("network") + " ad for " + bid.optString("instance_id") + "</html>"));
        } else if (FMP.equals(rule)) {
            adType = marketplaceAdType(placementId);
            reply.put("auction", new JSONObject().put("pricing_value", 3.0));
            reply.put("ad", new JSONObject().put("markup", "<html>marketplace ad for placement " + placementId + "</html>"));
        } else {
            reply(exchange, 204, null);
            return;
        }
        String tracking = base + "/tracking/";
        String query = "?placement_id=" + placementId;
        reply.put("impression_url", tracking + "impression" + query);
        reply.put("click_url", tracking + "click" + query);
        reply.put("completion_url", tracking + "completion" + query);
        String session = "session-" + sessions.incrementAndGet();
        exchange.getResponseHeaders().set("X-IA-Ad-Type", adType);
        exchange.getResponseHeaders().set("X-IA-Session", session);
        if (FMP.equals(rule)) {
            exchange.getResponseHeaders().set("X-IA-Creative-ID", "creative-" + placementId);
            exchange.getResponseHeaders().set("X-IA-Campaign-ID", "campaign-" + placementId);
        }
        reply(exchange, 200, reply.toString());
    }

    /**
     * The marketplace ad type code for the placement's format in the configuration: 4
     * interstitial, 6 rewarded, 8 banner.
     */
    private String marketplaceAdType(int placementId) throws Exception {
        JSONArray placements = new JSONObject(mediateConfiguration).getJSONArray("placements");
        for (int i = 0; i < placements.length(); i++) {
            JSONObject placement = placements.getJSONObject(i);
            if (placement.getInt("id") == placementId) {
                switch (placement.getString("type")) {
                    case "rewarded":
                        return "6";
                    case "banner":
                        return "8";
                    default:
                        return "4";
                }
            }
        }
        throw new IllegalArgumentException("No placement " + placementId + " in mediate.json");
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (body != null) {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
