/*
 * Stand-ins for the outside servers of the service, for running its jobs by hand on this machine.
 * - MongoDB: mongo-java-server with its memory backend (port: -Dmongo.port, 27017); "hello" is answered
 *   as isMaster on every database, for the service's health check.
 * - One HTTP server (port: -Dhttp.port, 8089) playing, at the paths of application.properties:
 *   Messenger's Send API (/meta/me/messages) and Graph API profiles (/meta/<userId>, profiles.json),
 *   Keycloak, a sign-in service, as a plain stand-in (/keycloak/token, /keycloak/logout, /keycloak/certs),
 *   the LHIA assistant, as a plain stand-in (/lhia/marcimex/questionV2, /lhia/purchase/saveActivity,
 *   catalogue.json), LhiaFlow (/lhiaflow), TSA (/tsa/<channel>/messages) and Botpress (/botpress/messenger).
 * Every request is printed on one line: method, path, body.
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.netty.channel.Channel;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class Stubs {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();

    private final JsonNode profiles;
    private final JsonNode catalogue;
    private final KeyPair keys;
    private final String tsaHeader = System.getProperty("tsa.header", "x-tsa-token");
    private final String tsaToken = System.getProperty("tsa.token", "dev-tsa-token");
    private final AtomicLong messageIds = new AtomicLong();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, List<JsonNode>> carts = new ConcurrentHashMap<>();

    Stubs(File dir) throws Exception {
        profiles = JSON.readTree(new File(dir, "profiles.json"));
        catalogue = JSON.readTree(new File(dir, "catalogue.json"));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
    }

    public static void main(String[] args) throws Exception {
        // Answers the "hello" command (the service's health check) as isMaster, on every database.
        MongoServer mongo = new MongoServer(new MemoryBackend() {
            @Override
            public Document handleCommand(Channel channel, String database, String command, Document query) {
                return super.handleCommand(channel, database, "hello".equalsIgnoreCase(command) ? "isMaster" : command, query);
            }
        });
        mongo.bind("127.0.0.1", Integer.getInteger("mongo.port", 27017));
        Stubs stubs = new Stubs(new File(System.getProperty("stubs.dir")));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.port", 8089)), 0);
        http.createContext("/", stubs::handle);
        http.start();
        System.out.println("stubs: MongoDB on " + mongo.getLocalAddress() + ", HTTP on " + http.getAddress());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body.replace("\n", " "));
        try {
            String[] parts = path.split("/");
            if (path.equals("/meta/me/messages")) {
                sendApi(exchange, body);
            } else if (path.startsWith("/meta/")) {
                JsonNode name = profiles.get(parts[2]);
                reply(exchange, name == null ? 404 : 200, name == null ? error("unknown user") : JSON.createObjectNode().put("id", parts[2]).put("name", name.asText()));
            } else if (path.equals("/keycloak/token")) {
                // Any username gets a signed token with no password or client check, and a body
                // without one gets a token for anonymous. Keycloak's token endpoint refuses
                // unknown users and wrong passwords.
                token(exchange, form(body).getOrDefault("username", "anonymous"));
            } else if (path.equals("/keycloak/logout")) {
                boolean issued = refreshTokens.remove(form(body).get("refresh_token"));
                reply(exchange, issued ? 204 : 400, issued ? null : error("invalid refresh token"));
            } else if (path.equals("/keycloak/certs")) {
                RSAPublicKey key = (RSAPublicKey) keys.getPublic();
                ObjectNode jwk = JSON.createObjectNode().put("kty", "RSA").put("kid", "stub").put("use", "sig").put("alg", "RS256")
                        .put("n", B64.encodeToString(unsigned(key.getModulus().toByteArray())))
                        .put("e", B64.encodeToString(unsigned(key.getPublicExponent().toByteArray())));
                ObjectNode jwks = JSON.createObjectNode();
                jwks.putArray("keys").add(jwk);
                reply(exchange, 200, jwks);
            } else if (path.startsWith("/lhia/")) {
                if (!accessTokens.contains(bearer(exchange))) {
                    reply(exchange, 401, error("unauthorized"));
                } else if (path.equals("/lhia/marcimex/questionV2")) {
                    reply(exchange, 200, question(JSON.readTree(body)));
                } else {
                    reply(exchange, 200, event(JSON.readTree(body)));
                }
            } else if (path.startsWith("/tsa/") && !tsaToken.equals(exchange.getRequestHeaders().getFirst(tsaHeader))) {
                reply(exchange, 401, error("unauthorized"));
            } else if (path.startsWith("/tsa/") || path.equals("/lhiaflow") || path.equals("/botpress/messenger")) {
                reply(exchange, 200, JSON.createObjectNode().put("status", "received").put("id", UUID.randomUUID().toString()));
            } else {
                reply(exchange, 404, error("no stand-in at " + path));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, error(String.valueOf(e.getMessage())));
        }
    }

    private void sendApi(HttpExchange exchange, String body) throws IOException {
        // Only the presence of a bearer token is checked, so any value is accepted. A body without
        // recipient.id still gets 200 with an empty recipient_id, whereas the Graph API answers
        // unknown tokens and missing recipients with an error.
        if (bearer(exchange) == null) {
            reply(exchange, 401, error("missing access token"));
            return;
        }
        String recipient = JSON.readTree(body).path("recipient").path("id").asText();
        reply(exchange, 200, JSON.createObjectNode().put("recipient_id", recipient).put("message_id", "m_" + messageIds.incrementAndGet()));
    }

    private void token(HttpExchange exchange, String user) throws Exception {
        long now = Instant.now().getEpochSecond();
        String header = B64.encodeToString(JSON.writeValueAsBytes(Map.of("alg", "RS256", "typ", "JWT", "kid", "stub")));
        // The claims hold only sub, iat and exp, with no iss, whereas Keycloak's access tokens
        // name their realm in iss.
        String claims = B64.encodeToString(JSON.writeValueAsBytes(Map.of("sub", user, "iat", now, "exp", now + 300)));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keys.getPrivate());
        signature.update((header + "." + claims).getBytes(StandardCharsets.US_ASCII));
        String accessToken = header + "." + claims + "." + B64.encodeToString(signature.sign());
        String refreshToken = UUID.randomUUID().toString();
        accessTokens.add(accessToken);
        refreshTokens.add(refreshToken);
        reply(exchange, 200, JSON.createObjectNode().put("access_token", accessToken).put("refresh_token", refreshToken)
                .put("token_type", "Bearer").put("expires_in", 300));
    }

    /** REDIRECT_ASESOR when an advisor is asked for, the catalogue products named, or a text. */
    private ObjectNode question(JsonNode request) {
        String question = request.path("question").asText();
        String words = question.toLowerCase();
        if (words.contains("asesor")) {
            return JSON.createObjectNode().put("response", "REDIRECT_ASESOR");
        }
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode product : catalogue) {
            if (words.contains(product.get("titulo").asText().split(" ")[0].toLowerCase())) {
                found.add(product);
            }
        }
        if (found.isEmpty()) {
            return JSON.createObjectNode().put("response", "Sobre \"" + question + "\": no tengo productos con ese nombre, prueba con otro.");
        }
        ObjectNode answer = JSON.createObjectNode().put("response", "ADD_PRODUCT");
        answer.putArray("listProductVectorial").addAll(found);
        return answer;
    }

    /** The cart of each idPlatform: ADD_CART_<id>, VER_CARRITO, COMPRAR. */
    private ObjectNode event(JsonNode request) {
        String activity = request.path("activity").asText();
        List<JsonNode> cart = carts.computeIfAbsent(request.path("idPlatform").asText(), id -> new ArrayList<>());
        ObjectNode answer = JSON.createObjectNode().put("success", true);
        ObjectNode payload = answer.putObject("payload");
        if (activity.startsWith("ADD_CART_")) {
            JsonNode product = null;
            for (JsonNode candidate : catalogue) {
                if (activity.equals("ADD_CART_" + candidate.get("id").asText())) {
                    product = candidate;
                }
            }
            if (product != null) {
                cart.add(product);
                payload.put("message", product.get("titulo").asText() + " se agregó a tu carrito.").put("hasEvent", true)
                        .put("titleEvent", "¿Qué deseas hacer ahora?").putArray("events").add("VER_CARRITO").add("COMPRAR");
                return answer;
            }
        } else if (activity.equals("VER_CARRITO")) {
            StringBuilder list = new StringBuilder("Tu carrito:");
            cart.forEach(product -> list.append("\n- ").append(product.get("titulo").asText()).append(": ").append(product.get("precio").asText()));
            payload.put("message", list.toString()).put("hasEvent", true).put("titleEvent", "¿Deseas comprar?")
                    .putArray("events").add("COMPRAR").add("FINALIZAR");
            return answer;
        } else if (activity.equals("COMPRAR")) {
            BigDecimal total = cart.stream().map(product -> product.get("precio").decimalValue()).reduce(BigDecimal.ZERO, BigDecimal::add);
            cart.clear();
            payload.put("message", "Compra registrada. Total: " + total.toPlainString()).put("hasEvent", false);
            return answer;
        }
        answer.put("success", false);
        payload.put("message", "No pude procesar la actividad " + activity + ".").put("hasEvent", false);
        return answer;
    }

    private static String bearer(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) {
                fields.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static byte[] unsigned(byte[] bytes) {
        return bytes[0] == 0 ? java.util.Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    private static ObjectNode error(String message) {
        return JSON.createObjectNode().put("error", message);
    }

    private static void reply(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
