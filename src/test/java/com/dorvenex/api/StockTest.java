/*
 * Drives the stock-inventory and stock-order endpoints as a merchant admin, after seeding stores,
 * products, product-store links and attributes through repositories. Stock rows and order items
 * are posted as plain maps built by stock() and item(). onHand adds up every inventory row of a
 * product in a store, so each stock order is checked by how it moves that total. Writes answer
 * with message text on success and with a JSON body of status 0 and a message when refused, which
 * is why write replies are read as String. Each test makes its own organization and unique names,
 * so its counts are its own.
 */
package com.dorvenex.api;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

import com.dorvenex.api.entity.AttributeValue;
import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.OrganizationStore;
import com.dorvenex.api.entity.OrganizationStoreEntity;
import com.dorvenex.api.entity.OrganizationStoreEntityId;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.entity.ProductAttribute;
import com.dorvenex.api.entity.Products;
import com.dorvenex.api.repo.OrganizationStoreEntityRepository;
import com.dorvenex.api.repo.OrganizationStoreRepository;
import com.dorvenex.api.repo.ProductAttributeRepository;
import com.dorvenex.api.repo.ProductsRepository;

/** Stock inventory of products in stores and the stock orders that fill it, as the portal reads and writes them. */
class StockTest extends PortalTestBase {

	@Autowired
	OrganizationStoreRepository storeRepository;
	@Autowired
	ProductsRepository productsRepository;
	@Autowired
	OrganizationStoreEntityRepository storeEntityRepository;
	@Autowired
	ProductAttributeRepository attributeRepository;

	/**
	 * The image is saved as a server file path; reading stock is expected to turn it into a public
	 * asset URL ending in the store's unique name and ".png".
	 */
	OrganizationStore store(Organization organization) {
		OrganizationStore store = new OrganizationStore();
		store.setOrganization(organization);
		store.setStoreUniqueName(unique("store-"));
		store.setStoreDisplayName("Corner store");
		store.setImageURL("/var/www/images/store/" + store.getStoreUniqueName() + ".png");
		store.setStatus((short) 1);
		return storeRepository.save(store);
	}

	/** An active product of the organization, sold in the stores (an entry of status -1 is a store it left). */
	Products product(Organization organization, Map<OrganizationStore, Short> stores) {
		Products product = new Products();
		product.setOrganization(organization);
		product.setProductName(unique("Rice "));
		product.setBarCode(unique("bar-"));
		product.setStatus((short) 1);
		product.setSellingPrice(new BigDecimal("60.00"));
		// Saved first because each store link's composite key needs the generated product id.
		Products saved = productsRepository.save(product);
		stores.forEach((store, status) -> {
			OrganizationStoreEntity entity = new OrganizationStoreEntity();
			// The link's key pairs the store key with the product id; a status of -1 marks a store
			// the product left.
			entity.setOrganizationStoreEntityId(new OrganizationStoreEntityId(store.getStoreKeyId(), saved.getProductId()));
			entity.setStore(store);
			entity.setProducts(saved);
			entity.setStatus(status);
			storeEntityRepository.save(entity);
		});
		return saved;
	}

	ProductAttribute attribute(Products product) {
		ProductAttribute attribute = new ProductAttribute();
		attribute.setProduct(product);
		attribute.setSku(unique("sku-"));
		attribute.setPrice(new BigDecimal("65.00"));
		// The attribute list is mutable, and each call's SKU is unique, so several attributes
		// never clash.
		attribute.setAttribute(new ArrayList<>(List.of(new AttributeValue("Weight", "5 kg"))));
		return attributeRepository.save(attribute);
	}

	/**
	 * A HashMap rather than Map.of, so callers can add fields such as notify or attributeId, or
	 * overwrite ids.
	 */
	static Map<String, Object> stock(Products product, OrganizationStore store, int quantity) {
		Map<String, Object> row = new HashMap<>();
		row.put("productId", product.getProductId());
		row.put("storeKeyId", store.getStoreKeyId());
		row.put("quantityOnHand", quantity);
		return row;
	}

	Object send(HttpMethod method, String url, Object body, String token) {
		// The body is decoded into generic maps and lists, with small numbers as Integer.
		return call(method, url, body, bearer(token), Object.class).getBody();
	}

	/** The answer of the stock form: a message, or the error as JSON text. */
	String addStock(List<Map<String, Object>> rows, String token) {
		return call(HttpMethod.POST, "/api/stock-inventory", rows, bearer(token), String.class).getBody();
	}

	List<Map<String, Object>> list(String url, String token) {
		// A refused request returns a map, and the cast then fails with ClassCastException.
		return (List<Map<String, Object>>) send(HttpMethod.GET, url, null, token);
	}

	@Test
	void stockOfAProductInItsStoresAttributesAndUsersToNotify() {
		PlatformUser admin = merchantAdmin();
		Organization organization = admin.getOrganization();
		PlatformUser buyer = platformUser(organization, unique("buyer-") + "@shop.example");
		// A deleted user of the same organization, expected to be left out of the platform-users
		// list.
		PlatformUser gone = platformUser(organization, unique("gone-") + "@shop.example");
		gone.setDeleted(true);
		platformUserRepository.save(gone);
		OrganizationStore shelf = store(organization), warehouse = store(organization), closed = store(organization);
		// The closed store is linked with status -1, so the organization-stores list is expected
		// to leave it out.
		Products rice = product(organization, Map.of(shelf, (short) 1, warehouse, (short) 1, closed, (short) -1));
		ProductAttribute fiveKilo = attribute(rice);
		String token = portalToken(admin);

		Map<String, Object> onShelf = stock(rice, shelf, 40);
		// Notification settings name the buyer, whose email then appears on the shelf row when
		// stock is read.
		onShelf.putAll(Map.of("notify", true, "notifyStockQty", 5, "puserKeyId", buyer.getPUserKeyId()));
		Map<String, Object> inWarehouse = stock(rice, warehouse, 7);
		inWarehouse.putAll(Map.of("attributeId", fiveKilo.getAttributeId(), "sku", true));
		// The exact reply is expected, including its leading space.
		assertThat(addStock(List.of(onShelf, inWarehouse), token)).isEqualTo(" stock items added successfully.");

		List<Map<String, Object>> stock = list("/api/stock-inventory/" + rice.getProductId(), token);
		// Extraction is by property name; the attribute id is compared as int because it decodes
		// as Integer.
		assertThat(stock).extracting("storeKeyId", "quantityOnHand", "email", "attributeId").containsExactlyInAnyOrder(
				tuple(shelf.getStoreKeyId(), 40, buyer.getEmail(), null),
				tuple(warehouse.getStoreKeyId(), 7, null, fiveKilo.getAttributeId().intValue()));
		// The shelf row is the only one carrying an email.
		Map<String, Object> shelfRow = stock.stream().filter(r -> r.get("email") != null).findFirst().orElseThrow();
		// The buyer has no profile image, so the default image URL is expected.
		assertThat(shelfRow).containsEntry("notify", true).containsEntry("notifyStockQty", 5)
				.containsEntry("productName", rice.getProductName())
				.containsEntry("storeImageURL", "https://assets.example/images/" + shelf.getStoreUniqueName() + ".png")
				.containsEntry("userImageURL", "https://assets.example/images/profile/default.png");

		// Only the warehouse row has the attribute, and it comes back nested with its SKU.
		List<Map<String, Object>> inStore = list("/api/stock-inventory/" + rice.getProductId() + "/store/" + warehouse.getStoreKeyId(), token);
		assertThat(inStore).singleElement().satisfies(row -> assertThat((Map<String, Object>) row.get("productAttribute"))
				.containsEntry("sku", fiveKilo.getSku()));
		assertThat(list("/api/stock-inventory/products/" + rice.getProductId() + "/attributes", token))
				.extracting("sku").containsExactly(fiveKilo.getSku());
		assertThat(list("/api/stock-inventory/product/" + rice.getProductId(), token))
				.extracting("productKeyId", "productName", "barCode")
				.containsExactly(tuple(rice.getProductId().intValue(), rice.getProductName(), rice.getBarCode()));
		assertThat(list("/api/stock-inventory/organization-stores/" + rice.getProductId(), token)).extracting("storeKeyId")
				.containsExactlyInAnyOrder(shelf.getStoreKeyId(), warehouse.getStoreKeyId());
		// Only the admin and the buyer are listed; the deleted user is not.
		assertThat(list("/api/stock-inventory/platform-users", token)).extracting("pUserKeyId").containsExactlyInAnyOrder(
				admin.getPUserKeyId().intValue(), buyer.getPUserKeyId().intValue());
	}

	@Test
	void stockRowsAreUpdatedByTheirIdOrAttributeAndUnknownProductsOrStoresRefused() {
		PlatformUser admin = merchantAdmin();
		OrganizationStore store = store(admin.getOrganization());
		Products rice = product(admin.getOrganization(), Map.of(store, (short) 1));
		ProductAttribute fiveKilo = attribute(rice);
		String token = portalToken(admin);
		// Two rows for one product in one store: a plain one and one tied to the attribute.
		Map<String, Object> plain = stock(rice, store, 10), variant = stock(rice, store, 3);
		variant.put("attributeId", fiveKilo.getAttributeId());
		addStock(List.of(plain, variant), token);
		String url = "/api/stock-inventory/" + rice.getProductId();
		// The plain row's inventoryId is read back so the next post updates that row.
		Object plainId = list(url, token).stream().filter(r -> r.get("attributeId") == null).findFirst().orElseThrow()
				.get("inventoryId");

		plain.putAll(Map.of("inventoryId", plainId, "quantityOnHand", 25));
		// No row has this inventoryId, yet the variant row is expected to be updated to 9 by its
		// attribute, with no third row added.
		variant.putAll(Map.of("inventoryId", Long.MAX_VALUE, "quantityOnHand", 9));
		addStock(List.of(plain, variant), token);
		assertThat(list(url, token)).extracting("attributeId", "quantityOnHand").containsExactlyInAnyOrder(
				tuple(null, 25), tuple(fiveKilo.getAttributeId().intValue(), 9));

		Map<String, Object> noProduct = stock(rice, store, 1), noStore = stock(rice, store, 1);
		noProduct.put("productId", Long.MAX_VALUE);
		noStore.put("storeKeyId", Integer.MAX_VALUE);
		// The product refusal comes back as this exact JSON text.
		assertThat(addStock(List.of(noProduct), token)).isEqualTo("{\"status\":0,\"message\":\"Product not found\"}");
		assertThat(addStock(List.of(noStore), token)).contains("organization Store not found");
		assertThat(send(HttpMethod.GET, url + "/store/" + Integer.MAX_VALUE, null, token))
				.isEqualTo(Map.of("status", 0, "message", "Organization store not found with id " + Integer.MAX_VALUE));
		// Neither refusal added a row; the two rows stay.
		assertThat(list(url, token)).hasSize(2);
	}

	static Map<String, Object> item(Products product, ProductAttribute attribute, int quantity, String unitPrice) {
		// Copied into a HashMap so attributeId can be added when an attribute is given.
		Map<String, Object> item = new HashMap<>(Map.of("productId", product.getProductId(), "quantityOrdered", quantity,
				"unitPrice", unitPrice));
		if (attribute != null) {
			item.put("attributeId", attribute.getAttributeId());
		}
		return item;
	}

	static Map<String, Object> order(OrganizationStore store, String orderNo, String location, List<Map<String, Object>> items) {
		// Fixed dates, status "1" as a string, and the items under stockOrderItemDTOS.
		return Map.of("orderNo", orderNo, "orderDate", "2026-12-01", "expectedDeliveryDate", "2026-12-05", "status", "1",
				"paymentMode", "Cash", "deliveryLocation", location, "organizationKeyId",
				store.getOrganization().getOrganizationKeyId(), "storeKeyId", store.getStoreKeyId(), "stockOrderItemDTOS", items);
	}

	String sendOrder(HttpMethod method, String url, Object body, String token) {
		return call(method, "/api/stock-order" + url, body, bearer(token), String.class).getBody();
	}

	Map<String, Object> orders(String query, String token) {
		// The page map carries data, totalElements, totalPages and pageNumber.
		return (Map<String, Object>) send(HttpMethod.GET, "/api/stock-order?" + query, null, token);
	}

	/** The stock on hand of the product (all its rows) in the store. */
	int onHand(Products product, OrganizationStore store, String token) {
		// An empty list sums to 0, so a product with no stock in the store reads as zero.
		return list("/api/stock-inventory/" + product.getProductId() + "/store/" + store.getStoreKeyId(), token).stream()
				.mapToInt(row -> (Integer) row.get("quantityOnHand")).sum();
	}

	@Test
	void stockOrderCreatedUpdatedListedAndDeletedMovesTheStock() {
		PlatformUser admin = merchantAdmin();
		OrganizationStore store = store(admin.getOrganization());
		Products rice = product(admin.getOrganization(), Map.of(store, (short) 1));
		Products oil = product(admin.getOrganization(), Map.of(store, (short) 1));
		Products salt = product(admin.getOrganization(), Map.of(store, (short) 1));
		ProductAttribute fiveKilo = attribute(rice);
		String token = portalToken(admin), orderNo = unique("SO-");

		assertThat(sendOrder(HttpMethod.POST, "", order(store, orderNo, "Back door",
				List.of(item(rice, fiveKilo, 10, "65.00"), item(oil, null, 4, "120.50"))), token))
				.isEqualTo("Stock order " + orderNo + " created successfully.");
		Map<String, Object> page = orders("search=" + orderNo + "&organizationKeyId=" + store.getOrganization().getOrganizationKeyId(), token);
		assertThat(page).containsEntry("totalElements", 1);
		Map<String, Object> listed = ((List<Map<String, Object>>) page.get("data")).get(0);
		// totalAmount = 10 × 65.00 + 4 × 120.50 = 650 + 482 = 1132.
		assertThat(listed).containsEntry("totalAmount", 1132.0).containsEntry("status", "1").containsEntry("paymentMode", "Cash")
				.containsEntry("storeUniqueName", store.getStoreUniqueName())
				.containsEntry("organizationName", store.getOrganization().getOrganizationName());
		Object orderId = listed.get("orderId");
		List<Map<String, Object>> items = list("/api/stock-order/items/" + orderId, token);
		assertThat(items).extracting("productId", "sku", "quantityOrdered", "subtotal").containsExactlyInAnyOrder(
				tuple(rice.getProductId().intValue(), fiveKilo.getSku(), 10, 650.0), tuple(oil.getProductId().intValue(), null, 4, 482.0));
		assertThat(onHand(rice, store, token)).isEqualTo(10);
		assertThat(onHand(oil, store, token)).isEqualTo(4);
		// A second order adds 3 to the same rice row: 10 + 3 = 13.
		sendOrder(HttpMethod.POST, "", order(store, unique("SO-"), "Back door", List.of(item(rice, fiveKilo, 3, "65.00"))), token);
		assertThat(onHand(rice, store, token)).isEqualTo(13);

		Map<String, Object> fewerRice = item(rice, fiveKilo, 6, "65.00");
		// Carrying the rice item's orderItemId makes the update change that item from 10 to 6,
		// rather than add a new item.
		fewerRice.put("orderItemId", items.stream().filter(i -> i.get("sku") != null).findFirst().orElseThrow().get("orderItemId"));
		assertThat(sendOrder(HttpMethod.PUT, "/" + orderId, order(store, orderNo, "Front door",
				List.of(fewerRice, item(salt, null, 2, "20.00"))), token)).isEqualTo("Stock order " + orderNo + " updated successfully.");
		// Rice drops by 4 to 9 and salt gains 2. Oil is absent from the update body, yet its item
		// and stock stay, so three items remain.
		assertThat(List.of(onHand(rice, store, token), onHand(oil, store, token), onHand(salt, store, token))).containsExactly(9, 4, 2);
		assertThat(list("/api/stock-order/items/" + orderId, token)).hasSize(3);

		Object oilItemId = items.stream().filter(i -> i.get("sku") == null).findFirst().orElseThrow().get("orderItemId");
		assertThat(sendOrder(HttpMethod.DELETE, "/delete-item/" + oilItemId, null, token)).isEqualTo("Stock order item deleted successfully.");
		// Deleting the oil item removes its 4 from stock.
		assertThat(onHand(oil, store, token)).isZero();
		// The search finds the order by its new delivery location; the total is now 6 × 65.00 + 2
		// × 20.00 = 430.
		assertThat(((List<Map<String, Object>>) orders("search=Front door", token).get("data"))).singleElement()
				.satisfies(o -> assertThat(o).containsEntry("totalAmount", 430.0).containsEntry("orderId", orderId));

		assertThat(sendOrder(HttpMethod.DELETE, "/" + orderId, null, token)).isEqualTo("Stock order " + orderNo + " deleted successfully.");
		// Deleting the order takes back its remaining items: rice 9 − 6 = 3, salt 2 − 2 = 0.
		assertThat(List.of(onHand(rice, store, token), onHand(salt, store, token))).containsExactly(3, 0);
		assertThat(orders("search=" + orderNo, token)).containsEntry("totalElements", 0);
		assertThat(send(HttpMethod.GET, "/api/stock-order/items/" + orderId, null, token))
				.isEqualTo(Map.of("status", 0, "message", "Stock order not found"));
	}

	@Test
	void stockOrdersListedForTheUsersOrganizationByPageStoreAndSearch() {
		PlatformUser admin = merchantAdmin(), otherAdmin = merchantAdmin();
		OrganizationStore shelf = store(admin.getOrganization()), warehouse = store(admin.getOrganization());
		OrganizationStore elsewhere = store(otherAdmin.getOrganization());
		Products rice = product(admin.getOrganization(), Map.of(shelf, (short) 1, warehouse, (short) 1));
		String token = portalToken(admin), tag = unique("lane ");
		// All four orders share one delivery location as a search tag. The order for elsewhere
		// belongs to another organization but is sent with this admin's token.
		for (OrganizationStore store : List.of(shelf, warehouse, warehouse, elsewhere)) {
			sendOrder(HttpMethod.POST, "", order(store, unique("SO-"), tag, List.of(item(rice, null, 1, "60.00"))), token);
		}

		// Without an organization filter only the admin's three orders match; sorted by descending
		// id, page 1 holds the two newest warehouse orders.
		Map<String, Object> page = orders("size=2&sortField=orderId&sortOrder=desc&search=" + tag, token);
		assertThat(page).containsEntry("totalElements", 3).containsEntry("totalPages", 2).containsEntry("pageNumber", 1);
		assertThat((List<Map<String, Object>>) page.get("data")).extracting("storeKeyId")
				.containsExactly(warehouse.getStoreKeyId(), warehouse.getStoreKeyId());
		// Page numbers start at 1, so page 2 holds the remaining shelf order.
		assertThat(orders("page=2&size=2&sortField=orderId&sortOrder=desc&search=" + tag, token).get("data"))
				.asList().extracting("storeKeyId").containsExactly(shelf.getStoreKeyId());
		assertThat(orders("storeKeyId=" + warehouse.getStoreKeyId(), token)).containsEntry("totalElements", 2);
		// Naming the other organization's key lists the order placed for its store.
		assertThat(orders("search=" + tag + "&organizationKeyId=" + elsewhere.getOrganization().getOrganizationKeyId(), token))
				.containsEntry("totalElements", 1);
	}

	@Test
	void refusedStockOrderChangesLeaveOrdersAndStockAsTheyWere() {
		PlatformUser admin = merchantAdmin();
		OrganizationStore store = store(admin.getOrganization());
		Products rice = product(admin.getOrganization(), Map.of(store, (short) 1));
		// An unsaved product with an id no row has.
		Products unknown = new Products();
		unknown.setProductId(Long.MAX_VALUE);
		String token = portalToken(admin), orderNo = unique("SO-");

		// One unknown item refuses the whole order: no order is listed and no stock is added for
		// the valid rice item.
		assertThat(sendOrder(HttpMethod.POST, "", order(store, orderNo, "Dock",
				List.of(item(rice, null, 5, "60.00"), item(unknown, null, 1, "1.00"))), token)).contains("Product not found");
		assertThat(orders("search=" + orderNo, token)).containsEntry("totalElements", 0);
		assertThat(onHand(rice, store, token)).isZero();

		sendOrder(HttpMethod.POST, "", order(store, orderNo, "Dock", List.of(item(rice, null, 5, "60.00"))), token);
		Object orderId = ((List<Map<String, Object>>) orders("search=" + orderNo, token).get("data")).get(0).get("orderId");
		Map<String, Object> strayItem = item(rice, null, 50, "60.00");
		strayItem.put("orderItemId", Long.MAX_VALUE);
		// An item id matching no item refuses the update, and stock stays at the 5 from the saved
		// order.
		assertThat(sendOrder(HttpMethod.PUT, "/" + orderId, order(store, orderNo, "Dock", List.of(strayItem)), token))
				.contains("Stock order item not found");
		assertThat(onHand(rice, store, token)).isEqualTo(5);

		Object itemId = list("/api/stock-order/items/" + orderId, token).get(0).get("orderItemId");
		sendOrder(HttpMethod.DELETE, "/delete-item/" + itemId, null, token);
		// The first delete takes stock back to 0; the second finds no item and changes nothing.
		assertThat(sendOrder(HttpMethod.DELETE, "/delete-item/" + itemId, null, token)).contains("Stock order item not found");
		assertThat(onHand(rice, store, token)).isZero();
		sendOrder(HttpMethod.DELETE, "/" + orderId, null, token);
		// Deleting the same order twice: the second call is refused as not found.
		assertThat(sendOrder(HttpMethod.DELETE, "/" + orderId, null, token)).contains("Stock order not found");
	}
}
