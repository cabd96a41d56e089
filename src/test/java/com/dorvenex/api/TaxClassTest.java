/*
 * Drives every tax-class request through send, which prefixes "/api/tax-classes" and decodes any
 * body as Object. Each assertion casts the body to the Map or List it expects. Both tests sign in
 * as a merchant administrator and create classes with unique names and random HSN codes. This
 * keeps drop-down searches from matching classes left by other runs.
 */
package com.dorvenex.api;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/** Tax classes in the portal: create, update, get, delete and the drop-down searched by product name and HSN code. */
class TaxClassTest extends PortalTestBase {

	/**
	 * Decoding as Object lets one helper return maps, lists and error bodies alike.
	 */
	ResponseEntity<Object> send(HttpMethod method, String url, Object body, String token) {
		return call(method, "/api/tax-classes" + url, body, bearer(token), Object.class);
	}

	static Map<String, Object> taxClass(String name, String hsnCode, double rate) {
		return Map.of("className", name, "classType", "GST", "hsnCode", hsnCode, "taxRate", rate);
	}

	static String hsnCode() {
		// nextLong's upper bound is exclusive, so the code is an 8-digit number from 10,000,000 to
		// 99,999,998.
		return String.valueOf(ThreadLocalRandom.current().nextLong(10_000_000L, 99_999_999L));
	}

	@Test
	void taxClassCreatedReadUpdatedFoundInTheDropDownAndDeleted() {
		String token = portalToken(merchantAdmin()), name = unique("Basmati Rice "), hsnCode = hsnCode();
		// Creating returns 201 Created with the new taxClassId.
		ResponseEntity<Object> created = send(HttpMethod.POST, "", taxClass(name, hsnCode, 5.0), token);
		assertThat(created.getStatusCode()).isEqualTo(HttpStatus.CREATED);
		Object id = ((Map<String, Object>) created.getBody()).get("taxClassId");
		assertThat(send(HttpMethod.GET, "/" + id, null, token).getBody()).isEqualTo(
				Map.of("taxClassId", id, "className", name, "classType", "GST", "hsnCode", hsnCode, "taxRate", 5.0));

		assertThat(send(HttpMethod.PUT, "/" + id, taxClass(name, hsnCode, 12.0), token).getBody())
				.isEqualTo(Map.of("taxClassId", id, "className", name, "classType", "GST", "hsnCode", hsnCode, "taxRate", 12.0));
		// A lower-cased name and only the first 6 digits of the HSN code still find just this
		// class.
		assertThat((List<Map<String, Object>>) send(HttpMethod.GET, "/tax-dropdown?productName=" + name.toLowerCase()
				+ "&hsnCode=" + hsnCode.substring(0, 6), null, token).getBody()).singleElement()
				.satisfies(row -> assertThat(row).containsEntry("taxClassId", id).containsEntry("taxRate", 12.0));

		// Delete returns 204 No Content; afterwards, a GET for the id returns a status-0 not-found
		// body.
		assertThat(send(HttpMethod.DELETE, "/" + id, null, token).getStatusCode()).isEqualTo(HttpStatus.NO_CONTENT);
		assertThat(send(HttpMethod.GET, "/" + id, null, token).getBody())
				.isEqualTo(Map.of("status", 0, "message", "Tax class not found"));
	}

	@Test
	void dropDownFiltersByEachGivenSearchAndUnknownClassesAreRefused() {
		String token = portalToken(merchantAdmin()), name = unique("Sugar "), hsnCode = hsnCode();
		Object sugar = ((Map<String, Object>) send(HttpMethod.POST, "", taxClass(name, hsnCode, 5.0), token).getBody()).get("taxClassId");
		// This name begins with the first class's name but has a different HSN code and a 0.0
		// rate. A name search therefore returns both classes, and an HSN search returns only the
		// first.
		Object jaggery = ((Map<String, Object>) send(HttpMethod.POST, "", taxClass(name + " jaggery", hsnCode(), 0.0), token)
				.getBody()).get("taxClassId");

		assertThat((List<Map<String, Object>>) send(HttpMethod.GET, "/tax-dropdown?productName=" + name, null, token).getBody())
				.extracting("taxClassId").containsExactlyInAnyOrder(sugar, jaggery);
		assertThat((List<Map<String, Object>>) send(HttpMethod.GET, "/tax-dropdown?hsnCode=" + hsnCode, null, token).getBody())
				.extracting("taxClassId").containsExactly(sugar);
		assertThat((List<Map<String, Object>>) send(HttpMethod.GET, "/tax-dropdown", null, token).getBody())
				.extracting("taxClassId").contains(sugar, jaggery);

		Map<String, Object> notFound = Map.of("status", 0, "message", "Tax class not found");
		// Integer.MAX_VALUE serves as an id no class has; PUT and DELETE return the same not-found
		// body.
		assertThat(send(HttpMethod.PUT, "/" + Integer.MAX_VALUE, taxClass(name, hsnCode, 5.0), token).getBody()).isEqualTo(notFound);
		assertThat(send(HttpMethod.DELETE, "/" + Integer.MAX_VALUE, null, token).getBody()).isEqualTo(notFound);
	}
}
