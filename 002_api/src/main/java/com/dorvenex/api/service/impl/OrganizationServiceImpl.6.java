package com.dorvenex.api.service.impl;
import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.OrganizationListDTO;
import com.dorvenex.api.entity.MenuPermission;
import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.OrganizationSubscription;
import com.dorvenex.api.entity.PlatformRole;
import com.dorvenex.api.entity.PlatformRoleAccessLevel;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.entity.PlatformUserPermission;
import com.dorvenex.api.entity.StoreType;
import com.dorvenex.api.entity.SubMenuPermission;
import com.dorvenex.api.entity.Subscription;
import com.dorvenex.api.entity.SubscriptionPayment;
import com.dorvenex.api.exception.ResourceNotFoundException;
import com.dorvenex.api.exception.UnauthorizedException;
import com.dorvenex.api.repo.OrganizationRepository;
import com.dorvenex.api.repo.OrganizationSubscriptionRepository;
import com.dorvenex.api.repo.PlatformRoleAccessLevelRepository;
import com.dorvenex.api.repo.PlatformRoleFeaturesRepository;
import com.dorvenex.api.repo.PlatformRoleRepository;
import com.dorvenex.api.repo.PlatformUserRepository;
import com.dorvenex.api.repo.StoreTypeRepository;
import com.dorvenex.api.repo.SubscriptionPaymentRepository;
import com.dorvenex.api.repo.SubscriptionRepository;
import com.dorvenex.api.service.OrganizationService;
import jakarta.persistence.criteria.Predicate;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import lombok.RequiredArgsConstructor;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class OrganizationServiceImpl implements OrganizationService {

	private final OrganizationRepository orgRepo;
	private final PlatformUserRepository platformUserRepository;
	private final SubscriptionRepository subscriptionRepository;
	private final PlatformRoleRepository platformRoleRepository;
	private final OrganizationSubscriptionRepository organizationSubscriptionRepository;
	private final SubscriptionPaymentRepository subscriptionPaymentRepository;
	private final PlatformRoleFeaturesRepository platformRoleFeaturesRepository;
	private final PlatformRoleAccessLevelRepository platformRoleAccessLevelRepository;
	private final StoreTypeRepository storeTypeRepository;

	@Override
	public ApiResponsePage<List<OrganizationListDTO>> getInterested(int page, int size, String sortField,
			String sortOrder, String search, String filter) {
		// Only users whose type is "Dorvenex", compared case-insensitively, may list organizations.
		// Everyone else gets UnauthorizedException.
		PlatformUser authenticatedUser = getAuthenticatedUser();
		if (!authenticatedUser.getUserType().equalsIgnoreCase("Dorvenex")) {
			throw new UnauthorizedException(
					"Access denied: You are not authorized to perform this action. If you believe this is an error, please contact Dorvenex support team.");
		}
		// The status filter accepts "interested", "rejected" and "accepted", case-insensitive and
		// trimmed. Any other non-empty value adds no status predicate, so organizations of every
		// status come back. An absent or empty filter instead limits results to those three
		// statuses.
		Specification<Organization> spec = (root, query, criteriaBuilder) -> {
			List<Predicate> predicates = new ArrayList<>();
			// These are the same status codes that updateOrganizationStatus writes: 21 for Reject
			// and 1 for Accept.
			short interested = 24;
			short reject = 21;
			short active = 1;

			if (filter != null && !filter.isEmpty()) {
				switch (filter.toLowerCase().trim()) {
				case "interested" -> predicates.add(criteriaBuilder.equal(root.get("status"), interested));
				case "rejected" -> predicates.add(criteriaBuilder.equal(root.get("status"), reject));
				case "accepted" -> predicates.add(criteriaBuilder.equal(root.get("status"), active));
				default -> {
					// If the filter does not match any known value, don't add any predicate
				}
				}
			} else {
				predicates.add(criteriaBuilder.or(criteriaBuilder.equal(root.get("status"), interested),
						criteriaBuilder.equal(root.get("status"), reject),
						criteriaBuilder.equal(root.get("status"), active)));
			}

			// Deleted organizations and those with organizationType 0 are always excluded,
			// whatever the filter or search.
			predicates.add(criteriaBuilder.equal(root.get("deleted"), false));
			predicates.add(criteriaBuilder.notEqual(root.get("organizationType"), (short) 0));

			if (search != null && !search.isEmpty()) {
				// The search is a substring match, with % on both sides, against any one of nine
				// fields. One matching field is enough to include the row.
				Predicate searchPredicate = criteriaBuilder.or(
						criteriaBuilder.like(root.get("organizationName"), "%" + search + "%"),
						criteriaBuilder.like(root.get("city"), "%" + search + "%"),
						criteriaBuilder.like(root.get("primaryEmailId"), "%" + search + "%"),
						criteriaBuilder.like(root.get("displayName"), "%" + search + "%"),
						criteriaBuilder.like(root.get("contact"), "%" + search + "%"),
						criteriaBuilder.like(root.get("country"), "%" + search + "%"),
						criteriaBuilder.like(root.get("firstName"), "%" + search + "%"),
						criteriaBuilder.like(root.get("state"), "%" + search + "%"),
						criteriaBuilder.like(root.get("orgUniqueId"), "%" + search + "%"));
				predicates.add(searchPredicate);
			}

			return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
		};

		// Any sortOrder other than "asc", in any case, sorts descending. sortField is passed to
		// Sort unchanged, so it must name an Organization property.
		Sort sort = sortOrder.equalsIgnoreCase("asc") ? Sort.by(sortField).ascending()
				: Sort.by(sortField).descending();

		// Callers use 1-based pages: page 1 becomes index 0. The response adds 1 back, so the
		// returned page number matches the request. Page 0 or below is rejected by PageRequest.
		Pageable pageable = PageRequest.of(page - 1, size, sort);
		Page<Organization> organizationsPage = orgRepo.findAll(spec, pageable);

		return new ApiResponsePage<>(
				organizationsPage.getContent().stream().map(this::mapToListDTO).toList(),
				organizationsPage.getTotalElements(), organizationsPage.getTotalPages(),
				organizationsPage.getNumber() + 1, organizationsPage.getSize());
	}

	@Override
	public String updateOrganizationInterestedStatus(Integer organizationKeyId, String action) {
		PlatformUser authenticatedUser = getAuthenticatedUser();
		if (!authenticatedUser.getUserType().equalsIgnoreCase("Dorvenex")) {
			throw new UnauthorizedException(
					"Access denied: You are not authorized to perform this action. If you believe this is an error, please contact Dorvenex support team.");
		}
		// The status is set and saved before the Accept branch runs. updateOrganizationStatus
		// throws IllegalArgumentException for any action other than Accept or Reject, so nothing
		// below runs for such an action.
		Organization organization = findOrganizationById(organizationKeyId);
		updateOrganizationStatus(organization, action);

		String message;
		if ("Accept".equalsIgnoreCase(action)) {
			// Provisioning runs only when the organization has no non-deleted user with its
			// primary email. Accepting the same organization again therefore creates no second
			// subscription, roles or user.
			Optional<PlatformUser> email = platformUserRepository
					.findByOrganizationAndDeletedFalseAndEmail(organization, organization.getPrimaryEmailId());
			if (email.isEmpty()) {
				// The subscription is created before the user. It requires a "Free" subscription
				// row, otherwise ResourceNotFoundException is thrown.
				setupOrganizationSubscription(organization);
				List<String> defaultRoles = Arrays.asList("Manager Head", "Staff",
						"Store Manager", "Store Operator");
				for (String roleName : defaultRoles) {
					System.out.println("Creating role: " + roleName);
					PlatformRole platformRole = new PlatformRole();
					platformRole.setRoleName(roleName);
					platformRole.setOrganization(organization);
					platformRole.setOrganizationType(organization.getOrganizationType());
					platformRole.setStatus((short) 1);
					platformRole.setUndeletable(true);
					platformRoleRepository.save(platformRole);
					System.out.println("Saved role: " + roleName);

					// The terminal toList() is what drives the stream. Without it the map lambda
					// would never run and no access levels would be saved.
					platformRoleFeaturesRepository.findByOrgType((platformRole.getOrganizationType())).stream().map(m -> {
						System.out.println("Mapping feature: " + m.getFeatureName());
						PlatformRoleAccessLevel platformRoleAccessLevel = new PlatformRoleAccessLevel();
						platformRoleAccessLevel.setPlatformRole(platformRole);
						platformRoleAccessLevel.setRoleFeatures(m);
						platformRoleAccessLevel.setRead(true);
						platformRoleAccessLevel.setSelected(true);
						// Every feature gets read and selected. "stores" also gets action, but
						// only for Store Manager and Store Operator. Dashboard, Consumers,
						// Payments and Reports keep only read and selected. Every other feature
						// gets action, with write and delete set false.
						if (m.getFeatureName().equalsIgnoreCase("stores")
								&& (platformRole.getRoleName().equalsIgnoreCase("Store Manager")
										|| platformRole.getRoleName().equalsIgnoreCase("Store Operator"))) {
							platformRoleAccessLevel.setAction(true);
						} else if (m.getFeatureName().equalsIgnoreCase("Dashboard")
								|| m.getFeatureName().equalsIgnoreCase("Consumers")
								|| m.getFeatureName().equalsIgnoreCase("Payments")
								|| m.getFeatureName().equalsIgnoreCase("Reports")) {

						} else {
							platformRoleAccessLevel.setDelete(false);
							platformRoleAccessLevel.setWrite(false);
							platformRoleAccessLevel.setAction(true);
						}
						platformRoleAccessLevelRepository.save(platformRoleAccessLevel);
						return m;
					}).toList();

				}
				String generatedPassword = generateRandomPassword(8);
				PlatformUser newUser = createUserAccount(organization, generatedPassword);
				sendWelcomeEmail(newUser, organization.getOrganizationName(), generatedPassword);
				// A store type is created only when no type of that name exists for the
				// organization, compared case-insensitively. Repeated runs therefore add no
				// duplicates.
				List<String> strings = Arrays.asList("Franchice Store", "Company Owned");
				for (String type : strings) {
					Optional<StoreType> storeTypeOptional = storeTypeRepository
							.findByOrganizationAndTypeIgnoreCase(organization, type);
					if (storeTypeOptional.isEmpty()) {
						StoreType storeType = new StoreType();
						storeType.setType(type);
						storeType.setOrganization(organization);
						storeTypeRepository.save(storeType);
					}
				}
				sendNotifications(organization, newUser);
			}
			message = "The organization " + organization.getOrganizationName()
					+ " has been accepted and a new user account has been created. An email with login credentials has been sent.";
		} else if ("Reject".equalsIgnoreCase(action)) {
			message = "The organization " + organization.getOrganizationName() + " has been rejected.";
		} else {
			message = "The action '" + action + "' is not recognized. No changes were made to the organization "
					+ organization.getOrganizationName() + ".";
		}
		// Math.toIntExact throws ArithmeticException if the user key does not fit in an int.
		PlatformUser user = getAuthenticatedUser();
		organization.setModifiedBy(Math.toIntExact(user.getPUserKeyId()));
		organization.setModifiedOn(new Date());
		orgRepo.save(organization);
		return message;
	}

	private Organization findOrganizationById(Integer organizationKeyId) {
		return orgRepo.findById(organizationKeyId)
				.orElseThrow(() -> new ResourceNotFoundException("Organization not found with ID: " + organizationKeyId));
	}

	private void updateOrganizationStatus(Organization organization, String action) {
		short status;
		if ("Reject".equalsIgnoreCase(action)) {
			status = 21;
		} else if ("Accept".equalsIgnoreCase(action)) {
			status = 1;
		} else {
			throw new IllegalArgumentException("Invalid action: " + action);
		}

		organization.setStatus(status);
		// emailVerified is defaulted to false here. createUserAccount copies it to the new user,
		// so it is never null there when reached through this path.
		if (organization.getEmailVerified() == null) {
			organization.setEmailVerified(false);
		}
		PlatformUser user = getAuthenticatedUser();
		organization.setModifiedBy(Math.toIntExact(user.getPUserKeyId()));
		organization.setModifiedOn(new Date());
		orgRepo.save(organization);
	}

	/**
	 * Builds the Free subscription and its payment and links the subscription to the organization.
	 * The organization is saved so the link and valid-till date persist.
	 */
	private OrganizationSubscription setupOrganizationSubscription(Organization organization) {
		Subscription subscription = findFreeSubscription();
		OrganizationSubscription organizationSubscription = new OrganizationSubscription();
		populateSubscriptionDetails(organizationSubscription, organization, subscription);
		organization.setOrganizationSubscription(organizationSubscription);
		// The organization's valid-till date mirrors the subscription end date set in
		// populateSubscriptionDetails.
		organization.setSubscriptionValidTill(organizationSubscription.getEndDate());
		orgRepo.save(organization);
		return organizationSubscription;
	}

	private Subscription findFreeSubscription() {
		return subscriptionRepository.findByName("Free").orElseThrow(() -> new ResourceNotFoundException("Subscription not found in DB"));
	}

	private void populateSubscriptionDetails(OrganizationSubscription organizationSubscription,
			Organization organization, Subscription subscription) {
		LocalDate startDate = LocalDate.now();
		// plusMonths clamps to the month's last day. For example, a start on day 31 plus a 1-month
		// duration lands on day 30 of a 30-day month.
		LocalDate endDate = startDate.plusMonths(subscription.getDurationInMonths().intValue());

		organizationSubscription.setStartDate(new Date());
		organizationSubscription.setEndDate(java.sql.Date.valueOf(endDate));
		organizationSubscription.setOrganization(organization);
		organizationSubscription.setSubscription(subscription);
		organizationSubscription.setQty(1);
		organizationSubscription.setEligibleStaff(subscription.getMaxStaff());
		organizationSubscription.setEligibleProducts(subscription.getMaxProducts());
		organizationSubscription.setEligibleStores(subscription.getMaxStores());
		organizationSubscription.setAddedStaff(0L);
		organizationSubscription.setAddedStores(0L);
		organizationSubscription.setAddedProducts(0L);
		organizationSubscription.setAddedCustomer(0L);
		organizationSubscription.setAddedOrder(0L);
		organizationSubscription.setAddedMarketing(0L);
		organizationSubscription.setEligibleCustomer(subscription.getMaxCustomer());
		organizationSubscription.setEligibleMarketing(subscription.getMaxMarketing());
		organizationSubscription.setEligibleOrder(subscription.getMaxOrder());
		organizationSubscription.setStatus((short) 1);

		// The subscription is saved first so the payment can reference it. It is then saved again
		// to store the payment key.
		organizationSubscriptionRepository.save(organizationSubscription);

		SubscriptionPayment subscriptionPayment = createSubscriptionPayment(organizationSubscription, subscription);
		organizationSubscription.setPaymentKeyId(subscriptionPayment.getPaymentKeyId());
		organizationSubscriptionRepository.save(organizationSubscription);
	}

	private SubscriptionPayment createSubscriptionPayment(OrganizationSubscription organizationSubscription,
			Subscription subscription) {
		SubscriptionPayment subscriptionPayment = new SubscriptionPayment();
		subscriptionPayment.setPaymentDate(new Date());
		subscriptionPayment.setOrganizationSubscription(organizationSubscription);
		subscriptionPayment.setCurrency(subscription.getCurrency());
		subscriptionPayment.setAmount(subscription.getPrice());
		// The transaction id is the current Date's toString text, not an external reference.
		subscriptionPayment.setPaymentTxnId(String.valueOf(new Date()));
		return subscriptionPaymentRepository.save(subscriptionPayment);
	}

	/**
	 * Creates the organization's admin user. The login name and email are both the primary email,
	 * and only the encoded password is stored. The creator is the current authenticated user.
	 */
	private PlatformUser createUserAccount(Organization organization, String generatedPassword) {
		PlatformUser newUser = new PlatformUser();
		newUser.setEmail(organization.getPrimaryEmailId());
		newUser.setDeleted(false);
		newUser.setEmailVerified(organization.getEmailVerified());
		newUser.setSetDefaultProfile(true);
		newUser.setAdmin(true);
		newUser.setFirstName(organization.getFirstName());
		newUser.setPassword(passwordEncoder().encode(generatedPassword));
		newUser.setOrganization(organization);
		newUser.setUsername(organization.getPrimaryEmailId());
		PlatformUser user = getAuthenticatedUser();
		newUser.setCreatedBy(user.getPUserKeyId());
		newUser.setCreatedOn(new Date());

		assignUserRoles(newUser, organization.getOrganizationType());
		PlatformUser save = platformUserRepository.save(newUser);
		return save;
	}

	/**
	 * The sub-menu list is rebuilt from the new permission's own list, not from the
	 * MenuPermission. The result always holds a non-null list.
	 */
	private PlatformUserPermission mapToPlatformUserPermission(MenuPermission permission, PlatformUser user) {
		PlatformUserPermission platFormUserPermission = new PlatformUserPermission();
		platFormUserPermission.setCanWrite(permission.getCanWrite());
		platFormUserPermission.setCanRead(permission.getCanRead());
		platFormUserPermission.setCanDelete(permission.getCanDelete());
		platFormUserPermission.setTitle(permission.getTitle());
		platFormUserPermission.setPath(permission.getPath());
		platFormUserPermission.setPlatformUser(user);

		List<SubMenuPermission> subMenuPermissions = new ArrayList<>();
		if (platFormUserPermission.getSubMenuPermissions() != null
				&& !platFormUserPermission.getSubMenuPermissions().isEmpty()) {
			subMenuPermissions.addAll(platFormUserPermission.getSubMenuPermissions());
		}
		platFormUserPermission.setSubMenuPermissions(subMenuPermissions);
		return platFormUserPermission;
	}

	/**
	 * The short parameter is the organization type, not an organization. The Administrator role is
	 * looked up by type and name, so it is shared per type rather than one of the roles created
	 * above.
	 */
	private void assignUserRoles(PlatformUser newUser, short organization) {
		String typeName = getUserTypeByTypeNo(organization).getTypeName();
		newUser.setUserType(typeName);
		List<PlatformRole> roles = new ArrayList<>();
		PlatformRole administrator = platformRoleRepository.findByOrganizationTypeAndRoleName(organization,
				"Administrator");
		roles.add(administrator);
		newUser.setRoles(roles);
	}

	@Async("taskExecutor")
	private void sendWelcomeEmail(PlatformUser newUser, String organization, String generatedPassword) {
		String baseUrl = "https://app.example//login/";
		String subject = String.format("Your Dorvenex-Admin Account Credentials");
		String htmlContent = generateEmailContent(newUser, baseUrl, generatedPassword);
		sendEmail(subject, htmlContent, newUser.getEmail());
	}

	/**
	 * %% in the template produces a literal % in the CSS. The arguments fill, in order: first
	 * name, email, password and login URL. Only the first three are HTML-escaped.
	 */
	private String generateEmailContent(PlatformUser newUser, String baseUrl, String generatedPassword) {
		return """
				<html><body style='font-family: Arial, sans-serif; background-color: #f9f9f9; padding: 20px;'>\
				<div style='max-width: 600px; margin: 0 auto; background-color: #ffffff; padding: 20px; border-radius: 8px; box-shadow: 0 4px 6px rgba(0, 0, 0, 0.1);'>\
				<h2 style='text-align: center; color: #333333;'>Welcome to Dorvenex, %s!</h2>\
				<p style='font-size: 16px; color: #555555;'>We're absolutely thrilled to have you as part of the Dorvenex family! Our platform is designed to help you succeed, and we can’t wait for you to experience everything we have to offer.</p>\
				<p style='font-size: 16px; color: #555555;'>Here are your Dorvenex login details:</p>\
				<ul style='font-size: 16px; color: #555555;'>\
				<li><b>Email ID:</b> %s</li>\
				<li><b>Password:</b> %s</li>\
				</ul>\
				<p style='font-size: 16px; color: #555555;'>Ready to get started? Just follow these simple steps:</p>\
				<ol style='font-size: 16px; color: #555555;'>\
				<li><b>Login:</b> Go to our website or app and use the email and password provided to log in.</li>\
				<li><b>Explore:</b> Take a few minutes to discover all the features and benefits Dorvenex has to offer.</li>\
				<li><b>Personalize:</b> Complete your profile to unlock a more tailored experience.</li>\
				</ol>\
				<div style='text-align: center;'>\
				<a href='%s' target='_blank' style='display: inline-block; width: 100%%; max-width: 200px; background-color: red; color: white; text-align: center; padding: 12px 18px; margin: 15px auto; border-radius: 5px; text-decoration: none; font-size: 16px; box-sizing: border-box;'>Login to Dorvenex</a>\
				</div>\
				<p style='font-size: 16px; color: #555555;'>We're here to ensure your success on Dorvenex! If you ever have questions or need help along the way, don’t hesitate to reach out. Our support team is always just an email away.</p>\
				<hr style='margin: 20px 0; border: none; border-top: 1px solid #dddddd;' />\
				<p style='font-size: 14px; color: #999999; text-align: center;'>If you need any assistance, feel free to contact our support team at <a href='mailto:support@support.example' style='color: #e74c3c;'>support@support.example</a>.</p>\
				<p style='font-size: 14px; color: #999999; text-align: center;'>Please note: This is an automated message. Do not reply directly to this email.</p>\
				<br />\
				<p style='font-size: 16px; color: #555555; text-align: center;'>With warm regards,</p>\
				<p style='font-size: 16px; color: #555555; text-align: center;'>The Dorvenex Team</p>\
				</div></body></html>"""
		.formatted( escapeHtml(newUser.getFirstName()), escapeHtml(newUser.getEmail()),escapeHtml(generatedPassword),  baseUrl);
	}

	/**
	 * A null value stays null, and String.formatted then renders it as the text "null". Ampersand
	 * is replaced first so the entities added afterwards are not escaped twice.
	 */
	private static String escapeHtml(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}

	private void sendNotifications(Organization organization, PlatformUser newUser) {
		// Only Dorvenex-type users who are not deleted are notified. If there are none, neither
		// notification is sent.
		List<PlatformUser> dorvenexAdmin = platformUserRepository.findByUserType("Dorvenex").stream().filter(f -> !f.isDeleted()).collect(Collectors.toList());
		if (!dorvenexAdmin.isEmpty()) {
			sendStaffNotification(organization, dorvenexAdmin, newUser);
			sendOrganizationNotification(organization, dorvenexAdmin);
		}
	}

}
