/*
 * Base of the scanning controllers: the repositories of the three rows a submission writes, the
 * id source, the caller's user service, and how many seconds a client is told to wait before
 * polling a pending scan again.
 */
package com.calvitra.vtapi.types.base;

import com.calvitra.vtapi.jpa.repository.ApiDocDataRepository;
import com.calvitra.vtapi.jpa.repository.ApiDocParsedRepository;
import com.calvitra.vtapi.jpa.repository.ApiJobQueueRepository;
import com.calvitra.vtapi.jpa.repository.ApiScanJobRepository;
import com.calvitra.vtapi.services.UserService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public abstract class ScanningControllerBase {

    @Autowired
    protected ApiDocDataRepository apiDocDataRepository;

    @Autowired
    protected ApiDocParsedRepository apiDocParsedRepository;

    @Autowired
    protected ApiJobQueueRepository apiJobQueueRepository;

    @Autowired
    protected ApiScanJobRepository apiScanJobRepository;

    @Autowired
    protected UserService userService;

    @Value("${vtapi.scanning.retry-seconds:30}")
    protected int retrySeconds;
}
