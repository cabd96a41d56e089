/*
 * Integration tests that drive the notification HTTP endpoints with portal bearer tokens and then
 * check what was stored, both through the notification repository and through raw
 * notification_read_status rows read with JdbcTemplate. Each test creates its own merchant admin,
 * staff and customers, and gives each notification a unique title so that a lookup by title finds
 * exactly one row. Some requests only create state and are not checked. Others are checked against
 * the stored status (1 before publishing, 4 after), the published flag and the per-recipient read
 * rows. The daily publishing job is run by calling the service method directly.
 */
package com.dorvenex.api;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;

import com.dorvenex.api.entity.Notification;
import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.entity.User;
import com.dorvenex.api.repo.NotificationRepository;
import com.dorvenex.api.repo.UserRepository;
import com.dorvenex.api.service.impl.NotificationServiceImpl;

class NotificationTest extends PortalTestBase {

	/**
	 * Computed once when the class loads; the start, expiry, published and read dates the tests
	 * send and expect all derive from it.
	 */
	static final LocalDate TODAY = LocalDate.now();

	@Autowired
	NotificationRepository notificationRepository;
	@Autowired
	UserRepository userRepository;
	@Autowired
	JdbcTemplate jdbc;
	@Autowired
	NotificationServiceImpl notificationService;

	/** A plain in-app notification (no mail, not scheduled) starting today and expiring in 10 days, plus these entries. */
	static Map<String, Object> body(String title, Object... entries) {
		// Map.of cannot be changed, so its nine base entries are copied into a HashMap that the
		// caller's pairs can override or extend.
		Map<String, Object> body = new HashMap<>(Map.of("title", title, "content", "Text of " + title, "subject", "Subject",
				"isEmail", false, "enableHTML", false, "scheduled", false, "customer", false, "startDate", TODAY.toString(),
				"expiryDate", TODAY.plusDays(10).toString()));
		// The arguments are read as alternating key and value, so an odd count throws on entries[i
		// + 1]. For example, body("t", "scheduled", true) replaces the base false and keeps the
		// other eight entries.
		for (int i = 0; i < entries.length; i += 2) {
			body.put((String) entries[i], entries[i + 1]);
		}
		return body;
	}

	/**
	 * Returns the body as text, for endpoints that answer with a plain message or may answer with
	 * one.
	 */
	String send(HttpMethod method, String url, Object body, String token) {
		return call(method, url, body, bearer(token), String.class).getBody();
	}

	/**
	 * Parses the body into a raw Map, for JSON objects and for error bodies with a message field.
	 */
	Map<String, Object> json(HttpMethod method, String url, Object body, String token) {
		return call(method, url, body, bearer(token), Map.class).getBody();
	}

	Notification titled(String title) {
		// Matches on the exact title through a JPA specification. orElseThrow fails the test when
		// nothing matches, and the unique titles keep findOne from seeing more than one row.
		return notificationRepository.findOne((root, query, cb) -> cb.equal(root.get("title"), title)).orElseThrow();
	}

	/** The recipients' read-status rows of a notification (staff_id, customer_id, is_read, is_org, ...), oldest first. */
	List<Map<String, Object>> recipients(Notification notification) {
		// Orders by the table's first column, so the tests' get(0) and containsExactly checks see
		// the rows in a fixed order.
		return jdbc.queryForList("SELECT * FROM notification_read_status WHERE notification_id = ? ORDER BY 1",
				notification.getNotificationKeyId());
	}

	PlatformUser staff(Organization organization, String roleName) {
		// Each call makes a new user with a unique email and the named role in the given
		// organization.
		return platformUser(organization, unique("staff-") + "@shop.example", role(organization, roleName));
	}

	/**
	 * Only a fresh mobile number is set before the customer is saved.
	 */
	User customer() {
		User user = new User();
		user.setMobileNumber(newMobileNumber());
		return userRepository.save(user);
	}

	@Test
	void staffAndCustomerNotificationsAreCreatedSentUpdatedAndDeleted() {
		PlatformUser admin = merchantAdmin();
		String token = portalToken(admin);
		PlatformUser cashier = staff(admin.getOrganization(), "Cashier");
		PlatformUser picker = staff(admin.getOrganization(), "Picker");
		User customer = customer();

		String staffTitle = unique("staff-note-");
		// The staffId list targets only the cashier.
		assertThat(send(HttpMethod.POST, "/api/notification", body(staffTitle, "staffId", List.of(cashier.getPUserKeyId())),
				token)).isEqualTo("Notification created successfully.");
		Notification toStaff = titled(staffTitle);
		// A staff notification is stored unapproved (status 1) and unpublished with the
		// organization flag set, but it already has its recipient row.
		assertThat(toStaff).extracting(Notification::getCategory, Notification::getStatus, Notification::getIsPublished,
				Notification::getIsAdmin, Notification::getOrg).containsExactly("Organization", (short) 1, false, false, true);
		assertThat(toStaff.getCreatedBy().getPUserKeyId()).isEqualTo(admin.getPUserKeyId());
		assertThat(recipients(toStaff)).singleElement().satisfies(r -> assertThat(r).containsEntry("staff_id",
				cashier.getPUserKeyId()).containsEntry("is_read", false).containsEntry("is_org", true));

		String customerTitle = unique("customer-note-");
		// The customer endpoint is given customer=true and a userId list, and it stores category
		// User and publishes at once.
		assertThat(send(HttpMethod.POST, "/api/notification/customer", body(customerTitle, "customer", true, "userId",
				List.of(customer.getUserKeyId())), token)).isEqualTo("Notification created successfully.");
		Notification toCustomer = titled(customerTitle);
		assertThat(toCustomer).extracting(Notification::getCategory, Notification::getIsPublished).containsExactly("User", true);
		assertThat(recipients(toCustomer)).singleElement().satisfies(r -> assertThat(r)
				.containsEntry("customer_id", customer.getUserKeyId()).containsEntry("is_customer", true));

		// approved and not scheduled: published at once to the staff it now names
		assertThat(send(HttpMethod.PUT, "/api/notification/" + toStaff.getNotificationKeyId(), body(staffTitle, "isApproved",
				true, "staffId", List.of(picker.getPUserKeyId())), token)).isEqualTo("Updated successfully.");
		// The entity is read again because the earlier instance predates the update.
		toStaff = titled(staffTitle);
		// Approval stamps today as the published date and the admin's key as approvedBy, and it
		// moves the status from 1 to 4.
		assertThat(toStaff).extracting(Notification::getStatus, Notification::getIsPublished, Notification::getPublishedDate,
				Notification::getApprovedBy).containsExactly((short) 4, true, TODAY, admin.getPUserKeyId());
		// The update adds a row for the newly named picker after the cashier's existing row,
		// instead of replacing it.
		assertThat(recipients(toStaff)).extracting(r -> r.get("staff_id")).containsExactly(cashier.getPUserKeyId(),
				picker.getPUserKeyId());

		String id = "/api/notification/" + toStaff.getNotificationKeyId();
		// set-content answers with the notification as JSON, while the category and expiry
		// endpoints answer with plain messages.
		assertThat(json(HttpMethod.PATCH, id + "/set-content", Map.of("title", staffTitle, "content",
				"New text"), token)).containsEntry("content", "New text");
		assertThat(send(HttpMethod.PATCH, id + "/set-category?category=Offers", null, token))
				.isEqualTo("Notification category updated successfully");
		LocalDate expiry = TODAY.plusDays(3);
		assertThat(send(HttpMethod.PATCH, id + "/set-expiry?expiryDate=" + expiry, null, token))
				.isEqualTo("Notification expiry date updated successfully");
		assertThat(titled(staffTitle)).extracting(Notification::getContent, Notification::getCategory,
				Notification::getExpiryDate).containsExactly("New text", "Offers", expiry);
		// The new expiry date is copied onto every recipient row, not only onto the notification.
		assertThat(recipients(toStaff)).extracting(r -> r.get("expiry_date").toString()).containsOnly(expiry.toString());

		// Given the ordering in recipients, get(0) is the cashier's row, created first.
		Object cashierRow = recipients(toStaff).get(0).get("notification_read_status_id");
		// delete-read takes a read-status row id, not a notification id, and removes only that
		// recipient.
		assertThat(send(HttpMethod.DELETE, "/api/notification/" + cashierRow + "/delete-read", null, token))
				.isEqualTo("Notification deleted successfully");
		assertThat(recipients(toStaff)).extracting(r -> r.get("staff_id")).containsExactly(picker.getPUserKeyId());
		// a published notification goes with its read rows
		assertThat(send(HttpMethod.DELETE, "/api/notification/delete/" + toStaff.getNotificationKeyId(), null, token))
				.isEqualTo("Notification deleted successfully");
		// Once published, the notification is deleted through this endpoint together with its
		// remaining read row.
		assertThat(notificationRepository.findById(toStaff.getNotificationKeyId())).isEmpty();

		// drafts of the organization go to every customer once sent
		String draftTitle = unique("draft-");
		// A draft carries only a title, content, category and expiry, without the start date or
		// recipient fields of body().
		Map<String, Object> draft = Map.of("title", draftTitle, "content", "Draft", "category", "Offers", "expiryDate",
				expiry.toString());
		assertThat(send(HttpMethod.POST, "/api/create/draft", draft, token)).isEqualTo("Notification saved as draft successfully.");
		Notification saved = titled(draftTitle);
		// Drafts are stored as scheduled, belong to the sender's organization and get no recipient
		// rows until they are sent.
		assertThat(saved.getScheduled()).isTrue();
		assertThat(saved.getOrganization().getOrganizationKeyId()).isEqualTo(admin.getOrganization().getOrganizationKeyId());
		assertThat(recipients(saved)).isEmpty();
		Map<String, Object> changed = new HashMap<>(draft);
		changed.put("content", "Final");
		// While it is still a draft, the update answers with status Scheduled.
		assertThat(json(HttpMethod.PUT, "/api/" + saved.getNotificationKeyId() + "/update", changed,
				token)).containsEntry("content", "Final").containsEntry("status", "Scheduled");
		assertThat(send(HttpMethod.POST, "/api/" + saved.getNotificationKeyId() + "/send", null, token))
				.isEqualTo("Notification sent successfully.");
		// Sending clears scheduled and creates a row for each customer. The filter is needed
		// because customers made by other tests also receive rows.
		assertThat(titled(draftTitle).getScheduled()).isFalse();
		assertThat(recipients(saved)).filteredOn(r -> customer.getUserKeyId().equals(r.get("customer_id"))).singleElement()
				.satisfies(r -> assertThat(r).containsEntry("is_read", false).containsEntry("expiry_date", java.sql.Date.valueOf(expiry)));

		String sentTitle = unique("sent-");
		// create/send stores and sends in one call, with only a title and content.
		assertThat(send(HttpMethod.POST, "/api/create/send", Map.of("title", sentTitle, "content", "Now"), token))
				.isEqualTo("Notification sent successfully.");
		assertThat(titled(sentTitle).getScheduled()).isFalse();
		assertThat(recipients(titled(sentTitle))).extracting(r -> r.get("customer_id")).contains(customer.getUserKeyId());

		String droppedTitle = unique("dropped-");
		// This draft has only a title, so it has no category.
		send(HttpMethod.POST, "/api/create/draft", Map.of("title", droppedTitle), token);
		Long dropped = titled(droppedTitle).getNotificationKeyId();
		// the organization's list shows what it sent and the draft it saved
		assertThat((List<Map<String, Object>>) json(HttpMethod.GET, "/api/notifications/organization?size=50", null, token)
				.get("data")).filteredOn(n -> List.of(sentTitle, droppedTitle).contains(n.get("title")))
				.extracting(n -> n.get("status")).containsExactly("Active", "Active");
		// searched by its title alone (it has no category)
		assertThat((List<Map<String, Object>>) json(HttpMethod.GET, "/api/notifications/organization?search=" + sentTitle, null,
				token).get("data")).extracting(n -> n.get("title")).containsExactly(sentTitle);
		// what it sent has no recipient targeting yet, and can still be updated
		assertThat(send(HttpMethod.PUT, "/api/notification/" + titled(sentTitle).getNotificationKeyId(), body(sentTitle,
				"isApproved", false), token)).isEqualTo("Updated successfully.");
		// Drafts have their own delete endpoint, which answers with a different message from the
		// general delete.
		assertThat(send(HttpMethod.DELETE, "/api/" + dropped + "/delete", null, token))
				.isEqualTo("Draft notification deleted successfully.");
		assertThat(notificationRepository.findById(dropped)).isEmpty();

		// This endpoint answers with the stored notification as JSON. The key goes through Number
		// because the JSON number may be parsed as Integer or Long.
		Map<String, Object> raw = json(HttpMethod.POST, "/api/notifications", Map.of("title", "Raw"), token);
		Long rawId = ((Number) raw.get("notificationKeyId")).longValue();
		assertThat(send(HttpMethod.DELETE, "/api/notification/delete/" + rawId, null, token))
				.isEqualTo("Notification deleted successfully");
		assertThat(notificationRepository.findById(rawId)).isEmpty();
	}

	@Test
	void notificationsAreReadListedAndMarkedAsRead() {
		PlatformUser admin = merchantAdmin();
		String token = portalToken(admin);
		PlatformUser cashier = staff(admin.getOrganization(), "Cashier");
		// The second notification is created after the first, so it is newer.
		String first = unique("first-"), second = unique("second-");
		for (String title : List.of(first, second)) {
			send(HttpMethod.POST, "/api/notification", body(title, "staffId", List.of(cashier.getPUserKeyId())), token);
		}
		Long firstId = titled(first).getNotificationKeyId();
		String inbox = "/api/notification/" + cashier.getPUserKeyId();
		String cashierToken = portalToken(cashier);

		// /true lists only unread entries, newest first, so second comes before first.
		List<Map<String, Object>> unread = call(HttpMethod.GET, inbox + "/true", null, bearer(cashierToken), List.class).getBody();
		assertThat(unread).extracting(n -> n.get("title")).containsExactly(second, first);
		// Jackson reads small JSON numbers as Integer, so the Long key is compared with intValue.
		assertThat(unread.get(1)).containsEntry("content", "Text of " + first).containsEntry("read", false)
				.containsEntry("createdById", admin.getPUserKeyId().intValue());
		// The first test shows that creation leaves a staff notification unpublished; here the
		// flag reads true after the cashier's inbox fetch.
		assertThat(titled(first).getIsPublished()).isTrue();

		// Each inbox entry carries its read-status row id, and that id is what mark-as-read takes.
		Object firstRow = unread.get(1).get("notificationReadStatusKeyId");
		// The admin's token marks the cashier's row read, and read_on is set to today.
		assertThat(send(HttpMethod.PATCH, "/api/notification/mark-as-read/" + firstRow + "?isRead=true", null, token))
				.isEqualTo("Notification marked as read successfully");
		assertThat(recipients(titled(first)).get(0)).containsEntry("is_read", true).containsEntry("read_on",
				java.sql.Date.valueOf(TODAY));
		assertThat(call(HttpMethod.GET, inbox + "/true", null, bearer(cashierToken), List.class).getBody())
				.extracting(n -> ((Map<String, Object>) n).get("title")).containsExactly(second);
		// /false lists read and unread entries alike, still newest first: second (unread), then
		// first (read).
		assertThat(call(HttpMethod.GET, inbox + "/false", null, bearer(cashierToken), List.class).getBody())
				.extracting(n -> ((Map<String, Object>) n).get("read")).containsExactly(false, true);

		// Once nothing is unread, the unread inbox answers with a text message instead of a list,
		// so send reads it as a String.
		assertThat(send(HttpMethod.PUT, inbox + "/all-mark-as-read", null, token)).isEqualTo("All notifications marked as read");
		assertThat(send(HttpMethod.GET, inbox + "/true", null, cashierToken)).isEqualTo("All your notifications have been read.");

		assertThat(json(HttpMethod.GET, "/api/notification/" + firstId, null, token)).containsEntry("title", first);
		assertThat(call(HttpMethod.GET, "/api/notification/all", null, bearer(token), List.class).getBody())
				.extracting(n -> ((Map<String, Object>) n).get("title")).contains(first, second);

		// the notification categories that ship with the program, not the tickets'
		assertThat(call(HttpMethod.GET, "/api/categories", null, bearer(token), List.class).getBody())
				.contains(Map.of("label", "General", "value", "General"))
				.doesNotContain(Map.of("label", "Technical", "value", "Technical"));

		// With a fresh admin, the organization has exactly these two notifications. A page size of
		// 1 gives 2 pages, and ascending order puts the older one, first, on page one.
		Map<String, Object> page = json(HttpMethod.GET, "/api/notifications/organization?size=1&sortOrder=asc", null, token);
		assertThat(page).containsEntry("totalElements", 2).containsEntry("totalPages", 2);
		assertThat((List<Map<String, Object>>) page.get("data")).singleElement().satisfies(n -> assertThat(n)
				.containsEntry("title", first).containsEntry("status", "Published")
				.containsEntry("staffId", List.of(cashier.getPUserKeyId().intValue())));
	}

	@Test
	void theDailyJobPublishesTheApprovedUnscheduledNotificationsStartingToday() {
		PlatformUser admin = merchantAdmin();
		String token = portalToken(admin);
		PlatformUser picker = staff(admin.getOrganization(), "Picker");
		PlatformUser cashier = staff(admin.getOrganization(), "Cashier");
		// The role key is taken from the picker's first role, so the notifications target that
		// role and not a named user.
		List<Integer> pickers = List.of(picker.getRoles().get(0).getPRoleKeyId());
		String byRole = unique("by-role-"), scheduled = unique("scheduled-"), mailed = unique("mailed-"),
				unapproved = unique("unapproved-"), toAdmins = unique("to-admins-");
		// It targets by role only, is not scheduled and stays approved, so it has no rows until
		// the job runs.
		send(HttpMethod.POST, "/api/notification", body(byRole, "roleId", pickers), token);
		send(HttpMethod.POST, "/api/notification", body(scheduled, "roleId", pickers, "scheduled", true), token);
		// With isEmail set, the cashier's row comes from creation, not from the job.
		send(HttpMethod.POST, "/api/notification", body(mailed, "isEmail", true, "staffId", List.of(cashier.getPUserKeyId())),
				token);
		send(HttpMethod.POST, "/api/notification", body(unapproved, "roleId", pickers), token);
		// The update with isApproved false keeps this notification at status 1, so the job skips
		// it.
		send(HttpMethod.PUT, "/api/notification/" + titled(unapproved).getNotificationKeyId(),
				body(unapproved, "roleId", pickers, "isApproved", false), token);
		Organization dorvenex = organization(DORVENEX);
		// A Support user of a second organization sends to the merchant organization through
		// orgId, which reaches that organization's admin.
		PlatformUser platformStaff = platformUser(dorvenex, unique("staff-") + "@dorvenex.example", role(dorvenex, "Support"));
		send(HttpMethod.POST, "/api/notification", body(toAdmins, "orgId", List.of(admin.getOrganization()
				.getOrganizationKeyId())), portalToken(platformStaff));
		assertThat(recipients(titled(byRole))).isEmpty();

		// Called directly so that the publish pass runs at once.
		notificationService.sendScheduled();

		for (String title : List.of(byRole, mailed, toAdmins)) {
			assertThat(titled(title)).extracting(Notification::getStatus, Notification::getIsPublished,
					Notification::getPublishedDate).containsExactly((short) 4, true, TODAY);
		}
		// The role target expands to the one picker holding the role, and the row is flagged as
		// organization, not customer.
		assertThat(recipients(titled(byRole))).singleElement().satisfies(r -> assertThat(r)
				.containsEntry("staff_id", picker.getPUserKeyId()).containsEntry("is_org", true)
				.containsEntry("is_customer", false).containsEntry("is_read", false));
		// mailed ones get no rows from the job (the cashier's row is the one made when it was created)
		assertThat(recipients(titled(mailed))).extracting(r -> r.get("staff_id")).containsExactly(cashier.getPUserKeyId());
		// The orgId target resolves to the merchant organization's admin.
		assertThat(recipients(titled(toAdmins))).extracting(r -> r.get("staff_id")).containsExactly(admin.getPUserKeyId());
		// Neither the scheduled nor the unapproved notification is touched by the job.
		for (String title : List.of(scheduled, unapproved)) {
			assertThat(titled(title)).extracting(Notification::getStatus, Notification::getIsPublished)
					.containsExactly((short) 1, false);
			assertThat(recipients(titled(title))).isEmpty();
		}
		// approved through the update with only a role, or with no recipient lists at all
		assertThat(send(HttpMethod.PUT, "/api/notification/" + titled(unapproved).getNotificationKeyId(),
				body(unapproved, "roleId", pickers, "isApproved", true), token)).isEqualTo("Updated successfully.");
		// Approving through the update publishes at once and expands the role into the picker's
		// row.
		assertThat(recipients(titled(unapproved))).extracting(r -> r.get("staff_id")).containsExactly(picker.getPUserKeyId());
		// body() resets scheduled to false, so this approval with no recipient lists still
		// publishes the notification.
		assertThat(send(HttpMethod.PUT, "/api/notification/" + titled(scheduled).getNotificationKeyId(),
				body(scheduled, "isApproved", true), token)).isEqualTo("Updated successfully.");
		assertThat(titled(scheduled).getIsPublished()).isTrue();
	}

	@Test
	void draftsAreKeptToTheirOrganizationAndToDraftsAndUnknownIdsAreRefused() {
		PlatformUser admin = merchantAdmin();
		// The second token belongs to the admin of a different, new organization.
		String token = portalToken(admin), other = portalToken(merchantAdmin());
		String title = unique("draft-");
		send(HttpMethod.POST, "/api/create/draft", Map.of("title", title), token);
		String draft = "/api/" + titled(title).getNotificationKeyId();
		Map<String, Object> change = Map.of("title", title, "content", "Changed");
		String denied = "You do not have permission to edit this notification.";
		// A draft of another organization is refused with a message body and is not changed;
		// content stays null because the draft was saved with only a title.
		assertThat(json(HttpMethod.PUT, draft + "/update", change, other)).containsEntry("message", denied);
		assertThat(json(HttpMethod.DELETE, draft + "/delete", null, other)).containsEntry("message", denied);
		assertThat(titled(title).getContent()).isNull();

		// The first send succeeds. After it, send, update and delete each refuse the notification
		// because it is no longer a draft.
		send(HttpMethod.POST, draft + "/send", null, token);
		assertThat(json(HttpMethod.POST, draft + "/send", null, token)).containsEntry("message", "Notification is not a draft.");
		assertThat(json(HttpMethod.PUT, draft + "/update", change, token))
				.containsEntry("message", "Cannot update a notification that has already been sent.");
		assertThat(json(HttpMethod.DELETE, draft + "/delete", null, token))
				.containsEntry("message", "Cannot delete a notification that has already been sent.");
		assertThat(titled(title).getContent()).isNull();

		// An unknown id gives a body with status 0 and a not-found message, not an exception.
		assertThat(json(HttpMethod.POST, "/api/999999999/send", null, token)).containsEntry("status", 0)
				.containsEntry("message", "Notification not found.");
		assertThat(json(HttpMethod.GET, "/api/notification/999999999", null, token))
				.containsEntry("message", "Notification not found with ID: 999999999");
	}

	@Test
	void inboxesShowOnlyApprovedUnexpiredStartedNotificationsToStaffManagersAndAdministrators() {
		PlatformUser admin = merchantAdmin();
		String token = portalToken(admin);
		PlatformUser cashier = staff(admin.getOrganization(), "Cashier");
		PlatformUser manager = staff(admin.getOrganization(), "Store Manager");
		String shown = unique("shown-"), expired = unique("expired-"), later = unique("later-"), unapproved = unique("unapproved-");
		List<Long> onlyCashier = List.of(cashier.getPUserKeyId());
		// The shown notification targets the cashier, the store manager and the admin, so each of
		// their inboxes should list it.
		send(HttpMethod.POST, "/api/notification", body(shown, "staffId", List.of(cashier.getPUserKeyId(),
				manager.getPUserKeyId(), admin.getPUserKeyId())), token);
		send(HttpMethod.POST, "/api/notification", body(expired, "staffId", onlyCashier), token);
		// Moving the expiry to yesterday hides this notification from inboxes, although its row
		// remains.
		send(HttpMethod.PATCH, "/api/notification/" + titled(expired).getNotificationKeyId() + "/set-expiry?expiryDate="
				+ TODAY.minusDays(1), null, token);
		// Starting tomorrow and scheduled, it still gets its row at creation, but the inbox leaves
		// it out.
		send(HttpMethod.POST, "/api/notification", body(later, "staffId", onlyCashier, "scheduled", true, "startDate",
				TODAY.plusDays(1).toString()), token);
		send(HttpMethod.POST, "/api/notification", body(unapproved, "staffId", onlyCashier), token);
		send(HttpMethod.PUT, "/api/notification/" + titled(unapproved).getNotificationKeyId(),
				body(unapproved, "staffId", onlyCashier, "isApproved", false), token);
		assertThat(recipients(titled(later))).hasSize(1);

		// Each user's full inbox holds only the approved, started and unexpired notification.
		for (PlatformUser user : List.of(cashier, manager, admin)) {
			assertThat(call(HttpMethod.GET, "/api/notification/" + user.getPUserKeyId() + "/false", null, bearer(portalToken(user)),
					List.class).getBody()).extracting(n -> ((Map<String, Object>) n).get("title")).containsExactly(shown);
		}

		// A staff member who has no rows at all gets a 404, not an empty list.
		PlatformUser idle = staff(admin.getOrganization(), "Cashier");
		assertThat(call(HttpMethod.GET, "/api/notification/" + idle.getPUserKeyId() + "/false", null, bearer(portalToken(idle)),
				String.class).getStatusCode().value()).isEqualTo(404);
		String cashierToken = portalToken(cashier);
		// The token was issued before the deletion, so the request reaches the inbox check, which
		// answers with the user's email.
		cashier.setDeleted(true);
		platformUserRepository.save(cashier);
		assertThat(json(HttpMethod.GET, "/api/notification/" + cashier.getPUserKeyId() + "/true", null, cashierToken))
				.containsEntry("message", "This User was deleted: " + cashier.getEmail());
		// An unknown user id is answered with a message body.
		assertThat(json(HttpMethod.PUT, "/api/notification/999999999/all-mark-as-read", null, token))
				.containsEntry("message", "User Id not found:999999999");
	}
}
