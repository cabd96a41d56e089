package com.dorvenex.api;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

import com.dorvenex.api.entity.OTP;
import com.dorvenex.api.repo.OTPRepository;

/** Starts the whole program on its own MariaDB database and calls it over HTTP as its users do. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = { "DB_NAME=${TEST_DB_NAME:dorvenex_test}",
		"api.secret=test-api-secret" })
abstract class ApiTestBase {

	static final String API_SECRET = "test-api-secret";

	@Autowired
	TestRestTemplate rest;
	@Autowired
	OTPRepository otpRepository;

	static String newMobileNumber() {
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
		return otps.get(otps.size() - 1).getOtp();
	}

	ResponseEntity<Map> validateOtp(String mobileNumber, String otp) {
		return call(HttpMethod.POST, "/api/auth/validateOTP", Map.of("mobileNumber", mobileNumber, "OTP", otp), null,
				Map.class);
	}

	/** Signs a new customer in through the OTP endpoints; returns the bearer token. */
	String customerToken(String mobileNumber) {
		sendOtp(mobileNumber);
		ResponseEntity<Map> validated = validateOtp(mobileNumber, storedOtp(mobileNumber));
		return validated.getHeaders().getFirst("Authorization").substring(7);
	}
}
