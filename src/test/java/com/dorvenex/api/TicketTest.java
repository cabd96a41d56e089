/*
 * Exercises the support ticket endpoints end to end over HTTP and checks the outcome in the
 * database, on disk and in the returned bodies. The helpers at the top build multipart forms and
 * files, send them with the right headers and pull ticket ids out of list replies. The
 * repositories read back what each call stored. The tests also read and restore the shared "CPS"
 * order number counter, and they compare analytics before and after their own inserts, because
 * other tickets may already be in the database.
 */
package com.dorvenex.api;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Year;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.OrderNumber;
import com.dorvenex.api.entity.OrganizationStore;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.entity.Ticket;
import com.dorvenex.api.repo.NotificationReadStatusRepository;
import com.dorvenex.api.repo.NotificationRepository;
import com.dorvenex.api.repo.OrderNumberRepository;
import com.dorvenex.api.repo.OrganizationStoreRepository;
import com.dorvenex.api.repo.TicketDocumentsRepository;
import com.dorvenex.api.repo.TicketRepository;
import com.dorvenex.api.repo.UserRepository;

/** Support tickets in the portal: create, update, close, view, lists, files, lookups, analytics, Excel, comments. */
@SuppressWarnings("unchecked")
class TicketTest extends PortalTestBase {

	/**
	 * Both constants are the same folder, one seen from the disk and one from the web: a document
	 * URL is turned into its file path by replacing the URLS prefix with FILES, and the tests then
	 * read that path's bytes.
	 */
	static final String FILES = "/var/www/dev-api.helpdesk.example/images/ticket/";
	static final String URLS = "https://dev-api.helpdesk.example/images/ticket/";

	/**
	 * The repositories are used only to read back or seed what the endpoints work on, such as
	 * tickets, documents, the ticket counter, notifications and stores.
	 */
	@Autowired
	TicketRepository ticketRepository;
	@Autowired
	TicketDocumentsRepository documentsRepository;
	@Autowired
	OrderNumberRepository orderNumberRepository;
	@Autowired
	NotificationRepository notificationRepository;
	@Autowired
	NotificationReadStatusRepository readStatusRepository;
	@Autowired
	OrganizationStoreRepository storeRepository;
	@Autowired
	UserRepository userRepository;

	/**
	 * Each int is cast to a byte, so values above 127 wrap around; the tests only pass small
	 * values such as 1, 2, 3, which can be compared directly with the bytes read from disk.
	 */
	static ByteArrayResource file(String name, int... values) {
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			bytes[i] = (byte) values[i];
		}
		// The filename override is needed because Spring's multipart writer sends a resource as a
		// file part only when it reports a filename, and a plain ByteArrayResource reports none.
		return new ByteArrayResource(bytes) {
			@Override
			public String getFilename() {
				return name;
			}
		};
	}

	/**
	 * Category is always "Billing" and the description is "About " plus the subject; later
	 * assertions on search, export rows and views rely on both.
	 */
	static MultiValueMap<String, Object> form(String subject, String priority) {
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
		form.add("category", "Billing");
		form.add("priority", priority);
		form.add("subject", subject);
		form.add("description", "About " + subject);
		return form;
	}

	/**
	 * A MultiValueMap body gets multipart headers and any other body gets plain bearer headers;
	 * the reply is always read as a Map, so error replies with status and message can be checked
	 * the same way.
	 */
	Map<String, Object> send(HttpMethod method, String url, Object body, String token) {
		return call(method, url, body, body instanceof MultiValueMap ? PlatformUserTest.multipart(token) : bearer(token),
				Map.class).getBody();
	}

	<T> List<T> list(String url, String token) {
		// The element type is left to the caller through an unchecked cast, so the same call
		// serves string lookups and ticket maps.
		return call(HttpMethod.GET, url, null, bearer(token), List.class).getBody();
	}

	static List<Object> ids(Object tickets) {
		// Keeps the order of the reply, so containsExactly checks on the result also check the
		// server's sort order.
		return ((List<Map<String, Object>>) tickets).stream().map(t -> t.get("ticketKeyId")).toList();
	}

	Map<String, Object> create(String token, String subject, String priority, ByteArrayResource... files) {
		MultiValueMap<String, Object> form = form(subject, priority);
		for (ByteArrayResource file : files) {
			// Several files are added under the same "imageFiles" key, so they travel as repeated
			// parts of one field.
			form.add("imageFiles", file);
		}
		return send(HttpMethod.POST, "/api/tickets", form, token);
	}

	/** Assigns the ticket to the staff member of this username. */
	Map<String, Object> assign(Object id, String subject, String priority, String staff, String token) {
		// Subject and priority go along with the staff name, so callers pass the values the ticket
		// should keep.
		MultiValueMap<String, Object> form = form(subject, priority);
		form.add("assignedToStaff", staff);
		return send(HttpMethod.PUT, "/api/tickets/" + id, form, token);
	}

	@Test
	void createUpdateCloseAndViewATicket() throws Exception {
		PlatformUser admin = merchantAdmin();
		String token = portalToken(admin);
		// The counter is read before creating so the expected number can be derived: with next 7
		// the number is "CPS", the current year and "0007".
		int next = orderNumberRepository.findById("CPS").orElseThrow().getNextOrderNumber();

		Map<String, Object> created = create(token, "Printer jam", "High", file("proof one.png", 1, 2, 3));
		String ticketNo = "CPS" + Year.now() + String.format("%04d", next);
		assertThat(created).containsEntry("ticketNo", ticketNo).containsEntry("status", "Open")
				.containsEntry("dorvenexStatus", "Open").containsEntry("priority", "High")
				.containsEntry("createdBy", admin.getUsername()).containsEntry("daysPending", "0")
				.containsEntry("organizationName", admin.getOrganization().getOrganizationName());
		String url = (String) ((List<Map<String, Object>>) created.get("documents")).get(0).get("documentUrl");
		assertThat(url).startsWith(URLS).endsWith("_proof_one.png");
		// The saved file must hold exactly the uploaded bytes.
		assertThat(Files.readAllBytes(new File(url.replace(URLS, FILES)).toPath())).containsExactly(1, 2, 3);
		Integer id = (Integer) created.get("ticketKeyId");
		Ticket stored = ticketRepository.findById(id).orElseThrow();
		assertThat(stored.getOrganization().getOrganizationKeyId()).isEqualTo(admin.getOrganization().getOrganizationKeyId());
		assertThat(stored.getCreatedBy()).isEqualTo(admin.getPUserKeyId().intValue());
		// One creation advances the shared counter by exactly one.
		assertThat(orderNumberRepository.findById("CPS").orElseThrow().getNextOrderNumber()).isEqualTo(next + 1);
		assertThat(notificationRepository.findByCreatedByAndTitle(admin, "Support - Ticket Created"))
				.extracting(n -> n.getContent()).containsExactly("A New Support Ticket " + ticketNo + "  has been created by "
						+ admin.getOrganization().getDisplayName());
		// Exactly one read status is expected for the admin.
		assertThat(readStatusRepository.findByUser(admin)).hasSize(1);

		Organization platform = organization(DORVENEX);
		// A platform user with the "Dorvenex Staff" role is needed as a valid assignee.
		PlatformUser support = platformUser(platform, unique("staff-") + "@staff.example", role(platform, "Dorvenex Staff"));
		MultiValueMap<String, Object> form = form("Printer still jammed", "Low");
		form.add("status", "In Progress");
		form.add("dorvenexStatus", "Working");
		form.add("assignedToStaff", support.getUsername());
		form.add("imageFiles", file("proof two.png", 7, 8));
		Map<String, Object> updated = send(HttpMethod.PUT, "/api/tickets/" + id, form, token);
		// Index 1 is expected to be the new file, so an update adds documents after the existing
		// ones rather than replacing them.
		String added = (String) ((List<Map<String, Object>>) updated.get("documents")).get(1).get("documentUrl");
		assertThat(Files.readAllBytes(new File(added.replace(URLS, FILES)).toPath())).containsExactly(7, 8);
		assertThat(updated).containsEntry("subject", "Printer still jammed").containsEntry("priority", "Low")
				.containsEntry("status", "In Progress").containsEntry("dorvenexStatus", "Working")
				.containsEntry("assignedToStaff", support.getUsername());
		stored = ticketRepository.findById(id).orElseThrow();
		// The ticket keeps its creator, and modifiedBy records the user whose token sent the
		// update.
		assertThat(stored.getModifiedBy()).isEqualTo(admin.getPUserKeyId().intValue());
		assertThat(stored.getAssignedToStaffKeyId()).isEqualTo(support.getPUserKeyId().intValue());

		Map<String, Object> view = send(HttpMethod.GET, "/api/tickets/view/" + id, null, token);
		assertThat(view).containsEntry("ticketNo", ticketNo).containsEntry("description", "About Printer still jammed")
				.containsEntry("assignedToStaffKeyId", support.getPUserKeyId().intValue()).containsEntry("comments", null)
				.containsEntry("document", List.of("AQID", "Bwg=")); // base64 of the files' bytes 1,2,3 and 7,8

		// Closing takes no body; daysPending is expected to become null once the ticket is closed.
		Map<String, Object> closed = send(HttpMethod.PUT, "/api/tickets/close/" + id, null, token);
		assertThat(closed).containsEntry("status", "Closed").containsEntry("dorvenexStatus", "Closed")
				.containsEntry("daysPending", null);
		assertThat(ticketRepository.findById(id).orElseThrow().getStatus()).isEqualTo("Closed");
	}

	@Test
	void aTicketNumberOfFiveDigitsIsNotCut() {
		String token = portalToken(merchantAdmin());
		OrderNumber cps = orderNumberRepository.findById("CPS").orElseThrow();
		int next = cps.getNextOrderNumber();
		// %04d pads to at least four digits but never cuts, so 12345 must appear whole in the
		// ticket number.
		cps.setNextOrderNumber(12345);
		orderNumberRepository.save(cps);
		try {
			assertThat(create(token, "Counter", "Low")).containsEntry("ticketNo", "CPS" + Year.now() + "12345");
		} finally {
			cps.setNextOrderNumber(next);
			orderNumberRepository.save(cps);
		}
	}

	@Test
	void listsOfTheUsersTicketsOpenOnesAndByKey() {
		PlatformUser admin = merchantAdmin();
		String token = portalToken(admin);
		Integer jam = (Integer) create(token, "Printer jam", "High").get("ticketKeyId");
		Integer refund = (Integer) create(token, "Late refund", "Low").get("ticketKeyId");
		// Saved straight to the repository with no subject or priority and dated three days back,
		// so daysPending must read "3" and the priority filter must leave it out.
		Ticket old = new Ticket();
		old.setCreatedBy(admin.getPUserKeyId().intValue());
		old.setStatus("Open");
		old.setCategory("Delivery");
		old.setTicketDate(LocalDateTime.now().minusDays(3));
		Integer oldId = ticketRepository.save(old).getTicketKeyId();
		assign(jam, "Printer jam", "High", admin.getUsername(), token);
		assign(refund, "Late refund", "Low", admin.getUsername(), token);
		// After this, jam is assigned and open, refund is assigned and closed, and old is
		// unassigned and open.
		send(HttpMethod.PUT, "/api/tickets/close/" + refund, null, token);

		List<Map<String, Object>> all = list("/api/tickets/all", token);
		assertThat(ids(all)).containsExactlyInAnyOrder(jam, refund, oldId);
		assertThat(all).filteredOn(t -> t.get("ticketKeyId").equals(oldId)).extracting(t -> t.get("daysPending"))
				.containsExactly("3");
		// Filters narrow the user's list: High matches only jam, Closed only refund, and the
		// search text matches refund's subject.
		assertThat(ids(list("/api/tickets/all?priority=High", token))).containsExactly(jam);
		assertThat(ids(list("/api/tickets/all?status=Closed", token))).containsExactly(refund);
		assertThat(ids(list("/api/tickets/all?search=refund", token))).containsExactly(refund);
		assertThat(ids(list("/api/tickets/allOpen", token))).containsExactlyInAnyOrder(jam, oldId);
		// "bil" matches jam's Billing category but not old's Delivery category.
		assertThat(ids(list("/api/tickets/allOpen?search=bil", token))).containsExactly(jam);

		// With segment 0 only the open assigned ticket jam is expected; segment 1 returns both
		// assigned tickets, oldest first when sortOrder is asc.
		assertThat(ids(send(HttpMethod.GET, "/api/tickets/all/0", null, token).get("data"))).containsExactly(jam);
		Map<String, Object> assigned = send(HttpMethod.GET, "/api/tickets/all/1?sortOrder=asc", null, token);
		assertThat(ids(assigned.get("data"))).containsExactly(jam, refund);
		assertThat(assigned).containsEntry("totalElements", 2).containsEntry("pageNumber", 1);
		// Segment 2 is scoped by organization; the search "JAM" still finds "Printer jam", so
		// matching ignores case here.
		String staff = "/api/tickets/all/2?organizationKeyId=" + admin.getOrganization().getOrganizationKeyId();
		assertThat(ids(send(HttpMethod.GET, staff + "&sortOrder=asc", null, token).get("data"))).containsExactly(jam, refund);
		assertThat(ids(send(HttpMethod.GET, staff + "&clientStatus=Closed", null, token).get("data"))).containsExactly(refund);
		assertThat(ids(send(HttpMethod.GET, staff + "&search=JAM", null, token).get("data"))).containsExactly(jam);
		// A fromDate of tomorrow excludes every ticket, so the page is empty with a total of 0.
		assertThat(send(HttpMethod.GET, staff + "&fromDate=" + LocalDate.now().plusDays(1), null, token))
				.containsEntry("data", List.of()).containsEntry("totalElements", 0);
	}

	@Test
	void aMobileUsersTicketAndTheUsersTickets() {
		String token = portalToken(merchantAdmin());
		Organization organization = organization(MERCHANT);
		// A store of the merchant organization is needed because the mobile endpoint takes a store
		// key and files the ticket under that store's organization.
		OrganizationStore store = new OrganizationStore();
		store.setOrganization(organization);
		store.setStoreUniqueName(unique("store-"));
		store.setStatus((short) 1);
		store = storeRepository.save(store);
		String mobileNumber = newMobileNumber();
		// Called only so that a user with this mobile number exists, which the lookup on the next
		// line needs.
		customerToken(mobileNumber);
		Integer userKeyId = userRepository.findByMobileNumber(mobileNumber).orElseThrow().getUserKeyId();
		Map<String, Object> body = Map.of("category", "App", "priority", "Low", "subject", "Scan fails",
				"description", "The scanner does not start", "createdBy", userKeyId);
		int next = orderNumberRepository.findById("CPS").orElseThrow().getNextOrderNumber();

		Map<String, Object> created = send(HttpMethod.POST,
				"/api/tickets/create-by-user-ticket?storeKeyId=" + store.getStoreKeyId(), body, token);
		// Tickets from a mobile user start with dorvenexStatus "Pending" and status "Open", and
		// they use the same counter as portal tickets.
		assertThat(created).containsEntry("status", "Open").containsEntry("dorvenexStatus", "Pending")
				.containsEntry("subject", "Scan fails").containsEntry("ticketNo", "CPS" + Year.now() + String.format("%04d", next));
		Ticket stored = ticketRepository.findById((Integer) created.get("ticketKeyId")).orElseThrow();
		assertThat(stored.getOrganization().getOrganizationKeyId()).isEqualTo(organization.getOrganizationKeyId());
		assertThat(stored.getCreatedByUser().getUserKeyId()).isEqualTo(userKeyId);
		assertThat(ids(list("/api/tickets/getAll-tickets-users", token))).contains(stored.getTicketKeyId());

		// Store key 0 matches no store; errors come back as a map with status 0 and a message.
		assertThat(send(HttpMethod.POST, "/api/tickets/create-by-user-ticket?storeKeyId=0", body, token))
				.containsEntry("status", 0).containsEntry("message", "Organization store not found");
	}

	@Test
	void uploadAndDeleteATicketsFiles() throws Exception {
		String token = portalToken(merchantAdmin());
		Integer id = (Integer) create(token, "Broken lid", "Low").get("ticketKeyId");
		Integer other = (Integer) create(token, "Other", "Low", file("other.png", 9)).get("ticketKeyId");
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
		form.add("file", file("lid.png", 4, 5));
		Map<String, Object> first = send(HttpMethod.PUT, "/api/tickets/" + id + "/upload", form, token);
		// The same form is uploaded twice on purpose, so two documents of the same name exist and
		// their delete paths can be tested separately.
		Map<String, Object> second = send(HttpMethod.PUT, "/api/tickets/" + id + "/upload", form, token);
		File secondFile = new File(((String) second.get("documentUrl")).replace(URLS, FILES));
		assertThat(Files.readAllBytes(secondFile.toPath())).containsExactly(4, 5);
		MultiValueMap<String, Object> page = new LinkedMultiValueMap<>();
		page.add("file", file("lid.html", 4, 5));
		// An .html name is rejected on upload and on create alike; neither adds a document, so
		// only the two uploads remain.
		assertThat(send(HttpMethod.PUT, "/api/tickets/" + id + "/upload", page, token)).containsEntry("message",
				"Only image files are allowed.");
		assertThat(create(token, "Page", "Low", file("page.html", 1))).containsEntry("message", "Only image files are allowed.");
		assertThat(documentsRepository.findByTicket(ticketRepository.findById(id).orElseThrow())).hasSize(2);

		Object firstId = first.get("ticketDocumentsKeyId");
		// The first delete answers with plain text, so it is read as a String; repeating it gives
		// the not-found error map.
		assertThat(call(HttpMethod.DELETE, "/api/tickets/delete-file/" + firstId, null, bearer(token), String.class)
				.getBody()).isEqualTo(firstId + " Ticket deleted sucessfully");
		assertThat(documentsRepository.existsById((Integer) firstId)).isFalse();
		assertThat(send(HttpMethod.DELETE, "/api/tickets/delete-file/" + firstId, null, token)).containsEntry("status", 0)
				.containsEntry("message", "Ticket document not found");

		Object secondId = second.get("ticketDocumentsKeyId");
		// The document belongs to id, not to other, so this call deletes nothing and returns the
		// other ticket as a single map, which is wrapped in a list for ids.
		Map<String, Object> kept = send(HttpMethod.PUT, "/api/tickets/deleteImage/" + other + "/" + secondId, null, token);
		assertThat(ids(List.of(kept.get("data")))).containsExactly(other);
		assertThat(documentsRepository.existsById((Integer) secondId)).isTrue();
		Map<String, Object> left = (Map<String, Object>) send(HttpMethod.PUT, "/api/tickets/deleteImage/" + id + "/" + secondId,
				null, token).get("data");
		// With the matching ticket the record and its file on disk are both removed, and documents
		// becomes null once none remain.
		assertThat(left).containsEntry("ticketKeyId", id).containsEntry("documents", null);
		assertThat(documentsRepository.existsById((Integer) secondId)).isFalse();
		assertThat(secondFile).doesNotExist();
	}

	@Test
	void lookupsAndAnalytics() {
		String token = portalToken(merchantAdmin());
		String name = unique("x-");
		Organization platform = organization(DORVENEX);
		PlatformUser staff = platformUser(platform, name + "@staff.example", role(platform, "Dorvenex Staff"));
		PlatformUser other = platformUser(platform, name + "@other.example", role(platform, "Support"));

		// the lists that ship with the program
		assertThat(list("/api/tickets/category", token)).contains("Technical", "Billing").doesNotContain("Grocery");
		assertThat(list("/api/tickets/priority", token)).contains("Low", "Medium", "High");
		assertThat(list("/api/tickets/status", token)).contains("Open", "In Progress", "Closed");
		assertThat(list("/api/tickets/chataakstatus", token)).contains("Open", "Pending", "Closed");
		// Only users with the "Dorvenex Staff" role are listed; the user with the "Support" role
		// is left out.
		assertThat(list("/api/tickets/staffs", token)).contains(staff.getUsername()).doesNotContain(other.getUsername());

		// Analytics cover the whole shared database, so the assertions compare deltas rather than
		// absolute counts.
		Map<String, Object> before = send(HttpMethod.GET, "/api/tickets/analytic", null, token);
		create(token, "New one", "Low");
		// This closed ticket was opened six days ago and modified two days ago, so it adds 6 - 2 +
		// 1 = 5 days to the response sum.
		Ticket old = new Ticket();
		old.setStatus("Closed");
		old.setTicketDate(LocalDateTime.now().minusDays(6));
		old.setModifiedOn(LocalDateTime.now().minusDays(2));
		ticketRepository.save(old);
		Map<String, Object> after = send(HttpMethod.GET, "/api/tickets/analytic", null, token);
		// Two tickets were added, but only the new open one counts as open and as new.
		assertThat(after.get("totalTickets")).isEqualTo((Integer) before.get("totalTickets") + 2);
		assertThat(after.get("openTickets")).isEqualTo((Integer) before.get("openTickets") + 1);
		assertThat(after.get("newTickets")).isEqualTo((Integer) before.get("newTickets") + 1);
		// The expected figures are recomputed over all tickets: a status that starts with "clo" in
		// any case counts as closed, and percentage truncates, so 3 closed of 8 gives 37.
		List<Ticket> closed = ticketRepository.findAll().stream()
				.filter(t -> t.getStatus() != null && t.getStatus().toLowerCase().startsWith("clo")).toList();
		long total = ticketRepository.count();
		int days = closed.stream().filter(t -> t.getTicketDate() != null && t.getModifiedOn() != null)
				.mapToInt(t -> (int) ChronoUnit.DAYS.between(t.getTicketDate(), t.getModifiedOn()) + 1).sum();
		assertThat(after.get("percentage")).isEqualTo((int) (closed.size() / (double) total * 100));
		// Each closed ticket adds its day span plus one, and the sum is divided by all tickets;
		// the small offset allows for rounding in the endpoint's figure.
		assertThat((Double) after.get("responseTime")).isCloseTo(days / (double) total, org.assertj.core.data.Offset.offset(0.006));
	}

	List<List<String>> rows(String token) throws Exception {
		byte[] excel = call(HttpMethod.GET, "/api/tickets/exportExcel", null, bearer(token), byte[].class).getBody();
		// DataFormatter gives each cell's text as shown in the sheet, so dates and numbers compare
		// as plain strings.
		Sheet sheet = WorkbookFactory.create(new ByteArrayInputStream(excel)).getSheet("Ticket");
		DataFormatter formatter = new DataFormatter();
		List<List<String>> rows = new ArrayList<>();
		for (Row row : sheet) {
			List<String> cells = new ArrayList<>();
			row.forEach(cell -> cells.add(formatter.formatCellValue(cell)));
			rows.add(cells);
		}
		return rows;
	}

	@Test
	void exportTicketsToExcel() throws Exception {
		PlatformUser admin = merchantAdmin();
		admin.setLastName("Last");
		// A last name is set so that the creator's full name in the staff export is predictable.
		admin = platformUserRepository.save(admin);
		String token = portalToken(admin);
		Map<String, Object> jam = create(token, "Printer jam", "High");
		create(token, "Late refund", "Low");
		create(portalToken(merchantAdmin()), "Someone else's", "Low");
		send(HttpMethod.PUT, "/api/tickets/close/" + jam.get("ticketKeyId"), null, token);

		// The merchant's export has four columns and only this admin's tickets, with the header
		// first; the ticket created with the other token must not appear.
		assertThat(rows(token)).containsExactly(List.of("Category", "Priority", "Subject", "Description"),
				List.of("Billing", "High", "Printer jam", "About Printer jam"),
				List.of("Billing", "Low", "Late refund", "About Late refund"));

		Organization platform = organization(DORVENEX);
		PlatformUser staff = platformUser(platform, unique("staff-") + "@staff.example", role(platform, "Support"));
		// A platform "Support" user gets the wider layout with every ticket in the database, hence
		// count plus one header row.
		List<List<String>> rows = rows(portalToken(staff));
		assertThat(rows.get(0)).startsWith("TicketNo", "Category", "Status").endsWith("OrganisationName", "Ticket_Modify_Date");
		assertThat(rows).hasSize((int) ticketRepository.count() + 1);
		String today = LocalDate.now().toString();
		// A closed ticket shows "Closed" in both status columns, and the creation and modify dates
		// are both today.
		assertThat(rows).contains(List.of((String) jam.get("ticketNo"), "Billing", "Closed", "About Printer jam", today, "Printer jam",
				"High", "First Last", "Closed", admin.getOrganization().getOrganizationName(), today));
	}

	@Test
	void addAndListATicketsComments() {
		PlatformUser admin = merchantAdmin();
		String token = portalToken(admin);
		Integer id = (Integer) create(token, "Wrong total", "High").get("ticketKeyId");
		// Before any comment is saved the comment list body is empty.
		assertThat(call(HttpMethod.GET, "/api/tickets/" + id, null, bearer(token), String.class).getBody()).isNull();

		// A comment can carry new statuses, which are written onto the ticket itself.
		Map<String, Object> saved = send(HttpMethod.POST, "/api/tickets/save", Map.of("ticketKeyId", id, "comments",
				"Please check", "newStatus", "In Progress", "newDorvenexStatus", "Working", "showCustomer", true), token);
		assertThat(saved).containsEntry("comments", "Please check").containsEntry("newStatus", "In Progress");
		Ticket stored = ticketRepository.findById(id).orElseThrow();
		assertThat(stored.getStatus()).isEqualTo("In Progress");
		assertThat(stored.getDorvenexStatus()).isEqualTo("Working");
		// A comment without newStatus leaves the ticket's status as it was.
		send(HttpMethod.POST, "/api/tickets/save", Map.of("ticketKeyId", id, "comments", "Checked", "response", true), token);
		assertThat(ticketRepository.findById(id).orElseThrow().getStatus()).isEqualTo("In Progress");

		List<Map<String, Object>> comments = list("/api/tickets/" + id, token);
		assertThat(comments).extracting(c -> c.get("comments")).containsExactly("Please check", "Checked");
		assertThat(comments).extracting(c -> c.get("commentedBy")).containsOnly(admin.getUsername());
		// Flags left out of a comment read back as false.
		assertThat(comments).extracting(c -> c.get("showCustomer"), c -> c.get("response"))
				.containsExactly(org.assertj.core.groups.Tuple.tuple(true, false), org.assertj.core.groups.Tuple.tuple(false, true));
		// The first ticket of the user's list is expected to be this one, carrying its two
		// comments.
		assertThat((List<Object>) this.<Map<String, Object>>list("/api/tickets/all", token).get(0).get("comments")).hasSize(2);
		// Each saved comment adds one notification.
		assertThat(notificationRepository.findByCreatedByAndTitle(admin, "Support - Comment Received")).hasSize(2);

		// Key 0 matches no ticket for saving a comment or for viewing, and both give the same
		// error map.
		assertThat(send(HttpMethod.POST, "/api/tickets/save", Map.of("ticketKeyId", 0, "comments", "Lost"), token))
				.containsEntry("status", 0).containsEntry("message", "Ticket Not Found");
		assertThat(send(HttpMethod.GET, "/api/tickets/view/0", null, token)).containsEntry("status", 0)
				.containsEntry("message", "Ticket Not Found");
	}
}
