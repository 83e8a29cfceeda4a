/*
 * Boots the Spring Boot service and registers a single security filter chain, so Spring Security
 * adds no authentication or CSRF checks of its own.
 */
package com.talririo.dbl;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.web.SecurityFilterChain;

@SpringBootApplication
@EnableWebSecurity
public class StarsDblApplication {

	public static void main(String[] args) {
		// Starts the context; component scanning from this package picks up the controller and the
		// filter chain bean.
		SpringApplication.run(StarsDblApplication.class, args);
	}

	// The service checks logins itself (LoginUser): let every request through, without CSRF tokens
	@Bean
	public SecurityFilterChain filterChain(HttpSecurity http) throws Exception {
		http.csrf().disable().authorizeRequests().anyRequest().permitAll();
		return http.build();
	}
	
}
