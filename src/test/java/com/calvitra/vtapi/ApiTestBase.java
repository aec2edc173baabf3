package com.calvitra.vtapi;

import com.calvitra.vtapi.jpa.repository.ApiDocParsedRepository;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;

/**
 * One Spring context for every integration test: the whole program on PostgreSQL's vtapi_test
 * database, on a random port, with the workers polling quickly and the docs user bootstrapped.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.datasource.url=jdbc:postgresql://127.0.0.1:5432/vtapi_test",
        "vtapi.docs-user.api-key=" + ApiTestBase.KEY,
        "vtapi.scanning.doc.schedule-rate=200",
        "vtapi.scanning.analysis.schedule-rate=200",
        "vtapi.scanning.doc.max-file-size=200000"})
public abstract class ApiTestBase {

    protected static final String KEY = "test-docs-key";

    @Autowired
    protected TestRestTemplate rest;

    @Autowired
    protected ApiDocParsedRepository apiDocParsedRepository;

    protected static HttpHeaders headers(String key) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("apiKey", key);
        return headers;
    }

    protected <T> ResponseEntity<T> get(String path, String key, Class<T> type) {
        return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers(key)), type);
    }

    /** Uploads a file with the given form fields as the docs user and answers the response. */
    protected ResponseEntity<List> upload(String name, byte[] data, Map<String, String> fields) {
        return upload(KEY, name, data, fields);
    }

    protected ResponseEntity<List> upload(String key, String name, byte[] data, Map<String, String> fields) {
        LinkedMultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        body.add("file", new ByteArrayResource(data) {
            @Override
            public String getFilename() {
                return name;
            }
        });
        fields.forEach(body::add);
        HttpHeaders headers = headers(key);
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        return rest.postForEntity("/api/v1/documents", new HttpEntity<>(body, headers), List.class);
    }

    /** Uploads a file and answers its doc id. */
    protected long submit(String name, byte[] data, Map<String, String> fields) {
        return ((Number) ((Map) upload(name, data, fields).getBody().get(0)).get("docId")).longValue();
    }

    /** Waits until a worker completed the scan or analysis with this id. */
    protected void awaitCompleted(long id) throws InterruptedException {
        Instant deadline = Instant.now().plus(Duration.ofMinutes(2));
        while (apiDocParsedRepository.findById(id).orElseThrow().getCompleted() == null) {
            if (Instant.now().isAfter(deadline)) {
                throw new AssertionError("scan " + id + " did not complete");
            }
            Thread.sleep(100);
        }
    }

    /** Submits a file, waits for its scan and answers the fetched result. */
    protected ResponseEntity<Map> scan(String name, byte[] data, Map<String, String> fields) throws InterruptedException {
        long id = submit(name, data, fields);
        awaitCompleted(id);
        return get("/api/v1/documents/" + id, KEY, Map.class);
    }

    /** A .docx of the given paragraphs. */
    protected static byte[] docx(String... paragraphs) throws Exception {
        WordprocessingMLPackage wordPackage = WordprocessingMLPackage.createPackage();
        for (String paragraph : paragraphs) {
            wordPackage.getMainDocumentPart().addParagraphOfText(paragraph);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wordPackage.save(out);
        return out.toByteArray();
    }
}
