/*
 * Runs once at startup, and only when the gateway property is true, so that the fixed docs account
 * holds the configured key. Spring injects the repository and key through the constructor and
 * calls run after the context is ready. Run then checks the key against existing users and writes
 * the account, all in one transaction.
 */
package com.calvitra.vtapi.services;

import com.calvitra.vtapi.jpa.repository.ApiUserRepository;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates or updates the {@value #DOCS_USER_NAME} API user when the gateway is enabled.
 *
 * <p>On every boot the user is upserted with the API key from configuration and the unthrottled {@code basic} role.
 * Startup fails if the configured key already belongs to a different user.
 */
@Component
@ConditionalOnProperty(name = "vtapi.worker.gateway.enable", havingValue = "true")
@Slf4j
public class DocsApiUserBootstrap implements ApplicationRunner {

    static final String DOCS_USER_NAME = "vt-docs";

    /**
     * Roles stored for the docs user: a single {@code basic} role without attributes.
     */
    static final String UNTHROTTLED_ROLES = "[{\"name\":\"basic\",\"attributes\":{}}]";

    private final ApiUserRepository apiUserRepository;

    private final String apiKey;

    /**
     * The empty default after the colon means a missing property binds to a blank value instead of
     * failing startup, and run treats that as not configured.
     */
    public DocsApiUserBootstrap(ApiUserRepository apiUserRepository,
            @Value("${vtapi.docs-user.api-key:}") String apiKey) {
        this.apiUserRepository = apiUserRepository;
        this.apiKey = apiKey;
    }

    @Override
    @Transactional
    public void run(ApplicationArguments args) {
        if (apiKey == null || apiKey.isBlank()) {
            log.info("vtapi.docs-user.api-key is not set; no '{}' API user bootstrapped", DOCS_USER_NAME);
            return;
        }

        // A lookup hit is an error only when another user owns the key. A match on the docs user
        // itself is the normal case on a later boot and falls through to the upsert.
        apiUserRepository.findByApiKey(apiKey)
            .filter(existing -> !DOCS_USER_NAME.equals(existing.getName()))
            .ifPresent(existing -> {
                throw new IllegalStateException("vtapi.docs-user.api-key is already the API key of user '"
                        + existing.getName() + "'; configure a different key for " + DOCS_USER_NAME);
            });

        // Runs on every boot, even when the key is unchanged. The conflict check above is what
        // stops this write from giving the docs user a key another user already holds.
        apiUserRepository.upsertApiKeyByName(DOCS_USER_NAME, apiKey, UNTHROTTLED_ROLES);
        log.info("'{}' API user is ready", DOCS_USER_NAME);
    }

}
