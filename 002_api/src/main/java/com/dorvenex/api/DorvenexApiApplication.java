/*
 * Boots the Spring application with component scanning and auto-configuration, and turns on
 * asynchronous method execution through class-based proxies and scheduled task execution.
 */
package com.dorvenex.api;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableAsync(proxyTargetClass = true)
@EnableScheduling
public class DorvenexApiApplication {

	public static void main(String[] args) {
		SpringApplication.run(DorvenexApiApplication.class, args);
	}
}
