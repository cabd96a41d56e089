package com.dorvenex.api;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import jakarta.mail.internet.MimeMessage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import com.dorvenex.api.entity.OTP;
import com.dorvenex.api.repo.OTPRepository;
import com.dorvenex.stubs.NominatimStub;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

/** Starts the whole program on its own MariaDB database and calls it over HTTP as its users do. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = { "DB_NAME=${TEST_DB_NAME:dorvenex_test}",
		"api.secret=test-api-secret" })
abstract class ApiTestBase {

	// Must match the api.secret property above, or the pre-login token request is refused.
	static final String API_SECRET = "test-api-secret";
	/** The platform's first administrator, as data.sql ships it. */
	static final String ADMIN_EMAIL = "admin@portal.example", ADMIN_PASSWORD = "Admin#2026";

	/** The SMTP server of the mail settings during the tests; it takes the senders' own credentials. */
	static final GreenMail MAIL = new GreenMail(ServerSetupTest.SMTP.dynamicPort())
			.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());

	/** The stand-in of Nominatim's /search that geocoding calls during the tests (stubs/java). */
	static NominatimStub geocoder;

	// Runs before the context starts. Both servers sit in static fields and start only once per
	// JVM, so every test context reuses them.
	@DynamicPropertySource
	static void mailServer(DynamicPropertyRegistry registry) throws IOException {
		if (!MAIL.isRunning()) {
			MAIL.start();
		}
		registry.add("spring.mail.host", () -> "127.0.0.1");
		registry.add("spring.mail.port", () -> MAIL.getSmtp().getPort());
		if (geocoder == null) {
			geocoder = NominatimStub.start();
		}
		registry.add("geocoding.search-url", geocoder::searchUrl);
	}

	/** The text of the n-th mail (1 the first) delivered to this address, waited for up to 10 seconds. */
	static String mailTo(String address, int n) throws Exception {
		List<String> texts = new ArrayList<>();
		// Polls up to 100 times at 100 ms, about 10 seconds. The list is rebuilt on each pass
		// because the server returns every mail received so far.
		for (int tries = 0; texts.size() < n && tries < 100; tries++) {
			Thread.sleep(100);
			texts.clear();
			for (MimeMessage mail : MAIL.getReceivedMessages()) {
				// Compares against the printed recipient list, so an address that is a substring
				// of another also matches.
				if (Arrays.toString(mail.getAllRecipients()).contains(address)) {
					texts.add(mail.getContent().toString());
				}
			}
		}
		assertThat(texts).as("mails to " + address).hasSizeGreaterThanOrEqualTo(n);
		// n counts from 1.
		return texts.get(n - 1);
	}

	@Autowired
	TestRestTemplate rest;
	@Autowired
	OTPRepository otpRepository;

	static String newMobileNumber() {
		// A random 10-digit number (6000000000 to 9999999998) per test, so OTP rows from different
		// tests rarely share a number.
		return String.valueOf(ThreadLocalRandom.current().nextLong(6_000_000_000L, 9_999_999_999L));
	}

	static HttpHeaders bearer(String token) {
		HttpHeaders headers = new HttpHeaders();
		headers.set("Authorization", "Bearer " + token);
		return headers;
	}

	<T> ResponseEntity<T> call(HttpMethod method, String url, Object body, HttpHeaders headers, Class<T> type) {
		return rest.exchange(url, method, new HttpEntity<>(body, headers), type);
	}

	String preLoginToken() {
		HttpHeaders headers = new HttpHeaders();
		headers.set("X-API-KEY", API_SECRET);
		ResponseEntity<Map> response = call(HttpMethod.POST, "/api/auth/GeneratePreLoginToken", null, headers, Map.class);
		// The token comes back in the APIKey response header, not in the body.
		return response.getHeaders().getFirst("APIKey");
	}

	void sendOtp(String mobileNumber) {
		HttpHeaders headers = new HttpHeaders();
		headers.set("APIKey", preLoginToken());
		ResponseEntity<Map> sent = call(HttpMethod.POST, "/api/auth/sendOTP", Map.of("mobileNumber", mobileNumber),
				headers, Map.class);
		assertThat(sent.getBody()).containsEntry("status", 1);
	}

	String storedOtp(String mobileNumber) {
		List<OTP> otps = otpRepository.findByMobileNumber(mobileNumber).orElseThrow();
		// The query orders by id, so the last element is the OTP sent most recently.
		return otps.get(otps.size() - 1).getOtp();
	}

	ResponseEntity<Map> validateOtp(String mobileNumber, String otp) {
		// Sent with no headers; validateOTP is called without a pre-login key.
		return call(HttpMethod.POST, "/api/auth/validateOTP", Map.of("mobileNumber", mobileNumber, "OTP", otp), null,
				Map.class);
	}

	/** Signs in the platform's first administrator, that data.sql ships; returns the bearer token. */
	String shippedAdminToken() {
		return call(HttpMethod.POST, "/api/platform-user/login", Map.of("email", ADMIN_EMAIL, "password", ADMIN_PASSWORD),
				null, List.class).getHeaders().getFirst("Authorization").substring(7);
	}

	/** Signs a new customer in through the OTP endpoints; returns the bearer token. */
	String customerToken(String mobileNumber) {
		sendOtp(mobileNumber);
		ResponseEntity<Map> validated = validateOtp(mobileNumber, storedOtp(mobileNumber));
		// substring(7) removes the 7-character "Bearer " prefix.
		return validated.getHeaders().getFirst("Authorization").substring(7);
	}
}
