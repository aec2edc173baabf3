/*
 * Drives the document and analysis endpoints over HTTP with the docs key and two more users, whose
 * keys are written before each test. One user has no plans; the other's plan sends its documents
 * to vip_queue, where the test expects them to stay queued. The tests cover submitting, listing,
 * polling, fetching and ownership checks between users, and the statuses and error codes for bad
 * input. Analyses are awaited through the same parsed-document table as document scans.
 */
package com.calvitra.vtapi.scanning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvitra.vtapi.ApiTestBase;
import com.calvitra.vtapi.jpa.repository.ApiJobQueueRepository;
import com.calvitra.vtapi.jpa.repository.ApiUserRepository;
import com.calvitra.vtapi.services.DocsApiUserBootstrap;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.support.TransactionTemplate;

class ApiEndpointsTest extends ApiTestBase {

    private static final String OTHER_KEY = "other-key";
    private static final String PRIORITY_KEY = "priority-key";

    @Autowired
    ApiUserRepository apiUserRepository;

    @Autowired
    ApiJobQueueRepository apiJobQueueRepository;

    @Autowired
    TransactionTemplate transactionTemplate;

    @BeforeEach
    void users() {
        // Both writes run in one transaction, so each test starts with both keys in place.
        transactionTemplate.executeWithoutResult(status -> {
            // "[]" gives this user no plan attributes.
            apiUserRepository.upsertApiKeyByName("other", OTHER_KEY, "[]");
            // documentPriorityQueue in the plan's attributes is what puts this user's uploads on
            // vip_queue.
            apiUserRepository.upsertApiKeyByName("priority", PRIORITY_KEY,
                    "[{\"name\":\"basic\",\"attributes\":{\"documentPriorityQueue\":\"vip_queue\"}}]");
        });
    }

    @Test
    void documentIsSubmittedListedPolledAndFetched() throws Exception {
        long id = submit("report.docx", docx("The report was written by the team.", "We utilize big data."),
                Map.of("watchwords", "{\"entries\":[{\"pattern\":\"utilize\",\"group\":\"plain\"}]}",
                        "whiteList", "[\"big data\"]"));
        // The list holds only id and name. JSON numbers come back as Integer, so the long id is
        // cast for Map equality to hold.
        assertTrue(get("/api/v1/documents", KEY, List.class).getBody().contains(Map.of("id", (int) id, "name", "report.docx")));
        awaitCompleted(id);
        assertEquals(Map.of("status", "Complete"), get("/api/v1/documents/" + id + "/status", KEY, Map.class).getBody());
        Map result = get("/api/v1/documents/" + id, KEY, Map.class).getBody();
        assertEquals(2, ((List) result.get("paragraphs")).size());
        assertEquals(1, ((Map) result.get("watchwordResults")).get("totalOccurrences"));
        // The whiteList term "big data" is counted once, from the second paragraph.
        assertEquals(Map.of("big data", 1), ((Map) result.get("whiteListResults")).get("wordsFound"));
    }

    @Test
    void priorityUserQueuesOnItsQueueAndWaitsThere() throws Exception {
        long id = ((Number) ((Map) upload(PRIORITY_KEY, "queued.docx", docx("Hello there."), Map.of())
                .getBody().get(0)).get("docId")).longValue();
        assertEquals("vip_queue", apiJobQueueRepository.findByDocId(id).orElseThrow().getQueueName());
        assertEquals(Map.of("status", "Queued"), get("/api/v1/documents/" + id + "/status", PRIORITY_KEY, Map.class).getBody());
        // While the document is still queued, fetching it answers 503 with Retry-After 30 rather
        // than an empty result.
        ResponseEntity<String> pending = get("/api/v1/documents/" + id, PRIORITY_KEY, String.class);
        assertEquals(HttpStatus.SERVICE_UNAVAILABLE, pending.getStatusCode());
        assertEquals("30", pending.getHeaders().getFirst("Retry-After"));
        // The docs key cannot read a document owned by the priority user.
        assertEquals(HttpStatus.FORBIDDEN, get("/api/v1/documents/" + id, KEY, String.class).getStatusCode());
    }

    @Test
    void documentErrorsAnswerAsTheControllerSays() throws Exception {
        // A missing apiKey header and an unknown key both answer 401.
        assertEquals(HttpStatus.UNAUTHORIZED, rest.getForEntity("/api/v1/documents", String.class).getStatusCode());
        assertEquals(HttpStatus.UNAUTHORIZED, get("/api/v1/documents", "no-such-key", String.class).getStatusCode());
        assertEquals(HttpStatus.NOT_FOUND, get("/api/v1/documents/999999999", KEY, String.class).getStatusCode());
        assertEquals(HttpStatus.NOT_FOUND, get("/api/v1/documents/999999999/status", KEY, String.class).getStatusCode());
        // 200001 bytes is one over the max-file-size of 200000 set for the test context.
        assertEquals(HttpStatus.PAYLOAD_TOO_LARGE, upload("big.docx", new byte[200001], Map.of()).getStatusCode());
        // Two white lists sharing the id "a" are rejected with 400.
        assertEquals(HttpStatus.BAD_REQUEST, upload("lists.docx", docx("Hi."),
                Map.of("whiteLists", "[{\"id\":\"a\",\"terms\":[]},{\"id\":\"a\",\"terms\":[]}]")).getStatusCode());
    }

    @Test
    void analysisIsQueuedAndCompletes() throws Exception {
        // The empty middle paragraph must come back as skipped "BLANK". No language is given, so
        // English is expected.
        Map result = analyse("{\"paragraphs\":[\"The report was written by the team.\",\"\","
                + "\"We made a decision to proceed quickly with the implementation of the plan.\"],"
                + "\"whiteList\":[\"the team\"],\"reference\":\"try\"}");
        assertEquals("COMPLETE", result.get("status"));
        assertEquals("try", result.get("reference"));
        assertEquals("EN", ((Map) result.get("analyser")).get("language"));
        assertEquals(Map.of("the team", 1), result.get("whiteListHits"));
        List<Map> paragraphs = (List<Map>) result.get("paragraphs");
        assertEquals("BLANK", paragraphs.get(1).get("skipped"));
        Map sentence = (Map) ((List) paragraphs.get(0).get("sentences")).get(0);
        // "The report was written by the team." has 7 words.
        assertEquals(7, sentence.get("wordCount"));
        assertNotNull(sentence.get("syllableCount"));
        assertEquals(true, sentence.get("passive"));
        assertEquals("write", ((Map) ((List) paragraphs.get(0).get("passives")).get(0)).get("verb"));
        assertEquals("decision", ((Map) ((List) paragraphs.get(2).get("hiddenVerbs")).get(0)).get("noun"));
        assertTrue(((List) paragraphs.get(2).get("nounChunks")).size() > 0);

        Map french = analyse("{\"paragraphs\":[\"Le rapport a été écrit par l'équipe.\"],\"language\":\"fr\"}");
        assertEquals("FR", ((Map) french.get("analyser")).get("language"));
        assertEquals(1, ((List) ((Map) ((List) french.get("paragraphs")).get(0)).get("passives")).size());
    }

    /**
     * Posts the analysis, expects 202 with status QUEUED, and uses the Location header as the
     * result URL. It waits on the returned id, checks that another user's key gets 403, and then
     * fetches as the owner.
     */
    private Map analyse(String json) throws Exception {
        ResponseEntity<Map> accepted = postAnalysis(json, KEY);
        assertEquals(HttpStatus.ACCEPTED, accepted.getStatusCode());
        assertEquals("QUEUED", accepted.getBody().get("status"));
        URI location = accepted.getHeaders().getLocation();
        awaitCompleted(((Number) accepted.getBody().get("id")).longValue());
        assertEquals(HttpStatus.FORBIDDEN, get(location.toString(), OTHER_KEY, Map.class).getStatusCode());
        return get(location.toString(), KEY, Map.class).getBody();
    }

    private ResponseEntity<Map> postAnalysis(String json, String key) {
        HttpHeaders headers = headers(key);
        headers.setContentType(MediaType.APPLICATION_JSON);
        return rest.exchange("/api/v1/analyses", HttpMethod.POST, new HttpEntity<>(json, headers), Map.class);
    }

    @Test
    void analysisErrorsAnswerWithTheirCodes() {
        // Truncated JSON and an empty paragraphs list both map to bad_request; so does the
        // unsupported language "de", with status 400.
        assertEquals("bad_request", postAnalysis("{\"paragraphs\":", KEY).getBody().get("errorCode"));
        assertEquals("bad_request", postAnalysis("{\"paragraphs\":[]}", KEY).getBody().get("errorCode"));
        ResponseEntity<Map> language = postAnalysis("{\"paragraphs\":[\"Hi.\"],\"language\":\"de\"}", KEY);
        assertEquals(HttpStatus.BAD_REQUEST, language.getStatusCode());
        assertEquals("bad_request", language.getBody().get("errorCode"));
        ResponseEntity<Map> missing = get("/api/v1/analyses/999999999", KEY, Map.class);
        assertEquals(HttpStatus.NOT_FOUND, missing.getStatusCode());
        assertEquals("not_found", missing.getBody().get("errorCode"));
    }

    @Test
    void docsUserIsBootstrappedAndItsKeyIsNotTakenFromAnother() {
        assertEquals("vt-docs", apiUserRepository.findByApiKey(KEY).orElseThrow().getName());
        // OTHER_KEY already belongs to the user "other", so the bootstrap must throw rather than
        // move that key to the docs user.
        assertThrows(IllegalStateException.class, () -> new DocsApiUserBootstrap(apiUserRepository, OTHER_KEY).run(null));
    }
}
