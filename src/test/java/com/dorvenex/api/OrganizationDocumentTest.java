/*
 * Integration tests for an organization's documents: multipart uploads, listing all documents or
 * one type, replacement by delete and re-upload, and deletion with permission checks. Uploaded
 * bytes are checked on disk by turning the returned document URL into a file path, swapping the
 * URL prefix for the matching folder prefix. Helper methods build the multipart forms and use
 * PlatformUserTest.multipart for the headers. Each test uses its own admin moved onto the free
 * plan.
 */
package com.dorvenex.api;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.repo.UploadedFileRepository;

class OrganizationDocumentTest extends OrganizationTestBase {

	/**
	 * Replacing this prefix with FOLDER turns a returned document URL into the path of the written
	 * file.
	 */
	static final String URL = "https://dev-api.exampleco.example/images/document/";
	static final String FOLDER = "/var/www/dev-api.exampleco.example/images/document/";

	@Autowired
	UploadedFileRepository uploadedFileRepository;

	/**
	 * Each int is cast to a byte, so file("a", 1, 2) holds the bytes 1 and 2. The overridden
	 * getFilename gives the multipart part a file name, which the plain ByteArrayResource lacks.
	 */
	static ByteArrayResource file(String name, int... content) {
		byte[] bytes = new byte[content.length];
		for (int i = 0; i < content.length; i++) {
			bytes[i] = (byte) content[i];
		}
		return new ByteArrayResource(bytes) {
			@Override
			public String getFilename() {
				return name;
			}
		};
	}

	/**
	 * The document number is derived from the type, so "GST" is sent with "GST-123". Every file is
	 * added under the same repeated "files" key.
	 */
	Map<String, Object> upload(Integer id, String type, String token, ByteArrayResource... files) {
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
		form.add("documentType", type);
		form.add("documentNumber", type + "-123");
		for (ByteArrayResource file : files) {
			form.add("files", file);
		}
		return call(HttpMethod.PUT, "/api/organization/updateFiles/" + id, form, PlatformUserTest.multipart(token), Map.class)
				.getBody();
	}

	/**
	 * Lists one type through a POST multipart form, not through query parameters.
	 */
	List<Map<String, Object>> ofType(Integer id, String type, String token) {
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
		form.add("documentType", type);
		return call(HttpMethod.POST, "/api/organization/Files/" + id, form, PlatformUserTest.multipart(token), List.class)
				.getBody();
	}

	Map<String, Object> delete(Integer id, Object documentId, String token) {
		return call(HttpMethod.DELETE, "/api/organization/DeleteFile/" + id + "/" + documentId, null, bearer(token),
				Map.class).getBody();
	}

	@Test
	void adminUploadsListsReplacesAndDeletesItsOrganizationsDocuments() throws Exception {
		PlatformUser admin = onFreePlan(merchantAdmin());
		Organization organization = admin.getOrganization();
		Integer id = organization.getOrganizationKeyId();
		String token = portalToken(admin);
		assertThat(upload(id, "GST", token, file("gst certificate.pdf", 1, 2), file("gst annex.pdf", 3)))
				.containsEntry("Message", "File Uploaded");
		upload(id, "PAN", token, file("pan.pdf", 4));

		List<Map<String, Object>> all = call(HttpMethod.GET, "/api/organization/files/" + id, null, bearer(token), List.class)
				.getBody();
		assertThat(all).extracting(d -> d.get("documentName")).containsExactlyInAnyOrder("gst certificate.pdf",
				"gst annex.pdf", "pan.pdf");
		Map<String, Object> gst = all.stream().filter(d -> d.get("documentName").equals("gst certificate.pdf")).findFirst()
				.orElseThrow();
		assertThat(gst).containsEntry("documentType", "GST").containsEntry("documentNumber", "GST-123");
		String url = (String) gst.get("documentUrl");
		// The stored name is the organization name, an underscore, generated text, and the
		// original name with spaces replaced by underscores: "gst certificate.pdf" ends in
		// "_gst_certificate.pdf".
		assertThat(url).startsWith(URL + organization.getOrganizationName() + "_").endsWith("_gst_certificate.pdf");
		assertThat(Files.readAllBytes(new File(url.replace(URL, FOLDER)).toPath())).containsExactly(1, 2);
		assertThat(ofType(id, "GST", token)).extracting(d -> d.get("documentName"))
				.containsExactlyInAnyOrder("gst certificate.pdf", "gst annex.pdf");

		// a new PAN card replaces the old one: the old document is deleted, the new one uploaded
		Integer pan = (Integer) ofType(id, "PAN", token).get(0).get("id");
		assertThat(delete(id, pan, token)).containsEntry("Message", "Deleted Successfully");
		upload(id, "PAN", token, file("pan new.pdf", 5));
		assertThat(uploadedFileRepository.findById(pan)).isEmpty();
		assertThat(ofType(id, "PAN", token)).singleElement()
				.satisfies(d -> assertThat(d).containsEntry("documentName", "pan new.pdf"));
		// The organization details list three documents: the two GST files and the new PAN.
		assertThat((List<?>) call(HttpMethod.GET, "/api/organization/" + id, null, bearer(token), Map.class).getBody()
				.get("documents")).hasSize(3);
	}

	@Test
	void uploadedFileIsWrittenAndItsUrlAnswered() throws Exception {
		// This endpoint answers with the URL as plain text, under a different prefix from URL.
		String url = call(HttpMethod.POST, "/api/organization/upload-file",
				new LinkedMultiValueMap<>(Map.of("file", List.of(file("id card.png", 9, 8)))),
				PlatformUserTest.multipart(merchantAdminToken()), String.class).getBody();
		assertThat(url).startsWith("https://dev-api.app.example/images/document/").endsWith("_id_card.png");
		assertThat(Files.readAllBytes(new File(url.replace("https://dev-api.app.example/images/document/",
				"/var/www/dev-api.app.example/images/document/")).toPath())).containsExactly(9, 8);
	}

	@Test
	void onlyTheAdministratorOfTheOwningOrganizationDeletesADocument() {
		PlatformUser admin = onFreePlan(merchantAdmin());
		Organization organization = admin.getOrganization();
		Integer id = organization.getOrganizationKeyId();
		String token = portalToken(admin);
		upload(id, "GST", token, file("gst.pdf", 1));
		Integer document = (Integer) ofType(id, "GST", token).get(0).get("id");
		String denied = "Access denied: You are not authorized to perform this action. "
				+ "If you believe this is an error, please contact ExampleCo support team.";
		PlatformUser other = onFreePlan(merchantAdmin());
		// An admin of another organization and a cashier of the owning organization both get the
		// same access-denied message.
		assertThat(delete(id, document, portalToken(other))).containsEntry("message", denied);
		PlatformUser cashier = platformUser(organization, unique("cash-") + "@shop.example", role(organization, "Cashier"));
		assertThat(delete(id, document, portalToken(cashier))).containsEntry("message", denied);

		// another organization's administrator cannot reach this document through its own organization either
		assertThat(delete(other.getOrganization().getOrganizationKeyId(), document, portalToken(other)))
				.containsEntry("message", "Organization Document not found with id: " + document);
		assertThat(uploadedFileRepository.findById(document)).isPresent();
		// Integer.MAX_VALUE serves as an organization id that no test creates.
		assertThat(call(HttpMethod.GET, "/api/organization/files/" + Integer.MAX_VALUE, null, bearer(token), Map.class)
				.getBody()).containsEntry("message", "Organization not found with id: " + Integer.MAX_VALUE);
	}
}
