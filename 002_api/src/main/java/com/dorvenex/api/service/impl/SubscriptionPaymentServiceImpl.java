/*
 * Records subscription payments for organizations and builds payment analytics from the stored
 * payments and plans. createSubscriptionPayment runs two phases in order: it activates the
 * organization's subscription record and saves the payment, then creates an administrator login
 * for the organization's primary email and mails its credentials. Each phase notifies a fixed list
 * of staff users through Notification rows plus one NotificationReadStatus row per recipient,
 * built by setNotification. getSubscriptionAnalytic counts payments whose amounts match fixed
 * values and sums them per calendar month. getPaymentAnalytics groups plan totals, works out count
 * shares and a month-over-month growth figure, and lists the last months' payments as shares of
 * the overall total, using growthPercentage, getGrowth and byMonth.
 */
package com.dorvenex.api.service.impl;

import com.dorvenex.api.dto.EnterpriseData;
import com.dorvenex.api.dto.Free;
import com.dorvenex.api.dto.Premium;
import com.dorvenex.api.dto.SubscriptionAnalytic;
import com.dorvenex.api.dto.SubscriptionMonthAnalytic;
import com.dorvenex.api.dto.SubscriptionPaymentDto;
import com.dorvenex.api.dto.SubscriptionPaymentsDTO;
import com.dorvenex.api.dto.TicketAnalyticDataDTO;
import com.dorvenex.api.entity.Notification;
import com.dorvenex.api.entity.NotificationReadStatus;
import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.OrganizationSubscription;
import com.dorvenex.api.entity.PlatformRole;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.entity.Subscription;
import com.dorvenex.api.entity.SubscriptionPayment;
import com.dorvenex.api.entity.UserType;
import com.dorvenex.api.exception.ResourceNotFoundException;
import com.dorvenex.api.repo.NotificationReadStatusRepository;
import com.dorvenex.api.repo.NotificationRepository;
import com.dorvenex.api.repo.OrganizationRepository;
import com.dorvenex.api.repo.OrganizationSubscriptionRepository;
import com.dorvenex.api.repo.PlatformRoleRepository;
import com.dorvenex.api.repo.PlatformUserRepository;
import com.dorvenex.api.repo.SubscriptionPaymentRepository;
import com.dorvenex.api.repo.SubscriptionRepository;
import com.dorvenex.api.repo.UserTypeRepository;
import com.dorvenex.api.service.SubscriptionPaymentService;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.scheduling.annotation.Async;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Spring service bean behind SubscriptionPaymentService. Every repository and the mail sender
 * arrive through the constructor at the end of the class and are final after that.
 */
@Service
public class SubscriptionPaymentServiceImpl implements SubscriptionPaymentService {
    /** The SMTP server of the settings, as JavaMailSender's. */
    @Value("${spring.mail.host}")
    private String mailHost;
    /**
     * Kept as a string because sendEmail puts it straight into the SMTP Properties as the port
     * value.
     */
    @Value("${spring.mail.port}")
    private String mailPort;
    private final static Logger logger = LoggerFactory.getLogger(SubscriptionPaymentServiceImpl.class);

    private final SubscriptionPaymentRepository subscriptionPaymentRepository;
    private final PlatformRoleRepository platformRoleRepository;
    private final OrganizationSubscriptionRepository organizationSubscriptionRepository;
    private final SubscriptionRepository subscriptionRepository;
    private final PlatformUserRepository platformUserRepository;

    private final UserTypeRepository userTypeRepository;

    private final JavaMailSender mailSender;

    private final OrganizationRepository organizationRepository;
    private final NotificationReadStatusRepository notificationReadStatusRepository;
    private final NotificationRepository notificationRepository;

    @Autowired
    public PasswordEncoder passwordEncoder() {
        return new BCryptPasswordEncoder();
    }

    /**
     * Case-insensitive lookup of a user type by name. It throws ResourceNotFoundException rather
     * than returning null when no row matches.
     */
    private UserType getUserTypeByTypeName(String typeName) {

        return userTypeRepository.findByTypeNameIgnoreCase(typeName).orElseThrow(() -> new ResourceNotFoundException("UserType with name '" + typeName + "' not found"));

    }

    /**
     * Looks up a user type by its number. createSubscriptionPayment passes the organization's type
     * here, and a missing row throws inside the account phase, so it ends up in that phase's catch
     * block.
     */
    private UserType getUserTypeByTypeNo(short typeNo) {

        return userTypeRepository.findByTypeNo(typeNo).orElseThrow(() -> new ResourceNotFoundException("UserType with type number '" + typeNo + "' not found"));

    }

    /**
     * Phase one links a subscription and saves the payment, and any exception in it becomes
     * "Payment Failed". Phase two creates the admin user and sends the email. Any exception in
     * phase two notifies staff and throws a message saying the payment went through, because by
     * then the payment, subscription and organization rows from phase one have already been saved
     * by this method.
     */
    @Override
    public String createSubscriptionPayment(SubscriptionPaymentsDTO subscriptionPaymentDto, Integer organizationKeyId) {


        logger.info("Received request create Subscription Payment and account in SubscriptionPaymentServiceImpl " );

        // The organization must exist before anything else is checked, so an unknown ID fails even
        // when the payment mode is empty.
        Organization organization = organizationRepository.findById(organizationKeyId).orElseThrow(() -> new ResourceNotFoundException("Organization with ID " + organizationKeyId + " not found. Please register the organization first."));
        String paymentMode = subscriptionPaymentDto.getPaymentMode();
        Notification notifications = null;
        // Only null and "" are rejected here. A string of spaces passes as a payment mode.
        if (paymentMode != null && !paymentMode.equals("")) {
            // Fetched once and reused by both phases and by the catch block. Its first element is
            // the creator of every notification, and when it is empty no notification is written
            // at all.
            List<PlatformUser> dorvenexAdmin = platformUserRepository.findByUserType("Dorvenex").stream().filter(f -> !f.isDeleted()).collect(Collectors.toList());
            try {

                OrganizationSubscription organizationOrganizationSubscription = organization.getOrganizationSubscription();
                // An organization that already has a subscription is refused. The catch below
                // turns this into the generic "Payment Failed", so the caller does not see this
                // message.
                if (organizationOrganizationSubscription != null) {
                    throw new BadCredentialsException("Your Organization already in Some subscription Plan");
                } else {


                    // The DTO's subscriptionKeyId selects an existing OrganizationSubscription
                    // row, which is filled in and saved again below. No new row is created.
                    OrganizationSubscription organizationSubscription = this.organizationSubscriptionRepository.findById(subscriptionPaymentDto.getSubscriptionKeyId()).orElseThrow(() -> new ResourceNotFoundException("Subscription not found in DB:" + subscriptionPaymentDto.getSubscriptionKeyId()));
                    int periodsMonth = subscriptionPaymentDto.getPeriods();

                    LocalDate startDate = LocalDate.now();
                    // The period is counted in whole months from today. plusMonths clamps to the
                    // last valid day, so a start on 31 January with 1 month gives 28 or 29
                    // February.
                    LocalDate endDate = startDate.plusMonths(periodsMonth);
                    // The start keeps the current time of day. The end is a java.sql.Date for the
                    // computed calendar date, so the two values differ in precision.
                    organizationSubscription.setStartDate(new Date());
                    organizationSubscription.setEndDate(java.sql.Date.valueOf(endDate));
                    SubscriptionPayment subscriptionPayment = new SubscriptionPayment();
                    subscriptionPayment.setPaymentDate(subscriptionPaymentDto.getPaymentDate());
                    subscriptionPayment.setPaymentMode(subscriptionPaymentDto.getPaymentMode());
                    subscriptionPayment.setOrganizationSubscription(organizationSubscription);
                    // Currency comes from the plan linked to the subscription record. The amount
                    // on the next line is taken from the request as given.
                    subscriptionPayment.setCurrency(organizationSubscription.getSubscription().getCurrency());
                    subscriptionPayment.setAmount(subscriptionPaymentDto.getAmount());
                    // The transaction id is Date.toString of the current moment, which has
                    // one-second resolution. Two payments saved within the same second get the
                    // same text.
                    subscriptionPayment.setPaymentTxnId(String.valueOf(new Date()));
                    // The payment is saved before the subscription so that its generated key
                    // exists and can be stored on the subscription record next.
                    SubscriptionPayment savedSubscriptionPayment = subscriptionPaymentRepository.save(subscriptionPayment);

                    organizationSubscription.setPaymentKeyId(savedSubscriptionPayment.getPaymentKeyId());
                    // Status 1 marks the subscription record as set up. The organization gets the
                    // same value below.
                    organizationSubscription.setStatus((short) 1);
                    OrganizationSubscription organizationSubscriptionSave = organizationSubscriptionRepository.save(organizationSubscription);
                    organization.setOrganizationSubscription(organizationSubscriptionSave);
                    Short i = 1;
                    organization.setStatus(i);
                    // The organization's validity end is copied from the saved subscription, so
                    // both always carry the same end date after this save.
                    organization.setSubscriptionValidTill(organizationSubscriptionSave.getEndDate());
                    Organization save = organizationRepository.save(organization);
                    if (save != null) {
                        Notification notification = new Notification();
                        // The notification is only built when staff users exist. Otherwise
                        // `notifications` stays null for the rest of the method.
                        if (!dorvenexAdmin.isEmpty()) {
                            notification.setCreatedOn(LocalDateTime.now());
                            // Expires ten days after today. setNotification copies this date to
                            // every read-status row it creates.
                            notification.setExpiryDate(LocalDate.now().plusDays(10));
                            notification.setCreatedBy(dorvenexAdmin.get(0));
                            notification.setCategory("Payment");
                            notification.setTitle("Subscription Payment Received");

                            notification.setEnableHTML(false);
                            notification.setScheduled(false);
                            notification.setIsApproved(true);
                            notification.setStatus((short) 1);
                            notification.setIsEmail(false);
                            notification.setApprovedDate(LocalDate.now());

                            Date start = organizationSubscriptionSave.getStartDate();

                            LocalDate localDate = start.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                            System.out.println(localDate);


                            // The text uses the raw Date.toString form of the start date and the
                            // amount from the saved payment, not the plan's price.
                            notification.setContent("Payment of Rs." + savedSubscriptionPayment.getAmount() + " for " + organizationSubscriptionSave.getSubscription().getName() + " has been done on " + start + " by " + organization.getOrganizationName());
                            // Kept in the outer `notifications` variable so that phase two can
                            // also attach this payment notice to the new admin user.
                            notifications = notificationRepository.save(notification);

                            // One unread NotificationReadStatus per staff user links each of them
                            // to the same saved notification.
                            for (PlatformUser user : dorvenexAdmin) {
                                setNotification(notifications, user);
                            }

                        }
                    }
                }

            } catch (Exception e) {
                // Only the exception class and message are logged. The new exception does not
                // carry the cause.
                logger.warn(String.valueOf(e.getClass()) + "-" + e.getMessage());
                throw new BadCredentialsException("Payment Failed");

            }
            // Generated before the branches below, but only used when a fresh password hash is
            // needed. The plain text then goes into the email body.
            String generatedPassword = generateRandomPassword(8);

            try {

                String baseUrl = "http://dev-app.example/login/";
                String baseUrl1 = "http://localhost:3000/login/";
                String htmlContent = null;
                String subject = null;
                // Email, verified flag and default-profile flag are set first. The branches below
                // only add the password and choose the email text.
                PlatformUser newUser = new PlatformUser();
                logger.info("1");
                newUser.setEmail(organization.getPrimaryEmailId());
                logger.info("2");
                newUser.setEmailVerified(true);
                logger.info("3");
                newUser.setSetDefaultProfile(true);
                logger.info("4");
                // All non-deleted users with the same email, in any organization. The result
                // drives both the password choice and the duplicate check further down.
                List<PlatformUser> findByEmail = platformUserRepository.findByEmail(organization.getPrimaryEmailId()).stream().filter(f -> !f.isDeleted()).collect(Collectors.toList());
                logger.info("5");
                if (!findByEmail.isEmpty()) {
                    logger.info("6");
                    // Among those users, only the ones currently marked as default profile are
                    // considered for password reuse.
                    List<PlatformUser> collect = findByEmail.stream().filter(f -> f.isSetDefaultProfile()).collect(Collectors.toList());
                    logger.info("7");
                    if (!collect.isEmpty()) {
                        logger.info("8");
                        // The stored hash of the first default user is copied as is, so the same
                        // password logs into the new account and no password is mailed.
                        newUser.setPassword(collect.get(0).getPassword());
                        logger.info("9");

                        // Clears the default flag on each earlier default profile. The new user is
                        // set as default at the save below, which leaves it as the one default
                        // among them.
                        for (PlatformUser user : collect) {
                            user.setSetDefaultProfile(false);
                            platformUserRepository.save(user);
                        }
                        logger.info("10");
                        // This email names the existing username and points to the login page, but
                        // it contains no credentials.
                        subject = "Welcome to Dorvenex - Important Account Information for " + organization.getOrganizationName() + ".";
                        htmlContent = "<html><body style='font-family: Arial, sans-serif; background-color: #f9f9f9; padding: 20px;'>"
                                + "<div style='max-width: 600px; margin: 0 auto; background-color: #ffffff; padding: 20px; border-radius: 8px; box-shadow: 0 4px 6px rgba(0, 0, 0, 0.1);'>"
                                + "<h2 style='text-align: center; color: #333333;'>Welcome to Dorvenex, " + organization.getDisplayName() + "!</h2>"
                                + "<p style='font-size: 16px; color: #555555;'>Thank you for selecting Dorvenex as your platform of choice.</p>"
                                + "<p style='font-size: 16px; color: #555555;'>We'd like to inform you that your email address is already associated with other businesses on our platform. "
                                + "We encourage you to maintain continuity by using the same password for this account.</p>"
                                + "<p style='font-size: 16px; color: #555555;'><b>Your username:</b> " + organization.getPrimaryEmailId() + "</p>"
                                + "<p style='font-size: 16px; color: #555555;'>Upon logging in, you will have the option to seamlessly navigate between all your businesses from the Settings menu.</p>"
                                + "<div style='text-align: center;'>"
                                + "<a href='" + baseUrl + "' target='_blank' "
                                + "style='display: inline-block; width: 100%; max-width: 200px; background-color: red; color: white; text-align: center; "
                                + "padding: 12px 18px; margin: 15px auto; border-radius: 5px; text-decoration: none; font-size: 16px; box-sizing: border-box;'>"
                                + "Login to Dorvenex</a></div>"
                                + "<p style='font-size: 16px; color: #555555;'>Thank you for choosing Dorvenex. Should you have any queries or require assistance, "
                                + "please feel free to reach out to us.</p>"
                                + "<p style='font-size: 16px; color: #555555;'>Best Regards,</p>"
                                + "<p style='font-size: 16px; color: #555555;'><b>Dorvenex Registration Team</b></p>"
                                + "</div></body></html>";
                    } else {
                        // Users with this email exist but none is the default profile, so the
                        // account gets a new BCrypt hash of the generated password, just as for a
                        // new email.
                        logger.info("11");
                        newUser.setPassword(this.passwordEncoder().encode(generatedPassword));
                        subject = "Welcome to Dorvenex!";
                        htmlContent = "<html><body style='font-family: Arial, sans-serif; background-color: #f9f9f9; padding: 20px;'>"
                                + "<div style='max-width: 600px; margin: 0 auto; background-color: #ffffff; padding: 20px; border-radius: 8px; box-shadow: 0 4px 6px rgba(0, 0, 0, 0.1);'>"
                                + "<h1 style='text-align: center; color: #333333;'>Welcome to Dorvenex, " + organization.getOrganizationName() + "!</h1>"
                                + "<p style='font-size: 16px; color: #555555;'>Your Dorvenex Credentials:</p>"
                                + "<ul style='font-size: 16px; color: #555555;'>"
                                + "<li><b>Email ID:</b> " + organization.getPrimaryEmailId() + "</li>"
                                + "<li><b>Password:</b> " + generatedPassword + "</li>"
                                + "</ul>"
                                + "<p style='font-size: 16px; color: #555555;'>Getting Started:</p>"
                                + "<ol style='font-size: 16px; color: #555555;'>"
                                + "<li>Log in: Visit our website or app and enter your email and password.</li>"
                                + "<li>Explore: Discover the features and benefits Dorvenex offers.</li>"
                                + "<li>Update Profile: Complete your profile for a personalized experience.</li>"
                                + "</ol>"
                                + "<p style='font-size: 16px; color: #555555;'>We're here to help you make the most of Dorvenex. "
                                + "If you need assistance, please contact our support team.</p>"
                                + "<br><p style='font-size: 16px; color: #555555;'><b>Best Regards,</b><br/><i>Dorvenex Registration Team</i></p>"
                                + "</div></body></html>";
                    }
                } else {
                    // No user has this email yet. The generated password is hashed with BCrypt,
                    // and the plain text appears only in the email body.
                    newUser.setPassword(this.passwordEncoder().encode(generatedPassword));
                    logger.info("12");
                    subject = "Welcome to Dorvenex!";
                    htmlContent = "<html><body style='font-family: Arial, sans-serif; background-color: #f9f9f9; padding: 20px;'>"
                            + "<div style='max-width: 600px; margin: 0 auto; background-color: #ffffff; padding: 20px; border-radius: 8px; box-shadow: 0 4px 6px rgba(0, 0, 0, 0.1);'>"
                            + "<h1 style='text-align: center; color: #333333;'>Welcome to Dorvenex, " + organization.getOrganizationName() + "!</h1>"
                            + "<p style='font-size: 16px; color: #555555;'>Your Dorvenex Credentials:</p>"
                            + "<ul style='font-size: 16px; color: #555555;'>"
                            + "<li><b>Email ID:</b> " + organization.getPrimaryEmailId() + "</li>"
                            + "<li><b>Password:</b> " + generatedPassword + "</li>"
                            + "</ul>"
                            + "<p style='font-size: 16px; color: #555555;'>Getting Started:</p>"
                            + "<ol style='font-size: 16px; color: #555555;'>"
                            + "<li>Log in: Visit our website or app and enter your email and password.</li>"
                            + "<li>Explore: Discover the features and benefits Dorvenex offers.</li>"
                            + "<li>Update Profile: Complete your profile for a personalized experience.</li>"
                            + "</ol>"
                            + "<p style='font-size: 16px; color: #555555;'>We're here to help you make the most of Dorvenex. "
                            + "If you need assistance, please contact our support team:</p>"
                            + "<br><p style='font-size: 16px; color: #555555;'><b>Best Regards,</b><br/><i>Dorvenex Registration Team</i></p>"
                            + "</div></body></html>";
                }

                newUser.setOrganization(organization);
                logger.info("13");
                // The user type name is resolved from the UserType whose number equals the
                // organization's type.
                newUser.setUserType(this.getUserTypeByTypeNo(organization.getOrganizationType()).getTypeName());
                logger.info("22");
                newUser.setUsername(organization.getPrimaryEmailId());
                logger.info("23");
                // A non-deleted user with this email already in this organization stops the
                // account creation. The throw lands in the catch at the end of this phase, so the
                // caller gets the "admin account not created" message.
                if (!findByEmail.isEmpty()) {
                    logger.info("24");
                    List<PlatformUser> userList = findByEmail.stream().filter(f -> f.getOrganization().equals(organization)).filter(f -> !f.isDeleted()).collect(Collectors.toList());
                    logger.info("25");
                    if (!userList.isEmpty()) {

                        throw new BadCredentialsException("Email is already registered in Organization.");
                    }
                }
                newUser.setCreatedOn(new Date());
                logger.info("26");
                newUser.setSetDefaultProfile(true);
                newUser.setDeleted(false);
                logger.info("27");
                List<PlatformRole> roles = new ArrayList<>();
                logger.info("28.1");
                // The single Administrator role for this organization type becomes the new user's
                // only role.
                PlatformRole administrator = platformRoleRepository.findByOrganizationTypeAndRoleName(organization.getOrganizationType(), "Administrator");
                logger.info("28");

                roles.add(administrator);
                logger.info("29");
                newUser.setRoles(roles);

                logger.info("30");
                // The user is saved before the email goes out, so a mail failure still leaves the
                // account in place.
                PlatformUser savedUser = platformUserRepository.save(newUser);
                logger.info("31");
                // Called on `this`, so Spring's @Async proxy is not involved and the mail is sent
                // on the calling thread. A send failure's IllegalStateException is therefore
                // caught by this phase's catch block.
                sendEmail(subject, htmlContent, savedUser.getEmail());
                logger.info("32");

                if (organization != null) {
                    Notification notification = new Notification();
                    logger.info("33");
                    // This guard checks the same staff list as the payment notice in phase one.
                    // That notice was built under the same non-empty check, and `notifications` is
                    // passed to setNotification below.
                    if (!dorvenexAdmin.isEmpty()) {
                        logger.info("34");
                        notification.setCreatedOn(LocalDateTime.now());
                        notification.setExpiryDate(LocalDate.now().plusDays(10));
                        logger.info("35");
                        notification.setCreatedBy(dorvenexAdmin.get(0));
                        logger.info("36");
                        // Unlike the payment notice, this one is only linked to the new admin user
                        // below, not to each staff user.
                        notification.setCategory("Staff");
                        notification.setTitle("Welcome to Dorvenex!");
                        notification.setContent("A New Organization-" + organization.getOrganizationName() + " and New Administrator Account Created.");
                        notification.setEnableHTML(false);
                        notification.setScheduled(false);
                        notification.setIsApproved(true);
                        notification.setIsEmail(false);
                        notification.setApprovedDate(LocalDate.now());
                        Notification notificationsave = notificationRepository.save(notification);

                        logger.info("37.");
                        // The new admin receives both the payment notice from phase one and the
                        // welcome notice from this phase.
                        setNotification(notifications, savedUser);
                        logger.info("37");
                        setNotification(notificationsave, savedUser);
                    }
                }
                return "Your payment was successful, and we've sent admin credentials to your email. Please check your mail inbox.";
            } catch (Exception e) {
                if (organization != null) {
                    Notification notification = new Notification();
                    if (!dorvenexAdmin.isEmpty()) {
                        notification.setCreatedOn(LocalDateTime.now());
                        notification.setExpiryDate(LocalDate.now().plusDays(10));
                        logger.info("38.");
                        notification.setCreatedBy(dorvenexAdmin.get(0));
                        notification.setCategory("Payment");
                        notification.setTitle("Payment Successful, But Admin Account Not Created");
                        notification.setContent("A New Organization -" + organization.getOrganizationName() + "and contact details-" + organization.getPrimaryEmailId());

                        notification.setEnableHTML(false);
                        notification.setScheduled(false);
                        notification.setIsApproved(true);
                        notification.setIsEmail(false);
                        notification.setApprovedDate(LocalDate.now());
                        Notification notificationsave = notificationRepository.save(notification);
                        // Each staff user gets an unread row for the failure notice, the same way
                        // as the payment notice.
                        for (PlatformUser user : dorvenexAdmin) {
                            setNotification(notificationsave, user);
                        }
                    }
                }
                logger.warn(String.valueOf(e.getClass()) + "-" + e.getMessage());
                // The exception tells the caller that the payment was recorded even though no
                // account was created.
                throw new BadCredentialsException("Payment successful, but admin account was not created. " +
                        "Please contact dorvenex support- 'support@mailer.example' and we have already notified a Dorvenex staff member.");
            }
        } else {
            // Reached only when the payment mode is null or "", before any staff lookup or save.
            throw new BadCredentialsException("Payment mode cannot be empty, please select the payment mode");
        }
    }


    @Override
    public List<SubscriptionPaymentDto> getAllSubscriptionPayments() {
        // Maps every payment row. The DTO carries the key, date, mode, amount and transaction id,
        // but not the currency or the subscription link.
        List<SubscriptionPayment> subscriptionPayments = subscriptionPaymentRepository.findAll();
        return subscriptionPayments.stream()
                .map(this::mapToDto)
                .collect(Collectors.toList());
    }

    /**
     * Draws each character from the 36 lowercase letters and digits. Length 8 gives 36^8, about
     * 2.8 trillion, possible strings.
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

    /**
     * Builds a fresh JavaMail Session on each call from mailHost and mailPort, with SMTP
     * authentication and STARTTLS turned on.
     */
    @Async(value = "taskExecutor")
    public void sendEmail(String subject, String htmlContent, String recipientEmail) {

        Properties properties = new Properties();
        properties.put("mail.smtp.auth", "true");
        properties.put("mail.smtp.starttls.enable", "true");
        properties.put("mail.smtp.host", mailHost);
        properties.put("mail.smtp.port", mailPort);
        Session session = Session.getInstance(properties, new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication("support@mailer.example", "YOUR_SMTP_APP_PASSWORD");
            }
        });
        try {
            Message message = new MimeMessage(session);
            message.setFrom(new InternetAddress("support@mailer.example"));
            message.setRecipient(Message.RecipientType.TO, new InternetAddress(recipientEmail));
            message.setSubject(subject);
            // Sent as text/html in UTF-8, so the inline-styled markup built by
            // createSubscriptionPayment renders as HTML.
            message.setContent(htmlContent, "text/html; charset=utf-8");
            Transport.send(message);

            // Email sent successfully
        } catch (MessagingException e) {
            // Error sending email
            e.printStackTrace();
            // The MessagingException is kept as the cause, and callers see an unchecked
            // IllegalStateException.
            throw new IllegalStateException("Email could not be sent", e);
        }
    }

    @Override
    public SubscriptionPaymentDto getSubscriptionPaymentById(int paymentId) {
        // A missing payment gives null to the caller rather than an exception.
        SubscriptionPayment payment = subscriptionPaymentRepository.findById(paymentId).orElse(null);
        if (payment != null) {
            return mapToDto(payment);
        }
        return null;
    }

    /**
     * Copies only the four payment fields. The key, currency and subscription link stay unset on
     * the new entity.
     */
    private SubscriptionPayment mapToEntity(SubscriptionPaymentDto dto) {
        SubscriptionPayment entity = new SubscriptionPayment();
        entity.setPaymentDate(dto.getPaymentDate());
        entity.setPaymentMode(dto.getPaymentMode());
        entity.setAmount(dto.getAmount());
        entity.setPaymentTxnId(dto.getPaymentTxnId());
        return entity;
    }

    /**
     * Copies the fields back one by one. The currency and subscription link are left out of the
     * DTO.
     */
    private SubscriptionPaymentDto mapToDto(SubscriptionPayment entity) {
        SubscriptionPaymentDto dto = new SubscriptionPaymentDto();
        dto.setPaymentKeyId(entity.getPaymentKeyId());
        dto.setPaymentDate(entity.getPaymentDate());
        dto.setPaymentMode(entity.getPaymentMode());
        dto.setAmount(entity.getAmount());
        dto.setPaymentTxnId(entity.getPaymentTxnId());
        return dto;
    }

    /**
     * Creates one read-status row linking a user to a saved notification. The row starts unread,
     * is flagged as non-customer, and takes its expiry from the notification.
     */
    private void setNotification(Notification saveNotification, PlatformUser user) {

        logger.info("natification");
        NotificationReadStatus notificationReadStatus = new NotificationReadStatus();
        logger.info("natification1");
        notificationReadStatus.setUser(user);
        logger.info("natification2");
        notificationReadStatus.setNotification(saveNotification);
        logger.info("natification3");
        notificationReadStatus.setExpiryDate(saveNotification.getExpiryDate());
        logger.info("natification4");
        notificationReadStatus.setRead(false);
        notificationReadStatus.setCustomer(false);
        logger.info("natification5");
        this.notificationReadStatusRepository.save(notificationReadStatus);
        logger.info("natification6");

    }

    /**
     * Scans all payments once. Each amount is added to a double total and tallied under a plan key
     * by exact comparison with fixed amounts. The month breakdown comes from the same list through
     * setAmountForMonth.
     */
    @Override
    public SubscriptionAnalytic getSubscriptionAnalytic() {

        Map<String, Integer> values = new HashMap<>();


        double totalAmount = 0.0;
        List<SubscriptionPayment> payments = subscriptionPaymentRepository.findAll();
        if (!payments.isEmpty()) {
            for (SubscriptionPayment payment : payments) {
                BigDecimal amount = payment.getAmount();
                totalAmount = totalAmount + amount.doubleValue();
                // Each payment is tested against all five amounts. At most one can match, since
                // the amounts differ, so a payment adds to one key or to none.
                updateValue(values, "9999.00", "Enterprise", amount);
                updateValue(values, "109989.00", "Enterprise-Yearly", amount);

                updateValue(values, "13999.00", "Premium", amount);
                updateValue(values, "167988.00", "Premium-Yearly", amount);

                updateValue(values, "0.00", "Free", amount);
            }
        }
        // Keys that never matched read as 0 through getOrDefault.
        Integer enterprise = values.getOrDefault("Enterprise", 0);
        Integer enterpriseYearly = values.getOrDefault("Enterprise-Yearly", 0);
        EnterpriseData enterpriseData = new EnterpriseData();
        enterpriseData.setTotalMember(enterprise + enterpriseYearly);
        // Amounts are rebuilt from counts times the same constants. For example, 2 matches on the
        // first constant and 1 on the second give 2 × 9999.00 + 109989.00 = 129987.0.
        enterpriseData.setTotalAmount((enterprise * 9999.00) + (enterpriseYearly * 109989.00));

        Integer premium = values.getOrDefault("Premium", 0);
        Integer premiumYearly = values.getOrDefault("Premium-Yearly", 0);
        Premium premiumData = new Premium();
        premiumData.setTotalMember(premium + premiumYearly);
        premiumData.setTotalAmount((premium * 13999.00) + (premiumYearly * 167988.00));

        // The free tier matched 0.00, so its amount is always 0 and only its member count varies.
        Integer free = values.getOrDefault("Free", 0);
        Free freeData = new Free();
        freeData.setTotalMember(free);
        freeData.setTotalAmount((double) (free * 0));

        SubscriptionMonthAnalytic subscriptionMonthAnalytic = setAmountForMonth(payments);
        SubscriptionAnalytic build = SubscriptionAnalytic.builder().totalAmount(totalAmount).enterprise(enterpriseData).premium(premiumData)
                .free(freeData).monthAnalytic(subscriptionMonthAnalytic).build();
        return build;
    }

    /**
     * BigDecimal.equals also compares scale. An amount stored as 9999.0 does not equal new
     * BigDecimal("9999.00") and is not counted.
     */
    private void updateValue(Map<String, Integer> values, String targetAmount, String key, BigDecimal amount) {
        if (amount.equals(new BigDecimal(targetAmount))) {
            values.put(key, values.getOrDefault(key, 0) + 1);
        }
    }

    /**
     * Keeps the payments whose calendar month, 1 to 12, equals `month`, whatever their year.
     */
    public List<SubscriptionPayment> getPaymentsByMonth(List<SubscriptionPayment> allPayments, int month) {
        return allPayments.stream()
                .filter(payment -> getMonthFromDate(payment.getPaymentDate()) == month)
                .collect(Collectors.toList());
    }

    /**
     * Sums payment amounts into twelve buckets by month of year. Payments from March of two
     * different years both add to MAR.
     */
    public SubscriptionMonthAnalytic setAmountForMonth(List<SubscriptionPayment> allPayments) {
        double[] monthAmounts = new double[12];
        for (int month = 0; month < 12; month++) {
            final int finalMonth = month + 1; // getMonthFromDate returns 1-based months
            monthAmounts[month] = allPayments.stream()
                    .filter(payment -> getMonthFromDate(payment.getPaymentDate()) == finalMonth)
                    .mapToDouble(payment -> payment.getAmount().doubleValue())
                    .sum();
        }

        double JAN = monthAmounts[0];
        double FEB = monthAmounts[1];
        double MAR = monthAmounts[2];
        double APR = monthAmounts[3];
        double MAY = monthAmounts[4];
        double JUN = monthAmounts[5];
        double JUL = monthAmounts[6];
        double AUG = monthAmounts[7];
        double SEP = monthAmounts[8];
        double OCT = monthAmounts[9];
        double NOV = monthAmounts[10];
        double DEC = monthAmounts[11];
        SubscriptionMonthAnalytic build = SubscriptionMonthAnalytic.builder().JAN(JAN).FEB(FEB).MAR(MAR).APR(APR).MAY(MAY).JUN(JUN)
                .JUL(JUL).AUG(AUG).SEP(SEP).OCT(OCT).NOV(NOV)
                .DEC(DEC).build();
        return build;
    }

    /**
     * Calendar.MONTH counts from 0, so the +1 turns January into 1. The month is read in the JVM's
     * default time zone.
     */
    private int getMonthFromDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.MONTH) + 1;
    }

    /**
     * Returns a map with four keys: "totalAmount", "data" (per-plan rows), "growthPercentage" and
     * "monthAnalytic" (per-month shares of the total).
     */
    @Override
    public Map<Object, Object> getPaymentAnalytics() {
        System.out.println("595");
        List<Subscription> subscriptions = subscriptionRepository.findAll();
        Map<Object, Object> allData = new HashMap<>();
        List<TicketAnalyticDataDTO> set = new ArrayList<>();
        BigDecimal Total = new BigDecimal(0);
        ArrayList<BigDecimal> amounts = new ArrayList<>();
        Map<String, BigDecimal> sub_amount = new HashMap<>();
        Map<String, BigDecimal> plandata = new HashMap<>();
        Map<String, BigInteger> Countdata = new HashMap<>();
        BigInteger total_SubscriptionCount = BigInteger.valueOf(0);
        for (Subscription sub : subscriptions) {
            try {
                // Every plan's price is collected here, before any branching, so this list is
                // built from all plans.
                amounts.add(sub.getPrice());

                logger.info("Name" + sub.getName());
                // The number of accounts for this plan comes from the repository by plan name. It
                // is multiplied by the price below to get the plan's amount.
                BigInteger Count = subscriptionPaymentRepository.getAccountCountByName(sub.getName());
                logger.info("Plan Name" + sub.getName());
                // Monthly plans are keyed by their full name. Count and amount are added to any
                // value already stored under that key.
                if (sub.getTimePeriod().toLowerCase().equals("monthly")) {

                    BigDecimal temp = sub.getPrice().multiply(new BigDecimal(Count));
                    plandata.put(sub.getName(), temp.add(plandata.getOrDefault(sub.getName(), new BigDecimal(0))));
                    Countdata.put(sub.getName(), Count.add(Countdata.getOrDefault(sub.getName(), BigInteger.valueOf(0))));
                    sub_amount.put(sub.getName(), sub.getPrice());


                } else {
                    //if yearly plan like Premium - Yearly
                    logger.info("Plan Name Yearly :" + sub.getName());
                    // Other plans only go into the per-plan maps when their name has a hyphen and
                    // contains "yearly". They are keyed by the text before the first hyphen, so
                    // "Basic-Yearly" adds to the same "Basic" entry as a monthly "Basic" plan.
                    if (sub.getName().contains("-") && sub.getName().toLowerCase().contains("yearly")) {
                        String name = sub.getName().substring(0, sub.getName().indexOf("-"));
                        logger.info("Name shorten : " + name);
                        Countdata.put(name, Count.add(Countdata.getOrDefault(name, BigInteger.valueOf(0))));
                        BigDecimal temp = sub.getPrice().multiply(new BigDecimal(Count));
                        plandata.put(name, temp.add(plandata.getOrDefault(name, new BigDecimal(0))));
                        // sub_amount keeps only the last price written for a key. A monthly and a
                        // yearly plan sharing a key overwrite each other here.
                        sub_amount.put(name, sub.getPrice());

                    }
                }
                // Added after the branches, so plans skipped by both branches still count toward
                // Total and total_SubscriptionCount.
                Total = Total.add(sub.getPrice().multiply(new BigDecimal(Count)));
                total_SubscriptionCount = total_SubscriptionCount.add(Count);


            } catch (Exception e) {
                // A failing plan, for example one with a null time period, is logged and skipped.
                // The loop goes on with the next plan.
                logger.info("getSubscriptionAnalytic Exception " + e);
                logger.info("EXC " + e);
            }
        }
        Collections.sort(amounts);

        logger.info(amounts + " :sortedAmounts " + plandata.size() + " :plandata.size()");
        Iterator hmIterator = plandata.entrySet().iterator();

        while (hmIterator.hasNext()) {
            try {

                // One row per key in plandata, carrying the key's name, its summed count, its
                // summed amount and its share of all counted accounts.
                TicketAnalyticDataDTO map = new TicketAnalyticDataDTO();
                Map.Entry mapElement = (Map.Entry) hmIterator.next();
                map.setName((String) mapElement.getKey());
                map.setCount(Countdata.get(mapElement.getKey()));
                map.setAmount(new BigDecimal(String.valueOf(mapElement.getValue())));

                logger.info(sub_amount.get(mapElement.getKey()) + " :subAmount " + mapElement.getKey() + ":for Key");
                logger.info(amounts.indexOf(sub_amount.get(mapElement.getKey())) + " :AQmount index val ");

                BigDecimal count = new BigDecimal(Countdata.get(mapElement.getKey()));

                if (count != null && total_SubscriptionCount != null && total_SubscriptionCount != BigInteger.valueOf(0)) {
                    // The count share is kept to 4 decimals and then scaled to a whole percent.
                    // Counts of 3 and 1 out of 4 give 0.7500 and 0.2500, so 75 and 25.
                    count = count.divide(new BigDecimal(total_SubscriptionCount), 4, RoundingMode.HALF_UP);
                    logger.info(total_SubscriptionCount + ">>>>>>>> total_SubscriptionCount count " + count);
                    count = count.multiply(new BigDecimal(100));
                    logger.info(">>>>>>>> key count " + count);
                    count = count.setScale(0, RoundingMode.HALF_UP);

                }

                map.setPercent(count.toBigInteger());


                set.add(map);
            } catch (Exception e) {
                // A failing entry is logged and left out of "data". The other entries are still
                // added.
                logger.info("Map Iteration Exp" + e.toString());
            }
        }
        Map<Date, Double> map = new HashMap<>();
        allData.put("totalAmount", Total);


        // Rows are ordered by summed amount, lowest first.
        Collections.sort(set, (data1, data2) -> data1.getAmount().compareTo(data2.getAmount()));


        allData.put("data", set);


        BigDecimal growthPercent = growthPercentage();
        // getGrowth keeps up to 4 decimals of the ratio, and this rounds the result to a whole
        // percent.
        growthPercent = growthPercent.setScale(0, RoundingMode.HALF_UP);
        allData.put("growthPercentage", growthPercent);


         LocalDateTime currentDate = LocalDateTime.now();
        String month = currentDate.getMonth().toString();
        LocalDateTime startdate=LocalDateTime.now();
        // The start date comes from the repository and replaces the initial now(). The loop below
        // only runs while it is before the current moment.
        startdate = subscriptionPaymentRepository.getStartMonth();
        System.out.println("Payment Start Date: "+startdate.getMonth()+" year>"+startdate.getYear());
        List<Map<String,Object>> monthAnalytics = new ArrayList<>();
        int count=1;
        // Walks back from the current month, one month per pass, for at most 12 entries. Key 1 is
        // the current month, key 2 the month before, and so on.
        while(count<=12 && startdate.isBefore(currentDate)){
            System.out.println(">>count "+count);
            Map<String,Object> tempmap = new LinkedHashMap<>();
            BigDecimal monthval = byMonth(currentDate);

            if(monthval != null && Total != null && Total.compareTo(BigDecimal.ZERO) > 0) {
                // Each month's payments as a whole percent of the all-plan Total. A month of 250
                // against a Total of 1000 gives 0.2500, then 25.
                monthval = monthval.divide(Total,4,RoundingMode.HALF_UP);
                monthval = monthval.multiply(new BigDecimal(100)).setScale(0,RoundingMode.HALF_UP);
            }
            String monthValue = String.valueOf(monthval);
            month = currentDate.getMonth().toString();
            month = month.substring(0,3);
            tempmap.put("key",count);
            tempmap.put("month",month);
            tempmap.put("value",monthValue);
            monthAnalytics.add(tempmap);
            // Moves the cursor back one month. plusMonths and minusMonths clamp the day, so 31
            // March becomes 28 or 29 February.
            currentDate = currentDate.minusMonths(1);
            count++;
        }
        // Compares only the Month values of the cursor and the start date. When they match, one
        // more entry is added for the start month, with the next key.
        if(startdate.getMonth().equals(currentDate.getMonth())){
            BigDecimal monthval = byMonth(startdate);
            if(monthval != null && Total != null && Total.compareTo(BigDecimal.ZERO) > 0) {
                monthval = monthval.divide(Total,4,RoundingMode.HALF_UP);
                monthval = monthval.multiply(new BigDecimal(100)).setScale(0,RoundingMode.HALF_UP);
            }

            month = currentDate.getMonth().toString();
            month = month.substring(0,3);
            Map<String, Object> tempmap= new LinkedHashMap<>();
            tempmap.put("key",count);
            tempmap.put("month",month);
            tempmap.put("value",monthval);
            monthAnalytics.add(tempmap);
        }

        allData.put("monthAnalytic", monthAnalytics);
        System.out.println("Month count" + count);

        logger.info("getSubscriptionAnalytic completed:");
        return allData;
    }
    public BigDecimal growthPercentage(){
        // The range runs from the first day of the previous month at 00:00:00 to the first day of
        // the current month at 00:00:00. Nanoseconds of now() are kept.
        LocalDateTime startDate = LocalDateTime.now().minusMonths(1).withDayOfMonth(1).withHour(0).withMinute(0).withSecond(0);
        LocalDateTime endDate = LocalDateTime.now().withDayOfMonth(1).withHour(0).withMinute(0).withSecond(0);
        BigDecimal growth = BigDecimal.valueOf(0);
        growth = getGrowth(startDate, endDate);


        return growth;
    }

    /**
     * Compares the payments in [startDate, endDate) with the repository's figure for payments
     * before startDate, as (last − before) / before × 100 with 4 decimals kept. For example, 1500
     * and 1000 give 500 / 1000 = 0.5000, so 50.
     */
    public BigDecimal getGrowth(LocalDateTime startDate, LocalDateTime endDate){

        BigDecimal LastMonth= BigDecimal.valueOf(0);
        LastMonth = subscriptionPaymentRepository.getLastMonthPayments(startDate,endDate);
        BigDecimal Last2Month = BigDecimal.valueOf(0);
        Last2Month = subscriptionPaymentRepository.getBeforeLastMonthPayments(startDate);
        BigDecimal growth = BigDecimal.valueOf(0);
        growth = LastMonth;
        logger.info("LastMonth "+LastMonth);
        logger.info("Last2Month "+Last2Month);
        if(LastMonth != null && Last2Month !=null) {
            growth = LastMonth.subtract(Last2Month);
            logger.info("LastMonth.subtract(Last2Month): "+growth);
            // A zero earlier figure gives growth 0 instead of dividing by zero.
            if (growth != null && Last2Month.signum() != 0) {
                growth = growth.divide(Last2Month, 4, RoundingMode.HALF_UP);
                logger.info("LastMonth.subtract(Last2Month)/Last2Month : " + "\t growth.divide(Last2Month) : " + growth);
                growth = growth.multiply(BigDecimal.valueOf(100));
            } else {
                growth = BigDecimal.valueOf(0);
            }
            logger.info("growth.multiply(BigDecimal.valueOf(100)): Result:  " + growth);
        }
        else if(LastMonth== null && Last2Month!=null){
            growth = BigDecimal.valueOf(0);
        }
        else if(LastMonth!=null && Last2Month==null){
            growth = BigDecimal.valueOf(0);
        }
        if(growth != null){
            growth.setScale(0,RoundingMode.HALF_UP);
        }else {
            growth = BigDecimal.valueOf(0);
        }
        logger.info("growth:  "+growth);
        return growth;
    }
    /**
     * Covers the calendar month of `current`, from the 1st at 00:00:01 to the 1st of the next
     * month at 00:00:00. For any day in March this is 1 March 00:00:01 to 1 April 00:00:00, and a
     * null sum becomes 0.
     */
    public BigDecimal byMonth(LocalDateTime current){
        BigDecimal val = BigDecimal.valueOf(0);
        LocalDateTime startDate = current.withDayOfMonth(1).withHour(0).withMinute(0).withSecond(1);
        LocalDateTime endDate = current.plusMonths(1).withDayOfMonth(1).withHour(0).withMinute(0).withSecond(0);

        logger.info("By Month : "+current.getMonth()+"startDate :"+startDate+"endDate:"+endDate);
        val = subscriptionPaymentRepository.getLastMonthPayments(startDate,endDate);
        logger.info("By Month VAL:"+val);
        if(val != null){
            val.setScale(0,RoundingMode.HALF_UP);
        }else {
            val = BigDecimal.valueOf(0);
        }
        return val;
    }

    /**
     * The only constructor. Spring supplies each collaborator, and none of the fields changes
     * afterwards.
     */
    public SubscriptionPaymentServiceImpl(final SubscriptionPaymentRepository subscriptionPaymentRepository, final PlatformRoleRepository platformRoleRepository, final OrganizationSubscriptionRepository organizationSubscriptionRepository, final SubscriptionRepository subscriptionRepository, final PlatformUserRepository platformUserRepository, final UserTypeRepository userTypeRepository, final JavaMailSender mailSender, final OrganizationRepository organizationRepository, final NotificationReadStatusRepository notificationReadStatusRepository, final NotificationRepository notificationRepository) {
        this.subscriptionPaymentRepository = subscriptionPaymentRepository;
        this.platformRoleRepository = platformRoleRepository;
        this.organizationSubscriptionRepository = organizationSubscriptionRepository;
        this.subscriptionRepository = subscriptionRepository;
        this.platformUserRepository = platformUserRepository;
        this.userTypeRepository = userTypeRepository;
        this.mailSender = mailSender;
        this.organizationRepository = organizationRepository;
        this.notificationReadStatusRepository = notificationReadStatusRepository;
        this.notificationRepository = notificationRepository;
    }
}
