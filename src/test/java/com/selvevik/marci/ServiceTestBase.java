/*
 * Starts the whole application on a random port, backed by an in-memory Mongo server and a single
 * MockWebServer that plays every outside HTTP service, telling them apart by path. The static
 * setup starts Mongo, generates the Keycloak key and installs the dispatcher.
 * @DynamicPropertySource then points the configuration at these servers before the context starts.
 * Every request the mock receives is appended to CALLS, and the LHIA answers come from
 * LHIA_ANSWERS, which subclasses fill in before triggering a call. Before each test, every
 * collection is dropped and both holders are cleared. Helpers build Messenger webhook bodies, read
 * the recorded bodies, and read or write state and history.
 */
package com.selvevik.marci;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selvevik.marci.Documents.HistoryConversationItem;
import com.selvevik.marci.Documents.StateConversation;
import com.selvevik.marci.Repository.HistoryConversationItemRepository;
import com.selvevik.marci.Repository.StateConversationRepository;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.mongodb.core.ReactiveMongoTemplate;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * The service as it is joined, on a random port, over mongo-java-server in process; the outside
 * HTTP services are one MockWebServer that answers as each of them does and records each call.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ServiceTestBase {

    /**
     * A shared mapper used by read, both for recorded bodies and for expected JSON.
     */
    protected static final ObjectMapper JSON = new ObjectMapper();
    /**
     * The key the /ms tests send in x-api-key. The service accepts it, as the successful calls
     * show.
     */
    protected static final String API_KEY = "dev-api-key";

    /**
     * The in-memory backend handles the commands itself, and renaming one command is enough to let
     * the health check pass.
     */
    static final MongoServer MONGO = new MongoServer(new MemoryBackend() {
        // The health check asks "hello", which this backend knows as isMaster.
        @Override
        public Document handleCommand(Channel channel, String database, String command, Document query) {
            return super.handleCommand(channel, database, "hello".equalsIgnoreCase(command) ? "isMaster" : command, query);
        }
    });
    /**
     * Binding opens the server on a free local port, which the property source then puts into the
     * Mongo URI.
     */
    static final InetSocketAddress MONGO_ADDRESS = MONGO.bind();
    static final MockWebServer OUTSIDE = new MockWebServer();

    /** Requests to the outside services, in arrival order. */
    protected static final List<RecordedRequest> CALLS = new CopyOnWriteArrayList<>();
    /** What LHIA answers next, by path (questionV2 or saveActivity). */
    protected static final Map<String, String> LHIA_ANSWERS = new ConcurrentHashMap<>();
    /**
     * A counter that gives each Meta send a distinct message_id: m_1, m_2 and so on. It is never
     * reset, so the ids keep growing across tests.
     */
    private static final AtomicInteger MESSAGE_IDS = new AtomicInteger();
    /** The Keycloak signing key, whose public half is served at /keycloak/certs. */
    protected static final RSAKey KEYCLOAK_KEY;

    static {
        // The key is generated once per run. A static initializer cannot throw a checked
        // exception, so a JOSEException is wrapped.
        try {
            KEYCLOAK_KEY = new RSAKeyGenerator(2048).keyID("test").generate();
        } catch (JOSEException e) {
            throw new IllegalStateException(e);
        }
    }

    static {
        // The order of the branches matters: the exact send path must be checked before the
        // "/meta/" prefix, or sends would be answered as user lookups.
        OUTSIDE.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every request is recorded before it is answered, including paths that no branch
                // matches.
                CALLS.add(request);
                String path = request.getPath();
                if (path.equals("/meta/me/messages")) {
                    // The reply echoes the recipient id from the request body, as the send API
                    // does.
                    JsonNode body = read(request.getBody().clone().readUtf8());
                    return json("{\"recipient_id\":\"" + body.path("recipient").path("id").asText()
                            + "\",\"message_id\":\"m_" + MESSAGE_IDS.incrementAndGet() + "\"}");
                } else if (path.startsWith("/meta/")) {
                    // The user id lies between "/meta/" (6 characters) and the "?". For example,
                    // "/meta/u13?fields=..." gives "u13".
                    String userId = path.substring(6, path.indexOf('?'));
                    return userId.equals("unknown") ? new MockResponse().setResponseCode(404)
                            : json("{\"id\":\"" + userId + "\",\"name\":\"Name " + userId + "\"}");
                } else if (path.equals("/keycloak/token")) {
                    return json("{\"access_token\":\"access-1\",\"refresh_token\":\"refresh-1\",\"token_type\":\"Bearer\"}");
                } else if (path.equals("/keycloak/certs")) {
                    return json(new JWKSet(KEYCLOAK_KEY.toPublicJWK()).toString());
                } else if (path.equals("/keycloak/logout")) {
                    return new MockResponse().setResponseCode(204);
                } else if (path.startsWith("/lhia/")) {
                    // A path with no entry set gets a default plain-text answer.
                    return json(LHIA_ANSWERS.getOrDefault(path, "{\"response\":\"Hola desde LHIA\"}"));
                }
                // Every other path, such as TSA, LhiaFlow or Botpress, gets a generic
                // acknowledgement.
                return json("{\"status\":\"received\"}");
            }
        });
    }

    @DynamicPropertySource
    static void outsideServers(DynamicPropertyRegistry registry) {
        // All outside URLs share the mock's port and differ only by path prefix, which is what the
        // dispatcher uses to tell them apart.
        String outside = "http://127.0.0.1:" + OUTSIDE.getPort();
        registry.add("spring.data.mongodb.uri", () -> "mongodb://127.0.0.1:" + MONGO_ADDRESS.getPort() + "/marci");
        registry.add("spring.security.oauth2.resourceserver.jwt.jwk-set-uri", () -> outside + "/keycloak/certs");
        registry.add("messenger.api.messages", () -> outside + "/meta/me/messages");
        // The service fills in the double-brace placeholders, and the dispatcher reads the user id
        // back out of the path.
        registry.add("messenger.api.user.info", () -> outside + "/meta/{{userId}}?fields={{fields}}");
        registry.add("botpress.webhook.messenger", () -> outside + "/botpress/messenger");
        registry.add("lhia.keycloak", () -> outside + "/keycloak");
        registry.add("lhiaMarcimex.api.sendmessages", () -> outside + "/lhia");
        registry.add("lhiaflow.api.sendmessages", () -> outside + "/lhiaflow");
        // The {channel} part becomes the callback id, which gives paths such as
        // /tsa/TSA_ATENCION/messages.
        registry.add("tsa.api.url.messages", () -> outside + "/tsa/{channel}/messages");
    }

    @Autowired
    protected WebTestClient client;
    @Autowired
    protected ReactiveMongoTemplate mongoTemplate;
    @Autowired
    protected StateConversationRepository stateRepository;
    @Autowired
    protected HistoryConversationItemRepository itemRepository;

    @BeforeEach
    void emptyStoreAndCalls() {
        // Collections are dropped rather than emptied, so a test can assert that no collection
        // exists at all.
        mongoTemplate.getCollectionNames().flatMap(mongoTemplate::dropCollection).blockLast();
        CALLS.clear();
        LHIA_ANSWERS.clear();
    }

    /**
     * Parse failures are rethrown unchecked, with the text as the message, so the helper can be
     * used inside lambdas.
     */
    protected static JsonNode read(String json) {
        try {
            return JSON.readTree(json);
        } catch (Exception e) {
            throw new IllegalArgumentException(json, e);
        }
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    /** Bodies of the calls whose path starts with the prefix. */
    protected static List<JsonNode> sent(String pathPrefix) {
        // Calls are kept in arrival order. Each body is cloned before reading, so the same
        // recorded call can be read again later.
        return CALLS.stream().filter(call -> call.getPath().startsWith(pathPrefix))
                .map(call -> read(call.getBody().clone().readUtf8())).collect(Collectors.toList());
    }

    protected static List<String> paths() {
        return CALLS.stream().map(RecordedRequest::getPath).collect(Collectors.toList());
    }

    /**
     * The event argument is a bare JSON member such as "message":{...}, and it is placed next to
     * sender, recipient and timestamp in a single page entry.
     */
    protected static String messaging(String senderId, String event) {
        return "{\"object\":\"page\",\"entry\":[{\"id\":\"page\",\"time\":1,\"messaging\":[{\"sender\":{\"id\":\""
                + senderId + "\"},\"recipient\":{\"id\":\"page\"},\"timestamp\":1," + event + "}]}]}";
    }

    protected static String text(String senderId, String text) {
        // The mid comes from the text's hash code, so the same text always gives the same mid. The
        // text is inserted without escaping, so it must not contain quotes or backslashes.
        return messaging(senderId, "\"message\":{\"mid\":\"mid." + text.hashCode() + "\",\"text\":\"" + text + "\"}");
    }

    protected static String postback(String senderId, String payload) {
        // Every postback uses the same mid, pb.1.
        return messaging(senderId, "\"postback\":{\"mid\":\"pb.1\",\"title\":\"t\",\"payload\":\"" + payload + "\"}");
    }

    /**
     * The webhook is called without an API key.
     */
    protected WebTestClient.ResponseSpec webhook(String body) {
        return client.post().uri("/webhook").contentType(MediaType.APPLICATION_JSON).bodyValue(body).exchange();
    }

    protected void givenState(String conversationId, String state, String callbackId) {
        // Blocking makes sure the state is stored before the test sends its request.
        stateRepository.save(new StateConversation(conversationId, state, callbackId)).block();
    }

    protected StateConversation state(String conversationId) {
        return stateRepository.findByConversationId(conversationId).block();
    }

    protected List<HistoryConversationItem> history(String idPlatform) {
        // All items are loaded and then filtered in memory by idPlatform. The order of the result
        // is not defined here.
        return mongoTemplate.findAll(HistoryConversationItem.class).filter(item -> idPlatform.equals(item.getIdPlatform()))
                .collectList().block();
    }
}
