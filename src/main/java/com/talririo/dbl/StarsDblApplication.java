package com.talririo.dbl;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;

@SpringBootApplication
@EnableWebSecurity
public class StarsDblApplication {

	public static void main(String[] args) {
		SpringApplication.run(StarsDblApplication.class, args);
	}
	
}
