package com.dorvenex.api;

import java.util.List;
import java.util.Map;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpMethod;
import org.springframework.util.MultiValueMap;

import com.dorvenex.api.entity.PlatformRoleAccessLevel;
import com.dorvenex.api.entity.PlatformRoleFeatures;
import com.dorvenex.api.entity.PlatformUser;

/** Portal users whose role may use the catalogue features, and the calls the catalogue pages make. */
abstract class CatalogueTestBase extends PortalTestBase {

	/**
	 * The catalogue features that catalogueAdmin grants, by their exact names; a merchant feature
	 * with any other name gets no access row.
	 */
	static final List<String> FEATURES = List.of("Brands", "Category Manager", "Product Parameter", "Promotions");

	/** A merchant's administrator whose role reads the shipped catalogue features and, when {@code write}, changes them too. */
	PlatformUser catalogueAdmin(boolean write) {
		// A fresh merchant administrator; the grants below go to the first of its roles only.
		PlatformUser admin = merchantAdmin();
		for (PlatformRoleFeatures feature : featuresRepository.findByOrgType(MERCHANT)) {
			if (FEATURES.contains(feature.getFeatureName())) {
				// Both outer flags stay true, so even a read-only administrator keeps access,
				// while the three middle flags follow write.
				accessLevelRepository.save(new PlatformRoleAccessLevel(0, feature, admin.getRoles().get(0), true, write, write,
						write, true));
			}
		}
		return admin;
	}

	static ByteArrayResource file(String name, byte[] content) {
		// ByteArrayResource has no filename of its own, and without one the multipart writer does
		// not send the part as a file upload.
		return new ByteArrayResource(content) {
			@Override
			public String getFilename() {
				return name;
			}
		};
	}

	Map<String, Object> send(HttpMethod method, String url, MultiValueMap<String, Object> form, String token) {
		// The form goes as multipart under the token, and only the JSON body comes back.
		return call(method, url, form, PlatformUserTest.multipart(token), Map.class).getBody();
	}

	<T> T get(String url, String token, Class<T> type) {
		// Sends no body; the token goes as a bearer header.
		return call(HttpMethod.GET, url, null, bearer(token), type).getBody();
	}

	Map<String, Object> get(String url, String token) {
		return get(url, token, Map.class);
	}
}
