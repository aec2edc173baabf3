/*
 * Knows the caller of the current request by the key in its apiKey header, and reads attributes
 * such as a priority queue or a rules config from a user's roles.
 */
package com.calvitra.vtapi.services;

import com.calvitra.vtapi.config.Constants;
import com.calvitra.vtapi.jpa.entity.ApiUser;
import com.calvitra.vtapi.jpa.repository.ApiUserRepository;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

@Service
public class UserService {

    @Autowired
    ApiUserRepository apiUserRepository;

    /**
     * A proxy that resolves to the request being served on the calling thread.
     */
    @Autowired
    HttpServletRequest request;

    /**
     * A missing or unknown key answers 401.
     */
    public ApiUser getUser() {
        String apiKey = request.getHeader(Constants.CUSTOM_AUTH_HEADER_KEY_NAME);
        if (apiKey == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Missing " + Constants.CUSTOM_AUTH_HEADER_KEY_NAME + " header");
        }
        return apiUserRepository.findByApiKey(apiKey)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Unknown API key"));
    }

    /**
     * The value of the first role attribute of that name, or null when no role has it.
     */
    public String getAttribute(ApiUser user, String name) {
        if (user.getRoles() != null) {
            for (Map<String, Object> role : user.getRoles()) {
                if (role.get("attributes") instanceof Map<?, ?> attributes && attributes.get(name) != null) {
                    return attributes.get(name).toString();
                }
            }
        }
        return null;
    }
}
