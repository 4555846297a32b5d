package com.valdanix.msg.sps;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Entry point; component scanning starts from this package, so the config and service classes
 * below must stay under com.valdanix.msg.sps.
 */
@SpringBootApplication
public class SpsApplication {

	public static void main(String[] args) {
		SpringApplication.run(SpsApplication.class, args);
	}
}
