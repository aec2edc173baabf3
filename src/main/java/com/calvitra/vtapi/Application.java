/*
 * The service's main class. Scheduling drives the queue managers. Whether this node is the
 * coordinator, the one node that restores dead or failed jobs, comes from
 * vtapi.worker.coordinator.enable and is read through the static isCoordinator().
 */
package com.calvitra.vtapi;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class Application {

    private static boolean coordinator;

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }

    @Value("${vtapi.worker.coordinator.enable:false}")
    void setCoordinator(boolean coordinator) {
        Application.coordinator = coordinator;
    }

    public static boolean isCoordinator() {
        return coordinator;
    }
}
