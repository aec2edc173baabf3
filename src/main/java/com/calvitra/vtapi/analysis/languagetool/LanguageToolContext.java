/*
 * A worker's context for LanguageTool jobs: the analyser the jobs on it reuse, and the document
 * service that runs them.
 */
package com.calvitra.vtapi.analysis.languagetool;

import com.calvitra.vtapi.scanning.docs.DocumentService;
import com.calvitra.vtapi.types.analysis.Context;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class LanguageToolContext extends Context {

    private final Analyser analyser;

    private final DocumentService documentService;
}
