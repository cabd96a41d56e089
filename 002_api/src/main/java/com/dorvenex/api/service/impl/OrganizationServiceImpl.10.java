package com.dorvenex.api.service.impl;

import com.dorvenex.api.dto.CreateMerchantDTO;
import com.dorvenex.api.entity.Notification;
import com.dorvenex.api.entity.NotificationReadStatus;
import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.PlatformRole;
import com.dorvenex.api.entity.PlatformRoleAccessLevel;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.entity.UploadedFile;
import com.dorvenex.api.repo.NotificationReadStatusRepository;
import com.dorvenex.api.repo.NotificationRepository;
import com.dorvenex.api.repo.OrderNumberRepository;
import com.dorvenex.api.repo.OrganisationEmailVerificationRepository;
import com.dorvenex.api.repo.OrganizationRepository;
import com.dorvenex.api.repo.OrganizationStoreRepository;
import com.dorvenex.api.repo.OrganizationSubscriptionRepository;
import com.dorvenex.api.repo.PlatformRoleAccessLevelRepository;
import com.dorvenex.api.repo.PlatformRoleFeaturesRepository;
import com.dorvenex.api.repo.PlatformRoleRepository;
import com.dorvenex.api.repo.PlatformUserRepository;
import com.dorvenex.api.repo.ShoppingCartRepository;
import com.dorvenex.api.repo.StoreTypeRepository;
import com.dorvenex.api.repo.SubscriptionPaymentRepository;
import com.dorvenex.api.repo.SubscriptionRepository;
import com.dorvenex.api.repo.UploadedFileRepository;
import com.dorvenex.api.repo.UserRepository;
import com.dorvenex.api.repo.UserTypeRepository;
import com.dorvenex.api.service.OrganizationService;
import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

@Service
public class OrganizationServiceImpl implements OrganizationService {

	private final OrganizationRepository orgRepo;
	private final SubscriptionRepository subscriptionRepository;
	private final OrganizationSubscriptionRepository organizationSubscriptionRepository;
	private final NotificationRepository notificationRepository;
	private final PlatformRoleRepository platformRoleRepository;

	private final AuditService auditService;
	private final OrderNumberRepository orderNumberRepository;
	private final PlatformRoleFeaturesRepository platformRoleFeaturesRepository;
	private final PlatformRoleAccessLevelRepository platformRoleAccessLevelRepository;
	private final UploadedFileRepository docRepo;

	@Override
	public String updateMerchant(int id, CreateMerchantDTO orgdto, MultipartFile image) throws IOException {

		Organization existingOrg = orgRepo.findById(id)
				.orElseThrow(() -> new IllegalStateException(String.format("Organization id %s not found", id)));

		if (!existingOrg.getStatus().equals((short) 30)) {
			throw new RuntimeException("Organization already registered with this email.");
		}

		if (!orgRepo.findByOrganizationName(orgdto.getOrganizationName()).isEmpty()) {
			throw new RuntimeException("Organization exists with name: " + orgdto.getOrganizationName());
		}

		updateOrganizationFromDto(existingOrg, orgdto);

		if (image != null && !image.isEmpty()) {
			String imageUrl = processImageUpload(image);
			existingOrg.setLogoURL(imageUrl);
			logger.info("Updated image URL is {}", imageUrl);
		}

		Organization savedOrg = orgRepo.save(existingOrg);
		uniqueName(existingOrg);

		if (orgdto.getDocument() != null && !orgdto.getDocument().isEmpty()) {
			orgdto.getDocument().forEach(doc -> {
				UploadedFile uploadedFile = new UploadedFile();
				uploadedFile.setOrganization(savedOrg);
				uploadedFile.setDocumentName(doc.getDocumentName());
				uploadedFile.setDocumentType(doc.getDocumentType());
				uploadedFile.setDocumentUrl(doc.getUrl());
				uploadedFile.setDocumentNumber(doc.getDocumentNumber());
				docRepo.save(uploadedFile);
			});
		}

		return "Update completed successfully.";

	}

	private void updateOrganizationFromDto(Organization org, CreateMerchantDTO dto) {
		if (dto.getContact() != null && !dto.getContact().matches("\\d+")) {
			throw new IllegalArgumentException("Contact must contain only numbers.");
		}

		org.setDeleted(false);
		org.setFirstName(dto.getFirstName());
		org.setAddress(dto.getAddress());
		org.setDisplayName(dto.getDisplayName());
		org.setOrganizationName(dto.getOrganizationName());
		org.setContact(dto.getContact());
		org.setDesignation(dto.getDesignation());
		org.setCity(dto.getCity());
		org.setState(dto.getState());
		org.setCountry(dto.getCountry());
		org.setPostalCode(dto.getPostalCode());
		org.setGstNumber(dto.getGstNumber());
		org.setStatus((short) 28);
		org.setAutoSubscription(false);
	}

	private String processImageUpload(MultipartFile image) throws IOException {
		String fileName = StringUtils.cleanPath(image.getOriginalFilename());
		if (null != fileName && !fileName.isEmpty()) {
			String uploadPath = "/var/www/dev-api.portal.example/images/document/";
			String uniqueFileName = System.currentTimeMillis() + "_" + fileName.replaceAll(" ", "_");
			if (uniqueFileName.length() > 100) {
				uniqueFileName = uniqueFileName.substring(0, 55);
			}
			File uploadDir = new File(uploadPath);
			if (!uploadDir.exists()) {
				uploadDir.mkdirs();
			}
			String filePath = uploadPath + uniqueFileName;
			File dest = new File(filePath);
			image.transferTo(dest);
			// Turn the local file path into its public URL
			return filePath.replace("/var/www/dev-api.portal.example/images/document/",
					"https://dev-api.portal.example/images/document/");
		}
		return null;
	}

	@Override
	public String approveMerchant(int id) {
		Organization organization = orgRepo.findById(id)
				.orElseThrow(() -> new IllegalStateException(String.format("Organization id %s not found", id)));
		organization.setStatus((short) 1);

		createDefaultRolesForOrganization(organization);
		orgRepo.save(organization);

		String generatedPassword = generateRandomPassword(8);

		List<PlatformUser> dorvenexAdmin = platformUserRepository.findByUserType("Dorvenex").stream()
				.filter(u -> !u.isDeleted()).collect(Collectors.toList());

		String baseUrl = "https://dev-app.portal.example//login/";
		PlatformUser newUser = prepareAdminUser(organization, generatedPassword);
		List<PlatformUser> existingUsers = platformUserRepository.findByEmail(organization.getPrimaryEmailId()).stream()
				.filter(u -> !u.isDeleted() && u.getOrganization().equals(organization)).collect(Collectors.toList());
		if (!existingUsers.isEmpty()) {
			throw new BadCredentialsException("Email is already registered in Organization.");
		}
		newUser.setCreatedOn(new Date());
		newUser.setSetDefaultProfile(true);
		newUser.setFirstName(organization.getFirstName());
		newUser.setDeleted(false);
		newUser.setOrganization(organization);
		newUser.setUserType(getUserTypeByTypeNo(organization.getOrganizationType()).getTypeName());
		newUser.setUsername(organization.getPrimaryEmailId());
		PlatformRole administrator = platformRoleRepository.findByOrganizationTypeAndRoleName(
				organization.getOrganizationType(), "Administrator");
		newUser.setRoles(Collections.singletonList(administrator));
		PlatformUser savedUser = platformUserRepository.save(newUser);
		String subject = "Your Dorvenex-Admin Account Credentials";
		String htmlContent = buildEmailContent(organization, generatedPassword, baseUrl);
		sendEmail(subject, htmlContent, savedUser.getEmail());

		if (!dorvenexAdmin.isEmpty()) {
			sendNotificationToAdmins(organization, dorvenexAdmin, "Staff", "Welcome to Dorvenex!",
					"A New Organization - " + organization.getOrganizationName()
							+ " and New Administrator Account Created by Manufacture '"
							+ organization.getManufactureOrg().getOrganizationName() + "'.",
					savedUser);
			sendNotificationToAdmins(organization, dorvenexAdmin, "Organization", "New Organization",
					"A New Organization - " + organization.getOrganizationName()
							+ " has been created by Manufacture '"
							+ organization.getManufactureOrg().getOrganizationName() + "'.",
					null);
		}
		return "Email sent successfully.";
	}

	private void createDefaultRolesForOrganization(Organization organization) {
		List<String> defaultRoles = Arrays.asList("Manager Head", "Staff", "Store Manager", "Store Operator");

		for (String roleName : defaultRoles) {
			System.out.println("Creating role: " + roleName);

			PlatformRole role = new PlatformRole();
			role.setRoleName(roleName);
			role.setOrganization(organization);
			role.setOrganizationType(organization.getOrganizationType());
			role.setStatus((short) 1);
			role.setUndeletable(true);

			platformRoleRepository.save(role);
			System.out.println("Saved role: " + roleName);

			// Map every feature of the organization type to the role
			platformRoleFeaturesRepository.findByOrgType(role.getOrganizationType()).stream().forEach(feature -> {
				System.out.println("Mapping feature: " + feature.getFeatureName());
				PlatformRoleAccessLevel accessLevel = new PlatformRoleAccessLevel();
				accessLevel.setPlatformRole(role);
				accessLevel.setRoleFeatures(feature);

				accessLevel.setRead(true);
				accessLevel.setSelected(true);

				if (feature.getFeatureName().equalsIgnoreCase("stores")
						&& (role.getRoleName().equalsIgnoreCase("Store Manager")
								|| role.getRoleName().equalsIgnoreCase("Store Operator"))) {
					accessLevel.setAction(true);

				} else if (feature.getFeatureName().equalsIgnoreCase("Dashboard")
						|| feature.getFeatureName().equalsIgnoreCase("Consumers")
						|| feature.getFeatureName().equalsIgnoreCase("Payments")
						|| feature.getFeatureName().equalsIgnoreCase("Reports")) {
					// These features keep only read access
				} else {
					// Default restricted permissions
					accessLevel.setDelete(false);
					accessLevel.setWrite(false);
					accessLevel.setAction(true);
				}

				platformRoleAccessLevelRepository.save(accessLevel);
			});
		}
	}

	private PlatformUser prepareAdminUser(Organization organization, String generatedPassword) {
		PlatformUser newUser = new PlatformUser();
		newUser.setFirstName(organization.getFirstName());
		newUser.setEmail(organization.getPrimaryEmailId());
		newUser.setDeleted(false);
		newUser.setEmailVerified(true);
		newUser.setAdmin(true);
		newUser.setSetDefaultProfile(true);
		newUser.setPassword(passwordEncoder().encode(generatedPassword));
		return newUser;
	}

	private String buildEmailContent(Organization organization, String generatedPassword, String baseUrl) {
		return "<html><body style='font-family: Arial, sans-serif; background-color: #f9f9f9; padding: 20px;'>"
				+ "<div style='max-width: 600px; margin: 0 auto; background-color: #ffffff; padding: 20px; border-radius: 8px; box-shadow: 0 4px 6px rgba(0, 0, 0, 0.1);'>"
				+ "<h2 style='text-align: center; color: #333333;'>Welcome to Dorvenex!</h2>" + "<p style='font-size: 16px; color: #555555;'>Hello "
				+ organization.getDisplayName() + ",</p>"
				+ "<p style='font-size: 16px; color: #555555;'>We're excited to have you join Dorvenex! Our platform is designed to help you grow and succeed in the digital world. Below you'll find your login credentials and some key steps to help you get started quickly.</p>"
				+ "<p style='font-size: 16px; color: #555555;'>Here are your Dorvenex login details:</p>" + "<ul style='font-size: 16px; color: #555555;'>"
				+ "<li><b>Email ID:</b> " + organization.getPrimaryEmailId() + "</li>" + "<li><b>Password:</b> " + generatedPassword + "</li>" + "</ul>"
				+ "<p style='font-size: 16px; color: #555555;'>Getting Started:</p>" + "<ol style='font-size: 16px; color: #555555;'>"
				+ "<li>Log in: Visit our website or app and enter your email and password.</li>"
				+ "<li>Explore: Discover the features and benefits Dorvenex offers.</li>"
				+ "<li>Update Profile: Complete your profile for a personalized experience.</li>" + "</ol>" + "<div style='text-align: center;'>"
				+ "<a href='" + baseUrl + "' target='_blank' " + "style='display: inline-block; width: 100%; max-width: 200px; background-color: red; color: white; text-align: center; "
				+ "padding: 12px 18px; margin: 15px auto; border-radius: 5px; text-decoration: none; font-size: 16px; " + "box-sizing: border-box;'>" + "Login to Dorvenex"
				+ "</a>" + "</div>"
				+ "<p style='font-size: 16px; color: #555555;'>If you have any questions or need assistance, feel free to contact our support team.</p>"
				+ "<hr style='margin: 20px 0; border: none; border-top: 1px solid #dddddd;' />"
				+ "<p style='font-size: 14px; color: #999999; text-align: center;'>For assistance, please reach out to our support team at <a href='mailto:support@portal.example' style='color: #e74c3c;'>support@portal.example</a>.</p>"
				+ "<p style='font-size: 14px; color: #999999; text-align: center;'>This is an automated message, please do not reply.</p>" + "<br />"
				+ "<p style='font-size: 16px; color: #555555;'><b>Best Regards,</b><br/><i>Your Manufacturer, "
				+ organization.getManufactureOrg().getOrganizationName() + " from Dorvenex Registration Team</i></p>"
				+ "</div></body></html>";
	}

	private void sendNotificationToAdmins(Organization organization, List<PlatformUser> adminUsers, String category,
			String title, String content, PlatformUser associatedUser) {
		Notification notification = new Notification();
		notification.setCreatedOn(LocalDateTime.now());
		notification.setExpiryDate(LocalDate.now().plusDays(10));
		notification.setCreatedBy(adminUsers.get(0));
		notification.setCategory(category);
		notification.setTitle(title);
		notification.setContent(content);
		notification.setEnableHTML(false);
		notification.setScheduled(false);
		notification.setIsApproved(true);
		notification.setStatus((short) 1);
		notification.setIsEmail(false);
		notification.setApprovedDate(LocalDate.now());
		Notification savedNotification = notificationRepository.save(notification);

		if (associatedUser != null) {
			setNotification(savedNotification, associatedUser);
		} else {
			adminUsers.forEach(admin -> {
				NotificationReadStatus nrs = new NotificationReadStatus();
				nrs.setUser(admin);
				nrs.setNotification(savedNotification);
				nrs.setExpiryDate(savedNotification.getExpiryDate());
				nrs.setRead(false);
				nrs.setCustomer(false);
				notificationReadStatusRepository.save(nrs);
			});
		}
	}

	private final PlatformUserRepository platformUserRepository;
	private final UserTypeRepository userTypeRepository;
	private final NotificationReadStatusRepository notificationReadStatusRepository;
	private final SubscriptionPaymentRepository subscriptionPaymentRepository;
	private final OrganizationStoreRepository organizationStoreRepository;
	private final ShoppingCartRepository shoppingCartRepository;
	private final UserRepository userRepository;
	private final StoreTypeRepository storeTypeRepository;
	private static final Logger logger = LoggerFactory.getLogger(OrganizationStoreCouponServiceImpl.class);

	private final OrganisationEmailVerificationRepository verificationRepository;

	public OrganizationServiceImpl(final OrganizationRepository orgRepo,
			final PlatformUserRepository platformUserRepository, final UserTypeRepository userTypeRepository,
			final NotificationReadStatusRepository notificationReadStatusRepository,
			final NotificationRepository notificationRepository, final SubscriptionRepository subscriptionRepository,
			final UserRepository userRepository, final PlatformRoleRepository platformRoleRepository,
			final OrganizationSubscriptionRepository organizationSubscriptionRepository,
			final SubscriptionPaymentRepository subscriptionPaymentRepository,
			final OrganizationStoreRepository organizationStoreRepository,
			final ShoppingCartRepository shoppingCartRepository, final AuditService auditService,
			final OrderNumberRepository orderNumberRepository,
			final PlatformRoleFeaturesRepository platformRoleFeaturesRepository,
			final PlatformRoleAccessLevelRepository platformRoleAccessLevelRepository,
			final StoreTypeRepository storeTypeRepository, final UploadedFileRepository docRepo,
			final OrganisationEmailVerificationRepository verificationRepository) {
		this.orgRepo = orgRepo;
		this.platformUserRepository = platformUserRepository;
		this.userTypeRepository = userTypeRepository;
		this.notificationReadStatusRepository = notificationReadStatusRepository;
		this.notificationRepository = notificationRepository;
		this.subscriptionRepository = subscriptionRepository;
		this.userRepository = userRepository;
		this.platformRoleRepository = platformRoleRepository;
		this.organizationSubscriptionRepository = organizationSubscriptionRepository;
		this.subscriptionPaymentRepository = subscriptionPaymentRepository;
		this.organizationStoreRepository = organizationStoreRepository;
		this.shoppingCartRepository = shoppingCartRepository;
		this.auditService = auditService;
		this.orderNumberRepository = orderNumberRepository;
		this.platformRoleFeaturesRepository = platformRoleFeaturesRepository;
		this.platformRoleAccessLevelRepository = platformRoleAccessLevelRepository;
		this.storeTypeRepository = storeTypeRepository;
		this.docRepo = docRepo;
		this.verificationRepository = verificationRepository;
	}

	// Inner class to hold email-related details
	private static class EmailDetails {
		private String subject;
		private String htmlContent;
		private String recipientEmail;
		private PlatformUser savedUser;

		// Getters and setters
		public String getSubject() {
			return subject;
		}

		public void setSubject(String subject) {
			this.subject = subject;
		}

		public String getHtmlContent() {
			return htmlContent;
		}

		public void setHtmlContent(String htmlContent) {
			this.htmlContent = htmlContent;
		}

		public String getRecipientEmail() {
			return recipientEmail;
		}

		public void setRecipientEmail(String recipientEmail) {
			this.recipientEmail = recipientEmail;
		}

		public PlatformUser getSavedUser() {
			return savedUser;
		}

		public void setSavedUser(PlatformUser savedUser) {
			this.savedUser = savedUser;
		}
	}
}
