package com.dorvenex.api.service.impl;

import com.dorvenex.api.dto.CreateMerchantDTO;
import com.dorvenex.api.dto.OrganizationDTO;
import com.dorvenex.api.dto.UploadDocumentDTO;
import com.dorvenex.api.entity.Notification;
import com.dorvenex.api.entity.NotificationReadStatus;
import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.OrganizationSubscription;
import com.dorvenex.api.entity.PlatformRole;
import com.dorvenex.api.entity.PlatformRoleAccessLevel;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.entity.StoreType;
import com.dorvenex.api.entity.Subscription;
import com.dorvenex.api.entity.SubscriptionPayment;
import com.dorvenex.api.entity.UploadedFile;
import com.dorvenex.api.exception.ResourceNotFoundException;
import com.dorvenex.api.repo.NotificationReadStatusRepository;
import com.dorvenex.api.repo.NotificationRepository;
import com.dorvenex.api.repo.OrganizationRepository;
import com.dorvenex.api.repo.OrganizationSubscriptionRepository;
import com.dorvenex.api.repo.PlatformRoleAccessLevelRepository;
import com.dorvenex.api.repo.PlatformRoleFeaturesRepository;
import com.dorvenex.api.repo.PlatformRoleRepository;
import com.dorvenex.api.repo.PlatformUserRepository;
import com.dorvenex.api.repo.StoreTypeRepository;
import com.dorvenex.api.repo.SubscriptionPaymentRepository;
import com.dorvenex.api.repo.SubscriptionRepository;
import com.dorvenex.api.repo.UploadedFileRepository;
import com.dorvenex.api.service.OrganizationService;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import lombok.RequiredArgsConstructor;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.stereotype.Service;
import org.springframework.web.util.HtmlUtils;

@Service
@RequiredArgsConstructor
public class OrganizationServiceImpl implements OrganizationService {

    private final OrganizationRepository orgRepo;

    private final PlatformUserRepository platformUserRepository;
    private final NotificationReadStatusRepository notificationReadStatusRepository;
    private final NotificationRepository notificationRepository;


    private final SubscriptionRepository subscriptionRepository;

    private final PlatformRoleRepository platformRoleRepository;

    private final OrganizationSubscriptionRepository organizationSubscriptionRepository;

    private final SubscriptionPaymentRepository subscriptionPaymentRepository;

    private final PlatformRoleFeaturesRepository platformRoleFeaturesRepository;

    private final PlatformRoleAccessLevelRepository platformRoleAccessLevelRepository;

    private final StoreTypeRepository storeTypeRepository;







    private final UploadedFileRepository docRepo;


    /**
     * Order matters. The organization must be saved before roles, documents, subscription and
     * store types are created, because each of them stores a reference to the saved entity. The
     * admin user is created last so the welcome email carries the same password that was encoded.
     */
    @Override
    public OrganizationDTO createMerchantAccount(CreateMerchantDTO orgdto) {
        validateOrganizationDuplicates(orgdto);
        PlatformUser authenticatedUser = getAuthenticatedUser();
        Organization org = buildOrganization(orgdto, authenticatedUser);
        Organization savedOrg = orgRepo.save(org);
        uniqueName(savedOrg);
        createDefaultRoles(savedOrg);
        processDocuments(orgdto, savedOrg);
        createSubscriptionForOrganization(orgdto, savedOrg);
        createStoreTypes(savedOrg, Arrays.asList("Franchice Store", "Company Owned"));
        // Eight characters from a 36-symbol alphabet give 36^8, about 2.8 trillion, possible
        // passwords.
        String generatedPassword = generateRandomPassword(8);
        // Only non-deleted users of type "Dorvenex" are included. The first one becomes the creator
        // of both notifications, and all of them receive a read status for the organization
        // notification.
        List<PlatformUser> dorvenexAdmin = platformUserRepository.findByUserType("Dorvenex")
            .stream().filter(u -> !u.isDeleted()).collect(Collectors.toList());
         
        String baseUrl = "https://dev-app.merchant-portal.example//login/";
        String baseUrl1 = "http://localhost:3000/login/";
        EmailDetails emailDetails = createMerchantAdminAccount(savedOrg, generatedPassword, authenticatedUser, baseUrl, baseUrl1, dorvenexAdmin);
        sendEmail(emailDetails.getSubject(), emailDetails.getHtmlContent(),
                emailDetails.getRecipientEmail());
        sendNotifications(savedOrg, emailDetails.getSavedUser(), dorvenexAdmin);

        return mapToDTO(savedOrg);
    }

    // Helper class to hold email details
    private static class EmailDetails {
        private String subject;
        private String htmlContent;
        private String recipientEmail;
        private PlatformUser savedUser;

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

    /**
     * Rejects the request if the primary email already belongs to an organization, or to any
     * non-deleted platform user. It also rejects a duplicate organization name. Only exact
     * repository matches are caught, so case-differing names depend on the query.
     */
    private void validateOrganizationDuplicates(CreateMerchantDTO dto) {
        if (!orgRepo.findByPrimaryEmailId(dto.getPrimaryEmailId()).isEmpty()) {
            throw new RuntimeException("Organization exists with primary Email ID: " + dto.getPrimaryEmailId());
        }
        if (!platformUserRepository.findByEmail(dto.getPrimaryEmailId()).stream().filter(u -> !u.isDeleted()).collect(Collectors.toList()).isEmpty()) {
            throw new RuntimeException("Organization exists with primary Email ID: " + dto.getPrimaryEmailId());
        }

        if (!orgRepo.findByOrganizationName(dto.getOrganizationName()).isEmpty()) {
            throw new RuntimeException("Organization exists with name: " + dto.getOrganizationName());
        }
    } 

    private Organization buildOrganization(CreateMerchantDTO dto, PlatformUser authUser) {
        Organization org = new Organization();
        org.setDeleted(false);
        org.setAddress(dto.getAddress());
        org.setDisplayName(dto.getDisplayName());
        org.setOrganizationName(dto.getOrganizationName());
        org.setInfinitePlan(false);
        org.setManufactureAction(false);
        org.setEmailVerified(false);
        
       
        // The type name is lower-cased before lookup, so the lookup table must be keyed in lower
        // case. A null organization type throws a NullPointerException here.
        org.setOrganizationType(getUserTypeByTypeName(dto.getOrganizationType().toLowerCase()).getTypeNo());
       
       
        org.setFirstName(dto.getFirstName());
        // A null contact passes. Any non-empty value must be all ASCII or Unicode digits. An empty
        // string fails, because \d+ needs at least one digit.
        if (dto.getContact() != null && !dto.getContact().matches("\\d+")) {
            throw new IllegalArgumentException("Contact must contain only numbers.");
        }
        org.setContact(dto.getContact());
        org.setDesignation(dto.getDesignation());
        org.setCity(dto.getCity());
        org.setStatus((short) 1);
        org.setState(dto.getState());
        org.setCountry(dto.getCountry());
        org.setPostalCode(dto.getPostalCode());
        // Math.toIntExact throws ArithmeticException if the creator's key is outside the int
        // range.
        org.setCreatedBy(Math.toIntExact(authUser.getPUserKeyId()));
        Date now = new Date();
        org.setCreatedOn(now);
        org.setPrimaryEmailId(dto.getPrimaryEmailId());
        org.setAutoSubscription(false);
        org.setOrgUniqueId(generateUniqueId("CHAORG"));
        return org;
    }

    /**
     * Creates four undeletable roles for the organization. Each one receives an access level for
     * every feature of the organization type, with read and selected always set.
     */
    private void createDefaultRoles(Organization org) {
        List<String> defaultRoles = Arrays.asList("Manager Head", "Staff", "Store Manager", "Store Operator");
        for (String roleName : defaultRoles) {
            System.out.println("Creating role: " + roleName);
            PlatformRole role = new PlatformRole();
            role.setRoleName(roleName);
            role.setOrganization(org);
            role.setOrganizationType(org.getOrganizationType());
            role.setStatus((short) 1);
            role.setUndeletable(true);
            platformRoleRepository.save(role);
            System.out.println("Saved role: " + roleName);

            // Fetch features for the organization type
            platformRoleFeaturesRepository.findByOrgType(role.getOrganizationType()).stream().forEach(feature -> {
                System.out.println("Mapping feature: " + feature.getFeatureName());
                PlatformRoleAccessLevel accessLevel = new PlatformRoleAccessLevel();
                accessLevel.setPlatformRole(role);
                accessLevel.setRoleFeatures(feature);
                accessLevel.setRead(true);
                accessLevel.setSelected(true);
                // Store Manager and Store Operator get the action flag on the "stores" feature.
                // Every other feature except Dashboard, Consumers, Payments and Reports gets
                // action with write and delete off. Those four excluded features keep only read
                // access.
                if (feature.getFeatureName().equalsIgnoreCase("stores") &&
                        (role.getRoleName().equalsIgnoreCase("Store Manager") || role.getRoleName().equalsIgnoreCase("Store Operator"))) {
                    accessLevel.setAction(true);

                } else if (!feature.getFeatureName().equalsIgnoreCase("Dashboard") &&
                        !feature.getFeatureName().equalsIgnoreCase("Consumers") &&
                        !feature.getFeatureName().equalsIgnoreCase("Payments") &&
                        !feature.getFeatureName().equalsIgnoreCase("Reports")) {
                    accessLevel.setDelete(false);
                    accessLevel.setWrite(false);
                    accessLevel.setAction(true);
                }
                platformRoleAccessLevelRepository.save(accessLevel);
            });
        }
    }

    private void processDocuments(CreateMerchantDTO dto, Organization org) {
        // A null or empty document list saves nothing. Each entry becomes one file row linked to
        // the organization.
        if (dto.getDocument() != null && !dto.getDocument().isEmpty()) {
            for (UploadDocumentDTO docDto : dto.getDocument()) {
                UploadedFile file = new UploadedFile();
                file.setOrganization(org);
                file.setDocumentName(docDto.getDocumentName());
                file.setDocumentType(docDto.getDocumentType());
                file.setDocumentUrl(docDto.getUrl());
                file.setDocumentNumber(docDto.getDocumentNumber());
                docRepo.save(file);
            }
        }
    }

    /**
     * Throws ResourceNotFoundException when the chosen subscription id is unknown, which stops
     * account creation after the organization, roles and documents have already been saved.
     */
    private void createSubscriptionForOrganization(CreateMerchantDTO dto, Organization org) {
        Subscription subscription = subscriptionRepository.findById(dto.getSubscriptionKeyId())
                .orElseThrow(() -> new ResourceNotFoundException("Subscription not found in DB:" + dto.getSubscriptionKeyId()));

        OrganizationSubscription orgSub = new OrganizationSubscription();
        int durationMonths = subscription.getDurationInMonths();
        LocalDate startDate = LocalDate.now();
        // plusMonths clamps to the last valid day of the month. For example, January 31 plus 1
        // month gives February 28, or February 29 in a leap year.
        LocalDate endDate = startDate.plusMonths(durationMonths);

        // The start date is the current instant, while the end date is a date-only value computed
        // from today, so the end has no time part.
        orgSub.setStartDate(new Date());
        orgSub.setEndDate(java.sql.Date.valueOf(endDate));
        orgSub.setOrganization(org);
        orgSub.setSubscription(subscription);
        orgSub.setQty(1);
        orgSub.setEligibleStaff(subscription.getMaxStaff());
        orgSub.setEligibleProducts(subscription.getMaxProducts());
        orgSub.setAddedStaff(0L);
        orgSub.setAddedStores(0L);
        orgSub.setAddedProducts(0L);
        orgSub.setEligibleStores(subscription.getMaxStores());
        orgSub.setAddedCustomer(0L);
        orgSub.setAddedOrder(0L);
        orgSub.setAddedMarketing(0L);
        orgSub.setEligibleCustomer(subscription.getMaxCustomer());
        orgSub.setEligibleMarketing(subscription.getMaxMarketing());
        orgSub.setEligibleOrder(subscription.getMaxOrder());
        orgSub.setStatus((short) 1);
        OrganizationSubscription savedOrgSub = organizationSubscriptionRepository.save(orgSub);

        SubscriptionPayment payment = new SubscriptionPayment();
        payment.setPaymentDate(new Date());
        payment.setOrganizationSubscription(savedOrgSub);
        payment.setCurrency(subscription.getCurrency());
        payment.setAmount(subscription.getPrice());
        // The transaction id is the current date's toString text, so two payments made in the same
        // second get the same id.
        payment.setPaymentTxnId(String.valueOf(new Date()));
        SubscriptionPayment savedPayment = subscriptionPaymentRepository.save(payment);

        // The subscription is saved twice. It needs an id before the payment can reference it, and
        // the payment key can only be stored after the payment is saved.
        savedOrgSub.setPaymentKeyId(savedPayment.getPaymentKeyId());
        OrganizationSubscription finalOrgSub = organizationSubscriptionRepository.save(savedOrgSub);

        org.setOrganizationSubscription(finalOrgSub);
        org.setSubscriptionValidTill(finalOrgSub.getEndDate());
        // Saves the organization again so it links to the final subscription and its end date.
        orgRepo.save(org);
    }

    /**
     * Adds each type only if the organization does not already have it, matched ignoring case, so
     * repeated names in the list are saved once.
     */
    private void createStoreTypes(Organization org, List<String> types) {
        for (String type : types) {
            Optional<StoreType> existing = storeTypeRepository.findByOrganizationAndTypeIgnoreCase(org, type);
            if (existing.isEmpty()) {
                StoreType storeType = new StoreType();
                storeType.setType(type);
                storeType.setOrganization(org);
                storeTypeRepository.save(storeType);
            }
        }
    }

    /**
     * Builds and saves the organization's admin user and prepares the welcome email. All three
     * branches encode the same generated password and produce the same subject and body; only the
     * default-profile branch also changes existing users.
     */
    private EmailDetails createMerchantAdminAccount(Organization org1, String generatedPassword, PlatformUser authUser, String baseUrl, String baseUrl1, List<PlatformUser> dorvenexAdmin) {
        EmailDetails details = new EmailDetails();
        PlatformUser newUser = new PlatformUser();
        newUser.setEmail(org1.getPrimaryEmailId());
        newUser.setDeleted(false);
        newUser.setAdmin(true);
        newUser.setEmailVerified(true);
        newUser.setCreatedBy(authUser.getPUserKeyId());
        newUser.setCreatedOn(new Date());
        newUser.setSetDefaultProfile(true);

        // Only non-deleted users count. A soft-deleted user with the same email is ignored both
        // here and in the duplicate check.
        List<PlatformUser> existingUsers = platformUserRepository.findByEmail(org1.getPrimaryEmailId())
                .stream().filter(u -> !u.isDeleted()).collect(Collectors.toList());

        if (!existingUsers.isEmpty()) {
            List<PlatformUser> defaultUsers = existingUsers.stream()
                    .filter(PlatformUser::isSetDefaultProfile)
                    .collect(Collectors.toList());

            // Live users with this email that hold the default profile get the same new password
            // as the new account and lose their default flag. The new account then becomes the
            // only default profile for this email.
            if (!defaultUsers.isEmpty()) {
                newUser.setPassword(passwordEncoder().encode(generatedPassword));
                defaultUsers.forEach(user -> {
                    user.setPassword(passwordEncoder().encode(generatedPassword));
                    user.setSetDefaultProfile(false);
                    platformUserRepository.save(user);
                });
                details.setSubject("Your Dorvenex-Admin Account Credentials");
                details.setHtmlContent(buildEmailContents(org1, generatedPassword, baseUrl));
            } else {
                newUser.setPassword(passwordEncoder().encode(generatedPassword));
                details.setSubject("Your Dorvenex-Admin Account Credentials");
                details.setHtmlContent(buildEmailContents(org1, generatedPassword, baseUrl));
            }
        } else {
            newUser.setPassword(passwordEncoder().encode(generatedPassword));
            details.setSubject("Your Dorvenex-Admin Account Credentials");
            details.setHtmlContent(buildEmailContents(org1, generatedPassword, baseUrl));
        }

        newUser.setOrganization(org1);

        String typeName = getUserTypeByTypeNo(org1.getOrganizationType()).getTypeName();
        newUser.setUserType(typeName);
        newUser.setUsername(org1.getPrimaryEmailId());

        if (!existingUsers.isEmpty()) {
            List<PlatformUser> usersInOrg = existingUsers.stream()
                    .filter(u -> u.getOrganization().equals(org1))
                    .collect(Collectors.toList());
            if (!usersInOrg.isEmpty()) {
                throw new BadCredentialsException("Email is already registered in Organization.");
            }
        }

        newUser.setCreatedOn(new Date());
        newUser.setSetDefaultProfile(true);
        newUser.setDeleted(false);

        // Looks up the role by organization type and the name "Administrator". That name is not
        // among the per-organization defaults created in createDefaultRoles, so this role is
        // expected to already exist for the type.
        PlatformRole adminRole = platformRoleRepository.findByOrganizationTypeAndRoleName(
                org1.getOrganizationType(), "Administrator");
        newUser.setRoles(Collections.singletonList(adminRole));

        PlatformUser savedUser = platformUserRepository.save(newUser);
        details.setSavedUser(savedUser);
        details.setRecipientEmail(savedUser.getEmail());
        return details;
    }

    private String buildEmailContents(Organization org, String generatedPassword, String baseUrl) {
        // Display name and email are HTML-escaped before being placed in the body. A null value is
        // rendered as the text "null".
        String displayName = org.getDisplayName() != null ? HtmlUtils.htmlEscape(org.getDisplayName()) : null;
        String primaryEmailId = org.getPrimaryEmailId() != null ? HtmlUtils.htmlEscape(org.getPrimaryEmailId()) : null;
        return "<html><body style='font-family: Arial, sans-serif; background-color: #f9f9f9; padding: 20px;'>"
                + "<div style='max-width: 600px; margin: 0 auto; background-color: #ffffff; padding: 20px; border-radius: 8px; box-shadow: 0 4px 6px rgba(0, 0, 0, 0.1);'>"
                + "<h2 style='text-align: center; color: #333333;'>Welcome to Dorvenex, " + displayName + "!</h2>"
                + "<p style='font-size: 16px; color: #555555;'>We're absolutely thrilled to have you as part of the Dorvenex family! Our platform is designed to help you succeed, and we can\u2019t wait for you to experience everything we have to offer.</p>"
                + "<p style='font-size: 16px; color: #555555;'>Here are your Dorvenex login details:</p>"
                + "<ul style='font-size: 16px; color: #555555;'>"
                + "<li><b>Email ID:</b> " + primaryEmailId + "</li>"
                + "<li><b>Password:</b> " + generatedPassword + "</li>"
                + "</ul>"
                + "<p style='font-size: 16px; color: #555555;'>Getting Started:</p>"
                + "<ol style='font-size: 16px; color: #555555;'>"
                + "<li>Log in: Visit our website or app and enter your email and password.</li>"
                + "<li>Explore: Discover the features and benefits Dorvenex offers.</li>"
                + "<li>Update Profile: Complete your profile for a personalized experience.</li>"
                + "</ol>"
                + "<div style='text-align: center;'>"
                + "<a href='" + baseUrl + "' target='_blank' style='display: inline-block; width: 100%; max-width: 200px; background-color: red; color: white; text-align: center; padding: 12px 18px; margin: 15px auto; border-radius: 5px; text-decoration: none; font-size: 16px; box-sizing: border-box;'>Login to Dorvenex</a>"
                + "</div>"
                + "<p style='font-size: 16px; color: #555555;'>We\u2019re here to help you make the most of Dorvenex. If you need assistance, please contact our support team.</p>"
                + "<hr style='margin: 20px 0; border: none; border-top: 1px solid #dddddd;' />"
                + "<p style='font-size: 14px; color: #999999; text-align: center;'>For any questions or assistance, please contact our support team at <a href='mailto:support@merchant-portal.example' style='color: #e74c3c;'>support@merchant-portal.example</a>.</p>"
                + "<p style='font-size: 14px; color: #999999; text-align: center;'>This is an automated message, please do not reply.</p>"
                +"<br />"
                + "<p style='font-size: 16px; color: #555555; text-align: center;'>Sincerely,</p>"
                + "<p style='font-size: 16px; color: #555555; text-align: center;'>The Dorvenex Team</p>"
                + "</div></body></html>";
    }

    /**
     * Both notifications are created only when at least one Dorvenex user exists. Each expires 10
     * days after today. The first goes to the new admin user, and the second goes to every Dorvenex
     * user with read set to false.
     */
    private void sendNotifications(Organization org, PlatformUser savedUser, List<PlatformUser> dorvenexAdmin) {
        if (org != null && !dorvenexAdmin.isEmpty()) {
            Notification notification = new Notification();
            notification.setCreatedOn(LocalDateTime.now());
            notification.setExpiryDate(LocalDate.now().plusDays(10));
            notification.setCreatedBy(dorvenexAdmin.get(0));
            notification.setCategory("Staff");
            notification.setTitle("Welcome to Dorvenex!");
            notification.setContent("A New Organization - " + org.getOrganizationName() + " and New Administrator Account Created.");
            notification.setEnableHTML(false);
            notification.setScheduled(false);
            notification.setIsApproved(true);
            notification.setStatus((short) 1);
            notification.setIsEmail(false);
            notification.setApprovedDate(LocalDate.now());
            Notification notificationSaved = notificationRepository.save(notification);
            setNotification(notificationSaved, savedUser);
        }

        if (org != null && !dorvenexAdmin.isEmpty()) {
            Notification notification1 = new Notification();
            notification1.setCreatedOn(LocalDateTime.now());
            notification1.setExpiryDate(LocalDate.now().plusDays(10));
            notification1.setCreatedBy(dorvenexAdmin.get(0));
            notification1.setCategory("Organization");
            notification1.setTitle("New Organization");
            notification1.setContent("A New Organization - " + org.getOrganizationName() + " has signed up");
            notification1.setEnableHTML(false);
            notification1.setScheduled(false);
            notification1.setIsApproved(true);
            notification1.setStatus((short) 1);
            notification1.setIsAdmin(true);
            notification1.setIsEmail(false);
            notification1.setApprovedDate(LocalDate.now());
            Notification notificationSaved1 = notificationRepository.save(notification1);
            dorvenexAdmin.forEach(admin -> {
                NotificationReadStatus nrs = new NotificationReadStatus();
                nrs.setUser(admin);
                nrs.setNotification(notificationSaved1);
                nrs.setExpiryDate(notificationSaved1.getExpiryDate());
                nrs.setRead(false);
                nrs.setCustomer(false);
                notificationReadStatusRepository.save(nrs);
            });
        }

    }

    /**
     * Draws each character independently and uniformly from lowercase letters and digits using
     * SecureRandom. A length of 0 or less returns an empty string.
     */
    private static String generateRandomPassword(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < length; i++) {
            int index = random.nextInt(chars.length());
            password.append(chars.charAt(index));
        }
        return password.toString();
    }
}
