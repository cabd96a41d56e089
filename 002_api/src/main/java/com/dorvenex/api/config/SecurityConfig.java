/*
 * Defines the HTTP security rules and a few shared beans. The filter chain is stateless: a fixed
 * set of paths is open, and every other request must be authenticated. The JWT filter runs ahead
 * of Spring's username/password filter. Passwords are hashed with BCrypt, and logins go through an
 * AuthenticationManager backed only by the username/password provider. A ModelMapper bean is also
 * exposed for injection.
 */
package com.dorvenex.api.config;

import org.modelmapper.ModelMapper;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

import com.dorvenex.api.filter.JwtAuthFilter;
import com.dorvenex.api.filter.UsernamePwdAuthenticationProvider;

@Configuration
public class SecurityConfig {

	/** What a caller reaches before signing in. */
	private static final String[] OPEN_ENDPOINTS = { "/ip", "/api/auth/**", "/api/platform-user/login",
			"/api/platform-user/forgot-password", "/api/platform-user/otp", "/api/platform-user/reset-password",
			"/api/organization/profile", "/api/organization/resendEmail", "/api/organization/verifyOrg",
			"/api/organization/complete-org-verification", "/api/organization/generate-verification",
			"/api/organization/update/merchant/*", "/api/organization/upload-file/merchant", "/error" };
	/** What a merchant calls before it has an account: its plan, its first payment, its first user. */
	private static final String[] OPEN_GETS = { "/api/subscriptions", "/api/subscriptions/time-period" };
	/**
	 * A single star matches exactly one path segment, so /api/subscription-payments/42 is open but
	 * /api/subscription-payments/42/refund is not.
	 */
	private static final String[] OPEN_POSTS = { "/api/subscriptions", "/api/subscription-payments/*",
			"/api/platform-user/new-User" };

	@Bean
	public SecurityFilterChain securityFilterChain(HttpSecurity http, JwtAuthFilter jwtAuthFilter) throws Exception {
		// Matchers are checked in order and the first match decides, so
		// anyRequest().authenticated() must stay last. The method-specific rules only open those
		// verbs: a GET to /api/subscriptions passes, but a DELETE to it needs authentication.
		// Under the STATELESS policy no HTTP session keeps the login, so each protected request
		// depends on the JWT filter setting the authentication.
		return http.csrf(csrf -> csrf.disable())
				.authorizeHttpRequests(auth -> auth.requestMatchers(OPEN_ENDPOINTS).permitAll()
						.requestMatchers(HttpMethod.GET, OPEN_GETS).permitAll()
						.requestMatchers(HttpMethod.POST, OPEN_POSTS).permitAll().anyRequest().authenticated())
				.sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
				.addFilterBefore(jwtAuthFilter, UsernamePasswordAuthenticationFilter.class).build();
	}

	@Bean
	public PasswordEncoder passwordEncoder() {
		return new BCryptPasswordEncoder();
	}

	@Bean
	public AuthenticationManager authenticationManager(UsernamePwdAuthenticationProvider provider) {
		return new ProviderManager(provider);
	}

	@Bean
	public ModelMapper modelMapper() {
		return new ModelMapper();
	}
}
