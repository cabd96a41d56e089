/*
 * Drives the catalogue endpoints over HTTP as a signed-in portal user and checks both the JSON
 * replies and the rows the calls leave in the database. Each test gets its own admin from
 * catalogueAdmin, where the flag decides whether that admin may write, and signs in with
 * portalToken. Brands and categories are posted as multipart forms built by form, product
 * parameters as JSON bodies. Deletes are checked to be soft: the row stays, and it drops out of
 * lists, dropdowns and lookups by id.
 */
package com.dorvenex.api;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import com.dorvenex.api.entity.MasterBrand;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.repo.BrandRepository;
import com.dorvenex.api.repo.CategoryManagerRepository;
import com.dorvenex.api.repo.MasterBrandRepository;
import com.dorvenex.api.repo.ProductParametersRepository;

/** The portal's catalogue: brands, categories, product parameters and master brands. */
class CatalogueTest extends CatalogueTestBase {

	@Autowired
	BrandRepository brandRepository;
	@Autowired
	CategoryManagerRepository categoryRepository;
	@Autowired
	ProductParametersRepository parametersRepository;
	@Autowired
	MasterBrandRepository masterBrandRepository;

	/**
	 * Reads its arguments as alternating key and value, so form("name", "Acme", "description",
	 * "Tools") gives name=[Acme] and description=[Tools]; an odd count fails on the missing last
	 * value, and a non-String key fails its cast.
	 */
	static MultiValueMap<String, Object> form(Object... pairs) {
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			form.add((String) pairs[i], pairs[i + 1]);
		}
		return form;
	}

	/**
	 * Casts a JSON array of objects to maps and takes each "name" in order, which is what lets
	 * containsExactly check the order of a listing.
	 */
	static List<Object> names(Object list) {
		return ((List<Map<String, Object>>) list).stream().map(m -> m.get("name")).toList();
	}

	@Test
	void brandsOfTheOrganization() throws Exception {
		PlatformUser admin = catalogueAdmin(true);
		String token = portalToken(admin);
		String name = unique("Acme");
		Map<String, Object> brand = send(HttpMethod.POST, "/api/brands",
				form("name", name, "description", "Tools", "image", file("acme logo.png", "logo".getBytes())), token);
		assertThat(brand).containsEntry("name", name).containsEntry("status", "Active")
				.containsEntry("organizationKeyId", admin.getOrganization().getOrganizationKeyId());
		Integer id = (Integer) brand.get("brandId");
		String imagePath = brandRepository.findById(id).orElseThrow().getImageURL();
		// The upload "acme logo.png" is stored under a name ending in "_acme_logo.png": the space
		// becomes an underscore and a prefix comes before it.
		assertThat(imagePath).startsWith("/var/www/media.brandhub.example/images/").endsWith("_acme_logo.png");
		assertThat(Files.readAllBytes(new File(imagePath).toPath())).isEqualTo("logo".getBytes());
		// The database keeps the local file path, while the reply turns it into a public URL built
		// from that file's name.
		assertThat(brand).containsEntry("imageURL", "https://media.brandhub.example/images/" + new File(imagePath).getName());
		assertThat(brandRepository.findById(id).orElseThrow().getCreatedBy()).isEqualTo(admin.getPUserKeyId().intValue());

		String other = unique("Zenith");
		send(HttpMethod.POST, "/api/brands", form("name", other), token);
		// A second brand exists so that both creating and renaming into a taken name can be
		// refused.
		assertThat(send(HttpMethod.POST, "/api/brands", form("name", other), token))
				.containsEntry("message", "Brand already exists with name: " + other);
		assertThat(send(HttpMethod.PUT, "/api/brands/" + id, form("name", other), token))
				.containsEntry("message", "Brand already exists with name: " + other);
		// The update sends no image, and the reply keeps the first imageURL.
		Map<String, Object> updated = send(HttpMethod.PUT, "/api/brands/" + id, form("name", name + "2", "description", "Hand tools"), token);
		assertThat(updated).containsEntry("name", name + "2").containsEntry("description", "Hand tools")
				.containsEntry("imageURL", brand.get("imageURL"));
		assertThat(get("/api/brands/" + id, token)).containsEntry("name", name + "2");

		assertThat(call(HttpMethod.PATCH, "/api/brands/" + id + "/status?status=inactive", null, bearer(token), String.class)
				.getBody()).isEqualTo("Status updated successfully");
		assertThat(names(get("/api/brands?status=inactive", token).get("data"))).containsExactly(name + "2");
		// The brand is inactive at this point, yet the unfiltered listing still counts it; the
		// expected order relies on the Acme-based name sorting before the Zenith-based one.
		Map<String, Object> page = get("/api/brands?sortField=name&sortOrder=asc", token);
		assertThat(page).containsEntry("totalElements", 2);
		assertThat(names(page.get("data"))).containsExactly(name + "2", other);
		assertThat(names(get("/api/brands/dropdown", token, List.class))).containsExactlyInAnyOrder(name + "2", other);

		call(HttpMethod.DELETE, "/api/brands/" + id, null, bearer(token), String.class);
		// Deleting sets status -1 instead of removing the row, and the brand then leaves the
		// listing and the dropdown.
		assertThat(brandRepository.findById(id).orElseThrow().getStatus()).isEqualTo((short) -1);
		assertThat(names(get("/api/brands", token).get("data"))).containsExactly(other);
		assertThat(names(get("/api/brands/dropdown", token, List.class))).containsExactly(other);
		assertThat(get("/api/brands/" + id, portalToken(catalogueAdmin(true))))
				.containsEntry("message", "Brand not found with id " + id);
	}

	@Test
	void categoriesWithTheirParents() {
		PlatformUser admin = catalogueAdmin(true);
		String token = portalToken(admin);
		String food = unique("Food");
		Map<String, Object> parent = send(HttpMethod.POST, "/api/category-manager",
				form("name", food, "label", "Department", "image", file("food.png", "food".getBytes())), token);
		assertThat((String) parent.get("imageURL")).startsWith("https://dev-api.example/images/").endsWith("_food.png");
		Integer parentId = (Integer) parent.get("categoryManagerId");
		String dairy = unique("Dairy");
		Map<String, Object> child = send(HttpMethod.POST, "/api/category-manager",
				form("name", dairy, "label", "Type", "parentCategoryId", parentId), token);
		Integer childId = (Integer) child.get("categoryManagerId");
		assertThat(child).containsEntry("parentCategoryId", parentId).containsEntry("parentCategoryName", food)
				.containsEntry("organizationName", admin.getOrganization().getOrganizationName());
		assertThat(send(HttpMethod.POST, "/api/category-manager", form("name", dairy), token))
				.containsEntry("message", "Category already exists with name: " + dairy);
		// An id with no category behind it is refused before anything is created.
		assertThat(send(HttpMethod.POST, "/api/category-manager", form("name", unique("X"), "parentCategoryId", 987654321), token))
				.containsEntry("message", "Parent Category not found");

		// With a name, the dropdown gives that parent's children; without one it gives the
		// top-level categories, so the parent shows and the child does not.
		assertThat(names(get("/api/category-manager/product/dropdown?name=" + food, token, List.class))).containsExactly(dairy);
		assertThat(names(get("/api/category-manager/product/dropdown", token, List.class))).contains(food).doesNotContain(dairy);

		Map<String, Object> updated = send(HttpMethod.PUT, "/api/category-manager/" + childId, form("name", dairy + "2", "label", "Kind"), token);
		// The form leaves out parentCategoryId, and the update clears the parent to null, so the
		// child becomes top-level.
		assertThat(updated).containsEntry("name", dairy + "2").containsEntry("label", "Kind").containsEntry("parentCategoryId", null);
		assertThat(send(HttpMethod.PUT, "/api/category-manager/" + childId, form("name", food), token))
				.containsEntry("message", "Category already exists with name: " + food);
		assertThat(get("/api/category-manager/" + childId, token)).containsEntry("name", dairy + "2");

		call(HttpMethod.PATCH, "/api/category-manager/" + childId + "/status?action=Disable", null, bearer(token), String.class);
		assertThat(categoryRepository.findById(childId).orElseThrow().getStatus()).isEqualTo((short) 0);
		// An unknown action comes back as a JSON message, hence the Map body type here.
		assertThat(call(HttpMethod.PATCH, "/api/category-manager/" + childId + "/status?action=Pause", null, bearer(token), Map.class)
				.getBody()).containsEntry("message", "Invalid action: Pause");
		assertThat(names(get("/api/category-manager?status=inactive", token).get("data"))).containsExactly(dairy + "2");
		// The child is top-level since the update above, so only its disabled status keeps it out
		// of this dropdown.
		assertThat(names(get("/api/category-manager/dropdown", token, List.class))).containsExactly(food);

		call(HttpMethod.DELETE, "/api/category-manager/" + parentId, null, bearer(token), String.class);
		assertThat(categoryRepository.findById(parentId).orElseThrow().getDeletedBy()).isEqualTo(admin.getPUserKeyId().intValue());
		// The parent's deletion records who deleted it, and only the child is still counted.
		assertThat(get("/api/category-manager", token)).containsEntry("totalElements", 1);
	}

	@Test
	void productParametersOfCategories() {
		PlatformUser admin = catalogueAdmin(true);
		String token = portalToken(admin);
		Integer dairy = (Integer) send(HttpMethod.POST, "/api/category-manager", form("name", unique("Dairy")), token)
				.get("categoryManagerId");
		// Parameters go as JSON, and categoryId links the parameter to a list of categories.
		Map<String, Object> fat = call(HttpMethod.POST, "/api/product-parameters",
				Map.of("name", "Fat", "value", "3%", "categoryId", List.of(dairy)), bearer(token), Map.class).getBody();
		assertThat(fat).containsEntry("name", "Fat").containsEntry("value", "3%").containsEntry("status", "Active")
				.containsEntry("categoryId", List.of(dairy));
		Integer fatId = (Integer) fat.get("parameterId");
		Integer sizeId = (Integer) call(HttpMethod.POST, "/api/product-parameters", Map.of("name", "Size", "value", "1l"),
				bearer(token), Map.class).getBody().get("parameterId");
		// A repeated name is refused even without a value.
		assertThat(call(HttpMethod.POST, "/api/product-parameters", Map.of("name", "Fat"), bearer(token), Map.class).getBody())
				.containsEntry("message", "Product Parameter already exists with name: Fat");

		// The first element of the reply splits parameters into those linked to the category
		// ("categories") and all others ("others").
		List<Map<String, Object>> dropdown = get("/api/product-parameters/dropdown?categoryId=" + dairy, token, List.class);
		assertThat(names(dropdown.get(0).get("categories"))).containsExactly("Fat");
		assertThat(names(dropdown.get(0).get("others"))).containsExactly("Size");

		Map<String, Object> updated = call(HttpMethod.PUT, "/api/product-parameters/" + fatId,
				Map.of("name", "Fat content", "value", "5%"), bearer(token), Map.class).getBody();
		// Unlike a category's parent, the category link survives an update that leaves categoryId
		// out.
		assertThat(updated).containsEntry("value", "5%").containsEntry("categoryId", List.of(dairy));
		assertThat(call(HttpMethod.PUT, "/api/product-parameters/" + fatId, Map.of("name", "Size"), bearer(token), Map.class)
				.getBody()).containsEntry("message", "Product Parameter already exists with name: Size");
		assertThat(get("/api/product-parameters/" + fatId, token)).containsEntry("name", "Fat content");

		call(HttpMethod.PATCH, "/api/product-parameters/" + sizeId + "/status?action=Disable", null, bearer(token), String.class);
		assertThat(get("/api/product-parameters/" + sizeId, token)).containsEntry("status", "InActive");
		assertThat(names(get("/api/product-parameters?status=active", token).get("data"))).containsExactly("Fat content");
		dropdown = get("/api/product-parameters/dropdown?categoryId=" + dairy, token, List.class);
		// Once disabled, Size reads as "InActive" and leaves "others".
		assertThat(names(dropdown.get(0).get("others"))).isEmpty();

		call(HttpMethod.DELETE, "/api/product-parameters/" + fatId, null, bearer(token), String.class);
		// This repository is keyed by Long, hence the conversion of the id.
		assertThat(parametersRepository.findById(fatId.longValue()).orElseThrow().getStatus()).isEqualTo((short) -1);
		assertThat(names(get("/api/product-parameters", token).get("data"))).containsExactly("Size");
		assertThat(get("/api/product-parameters/" + fatId, portalToken(catalogueAdmin(true))))
				.containsEntry("message", "Product Parameter not found with id " + fatId);
	}

	@Test
	void masterBrandsFoundByNameOrDescription() {
		String name = unique("Master");
		// The master brand is saved straight to the repository rather than through the API, and it
		// is read by an admin without write access.
		MasterBrand master = masterBrandRepository.save(new MasterBrand(null, name, "Platform wide", "/var/www/brands/m.png", (short) 1));
		Map<String, Object> page = get("/api/master-brands?search=" + name, portalToken(catalogueAdmin(false)));
		assertThat(page).containsEntry("totalElements", 1);
		assertThat((List<Map<String, Object>>) page.get("data")).singleElement().satisfies(m -> assertThat(m)
				.containsEntry("masterBrandId", master.getMasterBrandId()).containsEntry("status", "Active")
				.containsEntry("imageURL", "https://dev-api.storefront.example/images/m.png"));
	}

	@Test
	void aRoleWithoutWriteAccessOnlyReads() {
		PlatformUser reader = catalogueAdmin(false);
		String token = portalToken(reader);
		// Each create is refused with a message in the body rather than an error status.
		assertThat(send(HttpMethod.POST, "/api/brands", form("name", "Acme"), token))
				.containsEntry("message", "You do not have write access to create a brand.");
		assertThat(send(HttpMethod.POST, "/api/category-manager", form("name", "Food"), token))
				.containsEntry("message", "You do not have write access to create a category manager.");
		assertThat(call(HttpMethod.POST, "/api/product-parameters", Map.of("name", "Fat"), bearer(token), Map.class).getBody())
				.containsEntry("message", "You do not have write access to create a product parameter.");
		assertThat(send(HttpMethod.POST, "/api/promotions", form("organizationKeyId",
				reader.getOrganization().getOrganizationKeyId()), token))
				.containsEntry("message", "You do not have write access to create a promotion.");
		assertThat(call(HttpMethod.DELETE, "/api/brands/1", null, bearer(token), Map.class).getBody())
				.containsEntry("message", "You do not have delete access to delete a brand.");
		// Reading still works for this user, and it finds no brands.
		assertThat(get("/api/brands", token)).containsEntry("totalElements", 0);
	}
}
