/*
 * Looks up API users by key and provisions them by name through a PostgreSQL upsert. The upsert
 * only writes when the key changes, so provisioning again with the same key leaves version and the
 * row untouched.
 */
package com.calvitra.vtapi.jpa.repository;

import com.calvitra.vtapi.jpa.entity.ApiUser;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Data repository for API users.
 */
public interface ApiUserRepository extends JpaRepository<ApiUser, Long> {

    /**
     * Empty when no user holds the key. Because the result is an Optional, more than one match
     * makes the derived query throw.
     */
    Optional<ApiUser> findByApiKey(String apiKey);

    /**
     * Insert the user, or update its key and bump its version when the key differs.
     * @return the number of rows affected. 0 when the user exists with the same key.
     */
    @Modifying
    @Query(value = """
            INSERT INTO v1."user" (name, api_key, roles, version)
            VALUES (:name, :apiKey, CAST(:roles AS jsonb), 1)
            ON CONFLICT (name) DO UPDATE SET api_key = EXCLUDED.api_key, version = v1."user".version + 1
            WHERE v1."user".api_key IS DISTINCT FROM EXCLUDED.api_key
            """, nativeQuery = true)
    int upsertApiKeyByName(@Param("name") String name, @Param("apiKey") String apiKey, @Param("roles") String roles);
}
