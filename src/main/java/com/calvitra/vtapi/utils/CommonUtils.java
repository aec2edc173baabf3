/*
 * Process-wide helpers: the one shared ObjectMapper, this process's global id (the process_id a
 * claimed job carries), and the LanguageTool resource locations. An empty JSON array reads as a
 * null object, so the watchwords form field's default "[]" means no watch-word settings. The SRX
 * file and extra rules folder are optional system properties.
 */
package com.calvitra.vtapi.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.UUID;

import lombok.Getter;

@Getter
public class CommonUtils {

    private static CommonUtils instance = null;

    private final ObjectMapper objectMapper = new ObjectMapper()
            .enable(DeserializationFeature.ACCEPT_EMPTY_ARRAY_AS_NULL_OBJECT);

    private final String globalId = UUID.randomUUID().toString();

    /** The classpath folder of vt-segment.srx and rules/. */
    private final String internalRulePath = "/analysis/languagetool";

    /** An SRX file that overrides the packaged one, or null. */
    private final String srxPath = System.getProperty("vtapi.languagetool.srx-path");

    /** A folder of extra LanguageTool rule files, or null. */
    private final String rulesPath = System.getProperty("vtapi.languagetool.rules-path");

    private CommonUtils() {
    }

    public static synchronized CommonUtils getInstance() {
        if (instance == null) {
            instance = new CommonUtils();
        }
        return instance;
    }
}
