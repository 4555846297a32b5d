package com.valdanix.sps;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ComponentScan;

/**
 * Component scan widens to the whole com.valdanix package so beans outside com.valdanix.sps are also
 * picked up.
 */
@SpringBootApplication
@ComponentScan(value = { "com.valdanix" })
public class SpsApplication {

	public static void main(String[] args) {
		SpringApplication.run(SpsApplication.class, args);
	}

}
