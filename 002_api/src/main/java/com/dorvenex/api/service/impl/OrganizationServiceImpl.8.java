package com.dorvenex.api.service.impl;

import com.dorvenex.api.dto.CreateMerchantDTO;
import com.dorvenex.api.dto.OrganizationDTO;
import com.dorvenex.api.dto.UploadDocumentDTO;
import com.dorvenex.api.entity.Notification;
import com.dorvenex.api.entity.NotificationReadStatus;
import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.OrganizationSubscription;
import com.dorvenex.api.entity.PlatformRole;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.entity.StoreType;
import com.dorvenex.api.entity.Subscription;
import com.dorvenex.api.entity.SubscriptionPayment;
import com.dorvenex.api.entity.UploadedFile;
import com.dorvenex.api.exception.ResourceNotFoundException;
import com.dorvenex.api.exception.UnauthorizedException;
import com.dorvenex.api.repo.NotificationReadStatusRepository;
import com.dorvenex.api.repo.NotificationRepository;
import com.dorvenex.api.repo.OrganizationRepository;
import com.dorvenex.api.repo.OrganizationSubscriptionRepository;
import com.dorvenex.api.repo.PlatformRoleRepository;
import com.dorvenex.api.repo.PlatformUserRepository;
import com.dorvenex.api.repo.StoreTypeRepository;
import com.dorvenex.api.repo.SubscriptionPaymentRepository;
import com.dorvenex.api.repo.SubscriptionRepository;
import com.dorvenex.api.repo.UploadedFileRepository;
import com.dorvenex.api.service.OrganizationService;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.stereotype.Service;
import org.springframework.web.util.HtmlUtils;

@Service
public class OrganizationServiceImpl implements OrganizationService {

    private final OrganizationRepository orgRepo;
    private final PlatformUserRepository platformUserRepository;
    private final NotificationReadStatusRepository notificationReadStatusRepository;
    private final NotificationRepository notificationRepository;

    private final SubscriptionRepository subscriptionRepository;
    private final PlatformRoleRepository platformRoleRepository;
    private final OrganizationSubscriptionRepository organizationSubscriptionRepository;
    private final SubscriptionPaymentRepository subscriptionPaymentRepository;
    private final StoreTypeRepository storeTypeRepository;

    private static final Logger logger = LoggerFactory.getLogger(OrganizationStoreCouponServiceImpl.class);

    private final UploadedFileRepository docRepo;

    /**
     * Creates a merchant organization (type 3) on behalf of the caller's manufacturer
     * organization, along with a Free subscription, a payment record, default store types, an
     * administrator user, a credentials email and notifications. Each validation throws before
     * anything is saved, except the same-organization email check further down, which runs after
     * the organization and subscription rows already exist.
     */
    @Override
    public OrganizationDTO createMerchantAccountByManufacture(CreateMerchantDTO orgdto) {

        List<Organization> org_duplicate = orgRepo.findByPrimaryEmailId(orgdto.getPrimaryEmailId());
        PlatformUser authenticatedUser = getAuthenticatedUser();


        // Only callers whose own organization has type 2 may create merchants. The duplicate
        // lookup above has already run, but its result is checked only after this access test, so
        // an unauthorized caller gets the access error rather than a duplicate error.
        if(!(authenticatedUser.getOrganization().getOrganizationType().shortValue() == 2)){

            throw new UnauthorizedException("Access denied: You are not authorized to perform this action. If you believe this is an error, please contact Brightcart support team.");
        }

        if(!org_duplicate.isEmpty()){
            throw new RuntimeException("Organization exists with primary Email ID: "+orgdto.getPrimaryEmailId());
        }

        // Any platform user with this email blocks creation, whether or not it is deleted. Because
        // of this, the later lookup of non-deleted users by the same email finds none, so the
        // outer else branch that sets the password is the one that runs.
        List<PlatformUser> platformUsers = platformUserRepository.findByEmail(orgdto.getPrimaryEmailId());

        if(!platformUsers.isEmpty()){
            throw new RuntimeException("Organization exists with primary Email ID: "+orgdto.getPrimaryEmailId());
        }

        List<Organization> org_duplicate_name = orgRepo.findByOrganizationName(orgdto.getOrganizationName());
        if(!org_duplicate_name.isEmpty()){
            throw new RuntimeException("Organization exists with name: "+orgdto.getOrganizationName());
        }

        Notification notifications = null;
        Organization org1 = new Organization();

        Date date=new Date();

        org1.setDeleted(false);
        org1.setFirstName(orgdto.getFirstName());
        org1.setAddress(orgdto.getAddress());
        org1.setDisplayName(orgdto.getDisplayName());
        org1.setOrganizationName(orgdto.getOrganizationName());
        org1.setDisplayName(orgdto.getDisplayName());
        org1.setInfinitePlan(true);
        org1.setManufactureAction(true);
        org1.setManufactureOrg(authenticatedUser.getOrganization());
        org1.setEmailVerified(false);
        org1.setOrganizationType((short) 3);
        org1.setFirstName(orgdto.getFirstName());
        // A null contact is accepted and stored as null. An empty string is rejected, because \d+
        // needs at least one digit. For example, "98765" passes and "98-765" fails.
        if (orgdto.getContact() != null && !orgdto.getContact().matches("\\d+")) {
            throw new IllegalArgumentException("Contact must contain only numbers.");
        }
        org1.setContact(orgdto.getContact());
        org1.setDesignation(orgdto.getDesignation());
        org1.setAddress(orgdto.getAddress());
        org1.setCity(orgdto.getCity());
        org1.setStatus((short) 1);
        org1.setState(orgdto.getState());
        org1.setCountry(orgdto.getCountry());
        org1.setPostalCode(orgdto.getPostalCode());
        // Math.toIntExact throws ArithmeticException when the creator's key id does not fit in an
        // int, which stops the request before the organization is saved.
        org1.setCreatedBy(Math.toIntExact(authenticatedUser.getPUserKeyId()));
        org1.setCreatedOn(new Date());
        // This overwrites the value set on the line above with a Timestamp of the instant captured
        // in date, so createdOn comes from that earlier moment.
        org1.setCreatedOn(new Timestamp(date.getTime()));

        org1.setPrimaryEmailId(orgdto.getPrimaryEmailId());

        org1.setAutoSubscription(false);


        org1.setOrgUniqueId(generateUniqueId("CHAORG"));

        Organization saved = orgRepo.save(org1);

        uniqueName(org1);

        // Save documents only if provided
        if (orgdto.getDocument() != null && !orgdto.getDocument().isEmpty()) {
            for (UploadDocumentDTO uploadDocumentDTO : orgdto.getDocument()) {
                UploadedFile uploadedFile = new UploadedFile();
                uploadedFile.setOrganization(saved);
                uploadedFile.setDocumentName(uploadDocumentDTO.getDocumentName());
                uploadedFile.setDocumentType(uploadDocumentDTO.getDocumentType());
                uploadedFile.setDocumentUrl(uploadDocumentDTO.getUrl());
                uploadedFile.setDocumentNumber(uploadDocumentDTO.getDocumentNumber());
                docRepo.save(uploadedFile);
            }
        }

        // Always save the subscription regardless of documents
        Subscription subscription = subscriptionRepository.findByName("Free")
                .orElseThrow(() -> new ResourceNotFoundException(
                        "Subscription not found in DB:" + orgdto.getSubscriptionKeyId()));
        OrganizationSubscription organizationSubscription = new OrganizationSubscription();
        int periodsMonth = subscription.getDurationInMonths();

        LocalDate startDate = LocalDate.now();
        // plusMonths clamps to the last valid day of the month. For example, a start on January 31
        // with a 1-month plan ends on February 28, or February 29 in a leap year.
        LocalDate endDate = startDate.plusMonths(periodsMonth);
        // The stored start is the current instant, while the end date is a date-only value
        // computed from today's date.
        organizationSubscription.setStartDate(new Date());
        organizationSubscription.setEndDate(java.sql.Date.valueOf(endDate));
        SubscriptionPayment subscriptionPayment = new SubscriptionPayment();
        organizationSubscription.setOrganization(saved);

        organizationSubscription.setSubscription(subscription);
        organizationSubscription.setQty(1);
        organizationSubscription.setEligibleStaff(subscription.getMaxStaff());
        organizationSubscription.setEligibleProducts(subscription.getMaxProducts());
        // All usage counters start at zero, and the eligible limits are copied from the plan's
        // maximums.
        long i = 0;
        organizationSubscription.setAddedStaff(i);
        organizationSubscription.setAddedStores(i);
        organizationSubscription.setAddedProducts(i);
        organizationSubscription.setEligibleStores(subscription.getMaxStores());
        organizationSubscription.setAddedCustomer(0L);
        organizationSubscription.setAddedOrder(0L);
        organizationSubscription.setAddedMarketing(0L);

        organizationSubscription.setEligibleCustomer(subscription.getMaxCustomer());
        organizationSubscription.setEligibleMarketing(subscription.getMaxMarketing());
        organizationSubscription.setEligibleOrder(subscription.getMaxOrder());

        organizationSubscription.setStatus((short) 1);
        // The subscription is saved first so the payment can reference it. The payment key is then
        // written back, and the subscription is saved a second time.
        OrganizationSubscription organizationSubscriptionSave = organizationSubscriptionRepository.save(organizationSubscription);

        subscriptionPayment.setPaymentDate(new Date());
        subscriptionPayment.setOrganizationSubscription(organizationSubscriptionSave);
        subscriptionPayment.setCurrency(subscription.getCurrency());
        subscriptionPayment.setAmount(subscription.getPrice());
        // The transaction id is just the string form of the current Date, so two payments made in
        // the same second get the same text.
        subscriptionPayment.setPaymentTxnId(String.valueOf(new Date()));
        SubscriptionPayment savedSubscriptionPayment = subscriptionPaymentRepository.save(subscriptionPayment);

        organizationSubscriptionSave.setPaymentKeyId(savedSubscriptionPayment.getPaymentKeyId());
        OrganizationSubscription organizationSubscriptionSave1 = organizationSubscriptionRepository.save(organizationSubscriptionSave);
        saved.setOrganizationSubscription(organizationSubscriptionSave1);
        // subscriptionValidTill mirrors the subscription end date, so both are set from the same
        // computed value.
        saved.setSubscriptionValidTill(organizationSubscriptionSave.getEndDate());
        Organization organization = orgRepo.save(saved);

        // Every new organization is seeded with these two store types. The lookup ignores case, so
        // a type that already exists under any casing is not added twice.
        List<String> strings = Arrays.asList("Franchice Store","Company Owned");

        for(String type: strings){
            Optional<StoreType> storeTypeOptional = storeTypeRepository.findByOrganizationAndTypeIgnoreCase(organization, type);
            if(storeTypeOptional.isEmpty()){
                StoreType storeType = new StoreType();
                storeType.setType(type);
                storeType.setOrganization(organization);
                storeTypeRepository.save(storeType);
            }
        }

        // creating admin of the organization...
        String generatedPassword = generateRandomPassword(8);
        String subject;
        String htmlContent;
        // Only non-deleted platform admins are kept. The first one in the list becomes the creator
        // of both notifications, and if the list is empty, no notifications are created.
        List<PlatformUser> dorvenexAdmin = platformUserRepository.findByUserType("Dorvenex").stream().filter(f -> !f.isDeleted()).collect(Collectors.toList());
        String baseUrl = "https://dev-app.brightcart.example//login/";
        htmlContent = null;
        subject = null;

        PlatformUser newUser = new PlatformUser();
        newUser.setFirstName(orgdto.getFirstName());
        newUser.setEmail(organization.getPrimaryEmailId());
        newUser.setDeleted(false);
        newUser.setEmailVerified(true);
        newUser.setCreatedBy(authenticatedUser.getPUserKeyId());
        newUser.setCreatedOn(new Date());
        newUser.setAdmin(true);
        newUser.setSetDefaultProfile(true);

        List<PlatformUser> findByEmail = platformUserRepository.findByEmail(organization.getPrimaryEmailId()).stream().filter(f -> !f.isDeleted()).collect(Collectors.toList());

        if (!findByEmail.isEmpty()) {
            // Existing default profiles for this email get the same new password and lose their
            // default flag, so the new administrator becomes the only default profile for the
            // email.
            List<PlatformUser> collect = findByEmail.stream().filter(PlatformUser::isSetDefaultProfile).collect(Collectors.toList());
            if (!collect.isEmpty()) {
                newUser.setPassword(passwordEncoder().encode(generatedPassword));

                for(PlatformUser user:collect){
                    user.setPassword(passwordEncoder().encode(generatedPassword));
                    user.setSetDefaultProfile(false);

                    platformUserRepository.save(user);

                }

                subject = "Your Brightcart-Admin Account Credentials";
                htmlContent = "<html><body style='font-family: Arial, sans-serif; background-color: #f9f9f9; padding: 20px;'>"
                        + "<div style='max-width: 600px; margin: 0 auto; background-color: #ffffff; padding: 20px; border-radius: 8px; box-shadow: 0 4px 6px rgba(0, 0, 0, 0.1);'>"
                        + "<h2 style='text-align: center; color: #333333;'>Welcome to Brightcart!</h2>"
                        + "<p style='font-size: 16px; color: #555555;'>Hello " + escapeHtml(organization.getDisplayName()) + ",</p>"
                        + "<p style='font-size: 16px; color: #555555;'>We're excited to have you join Brightcart! Our platform is designed to help you grow and succeed in the digital world. Whether you are new to Brightcart or already familiar with the platform, we are here to guide you every step of the way. Below you'll find your login credentials and some key steps to help you get started quickly.</p>"

                        + "<p style='font-size: 16px; color: #555555;'>Here are your Brightcart login details:</p>"
                        + "<ul style='font-size: 16px; color: #555555;'>"
                        + "<li><b>Email ID:</b> " + escapeHtml(organization.getPrimaryEmailId()) + "</li>"
                        + "<li><b>Password:</b> " + escapeHtml(generatedPassword) + "</li>"
                        + "</ul>"

                        + "<p style='font-size: 16px; color: #555555;'>Getting Started:</p>"
                        + "<ol style='font-size: 16px; color: #555555;'>"
                        + "<li>Log in: Visit our website or app and enter your email and password.</li>"
                        + "<li>Explore: Discover the features and benefits Brightcart offers.</li>"
                        + "<li>Update Profile: Complete your profile for a personalized experience.</li>"
                        + "</ol>"

                        + "<div style='text-align: center;'>"
                        + "<a href='" + baseUrl + "' target='_blank' style='display: inline-block; width: 100%; max-width: 200px; background-color: red; color: white; text-align: center; padding: 12px 18px; margin: 15px auto; border-radius: 5px; text-decoration: none; font-size: 16px; box-sizing: border-box;'>Login to Brightcart</a>"
                        + "</div>"

                        + "<p style='font-size: 16px; color: #555555;'>If you have any questions or need assistance, feel free to contact our support team.</p>"

                        + "<hr style='margin: 20px 0; border: none; border-top: 1px solid #dddddd;' />"

                        + "<p style='font-size: 14px; color: #999999; text-align: center;'>For assistance, please reach out to our support team at <a href='mailto:support@brightcart.example' style='color: #e74c3c;'>support@brightcart.example</a>.</p>"
                        + "<p style='font-size: 14px; color: #999999; text-align: center;'>This is an automated message, please do not reply.</p>"
                        + "<br />"
                        + "<p style='font-size: 16px; color: #555555;'><b>Best Regards,</b><br/><i>Your Manufacturer, "+escapeHtml(authenticatedUser.getOrganization().getOrganizationName())+" from Brightcart Registration Team</i></p>"
                        + "</div>"
                        +"</body></html>";

            } else {
                newUser.setPassword(passwordEncoder().encode(generatedPassword));

                subject = "Your Brightcart-Admin Account Credentials";
                htmlContent = "<html><body style='font-family: Arial, sans-serif; background-color: #f9f9f9; padding: 20px;'>"
                        + "<div style='max-width: 600px; margin: 0 auto; background-color: #ffffff; padding: 20px; border-radius: 8px; box-shadow: 0 4px 6px rgba(0, 0, 0, 0.1);'>"
                        + "<h2 style='text-align: center; color: #333333;'>Welcome to Brightcart!</h2>"
                        + "<p style='font-size: 16px; color: #555555;'>Hello " + escapeHtml(organization.getDisplayName()) + ",</p>"
                        + "<p style='font-size: 16px; color: #555555;'>We're excited to have you join Brightcart! Our platform is designed to help you grow and succeed in the digital world. Whether you are new to Brightcart or already familiar with the platform, we are here to guide you every step of the way. Below you'll find your login credentials and some key steps to help you get started quickly.</p>"

                        + "<p style='font-size: 16px; color: #555555;'>Here are your Brightcart login details:</p>"
                        + "<ul style='font-size: 16px; color: #555555;'>"
                        + "<li><b>Email ID:</b> " + escapeHtml(organization.getPrimaryEmailId()) + "</li>"
                        + "<li><b>Password:</b> " + escapeHtml(generatedPassword) + "</li>"
                        + "</ul>"

                        + "<p style='font-size: 16px; color: #555555;'>Getting Started:</p>"
                        + "<ol style='font-size: 16px; color: #555555;'>"
                        + "<li>Log in: Visit our website or app and enter your email and password.</li>"
                        + "<li>Explore: Discover the features and benefits Brightcart offers.</li>"
                        + "<li>Update Profile: Complete your profile for a personalized experience.</li>"
                        + "</ol>"

                        + "<div style='text-align: center;'>"
                        + "<a href='" + baseUrl + "' target='_blank' style='display: inline-block; width: 100%; max-width: 200px; background-color: red; color: white; text-align: center; padding: 12px 18px; margin: 15px auto; border-radius: 5px; text-decoration: none; font-size: 16px; box-sizing: border-box;'>Login to Brightcart</a>"
                        + "</div>"

                        + "<p style='font-size: 16px; color: #555555;'>If you have any questions or need assistance, feel free to contact our support team.</p>"

                        + "<hr style='margin: 20px 0; border: none; border-top: 1px solid #dddddd;' />"

                        + "<p style='font-size: 14px; color: #999999; text-align: center;'>For assistance, please reach out to our support team at <a href='mailto:support@brightcart.example' style='color: #e74c3c;'>support@brightcart.example</a>.</p>"
                        + "<p style='font-size: 14px; color: #999999; text-align: center;'>This is an automated message, please do not reply.</p>"
                        + "<br />"
                        + "<p style='font-size: 16px; color: #555555;'><b>Best Regards,</b><br/><i>Your Manufacturer, "+escapeHtml(authenticatedUser.getOrganization().getOrganizationName())+" from Brightcart Registration Team</i></p>"
                        + "</div>"
                        +"</body></html>";

            }
        } else {
            newUser.setPassword(passwordEncoder().encode(generatedPassword));
            logger.info("12");
            subject = "Your Brightcart-Admin Account Credentials";
            htmlContent = "<html><body style='font-family: Arial, sans-serif; background-color: #f9f9f9; padding: 20px;'>"
                    + "<div style='max-width: 600px; margin: 0 auto; background-color: #ffffff; padding: 20px; border-radius: 8px; box-shadow: 0 4px 6px rgba(0, 0, 0, 0.1);'>"
                    + "<h2 style='text-align: center; color: #333333;'>Welcome to Brightcart!</h2>"
                    + "<p style='font-size: 16px; color: #555555;'>Hello " + escapeHtml(organization.getDisplayName()) + ",</p>"
                    + "<p style='font-size: 16px; color: #555555;'>We're excited to have you join Brightcart! Our platform is designed to help you grow and succeed in the digital world. Whether you are new to Brightcart or already familiar with the platform, we are here to guide you every step of the way. Below you'll find your login credentials and some key steps to help you get started quickly.</p>"

                    + "<p style='font-size: 16px; color: #555555;'>Here are your Brightcart login details:</p>"
                    + "<ul style='font-size: 16px; color: #555555;'>"
                    + "<li><b>Email ID:</b> " + escapeHtml(organization.getPrimaryEmailId()) + "</li>"
                    + "<li><b>Password:</b> " + escapeHtml(generatedPassword) + "</li>"
                    + "</ul>"

                    + "<p style='font-size: 16px; color: #555555;'>Getting Started:</p>"
                    + "<ol style='font-size: 16px; color: #555555;'>"
                    + "<li>Log in: Visit our website or app and enter your email and password.</li>"
                    + "<li>Explore: Discover the features and benefits Brightcart offers.</li>"
                    + "<li>Update Profile: Complete your profile for a personalized experience.</li>"
                    + "</ol>"

                    + "<div style='text-align: center;'>"
                    + "<a href='" + baseUrl + "' target='_blank' style='display: inline-block; width: 100%; max-width: 200px; background-color: red; color: white; text-align: center; padding: 12px 18px; margin: 15px auto; border-radius: 5px; text-decoration: none; font-size: 16px; box-sizing: border-box;'>Login to Brightcart</a>"
                    + "</div>"

                    + "<p style='font-size: 16px; color: #555555;'>If you have any questions or need assistance, feel free to contact our support team.</p>"

                    + "<hr style='margin: 20px 0; border: none; border-top: 1px solid #dddddd;' />"

                    + "<p style='font-size: 14px; color: #999999; text-align: center;'>For assistance, please reach out to our support team at <a href='mailto:support@brightcart.example' style='color: #e74c3c;'>support@brightcart.example</a>.</p>"
                    + "<p style='font-size: 14px; color: #999999; text-align: center;'>This is an automated message, please do not reply.</p>"
                    + "<br />"
                    + "<p style='font-size: 16px; color: #555555;'><b>Best Regards,</b><br/><i>Your Manufacturer, "+escapeHtml(authenticatedUser.getOrganization().getOrganizationName())+" from Brightcart Registration Team</i></p>"
                    + "</div>"
                    +"</body></html>";

        }

        newUser.setOrganization(organization);
        // The user type name is derived from the organization type, so it matches type 3 here.
        String typeName = getUserTypeByTypeNo(organization.getOrganizationType()).getTypeName();
        newUser.setUserType(typeName);

        newUser.setUsername(organization.getPrimaryEmailId());

        if (!findByEmail.isEmpty()) {
            // Rejects the request if an active user with this email already belongs to the new
            // organization. This check runs after the organization, subscription, payment and
            // store types have been saved, so throwing here leaves those rows in place.
            List<PlatformUser> filter = findByEmail.stream().filter(f -> f.getOrganization().equals(organization)).filter(f -> !f.isDeleted()).collect(Collectors.toList());
            if(!filter.isEmpty()){
                throw new BadCredentialsException("Email is already registered in Organization.");
            }
        }
        newUser.setCreatedOn(new Date());
        newUser.setSetDefaultProfile(true);
        newUser.setFirstName(orgdto.getFirstName());
        newUser.setDeleted(false);

        List<PlatformRole> roles = new ArrayList<>();
        // The Administrator role is looked up by the new organization's type (3). Whatever the
        // lookup returns is added to the roles list as it is.
        PlatformRole administrator = platformRoleRepository.findByOrganizationTypeAndRoleName(organization.getOrganizationType(), "Administrator");
        roles.add(administrator);

        newUser.setRoles(roles);
        PlatformUser savedUser = platformUserRepository.save(newUser);

        // The email is sent only after the user has been saved, so the user row exists even if
        // sending fails.
        sendEmail(subject, htmlContent, savedUser.getEmail());

        if (organization != null) {
            Notification notification = new Notification();
            if (!dorvenexAdmin.isEmpty()) {
                notification.setCreatedOn(LocalDateTime.now());
                // Notifications expire 10 days after creation. For example, one created on day 1
                // expires on day 11.
                LocalDate expiryDate = LocalDate.now().plusDays(10);
                notification.setExpiryDate(expiryDate);
                notification.setCreatedBy(dorvenexAdmin.get(0));
                notification.setCategory("Staff");
                notification.setTitle("Welcome to Brightcart!");
                notification.setContent("A New Organization-" + organization.getOrganizationName() + " and New Administrator Account Created by Manufacture '"+authenticatedUser.getOrganization().getOrganizationName()+"'.");
                // The notification is saved before the remaining fields are set, and
                // setNotification then links this saved notification to the new administrator.
                Notification notificationsave = notificationRepository.save(notification);
                notification.setEnableHTML(false);
                notification.setScheduled(false);
                notification.setIsApproved(true);
                notification.setStatus((short) 1);
                notification.setIsAdmin(false);
                notification.setIsEmail(false);
                notification.setApprovedDate(LocalDate.now());
                setNotification(notificationsave, savedUser);
            }
        }

        // notification for the platform admins after creating new organization....
        if (organization != null) {
            Notification notification = new Notification();
            if (!dorvenexAdmin.isEmpty()) {
                notification.setCreatedOn(LocalDateTime.now());
                LocalDate expiryDate = LocalDate.now().plusDays(10);
                notification.setExpiryDate(expiryDate);
                notification.setCreatedBy(dorvenexAdmin.get(0));
                notification.setCategory("Organization");
                notification.setTitle("New Organization");
                notification.setContent("A New Organization -" + organization.getOrganizationName() + " has created by Manufacture '"+authenticatedUser.getOrganization().getOrganizationName()+"'.");
                notification.setEnableHTML(false);
                notification.setScheduled(false);
                notification.setIsApproved(true);
                notification.setStatus((short) 1);
                notification.setIsAdmin(true);
                notification.setIsEmail(false);
                notification.setApprovedDate(LocalDate.now());
                Notification save1 = notificationRepository.save(notification);
                // Each active platform admin gets one unread status row, which copies the
                // notification's expiry date.
                for (PlatformUser p : dorvenexAdmin) {
                    NotificationReadStatus notificationReadStatus = new NotificationReadStatus();
                    notificationReadStatus.setUser(p);
                    notificationReadStatus.setNotification(save1);
                    notificationReadStatus.setExpiryDate(save1.getExpiryDate());
                    notificationReadStatus.setRead(false);
                    notificationReadStatus.setCustomer(false);
                    notificationReadStatusRepository.save(notificationReadStatus);
                }
            }
        }

        // The DTO is built from the organization as saved with its subscription link and
        // valid-till date.
        return mapToDTO(organization);
    }

    /**
     * A null value passes through as null; any other value is HTML-escaped. For example, "<a>"
     * becomes "&lt;a&gt;", so names and emails cannot inject markup into the email.
     */
    private static String escapeHtml(String value) {
        return value == null ? null : HtmlUtils.htmlEscape(value);
    }

}
