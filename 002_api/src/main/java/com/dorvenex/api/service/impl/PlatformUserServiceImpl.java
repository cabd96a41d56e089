/*
 * Manages platform user accounts for organizations. Its jobs are the login lookup, password
 * change, the three-step OTP password reset, user create, update and soft delete, paged listings,
 * role dropdowns, switching between accounts, Excel export and import, and stored per-user
 * permissions. Accounts that share an email across organizations are treated as linked profiles:
 * one of them is marked as the default profile, and password changes and resets rewrite every
 * profile with that email. Organizations other than type 0 count staff seats in their
 * subscription's addedStaff, which rises on create and import and falls on delete. Notifications
 * are saved first and then linked to each recipient through a separate read-status row. The OTP
 * reset must be called in order: send, then verify within 5 minutes, then reset within 10 minutes
 * of generation.
 */
package com.dorvenex.api.service.impl;

import com.dorvenex.api.config.UserInfoUserDetails;
import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.Changepassword;
import com.dorvenex.api.dto.Email;
import com.dorvenex.api.dto.EmailDTO;
import com.dorvenex.api.dto.OrganizationStoreDropDown;
import com.dorvenex.api.dto.PasswordReset;
import com.dorvenex.api.dto.Permission;
import com.dorvenex.api.dto.PlatformRoleDTO;
import com.dorvenex.api.dto.PlatformUserCreate;
import com.dorvenex.api.dto.PlatformUserCreateDTO;
import com.dorvenex.api.dto.PlatformUserDTO;
import com.dorvenex.api.dto.PlatformUserDropdown;
import com.dorvenex.api.dto.PlatformUserPermissionDTO;
import com.dorvenex.api.dto.ValidateDTO;
import com.dorvenex.api.entity.MenuPermission;
import com.dorvenex.api.entity.Notification;
import com.dorvenex.api.entity.NotificationReadStatus;
import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.OrganizationStore;
import com.dorvenex.api.entity.OrganizationSubscription;
import com.dorvenex.api.entity.PlatformRole;
import com.dorvenex.api.entity.PlatformRoleAccessLevel;
import com.dorvenex.api.entity.PlatformRoleFeatures;
import com.dorvenex.api.entity.PlatformRoleFeaturesGroup;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.entity.PlatformUserPermission;
import com.dorvenex.api.entity.SubMenuPermission;
import com.dorvenex.api.entity.UserType;
import com.dorvenex.api.exception.CustomException;
import com.dorvenex.api.exception.EmailAlreadyExistsException;
import com.dorvenex.api.exception.ResourceNotFoundException;
import com.dorvenex.api.exception.UnauthorizedException;
import com.dorvenex.api.repo.NotificationReadStatusRepository;
import com.dorvenex.api.repo.NotificationRepository;
import com.dorvenex.api.repo.OrganizationRepository;
import com.dorvenex.api.repo.OrganizationStoreRepository;
import com.dorvenex.api.repo.OrganizationSubscriptionRepository;
import com.dorvenex.api.repo.PlatformRoleAccessLevelRepository;
import com.dorvenex.api.repo.PlatformRoleFeaturesGroupRepository;
import com.dorvenex.api.repo.PlatformRoleFeaturesRepository;
import com.dorvenex.api.repo.PlatformRoleRepository;
import com.dorvenex.api.repo.PlatformUserPermissionRepository;
import com.dorvenex.api.repo.PlatformUserRepository;
import com.dorvenex.api.repo.UserTypeRepository;
import com.dorvenex.api.service.PlatformUserService;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.tomcat.util.http.fileupload.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.scheduling.annotation.Async;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring service bean whose collaborators all arrive through the constructor. Apart from the two
 * mail settings injected from configuration, it holds no mutable instance state, so separate calls
 * share data only through the repositories and the audit service.
 */
@Service
public class PlatformUserServiceImpl implements PlatformUserService {
    /** The SMTP server of the settings, as JavaMailSender's. */
    @Value("${spring.mail.host}")
    private String mailHost;
    /**
     * Port for the SMTP session that sendEmail builds itself. It is read from the same Spring Boot
     * property the auto-configured JavaMailSender uses, so both mail paths reach the same server
     * settings.
     */
    @Value("${spring.mail.port}")
    private String mailPort;

    /**
     * Used mainly for informational tracing of each entry point and for the error logged when
     * admin lookups fail in getDorvenexAdmins.
     */
    private static final Logger logger = LoggerFactory.getLogger(PlatformUserServiceImpl.class);

    private final PlatformRoleRepository platformRoleRepository;

    private final PlatformUserRepository platformUserRepository;

    private final PlatformRoleFeaturesRepository platformRoleFeaturesRepository;

    private final PlatformRoleAccessLevelRepository platformRoleAccessLevelRepository;

    /**
     * Mostly used to resolve an organization by key or by primary email. The orgRepo field below
     * has the same repository type and is used in the plan rollover and in the role dropdown.
     */
    private final OrganizationRepository organizationRepository;

    private final JavaMailSender mailSender;

    private final UserTypeRepository userTypeRepository;

    /**
     * Second field of the organization repository type. It is used where the login flow saves a
     * rolled-over organization and where getRoleByDropdown loads the organization.
     */
    private final OrganizationRepository orgRepo;

    private final OrganizationStoreRepository organizationStoreRepository;

    private final NotificationReadStatusRepository notificationReadStatusRepository;

    private final NotificationRepository notificationRepository;

    private final OrganizationSubscriptionRepository organizationSubscriptionRepository;

    /**
     * Provides the client IP for audit entries and writes the audit log. Most mutating methods
     * capture the IP first and log after the change succeeds.
     */
    private final AuditService auditService;

    private final PlatformRoleFeaturesGroupRepository platformRoleFeaturesGroupRepository;

    private final PlatformUserPermissionRepository platformUserPermissionRepository;

    /**
     * Case-insensitive lookup of a UserType by its name. When no row matches it throws
     * ResourceNotFoundException naming the type, so callers never receive null.
     */
    private UserType getUserTypeByTypeName(String typeName) {
        return userTypeRepository.findByTypeNameIgnoreCase(typeName)
                .orElseThrow(() -> new ResourceNotFoundException("UserType with name '" + typeName + "' not found"));
    }

    /**
     * Maps an organization type number to its UserType row. createUser and
     * createUserAfterSubscription store the returned type name as the user's userType, and
     * getAllDorvenexUser filters on the name for type 0. A number with no row throws
     * ResourceNotFoundException.
     */
    private UserType getUserTypeByTypeNo(short typeNo) {
        return userTypeRepository.findByTypeNo(typeNo)
                .orElseThrow(() -> new ResourceNotFoundException("UserType with type number '" + typeNo + "' not found"));
    }

    /**
     * Constructor injection fills every final repository and service field. The assignments simply
     * copy each argument to the field of the same name.
     */
    @Autowired
    public PlatformUserServiceImpl(PlatformRoleRepository platformRoleRepository, PlatformUserRepository platformUserRepository, PlatformRoleFeaturesRepository platformRoleFeaturesRepository, OrganizationRepository organizationRepository, PlatformRoleAccessLevelRepository platformRoleAccessLevelRepository,
                                   JavaMailSender mailSender, UserTypeRepository userTypeRepository, OrganizationRepository orgRepo, OrganizationStoreRepository organizationStoreRepository, NotificationReadStatusRepository notificationReadStatusRepository, NotificationRepository notificationRepository, OrganizationSubscriptionRepository organizationSubscriptionRepository, AuditService auditService, PlatformRoleFeaturesGroupRepository platformRoleFeaturesGroupRepository, PlatformUserPermissionRepository platformUserPermissionRepository) {
        this.platformRoleRepository = platformRoleRepository;
        this.platformUserRepository = platformUserRepository;
        this.platformRoleFeaturesRepository = platformRoleFeaturesRepository;
        this.organizationRepository = organizationRepository;
        this.platformRoleAccessLevelRepository = platformRoleAccessLevelRepository;
        this.mailSender = mailSender;
        this.userTypeRepository = userTypeRepository;
        this.orgRepo = orgRepo;
        this.organizationStoreRepository = organizationStoreRepository;
        this.notificationReadStatusRepository = notificationReadStatusRepository;
        this.notificationRepository = notificationRepository;
        this.organizationSubscriptionRepository = organizationSubscriptionRepository;
        this.auditService = auditService;
        this.platformRoleFeaturesGroupRepository = platformRoleFeaturesGroupRepository;
        this.platformUserPermissionRepository = platformUserPermissionRepository;
    }



    /**
     * Each call builds a fresh BCrypt encoder instead of sharing one. This works because BCrypt
     * stores its random salt inside every hash, so matches() needs no encoder state. Encoding the
     * same password twice gives different strings, so each profile updated in a loop gets its own
     * hash.
     */
    @Autowired
    public PasswordEncoder passwordEncoder() {
        return new BCryptPasswordEncoder();
    }



    /**
     * Login lookup. Only the email's default profile is used. It rejects a deleted account, an
     * organization whose status is not 1, and a deleted organization. It then rolls over to a
     * queued plan if one is due, enforces expiry for finite plans and may post a reminder. It
     * audits the login and returns the profile with a menu tree built from its first role.
     */
    @Override
    public List<PlatformUserPermissionDTO> getUserByEmail(String email) {
        logger.info("Fetching user by email: {}", email);
        // The IP is captured before any check can throw, but only the successful-login audit entry
        // at the end uses it. The failure audits are logged without it.
        String ipAddress = auditService.getClientIp();
        // Fetch user by email and default profile
        Optional<PlatformUser> byEmail = platformUserRepository.findByEmailAndSetDefaultProfile(email, true);
        // A person whose email exists only as non-default profiles is refused here with the same
        // message as an email that does not exist at all.
        if (byEmail.isEmpty()) {
            auditService.log("FAILED_LOGIN", "PlatformUser", null, email,
                    "Failed login attempt. Email not registered in Dorvenex.");
            throw new BadCredentialsException("This email is not registered in Dorvenex.");
        }

        PlatformUser user = byEmail.get();
        // Check if account is deleted
        if (user.isDeleted()) {
            // A soft-deleted account is reported and audited as locked. The audit entry carries
            // the user's key converted to Long.
            auditService.log("ACCOUNT_LOCKED", "PlatformUser", Long.valueOf(user.getPUserKeyId()),
                    user.getEmail(), "Account locked for email: " + user.getEmail());
            throw new EmailAlreadyExistsException("Your account was locked: " + user.getEmail());
        }

        // Check if organization is locked or deleted
        if (user.getOrganization().getStatus() != 1) {
            // The status test runs before the deleted test. A deleted organization whose status is
            // also not 1 is therefore audited as ORG_LOCKED, not ORG_DELETED.
            auditService.log("ORG_LOCKED", "Organization", Long.valueOf(user.getOrganization().getOrganizationKeyId()),
                    user.getEmail(), "Organization locked for email: " + user.getEmail());
            throw new EmailAlreadyExistsException("Your organization was locked, so please contact dorvenex support-'team@portal.example'.");
        }

        // Reached only when the organization's status is 1. Both branches show the user the same
        // locked message; only the audit action differs.
        if (user.getOrganization().getDeleted()) {
            auditService.log("ORG_DELETED", "Organization", Long.valueOf(user.getOrganization().getOrganizationKeyId()),
                    user.getEmail(), "Organization deleted for email: " + user.getEmail());
            throw new EmailAlreadyExistsException("Your organization was locked, so please contact dorvenex support-'team@portal.example'");
        }

        // One timestamp serves both the rollover test and the expiry test, so both compare against
        // the same instant.
        LocalDateTime currentDateTime = LocalDateTime.now();

        // Switch to the next plan once the current subscription has expired
        if (user.getOrganization().getNextPlan() != null) {
            // nextPlan holds the key of a queued OrganizationSubscription. The stored validTill
            // Date is converted to local time using the system default zone. The switch happens
            // only after validTill has passed; if a plan is queued but the current one is still
            // valid, nothing changes, and the expiry block below is skipped because nextPlan is
            // still set.
            LocalDateTime localDateTime = user.getOrganization().getSubscriptionValidTill().toInstant()
                    .atZone(ZoneId.systemDefault()).toLocalDateTime();
            if (localDateTime.isBefore(currentDateTime)) {
                Organization organization = user.getOrganization();
                OrganizationSubscription subscription = organization.getOrganizationSubscription();
                // The outgoing subscription is marked with status 3 and the incoming one with
                // status 1. These are the only two status values this method writes to
                // subscriptions.
                subscription.setStatus((short) 3);
                organizationSubscriptionRepository.save(subscription);

                // Assign next plan
                OrganizationSubscription organizationSubscription = organizationSubscriptionRepository
                        .findById(user.getOrganization().getNextPlan())
                        .orElseThrow(() -> new ResourceNotFoundException("Your added next Subscription plan not found in DB:"));
                organization.setOrganizationSubscription(organizationSubscription);
                organizationSubscription.setStatus((short) 1);
                organizationSubscriptionRepository.save(organizationSubscription);
                // The organization's validity now follows the new plan's end date. nextPlan is
                // cleared so that the expiry check below runs in the same call against the new
                // date.
                organization.setSubscriptionValidTill(organizationSubscription.getEndDate());
                organization.setNextPlan(null);
                // The saved organization is put back on the user, so every later check in this
                // method reads the rolled-over values.
                user.setOrganization(orgRepo.save(organization));
            }
        }

        // Check expiry and send a subscription reminder for non-Dorvenex organizations without an infinite plan
        if (user.getOrganization().getOrganizationType() != 0 && user.getOrganization().getNextPlan() == null &&
                (user.getOrganization().getInfinitePlan() == null || !user.getOrganization().getInfinitePlan())) {
            // This block runs only for organizations that are not type 0, have no queued plan, and
            // whose infinitePlan is null or false. Those are the only organizations that can be
            // refused for expiry.
            logger.info("subscriptionValidTillDateTime");
            var subscriptionValidTillDateTime = user.getOrganization().getSubscriptionValidTill();
            logger.info("subscriptionValidTillDateTime" +subscriptionValidTillDateTime);
            // For these organizations a missing validity date is treated as an error, not as
            // unlimited, and the login is refused.
            if (subscriptionValidTillDateTime == null) {
                throw new EmailAlreadyExistsException("Subscription valid till date is not set for your organization.");
            }
            var localDateTime = subscriptionValidTillDateTime.toInstant()
                    .atZone(ZoneId.systemDefault()).toLocalDateTime();
            logger.info("subscriptionValidTillDateTime" +localDateTime);

            // Once validTill has passed, the login is refused and the event is audited with the
            // organization's name.
            if (localDateTime.isBefore(currentDateTime)) {
                auditService.log("SUBSCRIPTION_EXPIRED", "Organization", Long.valueOf(user.getOrganization().getOrganizationKeyId()),
                        user.getEmail(), "Subscription expired for organization: " + user.getOrganization().getOrganizationName());
                throw new EmailAlreadyExistsException("Your organization's subscription has expired.");
            }

            // ChronoUnit.DAYS counts whole days and drops the remainder. For example, validTill 3
            // days and 20 hours ahead gives 3. With the inclusive threshold of 10, a reminder is
            // due on every login from 10 days left down to less than one day left.
            long remainingDays = ChronoUnit.DAYS.between(currentDateTime, localDateTime);
            long threshold = 10;

            if (remainingDays <= threshold) {
                // Start of today in local time. Reminders this user created after that moment
                // suppress a new one, so at most one reminder a day is posted per user.
                LocalDate currentDate = LocalDate.now();
                LocalDateTime midnightDateTime = currentDate.atStartOfDay();
                // The existing reminders are matched on creator and exact title. A reminder with
                // another title does not count, even in the same category.
                List<Notification> subscriptionReminder = notificationRepository.findByCreatedByAndTitle(user,
                                "Subscription Reminder").stream()
                        .filter(f -> f.getCreatedOn().isAfter(midnightDateTime))
                        .collect(Collectors.toList());

                if (subscriptionReminder.isEmpty() && user != null) {
                    // The reminder is created by the user it concerns and expires 10 days from
                    // today. The same user is then linked as its unread recipient.
                    Notification notification = new Notification();
                    notification.setCreatedOn(LocalDateTime.now());
                    notification.setExpiryDate(LocalDate.now().plusDays(10));
                    notification.setCreatedBy(user);
                    notification.setCategory("Subscription");
                    notification.setTitle("Subscription Reminder");
                    notification.setContent("Your organization " + user.getOrganization().getOrganizationName() +
                            " has " + remainingDays + " days remaining until subscription expiration.");
                    notification.setEnableHTML(false);
                    notification.setScheduled(false);
                    notification.setIsApproved(true);
                    notification.setIsEmail(false);
                    notification.setApprovedDate(LocalDate.now());
                    notification.setEnableHTML(false);
                    notification.setScheduled(false);
                    notification.setIsApproved(true);
                    notification.setIsEmail(false);
                    notification.setApprovedDate(LocalDate.now());
                    notification.setEnableHTML(false);
                    notification.setScheduled(false);
                    notification.setIsApproved(true);
                    notification.setStatus((short) 1);
                    notification.setIsEmail(false);
                    notification.setApprovedDate(LocalDate.now());
                    notification.setEnableHTML(false);
                    notification.setScheduled(false);
                    notification.setIsApproved(true);
                    notification.setIsEmail(false);
                    notification.setApprovedDate(LocalDate.now());
                    // The notification is saved before setNotification runs, so the read-status
                    // row refers to a persisted notification.
                    Notification savedNotification = notificationRepository.save(notification);
                    setNotification(savedNotification, user);
                }
            }
        }

        // Audit the successful login
        String username = user.getUsername() != null ? user.getUsername() : "System";
        // A null username is logged as "System". The email is still recorded in the details text.
        auditService.log("USER_LOGIN", "PlatformUser", Long.valueOf(user.getPUserKeyId()), username,
                "User successfully logged in with email: " + user.getEmail(), ipAddress);

        // Proceed with fetching permission data for the user
        PlatformRole platformRole = user.getRoles().get(0);
        // The menu tree is built from the feature groups of the organization's type, sorted by
        // groupOrder. Group permissions come from the user's first role only. A group with a
        // submenu becomes a parent whose children are its features sorted by menuOrder. Any other
        // group takes the path and flags of its first feature. A group stays only if it ends up
        // selected.
        List<Permission> permissionList = platformRoleFeaturesGroupRepository.findByOrgType(user.getOrganization().getOrganizationType()).stream()
                .sorted(Comparator.comparingInt(PlatformRoleFeaturesGroup::getGroupOrder))
                .map(m -> {
                    Permission permission = new Permission();
                    // In this tree the permission key slot holds the group's display order, not a
                    // stored PlatformUserPermission key. Clients should not send it back to
                    // createPermission, which would treat it as a stored key.
                    permission.setPUserPermissionKeyId(m.getGroupOrder());
                    permission.setIcon(m.getIcon());
                    if (m.isSubMainIn()) {
                        permission.setTitle(m.getGroupName());

                        // Fetch and map the submenu permissions
                        List<SubMenuPermission> subMenuPermissions = platformRoleFeaturesRepository.findByPlatformRoleFeaturesGroup(m).stream().sorted(Comparator.comparingInt(PlatformRoleFeatures::getMenuOrder))
                                .map(subMenu -> {
                                    SubMenuPermission subMenuPermission = new SubMenuPermission();
                                    subMenuPermission.setTitle(subMenu.getFeatureName());
                                    subMenuPermission.setPath(subMenu.getFeaturePath());

                                    // The access level is the row pairing the user's first role
                                    // with this feature. Its read, write, delete, selected and
                                    // action flags are copied as they are.
                                    Optional<PlatformRoleAccessLevel> accessLevel1 = platformRoleAccessLevelRepository.findByPlatformRoleAndRoleFeatures(platformRole, subMenu);
                                    accessLevel1.ifPresent(level -> {
                                        subMenuPermission.setRead(level.getRead());
                                        subMenuPermission.setWrite(level.getWrite());
                                        subMenuPermission.setDelete(level.getDelete());
                                        subMenuPermission.setSelected(level.getSelected());
                                        subMenuPermission.setAction(level.getAction());
                                    });
                                    // A feature with no access row is marked unselected, so the
                                    // filter below drops it. A row whose selected flag is null or
                                    // false is dropped as well.
                                    if (accessLevel1.isEmpty()){
                                        subMenuPermission.setSelected(false);
                                    }
                                    return subMenuPermission;
                                })
                                .filter(f -> f.getSelected() != null && f.getSelected())
                                .collect(Collectors.toList());

                        permission.setChildren(subMenuPermissions);
                        // A parent group defaults to selected and turns unselected when no child
                        // survived. For example, a group with three features where the role
                        // selects two becomes a visible parent with two children.
                        permission.setSelected(true);
                        if (subMenuPermissions.isEmpty()){
                            permission.setSelected(false);
                        }
                    } else {
                        // The group's first feature, in repository order, stands for the group's
                        // own page. A group with no features would make get(0) throw
                        // IndexOutOfBoundsException.
                        PlatformRoleFeatures platformRoleFeatures = platformRoleFeaturesRepository.findByPlatformRoleFeaturesGroup(m).get(0);
                        permission.setTitle(m.getGroupName());
                        permission.setPath(platformRoleFeatures.getFeaturePath());

                        Optional<PlatformRoleAccessLevel> accessLevel = platformRoleAccessLevelRepository.findByPlatformRoleAndRoleFeatures(platformRole, platformRoleFeatures);
                        accessLevel.ifPresent(level -> {
                            permission.setRead(level.getRead());
                            permission.setWrite(level.getWrite());
                            permission.setDelete(level.getDelete());
                            permission.setSelected(level.getSelected());
                            permission.setAction(level.getAction());

                        });
                        // Without an access row the single-feature group is marked unselected, so
                        // the outer filter removes it from the menu.
                        if (accessLevel.isEmpty()){
                            permission.setSelected(false);
                        }
                    }

                    return permission;
                })
                .filter(f -> f.getSelected() != null && f.getSelected())
                .collect(Collectors.toList());

        // mapToDTO adds profile and organization fields and wraps the result in a one-element
        // list.
        return mapToDTO(user, permissionList);
    }

    /**
     * Builds the login response DTO for one profile and returns it as a single-element list. It
     * shares the logo and image handling with toPlatformUserDTO, but it also carries the
     * permission tree and the addStore flag, and it does not include the store list.
     */
    private List<PlatformUserPermissionDTO> mapToDTO(PlatformUser platformUser, List<Permission> permissions) {
        PlatformUserPermissionDTO platformUserDTO = new PlatformUserPermissionDTO();
        platformUserDTO.setPUserKeyId(platformUser.getPUserKeyId());
        platformUserDTO.setEmail(platformUser.getEmail());
        platformUserDTO.setEmailVerified(platformUser.isEmailVerified());
        platformUserDTO.setRoles(platformUser.getRoles());
        platformUserDTO.setFirstName(platformUser.getFirstName());
        platformUserDTO.setUsername(platformUser.getUsername());
        platformUserDTO.setMobileNumber(platformUser.getMobileNumber());

        if (platformUser.getOrganization() != null) {
            platformUserDTO.setOrganizationKeyId(platformUser.getOrganization().getOrganizationKeyId());
            platformUserDTO.setOrganizationType(platformUser.getOrganization().getOrganizationType());
            platformUserDTO.setOrganizationName(platformUser.getOrganization().getOrganizationName());
            platformUserDTO.setOrganizationDisplayName(platformUser.getOrganization().getDisplayName());
            // An organization without a logo gets the fixed default logo address instead of null,
            // so clients always receive something to display.
            if (platformUser.getOrganization().getLogoURL() != null) {
                platformUserDTO.setLogoURL(platformUser.getOrganization().getLogoURL());
            }else{
                platformUserDTO.setLogoURL("https://dev-api.portal.example/images/logodefault.jpeg");
            }
        }

        platformUserDTO.setSetDefaultProfile(platformUser.isSetDefaultProfile());
        platformUserDTO.setLastName(platformUser.getLastName());
        platformUserDTO.setEmailVerifiedTime(platformUser.getEmailVerifiedTime());
        platformUserDTO.setUserType(platformUser.getUserType());

        // The stored imageURL is a server file path written by the upload code. Only the part
        // after the last slash is kept and appended to the public images base. For example, a
        // stored path ending in "ann_1700_pic.png" becomes that base plus "ann_1700_pic.png". A
        // missing path gets the default profile picture.
        String s = platformUser.getImageURL();
        if (s != null && !s.isEmpty()) {
            String filename = s.substring(s.lastIndexOf("/") + 1);
            platformUserDTO.setImageURL("https://dev-api.portal.example/images/" + filename);
        } else {
            platformUserDTO.setImageURL("https://dev-api.portal.example/images/profile/default.png");
        }
        // Adding stores is offered unless the organization has manufactureAction set.
        // switchAccounts applies the same rule to its DTO.
        platformUserDTO.setAddStore(true);
        if (platformUser.getOrganization().isManufactureAction()){
            platformUserDTO.setAddStore(false);
        }
        platformUserDTO.setPermissions(permissions);

        List<PlatformUserPermissionDTO> platformUserPermissionDTOS = new ArrayList<>();
        platformUserPermissionDTOS.add(platformUserDTO);
        return platformUserPermissionDTOS;
    }

    /**
     * Returns every profile with this email that can be used now. A profile qualifies when its
     * organization is type 0, has an infinite plan, or is still valid; the organization's status
     * is 1; and the profile is not deleted. Unlike the login lookup, this does not require the
     * default profile.
     */
    @Override
    public List<PlatformUserDTO> getUserByEmails(String email) {
        logger.info("Fetching user by email: {}", email);

        // OrganizationType = 0 - Dorvenex
        List<PlatformUser> byEmail = platformUserRepository.findByEmail(email).stream()
                .filter(f -> f.getOrganization().getOrganizationType() == 0 || (f.getOrganization().getInfinitePlan() != null && f.getOrganization().getInfinitePlan()) ||
                        f.getOrganization().getSubscriptionValidTill().after(new Date()))
                .filter(f -> f.getOrganization().getStatus() == 1)
                .filter(f -> ! f.isDeleted())
                .collect(Collectors.toList());

        // An email with no usable profiles is reported as not registered, even when profiles exist
        // in expired or locked organizations.
        if (byEmail.isEmpty()) {
            throw new BadCredentialsException("This email is not registered in Dorvenex");
        }

        return byEmail.stream()
                .map(this::toPlatformUserDTO)
                .collect(Collectors.toList());
    }

    /**
     * Changes the password of one profile, chosen by key, after checking that the caller owns it.
     * The old password is checked against this profile's hash. The new password must equal its
     * confirmation and must differ from the old one. The new password is then written to every
     * profile with the same email, so all linked accounts keep a single password.
     */
    @Override
    public String changePasswordByUserId(Changepassword changepassword, Long userId) {
        logger.info("Changing password for user with ID: {}", userId);
        PlatformUser user = platformUserRepository.findById(userId)
                .orElseThrow(() -> new ResourceNotFoundException("Your account Id not found in DB:" + userId));

       // The principal's name is looked up against both the email and username columns. Only the
       // first match returned is compared with the target profile.
       String username = ((UserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getUsername();
        List<PlatformUser> userToken = platformUserRepository.findByEmailOrUsername(username,username);

        // The comparison uses the entity's equals. If the principal name matches no row, get(0)
        // throws IndexOutOfBoundsException before any password is checked.
        if (!user.equals(userToken.get(0)) ) {
            throw new BadCredentialsException("Access denied: The provided credentials do not match the user associated with this token.");
        }
        if (user.isDeleted()) {
            throw new EmailAlreadyExistsException("Your account was deleted: " + user.getEmail());
        }
        // The profiles are fetched by email alone, so deleted profiles with this email receive the
        // new password too.
        List<PlatformUser> users = platformUserRepository.findByEmail(user.getEmail());
        if (passwordEncoder().matches(changepassword.getOldPassword(), user.getPassword())) {
            if (changepassword.getNewPassword().equals(changepassword.getConfirmNewPassword())) {
                // At this point the confirmation equals the new password, so comparing it with the
                // old password is the same as comparing new with old.
                if (changepassword.getOldPassword().equals(changepassword.getConfirmNewPassword())) {
                    throw new BadCredentialsException("Old password and new password should not be same password");
                }
                for (PlatformUser platformUser : users) {
                    // Each profile is encoded separately inside the loop, so every profile
                    // receives its own salted hash of the same new password.
                    platformUser.setPassword(passwordEncoder().encode(changepassword.getNewPassword()));
                    platformUserRepository.save(platformUser);
                }
                return "Your password has been changed successfully";
            } else {
                throw new EmailAlreadyExistsException("New password and confirm new password do not match");
            }
        }else {
            throw new BadCredentialsException("Invalid Old Password");
        }

    }

    /**
     * Variant that targets the email's default profile. The old password is checked against the
     * default profile's hash. The ownership check compares the caller with the first profile the
     * email query returns. On success every profile with this email is updated and the change is
     * audited with the client IP.
     */
    @Override
    public String changePasswordByUserEmail(Changepassword changepassword, String email) {
        logger.info("Changing password for user with email: {}", email);
        String ipAddress = auditService.getClientIp();
        List<PlatformUser> users = platformUserRepository.findByEmail(email);
        if (users.isEmpty()){
            throw new EmailAlreadyExistsException("Invalid email :" +email);
        }
        // An email that has profiles but none marked default is refused with the same
        // invalid-email message as an unknown email.
        List<PlatformUser> collect = users.stream().filter(f -> f.isSetDefaultProfile()).collect(Collectors.toList());
        if (collect.isEmpty()) {
            throw new EmailAlreadyExistsException("Invalid email : " + email);
        }
        PlatformUser platformUser = collect.get(0);
        String username = ((UserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getUsername();

        List<PlatformUser> userToken = platformUserRepository.findByEmailOrUsername(username,username);

        // The first profile of the email query is used here, not necessarily the default profile
        // chosen above. Which one comes first depends on the repository's ordering.
        if (!users.get(0).equals(userToken.get(0)) ) {
            throw new BadCredentialsException("Access denied: The provided credentials do not match the user associated with this token.");
        }
        if (platformUser.isDeleted()) {
            throw new EmailAlreadyExistsException("Your account was deleted: " + platformUser.getEmail());
        }
        if (passwordEncoder().matches(changepassword.getOldPassword(), platformUser.getPassword())) {
            if (changepassword.getNewPassword().equals(changepassword.getConfirmNewPassword())) {
                if (changepassword.getOldPassword().equals(changepassword.getConfirmNewPassword())) {
                    // Here a reused old password raises EmailAlreadyExistsException, while the
                    // by-id variant raises BadCredentialsException for the same case.
                    throw new EmailAlreadyExistsException("Old password and new password should not be same password");
                }
                for (PlatformUser user  : users){
                    user.setPassword(passwordEncoder().encode(changepassword.getNewPassword()));
                    platformUserRepository.save(user);
                }
                // The audit entry carries the default profile's key and the principal's name, not
                // the email's other profiles.
                auditService.log("CHANGE_PASSWORD", "PlatformUser", platformUser.getPUserKeyId(), username,
                        "Password changed successfully for user with email: " + email, ipAddress);
                return "Your password has been changed successfully";
            } else {
                throw new EmailAlreadyExistsException("New password and confirm new password do not match");
            }
        }else {
            throw new BadCredentialsException("Invalid Old Password");
        }
    }

    /**
     * Step one of the reset: generates a six-digit code for the email's default profile, stores it
     * with its generation time, sends it by mail and audits the request. MessagingException is a
     * checked exception, which Spring's default rollback rule does not cover, so the saved code
     * stays committed if sending fails.
     */
    @Override
    @Transactional
    public EmailDTO sendForgotPasswordOTP(Email email) throws MessagingException {
        logger.info("Sending forgot password OTP to email: {}", email.getEmail());
        String ipAddress = auditService.getClientIp();
        List<PlatformUser> users = platformUserRepository.findByEmail(email.getEmail()).stream()
                .filter(f -> f.isSetDefaultProfile())
                .collect(Collectors.toList());
        if (users.isEmpty()) {
            throw new EmailAlreadyExistsException("This email is not registered in Dorvenex");
        }
        // The default profile is chosen before the deleted test, so a deleted default profile
        // blocks the reset even if other live profiles share the email.
        PlatformUser user = users.get(0);
        if (user.isDeleted()) {
            throw new EmailAlreadyExistsException("Your account was deleted: " + user.getEmail());
        }
        // Generate OTP and record when it was generated
        String otp = generateOTP();
        user.setOtp(otp);
        // The generation time starts both later windows: 5 minutes to verify the code and 10
        // minutes to finish the reset.
        user.setOtpGeneratedTime(LocalDateTime.now());
        // Clearing the verified flag means an earlier verification cannot carry over to this new
        // code.
        user.setOtpVerified(false);
        platformUserRepository.save(user);
        // Send OTP via email
        sendOTP(user.getEmail(), otp);

        auditService.log("FORGOT_PASSWORD_OTP", "PlatformUser", user.getPUserKeyId(), user.getUsername(),
                "OTP generated and sent to email: " + user.getEmail(), ipAddress);

        EmailDTO emailDTO = new EmailDTO();
        emailDTO.setEmail(user.getEmail());
        // The 5-minute wording matches the verification window in resetPasswordOTPVerified. The
        // 10-minute reset window is not mentioned to the user.
        emailDTO.setMessage("OTP sent successfully. Please reset your password within 5 minutes.");
        return emailDTO;
    }
    
    /**
     * Builds an HTML message through the injected JavaMailSender and MimeMessageHelper, addressed
     * to the single recipient. The recipient's own address is used as the greeting name and the
     * code is shown in a highlighted block. Unlike sendEmail, this path uses the auto-configured
     * mail sender.
     */
    @Async("taskExecutor")
    private void sendOTP(String email, String otp) throws MessagingException {
        logger.info("Sending OTP to email: {}", email);

        MimeMessage mimeMessage = mailSender.createMimeMessage();
        MimeMessageHelper mimeMessageHelper = new MimeMessageHelper(mimeMessage);

        mimeMessageHelper.setTo(email);
        mimeMessageHelper.setSubject("Your Dorvenex Password Reset OTP");

        // HTML content for the email
        String htmlContent =
                "<html>" +
                        "<body style='font-family: Arial, sans-serif; background-color: #f4f4f4; padding: 20px;'>" +
                        "<div style='max-width: 600px; margin: 0 auto; background-color: #ffffff; padding: 20px; border-radius: 8px; box-shadow: 0 4px 6px rgba(0, 0, 0, 0.1);'>" +
                        "<h2 style='text-align: center; color: #333333;'>Password Reset Request</h2>" +
                        "<p style='font-size: 16px; color: #555555;'>Dear <strong>" + email + "</strong>,</p>" +
                        "<p style='font-size: 16px; color: #555555;'>You requested a password reset for your <strong>Dorvenex</strong> account. To reset your password, please use the following OTP:</p>" +

                        // OTP Block with Background Color for Better Visibility
                        "<div style='text-align: center; margin: 20px 0;'>" +
                        "<p style='display: inline-block; font-size: 24px; color: #ffffff; background-color: #e74c3c; padding: 15px 30px; border-radius: 8px; border: 1px solid #c0392b;'><strong>" + otp + "</strong></p>" +
                        "</div>" +

                        "<p style='font-size: 16px; color: #555555; text-align: center;'><strong>Note:</strong> This code will expire in <strong>5 minutes</strong>.</p>" +
                        "<p style='font-size: 16px; color: #555555;'>If you did not request this password reset, please ignore this email. No further action is required.</p>" +

                        "<hr style='margin: 20px 0; border: none; border-top: 1px solid #dddddd;' />" +

                        "<p style='font-size: 14px; color: #999999; text-align: center;'>For any questions or assistance, please contact our support team at <a href='mailto:support@portal.example' style='color: #e74c3c;'>support@portal.example</a>.</p>" +
                        "<p style='font-size: 14px; color: #999999; text-align: center;'>This is an automated message, please do not reply.</p>" +
                        "<br />" +
                        "<p style='font-size: 16px; color: #555555; text-align: center;'>Sincerely,</p>" +
                        "<p style='font-size: 16px; color: #555555; text-align: center;'><i>The Dorvenex Team</i></p>" +
                        "</div>" +
                        "</body>" +
                        "</html>";


        // The second argument true marks the body as HTML, so the inline styles are rendered
        // rather than shown as text.
        mimeMessageHelper.setText(htmlContent, true);

        // Sending the email
        mailSender.send(mimeMessage);
    }


    /**
     * SecureRandom.nextInt(999999) returns a value from 0 to 999998. The "000000" pattern
     * left-pads it with zeros, so 4821 becomes "004821" and every code has exactly six characters.
     */
    private String generateOTP() {
        return new DecimalFormat("000000").format(new SecureRandom().nextInt(999999));
    }

    /**
     * Step two of the reset: checks the submitted code against the default profile's stored code
     * within 5 minutes of its generation. On success it clears the code and sets otpVerified,
     * which resetPasswordWithOTP requires. It does not change the password.
     */
    @Override
    public EmailDTO resetPasswordOTPVerified(String email,PasswordReset reset) {
        logger.info("Verifying reset password OTP for email: {}", email);
        List<PlatformUser> users = platformUserRepository.findByEmail(email).stream()
                .filter(f -> f.isSetDefaultProfile())
                .collect(Collectors.toList());
        if (users.isEmpty()) {
            throw new EmailAlreadyExistsException("This email is not registered in Dorvenex");
        }
        PlatformUser user = users.get(0);

        // A cleared code is null, so submitting the same code again after a successful
        // verification falls through to the invalid-code error.
        if (user.getOtp() != null && user.getOtp().equals(reset.getOtp())) {
            LocalDateTime otpGeneratedTime = user.getOtpGeneratedTime();
            LocalDateTime currentDateTime = LocalDateTime.now();

            // The code expires strictly after 5 minutes. For example, generated at 10:00:00, it is
            // accepted at 10:04:59 and refused at 10:05:01.
            if (otpGeneratedTime.plusMinutes(5).isBefore(currentDateTime)) {
                throw new BadCredentialsException("OTP has expired. Please request a new OTP.");
            }

            // OTP Matches, clear OTP from the user record and save the status as verified
            user.setOtp(null); // Clear the OTP
            user.setOtpVerified(true);
            platformUserRepository.save(user);
            EmailDTO emailDTO = new EmailDTO();
            emailDTO.setEmail(user.getEmail());
            emailDTO.setMessage("OTP verified successfully.");

            return emailDTO;
        } else {
            // OTP does not match
            throw new BadCredentialsException("Invalid OTP");
        }
    }

    /**
     * Step three of the reset: requires the default profile to be verified, allows the reset until
     * 10 minutes after the code was generated, checks the confirmation, and then writes the new
     * password to every profile with the email. It clears the OTP fields on each profile, so a
     * single verification allows only one reset.
     */
    @Override
    public String resetPasswordWithOTP(String email, PasswordReset reset) {
        logger.info("Resetting password with OTP for email: {}", email);
        String ipAddress = auditService.getClientIp();
        List<PlatformUser> users = platformUserRepository.findByEmail(email);
        if (users.isEmpty()){
            throw new EmailAlreadyExistsException("This email is not registered in Dorvenex");
        }
        List<PlatformUser> collect = users.stream().filter(f -> f.isSetDefaultProfile()).collect(Collectors.toList());
        if (collect.isEmpty()) {
            throw new EmailAlreadyExistsException("This email is not registered in Dorvenex");
        }
        PlatformUser platformUser = collect.get(0);


        // Only the default profile's flag is checked. The code itself is not asked for again
        // because verification already cleared it.
        if (!platformUser.isOtpVerified()) {
            throw new BadCredentialsException("You have not verified the OTP for password reset.");
        }

        LocalDateTime otpGeneratedTime = platformUser.getOtpGeneratedTime();
        LocalDateTime currentDateTime = LocalDateTime.now();
        // The 10 minutes run from generation, not from verification. For example, a code generated
        // at 10:00 and verified at 10:04 must be used for the reset by 10:10.
        if (otpGeneratedTime.plusMinutes(10).isBefore(currentDateTime)) {
            throw new EmailAlreadyExistsException("Your password reset token has expired");
        }

        if (!reset.getNewPassword().equals(reset.getConfirmNewPassword())) {
            throw new EmailAlreadyExistsException("New password and confirm new password do not match.");
        }


        // Every profile with the email is rewritten, including deleted ones. otpVerified is set
        // back to false on each, so the verified state cannot be used a second time.
        for (PlatformUser user  : users) {
            user.setPassword(passwordEncoder().encode(reset.getNewPassword()));
            user.setOtp(null);
            user.setOtpGeneratedTime(null);
            user.setOtpVerified(false);
            platformUserRepository.save(user);
        }

        String username = platformUser.getEmail();
        String details = "Password reset successfully for email: " + platformUser.getEmail();
        // The audit names the default profile's key and email. It does not list the other profiles
        // that were also changed.
        auditService.log("PASSWORD_RESET", "PlatformUser", platformUser.getPUserKeyId(), username, details, ipAddress);

        logger.info("Password reset successfully for email: {}", email);
        return "Password reset successfully.";
    }


    /**
     * Public mapper used by most read methods in this class. It uses the same organization, logo
     * and image rules as mapToDTO, but it adds the user's stores as dropdown entries and leaves
     * out permissions and addStore. A user with a null or empty store list gets no store field at
     * all.
     */
    public PlatformUserDTO toPlatformUserDTO(PlatformUser platformUser) {
        PlatformUserDTO platformUserDTO = new PlatformUserDTO();
        platformUserDTO.setPUserKeyId(platformUser.getPUserKeyId());
        platformUserDTO.setEmail(platformUser.getEmail());
        platformUserDTO.setEmailVerified(platformUser.isEmailVerified());
        platformUserDTO.setRoles(platformUser.getRoles());
        platformUserDTO.setFirstName(platformUser.getFirstName());
        platformUserDTO.setUsername(platformUser.getUsername());
        platformUserDTO.setMobileNumber(platformUser.getMobileNumber());
       if (platformUser.getOrganization() != null) {
            platformUserDTO.setOrganizationKeyId(platformUser.getOrganization().getOrganizationKeyId());
            platformUserDTO.setOrganizationType(platformUser.getOrganization().getOrganizationType());
            platformUserDTO.setOrganizationName(platformUser.getOrganization().getOrganizationName());
           platformUserDTO.setOrganizationDisplayName(platformUser.getOrganization().getDisplayName());
            if (platformUser.getOrganization().getLogoURL() != null) {
                platformUserDTO.setLogoURL(platformUser.getOrganization().getLogoURL());
            }else{
                platformUserDTO.setLogoURL("https://dev-api.portal.example/images/logodefault.jpeg");
            }
        }
        // Each store becomes a dropdown entry with only its key, unique name and display name.
        if (platformUser.getOrganizationStore() != null && !platformUser.getOrganizationStore().isEmpty()) {
            platformUserDTO.setOrganizationStore(platformUser.getOrganizationStore().stream()
                    .map(f -> {
                        OrganizationStoreDropDown organizationStoreDropDown = new OrganizationStoreDropDown();
                        organizationStoreDropDown.setStoreKeyId(f.getStoreKeyId());
                        organizationStoreDropDown.setStoreUniqueName(f.getStoreUniqueName());
                        organizationStoreDropDown.setStoreDisplayName(f.getStoreDisplayName());
                        return organizationStoreDropDown;
                    })
                    .toList());
        }
        platformUserDTO.setSetDefaultProfile(platformUser.isSetDefaultProfile());
        platformUserDTO.setLastName(platformUser.getLastName());
        platformUserDTO.setEmailVerifiedTime(platformUser.getEmailVerifiedTime());
        platformUserDTO.setUserType(platformUser.getUserType());

        String s = platformUser.getImageURL();
        if (s != null && !s.isEmpty()) {
            String filename = s.substring(s.lastIndexOf("/") + 1);
            platformUserDTO.setImageURL("https://dev-api.portal.example/images/" + filename);
        } else {
            platformUserDTO.setImageURL("https://dev-api.portal.example/images/profile/default.png");
        }

        return platformUserDTO;
    }


    /**
     * An empty role table is reported as ResourceNotFoundException rather than returned as an
     * empty list.
     */
    @Override
    public List<PlatformRole> getAllPlatformRoles() {
        List<PlatformRole> roleRepositoryAll = platformRoleRepository.findAll();
        if (roleRepositoryAll.isEmpty()) {
            throw new ResourceNotFoundException("No platform roles found");
        }
        return roleRepositoryAll;
    }

    /**
     * Creates a user in an organization. The steps run in order: validate the phone, collect live
     * profiles with the same email in any organization, reject duplicates within this
     * organization, count a staff seat, decide the default-profile flag and the password, send the
     * welcome mail, assign stores and roles, store the image, save, audit, and then notify the
     * creator, owner-type users and the organization's administrators.
     */
    @Override
    public PlatformUserDTO createUser(PlatformUserCreate platformUserDTO, MultipartFile image, Long userKeyId) throws Exception {
        logger.info("Creating new user");
        String ipAddress = auditService.getClientIp();

        // 1. Validate phone number
        validateMobileNumber(platformUserDTO.getMobileNumber());

        // 2. Check for existing email/username in organization
        List<PlatformUser> existingUsersByEmail = platformUserRepository.findByEmail(platformUserDTO.getEmail()).stream()
                .filter(u -> !u.isDeleted())
                .collect(Collectors.toList());

        // 3. Get and validate organization
        Organization organization = getOrganization(platformUserDTO.getOrganizationKeyId());

        // Email uniqueness is enforced per organization, using entity equals on the organization.
        // The same email may already exist in other organizations; those profiles become the new
        // user's linked profiles.
        if (existingUsersByEmail.stream().anyMatch(u -> u.getOrganization().equals(organization))) {
            throw new BadCredentialsException("Email is already registered in Your Organization.");
        }

        // Username uniqueness is also per organization. This query does not filter deleted users,
        // so a deleted user's username stays taken.
        if (!platformUserRepository.findByOrganizationAndUsername(organization,
                platformUserDTO.getUsername()).isEmpty()) {
            throw new BadCredentialsException("Username is already registered in Your Organization.");
        }

        // 4. Check subscription limits for non-dorvenex organizations
        if (organization.getOrganizationType() != 0) {
            // Type-0 organizations skip seat counting. For all others checkStaffEligibility may
            // refuse the user once the plan limit is exceeded, before anything is saved.
            checkStaffEligibility(organization);
        }

        PlatformUser newUser = new PlatformUser();
        newUser.setOrganization(organization);
        newUser.setEmail(platformUserDTO.getEmail());
        newUser.setUsername(platformUserDTO.getUsername());
        newUser.setMobileNumber(platformUserDTO.getMobileNumber());
        newUser.setFirstName(platformUserDTO.getFirstName());
        newUser.setLastName(platformUserDTO.getLastName());
        newUser.setCreatedOn(new Date());
        newUser.setCreatedBy(userKeyId);
        // This initial true is overwritten by the default-profile decision below, and again by
        // determineDefaultProfile before the save.
        newUser.setSetDefaultProfile(true);
        newUser.setDeleted(false);
        newUser.setUserType(getUserTypeByTypeNo(organization.getOrganizationType()).getTypeName());

        // 6. Handle default profile logic
        Boolean setDefaultProfile = platformUserDTO.getSetDefaultProfile();
        // Three cases. True makes this profile the default and unsets the first current default
        // elsewhere. False requires an existing default profile for the email. Null makes the
        // profile default only when the email has no other live profile, for example a first
        // profile in any organization.
        if (setDefaultProfile != null) {
            if (setDefaultProfile) {
                // If setting as default, unset other default profiles
                if (!existingUsersByEmail.isEmpty()) {
                    List<PlatformUser> collect = existingUsersByEmail.stream()
                            .filter(f -> f.isSetDefaultProfile())
                            .collect(Collectors.toList());
                    if (!collect.isEmpty()){
                        PlatformUser platformUser = collect.get(0);
                        platformUser.setSetDefaultProfile(false);

                        platformUserRepository.save(platformUser);
                    }

                }
                newUser.setSetDefaultProfile(setDefaultProfile);
            } else {
                // If not setting as default, ensure at least one default exists
                if (existingUsersByEmail.isEmpty()) {
                    throw new EmailAlreadyExistsException( "You need to set a default profile for at least one account.");
                }
                List<PlatformUser> collect = existingUsersByEmail.stream()
                        .filter(f -> f.isSetDefaultProfile())
                        .collect(Collectors.toList());
                if (collect.isEmpty()){
                    throw new EmailAlreadyExistsException( "You need to set a default profile for at least one account.");
                }
                newUser.setSetDefaultProfile(setDefaultProfile);
            }
        } else {
            // Default to true if no flag set and no existing profiles
            if (!existingUsersByEmail.isEmpty()) {
                // Set the new user as NOT default since user already has a default profile
                newUser.setSetDefaultProfile(false);
            } else {
                // If no existing users, set as default
                newUser.setSetDefaultProfile(true);
            }
        }

        // A real password is given only when both fields pass isNotEmpty. Blank values and the
        // literal text "null" count as missing, as in a form field that sends the word.
        if (isNotEmpty(platformUserDTO.getPassword()) && isNotEmpty(platformUserDTO.getConfirmPassword())) {
            if (!platformUserDTO.getPassword().equals(platformUserDTO.getConfirmPassword())) {
                throw new EmailAlreadyExistsException("Password and confirm password do not match.");
            }

            // The new password is also re-encoded onto the email's existing default profiles, so
            // the person's default login and the new profile share it. Non-default profiles keep
            // their old hash.
            String generatedPassword = platformUserDTO.getPassword();
            newUser.setPassword(passwordEncoder().encode(generatedPassword));

            existingUsersByEmail.stream()
                    .filter(PlatformUser::isSetDefaultProfile)
                    .forEach(u -> {
                        u.setPassword(passwordEncoder().encode(generatedPassword));
                        platformUserRepository.save(u);
                    });

            // Send email
            String subject = "Welcome to Dorvenex! You've Been Added to " + organization.getOrganizationName();
            // The welcome mail carries the chosen password and the login link. The organization's
            // primary email is passed as the address the template shows.
            sendEmail(platformUserDTO.getEmail(), subject, buildUserEmailContent(platformUserDTO.getFirstName(),organization.getPrimaryEmailId(), generatedPassword,"https://dev-app.portal.example//login/"));

        } else {
            // Without a password the user must already have a live default profile elsewhere. That
            // profile's hash is copied unchanged, and the mail tells the user to use their
            // existing password.
            String generatedPassword = null;

            if (existingUsersByEmail.isEmpty()) {
                throw new EmailAlreadyExistsException("Password and confirm password must not be empty or null.");
            }

            List<PlatformUser> defaultProfiles = existingUsersByEmail.stream()
                    .filter(PlatformUser::isSetDefaultProfile)
                    .collect(Collectors.toList());

            if (defaultProfiles.isEmpty()) {
                throw new EmailAlreadyExistsException("You need to set a default profile for at least one account.");
            }

            // 🔒 Keep the same password as before
            newUser.setPassword(defaultProfiles.get(0).getPassword());

            // Send email
            String subject = "Welcome to Dorvenex! You've Been Added to " + organization.getOrganizationName();
            sendEmail(platformUserDTO.getEmail(), subject, buildUserEmailContent(platformUserDTO.getFirstName(),organization.getPrimaryEmailId(), "Your existing password","https://dev-app.portal.example//login/"));

        }

        // 8. Assign organization stores if needed
        assignOrganizationStores(newUser, platformUserDTO, organization);
        // determineDefaultProfile repeats the default decision, and its result is the value
        // finally stored. When the flag is true it unsets every remaining default among the linked
        // profiles, not just the first.
        newUser.setSetDefaultProfile(determineDefaultProfile(existingUsersByEmail, platformUserDTO.getSetDefaultProfile()));

        // 11. Set remaining user properties
        newUser.setAdmin(false);
        newUser.setCreatedOn(new Date());
        newUser.setCreatedBy(userKeyId);

        // The administrator flag comes from the roles the user holds before the requested roles
        // are assigned. Only when it is set does the demotion guard in the loop below apply.
        boolean administrator = false;
        for (PlatformRole platformRole : newUser.getRoles()) {
            if (platformRole.getRoleName().equalsIgnoreCase("Administrator")){
                administrator = true;
            }
        }
        List<PlatformRole> roles = new ArrayList<>();
        // Each requested role key must exist, or ResourceNotFoundException stops the creation. The
        // order is kept, and the first role is the one the login menu and store assignment read
        // later.
        for (int roleId : platformUserDTO.getRoles()) {
            PlatformRole platformRole = platformRoleRepository.findById(roleId).orElseThrow(() -> new ResourceNotFoundException("Role not found with ID: " + roleId));

            if (administrator && platformRole.getRoleName().equalsIgnoreCase("Staff")){
                if (newUser.isAdmin()) {
                    // Throw an error if the user is the only administrator in the organization
                    throw new ResourceNotFoundException("You are the only Administrator in this organization, so we cannot change your role to Staff.");
                }
                // Demoting to Staff requires at least two live Administrators in the organization.
                // For example, one remaining Administrator means the change is refused.
                List<PlatformUser> byOrganizationAndRole = platformUserRepository.findByOrganizationAndRole(newUser.getOrganization().getOrganizationKeyId(), "Administrator")
                        .stream().filter(f -> !f.isDeleted()).collect(Collectors.toList());

                if (byOrganizationAndRole.size() <= 1){
                    // Throw an error if the user is the only administrator in the organization
                    throw new ResourceNotFoundException("You are the only Administrator in this organization, so we cannot change your role to Staff.");
                }
            }

            roles.add(platformRole);
        }
        newUser.setRoles(roles);

        // 14. Process image upload if needed
        if (image != null && !image.isEmpty()) {
            // The returned value is the full server file path. The DTO mappers later reduce it to
            // its file name under the public images base.
            String uploadedImageUrl = processImageUpload(image, newUser.getEmail());
            newUser.setImageURL(uploadedImageUrl);
        }

        // 15. Save user
        PlatformUser savedUser = platformUserRepository.save(newUser);
        // The audit runs after the save so that the generated user key is available for the entry.
        auditService.log("USER_CREATION", "PlatformUser", savedUser.getPUserKeyId(),
                savedUser.getEmail(), "Created new user with email: " + savedUser.getEmail(), ipAddress);


        // The creator's key must belong to an existing user. Both notifications below name that
        // user as their creator.
        PlatformUser existingUser = platformUserRepository.findById(userKeyId)
                .orElseThrow(() -> new ResourceNotFoundException("User not found with ID: " + userKeyId));

        // 16. Create notifications
        if (existingUser != null) {
            // The welcome notification is linked only to the new user. The staff notification
            // below is a separate row shared by all recipients.
            Notification notification = createNotificationForNewStaff(savedUser, organization, existingUser);
            setNotification(notification, savedUser);
        }

        // Recipients are the live users of owner type plus the organization's live Administrators.
        // The HashSet merges a person found by both queries, using entity equals, so each gets one
        // read-status row.
        Set<PlatformUser> dorvenexAdmins = getDorvenexAdmins(organization);
        if (existingUser != null) {
            Notification notif = createStaffNotification(savedUser, organization, existingUser);
            dorvenexAdmins.forEach(admin -> setNotification(notif, admin));
        }



        return toPlatformUserDTO(savedUser);
    }

    // Helper Methods

    private void validateMobileNumber(String mobileNumber) {
        // Null passes, meaning no number was given. Otherwise the value must be exactly 10
        // characters long and not blank; for example, ten spaces is refused by the trim test.
        if (mobileNumber != null) {
            if (mobileNumber.trim().isEmpty() || mobileNumber.length() != 10) {
                throw new ResourceNotFoundException("Incorrect phone number. Please provide a 10-digit mobile number.");
            }
        }
    }

    /**
     * A null key is refused before the lookup. An unknown key raises ResourceNotFoundException
     * naming the key.
     */
    private Organization getOrganization(Integer organizationKeyId) {
        if (organizationKeyId == null){
            throw new EmailAlreadyExistsException("Organization must not be empty or null.");
        }
        return organizationRepository.findById(organizationKeyId)
                .orElseThrow(() -> new ResourceNotFoundException("Organization not found: " + organizationKeyId));
    }

    /**
     * True only for text that is neither null, blank, nor the word "null" in any case. For
     * example, " NULL " trims to "NULL" and counts as empty.
     */
    private boolean isNotEmpty(String password) {
        return password != null && !password.trim().isEmpty() && !password.trim().equalsIgnoreCase("null");
    }

    /**
     * Counts one more staff seat and enforces the plan limit. It acts only when the organization
     * has a subscription with a non-null eligibleStaff. A finite plan is refused once the new
     * count exceeds the limit. For example, with eligibleStaff 20 and addedStaff 20, the next user
     * makes 21 and is refused.
     */
    private void checkStaffEligibility(Organization organization) {
        OrganizationSubscription orgSub = organization.getOrganizationSubscription();
        if (orgSub != null && orgSub.getEligibleStaff() != null) {
            orgSub.setAddedStaff(orgSub.getAddedStaff() + 1);
            if ((organization.getInfinitePlan() == null || !organization.getInfinitePlan()) && orgSub.getAddedStaff() > orgSub.getEligibleStaff()) {
                throw new BadCredentialsException("Your organization's subscription has exceeded the eligible user limit - "
                        + orgSub.getAddedStaff() + "/" + orgSub.getEligibleStaff() + ".");
            }

            long diff = orgSub.getAddedStaff() - orgSub.getEligibleStaff();
            long bufferLimit = 5;
            // diff is addedStaff minus eligibleStaff. A warning is posted when diff is from -5 to
            // -1. For example, with a limit of 20, counts 15 to 19 warn, while 14 (diff -6) and
            // exactly 20 (diff 0) do not. Boolean.TRUE.equals treats a null infinitePlan as a
            // finite plan.
            if (!Boolean.TRUE.equals(organization.getInfinitePlan()) && diff >= -bufferLimit && diff < 0) {
                Notification notification = new Notification();
                notification.setOrganization(organization);
                notification.setCategory("Organization");
                notification.setTitle("Plans/Packages");
                notification.setExpiryDate(LocalDate.now().plusDays(10));
                notification.setContent("Your organization's subscription is nearing the eligible user limit: " +
                        orgSub.getAddedStaff() + "/" + orgSub.getEligibleStaff() + ". Please upgrade your plan.");
                notification.setEnableHTML(false);
                notification.setScheduled(false);
                notification.setIsApproved(true);
                notification.setStatus((short) 1);
                notification.setIsEmail(false);
                notification.setApprovedDate(LocalDate.now());

                Notification savedNotif = notificationRepository.save(notification);

                // Only the single user flagged admin in the organization receives the warning. If
                // there is none, the notification is saved with no recipient.
                platformUserRepository.findByOrganizationAndAdmin(organization, true)
                        .ifPresent(admin -> {
                            NotificationReadStatus nrs = new NotificationReadStatus();
                            nrs.setUser(admin);
                            nrs.setNotification(savedNotif);
                            nrs.setExpiryDate(savedNotif.getExpiryDate());
                            nrs.setRead(false);
                            nrs.setCustomer(false);
                            notificationReadStatusRepository.save(nrs);
                        });

                // In this method the subscription with its new count is saved inside the warning
                // branch.
                organizationSubscriptionRepository.save(orgSub);
            }
        }
    }

    /**
     * Assigns stores from the request. It needs non-empty store keys and an organization key;
     * otherwise the assignment is cleared to null. The first requested role decides the rule. A
     * Store Manager receives only the requested stores that have no live Store Manager yet, while
     * any other role receives every requested store that exists.
     */
    private void assignOrganizationStores(PlatformUser user, PlatformUserCreate dto, Organization org) {
        if (dto.getStoreKeyId() != null && !dto.getStoreKeyId().isEmpty() && dto.getOrganizationKeyId() != null) {
            // getRoleName returns an empty string when the first role key is unknown. That never
            // equals Store Manager, so such a request takes the unrestricted branch.
            String roleName = getRoleName(dto.getRoles());

            if (!roleName.equalsIgnoreCase("Store Manager")) {
                List<OrganizationStore> stores = organizationStoreRepository.findAllById(dto.getStoreKeyId());
                user.setOrganizationStore(stores);
            } else {
                List<OrganizationStore> stores = organizationStoreRepository.findAllById(dto.getStoreKeyId());
                // Stores that already have a manager are dropped without an error. For example,
                // requesting stores 4 and 7 while store 7 has a manager assigns only store 4.
                // updateUser instead moves the store away from the old manager.
                List<OrganizationStore> availableStores = stores.stream()
                        .filter(store -> platformUserRepository.findByOrganizationStoreAndRolesAndDeletedFalse(store, getStoreManagerRole(org)).isEmpty())
                        .collect(Collectors.toList());
                user.setOrganizationStore(availableStores);
            }
        } else {
            user.setOrganizationStore(null);
        }
    }

    /**
     * Decides the default-profile flag for a new profile from the email's live profiles and the
     * requested flag. True unsets and saves every current default and returns true. False requires
     * another default to exist and returns false. Null returns true only when the email has no
     * other live profile.
     */
    private boolean determineDefaultProfile(List<PlatformUser> existingUsers, Boolean flag) {
        if (flag != null) {
            if (flag) {
                // Unset other defaults
                existingUsers.stream().filter(PlatformUser::isSetDefaultProfile).forEach(u -> {
                    u.setSetDefaultProfile(false);
                    platformUserRepository.save(u);
                });

                return true;
            } else {
                // If setting to false, ensure another default exists
                boolean hasDefault = existingUsers.stream().anyMatch(PlatformUser::isSetDefaultProfile);
                if (!hasDefault) {
                    throw new EmailAlreadyExistsException("You need to set a default profile for at least one account.");
                }

                return false;
            }
        } else {
            return existingUsers.isEmpty(); // Default to true only if no existing profiles
        }
    }

    /**
     * The extension is the text after the last dot, compared case-insensitively with five image
     * types. For example, "Photo.PNG" passes, "photo" has no extension and is refused, and
     * "a.png.exe" ends in exe and is refused.
     */
    private void checkImageFileName(String fileName) {
        String extension = StringUtils.getFilenameExtension(fileName);
        if (extension == null || !List.of("jpg", "jpeg", "png", "gif", "webp").contains(extension.toLowerCase())) {
            throw new CustomException("Only image files are allowed.");
        }
    }

    /**
     * Stores the upload in the fixed images directory under a name built from the email, the
     * current milliseconds and the cleaned file name with spaces replaced by underscores. It
     * creates the directory when missing and returns the full path, which is stored as imageURL.
     */
    private String processImageUpload(MultipartFile image, String email) throws IOException {
        String fileName = StringUtils.cleanPath(image.getOriginalFilename());
        checkImageFileName(fileName);
        String uploadPath = "/var/www/dev-api.portal.example/images/";
        String uniqueFileName = email + "_" + System.currentTimeMillis() + "_" + fileName.replace(" ", "_");
        // Truncate the file name if it exceeds 100 characters
        if (uniqueFileName.length() > 100) {
            // Names longer than 100 characters are cut to their first 55. For example, a
            // 30-character email plus the separators and a 13-digit time take 45 characters,
            // leaving only the first 10 characters of the original file name.
            uniqueFileName = uniqueFileName.substring(0, 55);
        }

        File uploadDir = new File(uploadPath);
        if (!uploadDir.exists()) {
            uploadDir.mkdirs();
        }

        String filePath = uploadPath + uniqueFileName;
        File dest = new File(filePath);
        // MultipartFile.transferTo writes the upload to the destination file and replaces any file
        // already at that path.
        image.transferTo(dest);
        return filePath;
    }
    
    /**
     * Builds the welcome mail body. The second parameter fills both the organization line and the
     * username line, and callers pass the organization's primary email for it. The password
     * argument is inserted as given: either the chosen password or a phrase pointing the user to
     * their existing one.
     */
    private String buildUserEmailContent(String firstName, String email, String password, String baseUrl) {
        return "<html>" +
                "<body style='font-family: Arial, sans-serif; background-color: #f4f4f4; padding: 20px;'>" +
                "<div style='max-width: 600px; margin: 0 auto; background-color: #ffffff; padding: 20px; border-radius: 8px; box-shadow: 0 4px 6px rgba(0, 0, 0, 0.1);'>" +
                "<h2 style='text-align: center; color: #333333;'>Welcome to Dorvenex!</h2>" +
                "<p style='font-size: 16px; color: #555555;'>Dear <strong>" + firstName + "</strong>,</p>" +
                "<p style='font-size: 16px; color: #555555;'>You have been added as a staff member of <strong>" + email + "</strong>.</p>" +
                "<p style='font-size: 16px; color: #555555;'>Your login details are as follows:</p>" +
                "<ul style='font-size: 16px; color: #555555; padding-left: 20px;'>" +
                "<li><b>Username:</b> " + email + "</li>" +
                "<li><b>Password:</b> " + password + "</li>" +
                "</ul>" +
                "<p style='font-size: 16px; color: #555555;'>You can access your account using the link below:</p>" +
                "<p style='text-align: center;'>" +
                "<a href='" + baseUrl + "' style='display: inline-block; font-size: 16px; color: #ffffff; background-color: #007bff; padding: 10px 20px; text-decoration: none; border-radius: 5px;'>Login to Dorvenex</a>" +
                "</p>" +
                "<hr style='margin: 20px 0; border: none; border-top: 1px solid #dddddd;' />" +
                "<p style='font-size: 14px; color: #999999; text-align: center;'>For assistance, contact our support at <a href='mailto:support@portal.example' style='color: #007bff;'>support@portal.example</a>.</p>" +
                "<p style='font-size: 14px; color: #999999; text-align: center;'>This is an automated message. Please do not reply.</p>" +
                "<p style='font-size: 16px; color: #555555; text-align: center;'>Sincerely,</p>" +
                "<p style='font-size: 16px; color: #555555; text-align: center;'>The Dorvenex Team</p>" +
                "</div>" +
                "</body>" +
                "</html>";
    }


    /**
     * Only the first role key is read. An unknown key gives an empty string, and an empty list
     * makes get(0) throw IndexOutOfBoundsException.
     */
    private String getRoleName(List<Integer> roleIds) {
        return platformRoleRepository.findById(roleIds.get(0))
                .map(PlatformRole::getRoleName)
                .orElse("");
    }

    /**
     * Store Manager roles are defined per organization type, so the role is looked up by the
     * organization's type and the exact role name.
     */
    private PlatformRole getStoreManagerRole(Organization org) {
        return platformRoleRepository.findByOrganizationTypeAndRoleName(org.getOrganizationType(), "Store Manager");
    }

    /**
     * Saves the notification addressed to the new user. It differs from createStaffNotification
     * only in its title. Both expire 10 days from today, are marked approved with status 1, and
     * name the acting user as creator.
     */
    private Notification createNotificationForNewStaff(PlatformUser newUser, Organization org, PlatformUser createdBy) {
        Notification notification = new Notification();
        notification.setCreatedOn(LocalDateTime.now());
        notification.setExpiryDate(LocalDate.now().plusDays(10));
        notification.setCreatedBy(createdBy);
        notification.setCategory("Staff");
        notification.setTitle("Welcome to Dorvenex!");
        notification.setContent(newUser.getEmail() + " has been added as a Staff to " + org.getOrganizationName());
        notification.setEnableHTML(false);
        notification.setScheduled(false);
        notification.setIsApproved(true);
        notification.setStatus((short) 1);
        notification.setIsEmail(false);
        notification.setApprovedDate(LocalDate.now());

        return notificationRepository.save(notification);
    }

    /**
     * Saves the shared notification sent to administrators about the new staff member.
     * setNotification must then link it to each recipient for it to be delivered.
     */
    private Notification createStaffNotification(PlatformUser newUser, Organization org, PlatformUser createdBy) {
        Notification notification = new Notification();
        notification.setCreatedOn(LocalDateTime.now());
        notification.setExpiryDate(LocalDate.now().plusDays(10));
        notification.setCreatedBy(createdBy);
        notification.setCategory("Staff");
        notification.setTitle("New Staff Added");
        notification.setContent(newUser.getEmail() + " has been added as a Staff to " + org.getOrganizationName());
        notification.setEnableHTML(false);
        notification.setScheduled(false);
        notification.setIsApproved(true);
        notification.setStatus((short) 1);
        notification.setIsEmail(false);
        notification.setApprovedDate(LocalDate.now());

        return notificationRepository.save(notification);
    }

    /**
     * Collects notification recipients: every live user of the owner user type, plus the live
     * Administrators of the given organization. A lookup failure is logged and rethrown as a plain
     * checked Exception that carries only the message. A null organization is logged and yields
     * the owner-type users alone.
     */
    private Set<PlatformUser> getDorvenexAdmins(Organization org1) throws Exception {
        Set<PlatformUser> admins = new HashSet<>();
        try {
            admins.addAll(platformUserRepository.findByUserType("Dorvenex").stream()
                    .filter(u -> !u.isDeleted())
                    .collect(Collectors.toList()));
        } catch (Exception e) {
            logger.error("Dorvenex users not found: " + e.getMessage());
            throw new Exception(e.getMessage());
        }

        if (org1 != null) {
            try {
                admins.addAll(platformUserRepository.findByOrganizationAndRole(org1.getOrganizationKeyId(), "Administrator").stream()
                        .filter(u -> !u.isDeleted())
                        .collect(Collectors.toList()));
            } catch (Exception e) {
                logger.error("Organization administrators not found: " + e.getMessage());
                throw new Exception(e.getMessage());
            }
        } else {
            logger.error("Organization not found for user.");
        }

        return admins;
    }
    /**
     * Sends one HTML mail through a session it builds on each call, using SMTP authentication and
     * STARTTLS with the configured host and port and a fixed sender address. It is used for
     * welcome mails and the default-profile notice, while OTP mail goes through JavaMailSender.
     */
    @Async("taskExecutor")
    public void sendEmail(String recipientEmail, String subject, String htmlContent) {
        Properties properties = new Properties();
        properties.put("mail.smtp.auth", "true");
        properties.put("mail.smtp.starttls.enable", "true");
        properties.put("mail.smtp.host", mailHost);
        properties.put("mail.smtp.port", mailPort);

        Session session = Session.getInstance(properties, new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication("team@portal.example", "YOUR_SMTP_APP_PASSWORD");
            }
        });

        try {
            Message message = new MimeMessage(session);
            message.setFrom(new InternetAddress("team@portal.example"));
            message.setRecipient(Message.RecipientType.TO, new InternetAddress(recipientEmail));
            message.setSubject(subject);

            // Use the provided HTML content directly
            message.setContent(htmlContent, "text/html; charset=utf-8");

            // Transport.send connects, sends and closes for this one message, using the session's
            // properties and authenticator.
            Transport.send(message);
        } catch (MessagingException e) {
            // Send failures are only printed. Callers continue as if the mail was sent, and no
            // exception reaches them.
            e.printStackTrace();
        }
    }


    /**
     * Delivers a saved notification to one user by writing an unread, non-customer read-status
     * row. The row's expiry is copied from the notification. Calling it once per recipient lets
     * many users share one notification row.
     */
    private void setNotification(Notification saveNotification, PlatformUser user) {
        NotificationReadStatus notificationReadStatus = new NotificationReadStatus();
        notificationReadStatus.setUser(user);
        notificationReadStatus.setNotification(saveNotification);
        notificationReadStatus.setExpiryDate(saveNotification.getExpiryDate());
        notificationReadStatus.setRead(false);
        notificationReadStatus.setCustomer(false);
        notificationReadStatusRepository.save(notificationReadStatus);
    }


    /**
     * Creates the first Administrator of an organization that has just subscribed. The email must
     * match the organization's primary email, and it must not exist as any profile in any
     * organization, including deleted ones. The username must also be globally unused. The account
     * is created as verified and default, with the global Administrator role.
     */
    @Override
    public PlatformUserDTO createUserAfterSubscription(PlatformUserCreateDTO platformUserDTO) {
        logger.info("Creating new user");
        // Check if password and confirmPassword match
        if (!platformUserDTO.getPassword().equals(platformUserDTO.getConfirmPassword())) {
            throw new IllegalArgumentException("password and confirm password do not match.");
        }

        List<PlatformUser> findByEmail = platformUserRepository.findByEmail(platformUserDTO.getEmail());
        if (!findByEmail.isEmpty()) {
            throw new BadCredentialsException("Email is already registered.");
        }

        List<PlatformUser> username = platformUserRepository.findByUsername(platformUserDTO.getUsername());
        if (!username.isEmpty()) {
            throw new BadCredentialsException("Username is already registered.");
        }

        // Fetch the organization
        List<Organization> emailId = organizationRepository.findByPrimaryEmailId(platformUserDTO.getEmail());
        if (emailId.isEmpty()){
            throw new BadCredentialsException("Invalid Email");
        }
        Organization organization1 = emailId.get(0);

        // Create a new user
        PlatformUser newUser = new PlatformUser();
        newUser.setEmail(platformUserDTO.getEmail());
        newUser.setEmailVerified(true);
        newUser.setSetDefaultProfile(true);
        newUser.setAdmin(false);
        newUser.setOrganization(organization1);
        newUser.setUserType(getUserTypeByTypeNo(organization1.getOrganizationType()).getTypeName());
        // The same 10-character phone rule as elsewhere, but here it raises CustomException.
        if (platformUserDTO.getMobileNumber() != null && (platformUserDTO.getMobileNumber().length() != 10 || platformUserDTO.getMobileNumber().equals(""))) {
            throw new CustomException("Incorrect phone number. Please provide a 10-digit mobile number.");
        }
        newUser.setUsername(platformUserDTO.getUsername());
        newUser.setMobileNumber(platformUserDTO.getMobileNumber());
        newUser.setFirstName(platformUserDTO.getFirstName());
        newUser.setLastName(platformUserDTO.getLastName());
        newUser.setPassword(passwordEncoder().encode(platformUserDTO.getPassword()));
        newUser.setCreatedOn(new Date());
        newUser.setDeleted(false);


        List<PlatformRole> roles = new ArrayList<>();
        // The Administrator role is looked up by name alone, not per organization, and it is the
        // user's only role.
        roles.add(platformRoleRepository.findByRoleName("Administrator").orElseThrow(() -> new ResourceNotFoundException("Role Name not found: " + "Administrator")));
        newUser.setRoles(roles);

        // Seat counting mirrors checkStaffEligibility. Here the count rises before the
        // eligibleStaff test, and the subscription is saved whenever eligibleStaff is set, not
        // only when a warning is posted.
        if (organization1.getOrganizationType() != Short.valueOf((short) 0)) {
            OrganizationSubscription organizationSubscription = organization1.getOrganizationSubscription();
            organizationSubscription.setAddedStaff(organizationSubscription.getAddedStaff() + 1);
            if (organizationSubscription.getEligibleStaff() != null) {
                if ((organization1.getInfinitePlan() == null || !organization1.getInfinitePlan()) &&
                        organizationSubscription.getAddedStaff() > organizationSubscription.getEligibleStaff()) {
                    throw new BadCredentialsException("Your organization's subscription has exceeded the eligible user limit - "
                            + organizationSubscription.getAddedStaff() + "/" + organizationSubscription.getEligibleStaff() + ".");
                }
                // The same window as in checkStaffEligibility. For example, with a limit of 10, a
                // count of 7 gives -3 and posts the upgrade warning to the organization's
                // admin-flagged user.
                long couponValve = organizationSubscription.getAddedStaff() - organizationSubscription.getEligibleStaff();

                if (!Boolean.TRUE.equals(organization1.getInfinitePlan())) {
                    long bufferLimit = 5;
                    if (couponValve >= -bufferLimit && couponValve < 0) {
                        Notification notification = new Notification();
                        notification.setOrganization(organization1);
                        notification.setCategory("Organization");
                        notification.setTitle("Plans/Packages");
                        notification.setExpiryDate(LocalDate.now().plusDays(10));
                        notification.setContent("Your organization's subscription is nearing the eligible user limit: "
                                + organizationSubscription.getAddedStaff() + "/" + organizationSubscription.getEligibleStaff()
                                + ". Please upgrade your plan to accommodate more user.");
                        notification.setEnableHTML(false);
                        notification.setScheduled(false);
                        notification.setIsApproved(true);
                        notification.setStatus((short) 1);
                        notification.setIsEmail(false);
                        notification.setApprovedDate(LocalDate.now());
                        Notification savedNotification = notificationRepository.save(notification);

                        // Create a notification for the admin
                        Optional<PlatformUser> adminUser = platformUserRepository.findByOrganizationAndAdmin(organization1,true);
                        if (adminUser.isPresent()) {
                            NotificationReadStatus notificationReadStatus = new NotificationReadStatus();
                            notificationReadStatus.setUser(adminUser.get());
                            notificationReadStatus.setNotification(savedNotification);
                            notificationReadStatus.setExpiryDate(savedNotification.getExpiryDate());
                            notificationReadStatus.setRead(false);
                            notificationReadStatus.setCustomer(false);
                            notificationReadStatusRepository.save(notificationReadStatus);
                        }
                    }
                }
                organizationSubscriptionRepository.save(organizationSubscription);
            }
        }
        // The user is saved last, after the seat count, so a refused limit leaves no user row.
        PlatformUser savedUser = platformUserRepository.save(newUser);

        return toPlatformUserDTO(savedUser);
    }

    /**
     * Updates a user's contact details, identity, roles, image and stores, then audits the change.
     * Email and username must stay unique within the user's organization, ignoring the user's own
     * row. A current Administrator can become Staff only when another live Administrator remains.
     * A Store Manager update takes requested stores away from their previous managers.
     */
    @Override
    public PlatformUserDTO updateUser(Long userId, PlatformUserCreate platformUserDTO, MultipartFile image, Long userKeyId) throws Exception {
        logger.info("Updating user with ID: {}", userId);
        String ipAddress = auditService.getClientIp();

        PlatformUser existingUser = platformUserRepository.findById(userId).orElseThrow(() -> new ResourceNotFoundException("User not found with ID: " + userId));

        // The same 10-character phone rule as createUser, applied before any change is made.
        if (platformUserDTO.getMobileNumber() != null && (platformUserDTO.getMobileNumber().length() != 10 || platformUserDTO.getMobileNumber().equals(""))) {
            throw new ResourceNotFoundException("Incorrect phone number. Please provide a 10-digit mobile number.");
        }

        platformUserRepository.findByEmail(existingUser.getEmail());
        if (existingUser.isDeleted()) {
            throw new EmailAlreadyExistsException("Your account was deleted: " + existingUser.getEmail());
        }

        existingUser.setMobileNumber(platformUserDTO.getMobileNumber());
        existingUser.setFirstName(platformUserDTO.getFirstName());
        existingUser.setLastName(platformUserDTO.getLastName());

        // The user's own row is excluded, so saving an unchanged email or username passes the
        // uniqueness checks.
        List<PlatformUser> list =  platformUserRepository.findByOrganizationAndEmail(existingUser.getOrganization(), platformUserDTO.getEmail()).stream()
                .filter(f -> ! f.getPUserKeyId().equals(existingUser.getPUserKeyId()))
                .toList();
        if (!list.isEmpty()){
            throw new BadCredentialsException("Email is already registered in Your Organization.");
        }

        List<PlatformUser> list1 = platformUserRepository.findByOrganizationAndUsername(existingUser.getOrganization(), platformUserDTO.getUsername()).stream()
                .filter(f -> ! f.getPUserKeyId().equals(existingUser.getPUserKeyId()))
                .toList();
        if (!list1.isEmpty()){
            throw new BadCredentialsException("Username is already registered in Your Organization.");
        }
        existingUser.setEmail(platformUserDTO.getEmail());
        existingUser.setUsername(platformUserDTO.getUsername());
        existingUser.setModifiedOn(new Date());
        existingUser.setModifiedBy(userKeyId);


        boolean administrator = false;
        // The administrator test reads the current roles before they are replaced. The guard only
        // matters when an Administrator is moved to Staff.
        for (PlatformRole platformRole : existingUser.getRoles()) {
            if (platformRole.getRoleName().equalsIgnoreCase("Administrator")){
                administrator = true;
            }
        }
        List<PlatformRole> roles = new ArrayList<>();
        for (int roleId : platformUserDTO.getRoles()) {
            PlatformRole platformRole = platformRoleRepository.findById(roleId).orElseThrow(() -> new ResourceNotFoundException("Role not found with ID: " + roleId));

            if (administrator && platformRole.getRoleName().equalsIgnoreCase("Staff")){
                // A user flagged admin is never demoted to Staff. For others, at least two live
                // Administrators must exist. For example, with Administrators A and B both live,
                // demoting A is allowed.
                if (existingUser.isAdmin()) {
                    // Throw an error if the user is the only administrator in the organization
                    throw new ResourceNotFoundException("You are the only Administrator in this organization, so we cannot change your role to Staff.");
                }

                List<PlatformUser> byOrganizationAndRole = platformUserRepository.findByOrganizationAndRole(existingUser.getOrganization().getOrganizationKeyId(), "Administrator")
                        .stream().filter(f -> !f.isDeleted()).collect(Collectors.toList());

                if (byOrganizationAndRole.size() <= 1){
                    // Throw an error if the user is the only administrator in the organization
                    throw new ResourceNotFoundException("You are the only Administrator in this organization, so we cannot change your role to Staff.");
                }
            }

            roles.add(platformRole);
        }
        existingUser.setRoles(roles);

        // Process the image file if it is provided
        if (image != null && !image.isEmpty()) {
            // The new file name is checked before the old image is deleted, so a rejected upload
            // leaves the previous picture in place.
            checkImageFileName(StringUtils.cleanPath(image.getOriginalFilename()));
            String previousImagePath = existingUser.getImageURL();
            if (previousImagePath != null && !previousImagePath.isEmpty()) {
                File previousImageFile = new File(previousImagePath);
                if (previousImageFile.exists()) {
                    // Tomcat's FileUtils.forceDelete throws IOException when the file cannot be
                    // removed, which aborts the update before anything is saved.
                    FileUtils.forceDelete(previousImageFile);
                }
            }

            String fileName = StringUtils.cleanPath(image.getOriginalFilename());
            String uploadPath = "/var/www/dev-api.portal.example/images/";
            // Same naming and 100-to-55 truncation as processImageUpload, except that a double
            // underscore separates the time from the file name.
            String uniqueFileName = existingUser.getEmail()+"_"+System.currentTimeMillis()+"__"+fileName.replace(" ","_");

            // Truncate the file name if it exceeds 100 characters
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
            existingUser.setImageURL(filePath);
        }

        List<OrganizationStore> organizationStores = new ArrayList<>();

        // The first of the new roles decides how stores are assigned. Any role other than Store
        // Manager takes the requested stores as they are.
        if (platformUserDTO.getStoreKeyId() != null && ! platformUserDTO.getStoreKeyId().isEmpty() && platformUserDTO.getOrganizationKeyId() != null){
            //If role id != StoreManger then this have only organizationStore not manager
            if (! roles.get(0).getRoleName().equalsIgnoreCase("Store Manager")){
                List<OrganizationStore> organizationStore = organizationStoreRepository.findAllById(platformUserDTO.getStoreKeyId());
                existingUser.setOrganizationStore(organizationStore);
            } else {
                // StoreManger role so check one store to manager possible
                List<OrganizationStore> organizationStore = organizationStoreRepository.findAllById(platformUserDTO.getStoreKeyId());
                for (OrganizationStore store : organizationStore){
                    // At most one live user holding this role is returned per store. That user
                    // loses the store, which then goes to this user. For example, if C manages
                    // store 7 and D is updated as Store Manager of store 7, C's list drops 7 and D
                    // receives it. If the holder found is D, D's list is set again when D is saved
                    // below.
                    Optional<PlatformUser> byOrganizationStore = platformUserRepository.findByOrganizationStoreAndRolesAndDeletedFalse(store,roles.get(0));

                    organizationStores.add(store);
                    //if already store to manager available, so remove store to manager
                    if (byOrganizationStore.isPresent()){
                        PlatformUser platformUser = byOrganizationStore.get();
                        platformUser.setOrganizationStore(platformUser.getOrganizationStore().stream().filter(f -> ! f.getStoreKeyId().equals(store.getStoreKeyId())).collect(Collectors.toList()));
                        platformUserRepository.save(platformUser);
                    }
                }
                existingUser.setOrganizationStore(organizationStores);
            }
        }else {
            // Omitting stores, or the organization key, clears every store assignment of this
            // user.
            existingUser.setOrganizationStore(null);
        }

        PlatformUser updatedUser = platformUserRepository.save(existingUser);

        String username = existingUser.getEmail();
        String details = "Updated user details for email: " + existingUser.getEmail();
        // The audit records the new email both as the acting name and in the details text.
        auditService.log("USER_UPDATE", "PlatformUser", updatedUser.getPUserKeyId(), username, details, ipAddress);

        return toPlatformUserDTO(updatedUser);
    }





    /**
     * A soft-deleted user is reported as not found, the same way an unknown key is.
     */
    @Override
    public PlatformUserDTO getUserById(Long userId) {
        logger.info("Fetching user by ID: {}", userId);
        PlatformUser user = platformUserRepository.findById(userId).orElseThrow(() -> new ResourceNotFoundException("User not found with ID: " + userId));
        if (user.isDeleted()) {
            throw new ResourceNotFoundException("Your account was deleted: " + user.getEmail());
        }
        return toPlatformUserDTO(user);
    }

    /**
     * Soft-deletes a user. It refuses to remove the last live Administrator. It audits before
     * marking the user deleted. If the deleted profile was the default, another live profile with
     * the same email becomes the default and the person is mailed. It frees a staff seat for
     * organizations other than type 0, and tells the remaining Administrators.
     */
    @Override
    public void deleteUser(Long userId, Long userKeyId) {
        logger.info("Deleting user with ID: {}", userId);
        String ipAddress = auditService.getClientIp();

        PlatformUser user = platformUserRepository.findById(userId).orElseThrow(() -> new ResourceNotFoundException("User not found with ID: " + userId));
        if (user.isDeleted()) {
            throw new ResourceNotFoundException("Your account was deleted: " + user.getEmail());
        }


        for (PlatformRole platformRole : user.getRoles()) {
            if (platformRole.getRoleName().equalsIgnoreCase("Administrator")){

                // Removing an Administrator requires at least two live Administrators, counting
                // the one being removed. For example, with exactly one, the deletion is refused.
                List<PlatformUser> byOrganizationAndRole = platformUserRepository.findByOrganizationAndRole(user.getOrganization().getOrganizationKeyId(), "Administrator")
                        .stream().filter(f -> !f.isDeleted()).collect(Collectors.toList());

                if (byOrganizationAndRole.size() <= 1){
                    // Throw an error if the user is the only administrator in the organization
                    throw new ResourceNotFoundException("You are the only Administrator in this organization, so we cannot delete the Administrator User.");
                }
            }
        }


        String username = user.getEmail();
        String details = "User deleted with email: " + user.getEmail();
        auditService.log("USER_DELETION", "PlatformUser", user.getPUserKeyId(), username, details, ipAddress);
        user.setDeleted(true);
        user.setDeletedOn(new Date());
        user.setDeletedBy(userKeyId);
        // The deleted flag is saved before the next lookup, which is what keeps this profile out
        // of the candidates for the new default.
        platformUserRepository.save(user);

        if (user.isSetDefaultProfile()){
            List<PlatformUser> collect = platformUserRepository.findByEmail(user.getEmail()).stream()
                    .filter(f -> !f.isDeleted())
                    .collect(Collectors.toList());

            if (!collect.isEmpty()){
                // The first remaining live profile in repository order becomes the default. If
                // none remain, the deleted profile keeps its default flag.
                PlatformUser platformUser = collect.get(0);
                platformUser.setSetDefaultProfile(true);
                platformUserRepository.save(platformUser);
                user.setSetDefaultProfile(false);
                platformUserRepository.save(user);

                // Configure the email
                String subject = "Your Default Profile Has Been Changed to Another Account";
                String htmlContent = "<html>" +
                        "<body style='font-family: Arial, sans-serif; background-color: #f4f4f4; padding: 20px;'>" +
                        "<div style='max-width: 600px; margin: 0 auto; background-color: #ffffff; padding: 20px; border-radius: 8px; box-shadow: 0 4px 6px rgba(0, 0, 0, 0.1);'>" +
                        "<h2 style='text-align: center; color: #333333;'>Your Default Profile Has Been Changed</h2>" +
                        "<p style='font-size: 16px; color: #555555;'>Dear User,</p>" +
                        "<p style='font-size: 16px; color: #555555;'>We wanted to inform you that your default profile has been changed to the account associated with the organization <strong>'" + platformUser.getOrganization().getDisplayName() + "'</strong> because your previous default profile account was deleted.</p>" +
                        "<p style='font-size: 16px; color: #555555;'>If you have any questions or concerns regarding this change, please feel free to contact us at <a href='mailto:team@portal.example' style='color: #007bff;'>team@portal.example</a>.</p>" +
                        "<p style='font-size: 16px; color: #555555;'>Best regards,<br><i>The Dorvenex Team</i></p>" +
                        "<hr style='margin: 20px 0; border: none; border-top: 1px solid #dddddd;' />" +
                        "<p style='font-size: 14px; color: #999999; text-align: center;'>For assistance, contact our support team at <a href='mailto:support@portal.example' style='color: #e74c3c;'>support@portal.example</a>.</p>" +
                        "<p style='font-size: 14px; color: #999999; text-align: center;'>This is an automated message, please do not reply.</p>" +
                        "</div>" +
                        "</body>" +
                        "</html>";

                // Send the email
                sendEmail(platformUser.getEmail(), subject, htmlContent);
            }
        }

        // Type-0 organizations do not count seats. For the others addedStaff falls by one, for
        // example from 12 to 11.
        if (user.getOrganization().getOrganizationType() != 0) {
            OrganizationSubscription organizationSubscription = user.getOrganization().getOrganizationSubscription();
            organizationSubscription.setAddedStaff(organizationSubscription.getAddedStaff() - 1);
            organizationSubscriptionRepository.save(organizationSubscription);
        }

        PlatformUser existingUser = platformUserRepository.findById(userKeyId).orElseThrow(() -> new ResourceNotFoundException("User not found with ID: " + userKeyId));

        // Administrators are queried after the deletion has been saved, so a removed Administrator
        // does not receive the notice.
        List<PlatformUser> administrator = platformUserRepository.findByOrganizationAndRole(user.getOrganization().getOrganizationKeyId(), "Administrator").stream().filter(f -> !f.isDeleted()).collect(Collectors.toList());

        if (!administrator.isEmpty()) {
            Notification notification = new Notification();
            notification.setCreatedOn(LocalDateTime.now());
            notification.setExpiryDate(LocalDate.now().plusDays(10));
            notification.setCreatedBy(existingUser);
            notification.setCategory("Staff");
            notification.setTitle("Staff Removed");
            notification.setContent(user.getEmail() + " has been removed as a Staff from " + user.getOrganization().getOrganizationName());
            notification.setEnableHTML(false);
            notification.setScheduled(false);
            notification.setIsApproved(true);
            notification.setIsEmail(false);
            notification.setApprovedDate(LocalDate.now());
            Notification notifications = notificationRepository.save(notification);

            for (PlatformUser platformUser : administrator) {
                setNotification(notifications, platformUser);
            }
        }
    }

    /**
     * Reports whether an email has a live default profile and returns that profile's stored,
     * encoded password. When there is none, it returns false with a null password.
     */
    @Override
    public ValidateDTO validate(String email) {
        List<PlatformUser> users = platformUserRepository.findByEmail(email).stream()
                .filter(f -> f.isSetDefaultProfile())
                .filter(f-> ! f.isDeleted())
                .collect(Collectors.toList());
        ValidateDTO validateDTO = new ValidateDTO();
        if (users.isEmpty()){
            validateDTO.setIsValidate(false);
            validateDTO.setPassword(null);
        }else {
            validateDTO.setIsValidate(true);
            validateDTO.setPassword(users.get(0).getPassword());
        }
        return validateDTO;

    }

    /**
     * Lists the roles the caller may assign in an organization. These are the organization's roles
     * whose status is not -1, narrowed by the caller. An owner-type caller in a type-0
     * organization sees all except the owner-admin role. Other owner-type callers and
     * Administrators see all. A caller whose first role is Store Manager sees only Store Operator
     * roles.
     */
    @Override
    public List<PlatformRoleDTO> getRoleByDropdown(Long userKeyId, Integer organizationKeyId) {
        Organization organization = orgRepo.findById(organizationKeyId).orElseThrow(() -> new ResourceNotFoundException("Organization not found with ID: " + organizationKeyId));
        PlatformUser user = platformUserRepository.findById(userKeyId).orElseThrow(() -> new ResourceNotFoundException("User not found with ID: " + userKeyId));

        List<PlatformRoleDTO> role = new ArrayList<>();
        List<PlatformRole> byOrganizationType = new ArrayList<>();
        if (organization.getOrganizationType() == 0){
             byOrganizationType = platformRoleRepository.findByOrganizationAndStatusNot(organization,(short) -1);
        } else {
            byOrganizationType = platformRoleRepository.findByOrganizationAndStatusNot(organization,(short) -1);
        }

        // The owner-admin role is hidden only when the caller is of owner type and the
        // organization is type 0.
        if (user.getUserType().equalsIgnoreCase("Dorvenex") && organization.getOrganizationType() == 0) {
            logger.info("dorvenex & org is dorvenex " + user.getUserType() + " -" + organization.getOrganizationType());
            logger.info("dorvenex staff");
            role.addAll(byOrganizationType.stream()
                    .filter(f -> ! f.getRoleName().equalsIgnoreCase("Dorvenex Admin"))
                    .map(this::toDTO)
                    .collect(Collectors.toList()));
        } else if (user.getUserType().equalsIgnoreCase("Dorvenex")) {
            logger.info("user is dorvenex Admin " + user.getUserType());
            role.addAll(toDTOList(byOrganizationType));
        } else if (user.getRoles().get(0).getRoleName().equalsIgnoreCase("Administrator")) {
            role.addAll(toDTOList(byOrganizationType));
        } else {
            role.addAll(toDTOList(byOrganizationType));
            // For Store Managers the list is replaced rather than added to, so only Store Operator
            // roles remain.
            if (user.getRoles().get(0).getRoleName().equalsIgnoreCase("Store Manager")) {
                role = byOrganizationType.stream().filter(platformRole -> platformRole.getRoleName().equalsIgnoreCase("Store Operator"))
                        .map(this::toDTO)
                        .collect(Collectors.toList());
            }
        }

        return role;
    }


    // Convert PlatformRole to PlatformRoleDTO
    public PlatformRoleDTO toDTO(PlatformRole platformRole) {
        // A null role maps to null, so toDTOList keeps a null entry in place of a null role.
        if (platformRole == null) {
            return null;
        }
        PlatformRoleDTO platformRoleDTO = new PlatformRoleDTO();
        platformRoleDTO.setPRoleKeyId(platformRole.getPRoleKeyId());
        platformRoleDTO.setOrganizationType(platformRole.getOrganizationType());
        platformRoleDTO.setRoleName(platformRole.getRoleName());
        platformRoleDTO.setStatus(platformRole.getStatus());
        platformRoleDTO.setUndeletable(platformRole.isUndeletable());
        return platformRoleDTO;
    }

    // Convert List<PlatformRole> to List<PlatformRoleDTO>
    public List<PlatformRoleDTO> toDTOList(List<PlatformRole> platformRoles) {
        // Keeps the input order and size, one DTO per role.
        List<PlatformRoleDTO> dtoList = new ArrayList<>();
        for (PlatformRole platformRole : platformRoles) {
            dtoList.add(toDTO(platformRole));
        }
        return dtoList;
    }

    /**
     * Returns one page of users the caller may see, as DTOs. pageNo is 1-based: pageNo 1 becomes
     * PageRequest page 0, and the returned number adds 1 back. sortField must name an entity
     * property. Any sortOrder other than "asc" in any case sorts descending.
     */
    @Override
    public ApiResponsePage<List<PlatformUserDTO>> getAllUser(Long userKeyId, String search,
                                                            Integer pageNo, Integer pageSize,
                                                            String sortField, String sortOrder,
                                                            Integer orgId, Short type) {

        PlatformUser user = platformUserRepository.findById(userKeyId)
                .orElseThrow(() -> new ResourceNotFoundException("User not found with ID: " + userKeyId));

        String userType = user.getUserType();

        // The role flags are computed before the Specification. Spring Data calls the lambda for
        // both the content query and the count query, so it reads these captured values rather
        // than looking them up again.
        boolean isDorvenexAdmin = user.getRoles().stream()
                .anyMatch(role -> role.getRoleName().equalsIgnoreCase("Dorvenex Admin"));

        boolean isAdministrator = user.getRoles().stream()
                .anyMatch(role -> role.getRoleName().equalsIgnoreCase("Administrator"));

        Sort sort = sortOrder.equalsIgnoreCase("asc") ?
                Sort.by(sortField).ascending() :
                Sort.by(sortField).descending();

        Pageable pageable = PageRequest.of(pageNo - 1, pageSize, sort);

        Specification<PlatformUser> spec = (root, query, criteriaBuilder) -> {
            List<Predicate> predicates = new ArrayList<>();
            // Distinct rows are needed because the store join can return a user once for each
            // matching store.
            query.distinct(true);

            // The caller never appears in their own listing.
            predicates.add(criteriaBuilder.notEqual(root.get("pUserKeyId"), userKeyId));

            Join<PlatformUser, Organization> organizationJoin = root.join("organization", JoinType.INNER);


            // Filter based on user type and roles
            if ("Dorvenex".equalsIgnoreCase(userType)) {
                // Dorvenex user logic
                if (isDorvenexAdmin) {
                    // An owner-type caller holding the owner-admin role sees non-admin owner-type
                    // users and every user of other types. Other owner-type callers see non-admin
                    // users outside their own organization.
                    predicates.add(criteriaBuilder.or(
                            criteriaBuilder.and(
                                    criteriaBuilder.equal(root.get("userType"), "Dorvenex"),
                                    criteriaBuilder.equal(root.get("admin"), false)
                            ),
                            criteriaBuilder.notEqual(root.get("userType"), "Dorvenex")
                    ));

                } else {
                    predicates.add(criteriaBuilder.notEqual(
                            organizationJoin.get("organizationKeyId"),
                            user.getOrganization().getOrganizationKeyId()));


                    predicates.add(criteriaBuilder.equal(root.get("admin"), false));
                }
            } else {
                // Non-Dorvenex user logic
                if (isAdministrator) {
                    // Callers of other types see only non-admin users of their own organization,
                    // whether or not they are Administrators.
                    predicates.add(criteriaBuilder.equal(
                            organizationJoin.get("organizationKeyId"),
                            user.getOrganization().getOrganizationKeyId()));


                    predicates.add(criteriaBuilder.equal(root.get("admin"), false));
                } else {
                    predicates.add(criteriaBuilder.equal(
                            organizationJoin.get("organizationKeyId"),
                            user.getOrganization().getOrganizationKeyId()));

                    predicates.add(criteriaBuilder.equal(root.get("admin"), false));
                }
            }

            // Common conditions
            predicates.add(criteriaBuilder.equal(root.get("deleted"), false));

            if (orgId != null) {
                // orgId narrows further within the scope above. For example, a non-owner caller
                // passing another organization's key gets an empty page, because both organization
                // conditions must hold.
                predicates.add(criteriaBuilder.equal(organizationJoin.get("organizationKeyId"), orgId));

            }

            PlatformRole platformRole = user.getRoles().get(0);
            // When the caller's first role is Store Manager or Store Operator, only users sharing
            // at least one of the caller's stores are shown. The inner join leaves out users who
            // have no stores.
            if (platformRole.getRoleName().equalsIgnoreCase("Store Manager") || platformRole.getRoleName().equalsIgnoreCase("Store Operator")){
                Join<PlatformUser, OrganizationStore> storeJoin = root.join("organizationStore", JoinType.INNER);
                predicates.add(storeJoin.in(user.getOrganizationStore()));

            }

            if (type != null) {
                predicates.add(criteriaBuilder.equal(organizationJoin.get("organizationType"), type));

            }

            // Search condition
            if (search != null && !search.trim().isEmpty()) {
                // Matching is case-insensitive on both sides. For example, " Ann " becomes "%ann%"
                // and matches usernames, emails, organization names or user types that contain
                // "ann".
                String searchPattern = "%" + search.trim().toLowerCase() + "%";
                predicates.add(criteriaBuilder.or(criteriaBuilder.like(criteriaBuilder.lower(root.get("username")), searchPattern),
                        criteriaBuilder.like(criteriaBuilder.lower(root.get("email")), searchPattern),
                        criteriaBuilder.like(criteriaBuilder.lower(organizationJoin.get("organizationName")), searchPattern),
                        criteriaBuilder.like(criteriaBuilder.lower(root.get("userType")), searchPattern)
                ));
            }

            return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
        };

        // Spring Data runs the page query plus a count query for the totals returned below.
        Page<PlatformUser> userPage = platformUserRepository.findAll(spec, pageable);

        List<PlatformUserDTO> userDTOs = userPage.getContent().stream()
                .map(this::toPlatformUserDTO)
                .collect(Collectors.toList());

        return new ApiResponsePage<>(
                userDTOs,
                userPage.getTotalElements(),
                userPage.getTotalPages(),
                userPage.getNumber() + 1,
                userPage.getSize()
        );
    }



    /**
     * Reads the logged-in account from the security context. Only a UserInfoUserDetails principal
     * yields a user; any other principal, such as an anonymous one, raises RuntimeException.
     */
    private PlatformUser getAuthenticatedUser() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        Object principal = authentication.getPrincipal();
        if (principal instanceof UserInfoUserDetails) {
            return ((UserInfoUserDetails) principal).getUser();
        } else {
            throw new RuntimeException("Unable to retrieve user from security context");
        }
    }


    /**
     * Pages through the live, non-admin users whose userType is the type name of organization type
     * 0. Only owner-type callers may use it. The page number is 1-based, as in getAllUser, and the
     * requested userKeyId must exist.
     */
    @Override
    public ApiResponsePage<List<PlatformUserDTO>> getAllDorvenexUser(Long userKeyId, String search, int page,
                                                                    int size, String sortField, String sortOrder) {

        List<PlatformUserDTO> platformUserDTOS = new LinkedList<>();

        Sort sort = sortOrder.equalsIgnoreCase("asc") ? Sort.by(sortField).ascending() : Sort.by(sortField).descending();
        Pageable pageable = PageRequest.of(page - 1, size, sort);

        PlatformUser authenticatedUser = getAuthenticatedUser();

        // The caller checked here is the authenticated principal, not the userKeyId argument.
        if (! authenticatedUser.getUserType().equalsIgnoreCase("Dorvenex")){
            throw new UnauthorizedException("Access denied: You are not authorized to perform this action. If you " +
                    "believe this is an error, please contact Dorvenex support team.");
        }

        PlatformUser user = platformUserRepository.findById(userKeyId).orElseThrow(() -> new ResourceNotFoundException("User not found with ID: " + userKeyId));

       user.getRoles().stream()
               .filter(f -> f.getRoleName().equalsIgnoreCase("Dorvenex Admin"))
               .toList();

        Specification<PlatformUser> spec = (root, query, criteriaBuilder) -> {
            List<Predicate> predicates = new ArrayList<>();
            query.distinct(true);

            // Conditions based on user admin status
            if (user.isAdmin()) {
                //get user type Dorvenex
                predicates.add(criteriaBuilder.equal(root.get("userType"),getUserTypeByTypeNo((short)0).getTypeName()));
               //Fetch only dorvenex other user
                predicates.add(criteriaBuilder.equal(root.get("admin"), false));

            } else {
                // The type name is read through getUserTypeByTypeNo each time Spring Data
                // evaluates the Specification, so a missing type-0 row fails the query.
                predicates.add(criteriaBuilder.equal(root.get("userType"),getUserTypeByTypeNo((short)0).getTypeName()));
                predicates.add(criteriaBuilder.equal(root.get("admin"), false));
            }

            // Conditions based on deletion status
            predicates.add(criteriaBuilder.equal(root.get("deleted"), false));

            // Search conditions
            if (search != null && !search.isEmpty()) {
                // Unlike getAllUser, these LIKE tests do not lower-case either side, so whether
                // "ann" matches "Ann" depends on the database collation.
                Predicate searchPredicate = criteriaBuilder.or(criteriaBuilder.like(root.get("email"), "%" + search + "%"), criteriaBuilder.like(root.get("username"), "%" + search + "%"),
                        criteriaBuilder.like(root.get("firstName"), "%" + search + "%"),
                        criteriaBuilder.like(root.get("lastName"), "%" + search + "%"),
                        criteriaBuilder.like(root.get("mobileNumber"), "%" + search + "%"));
                predicates.add(searchPredicate);
            }

            return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
        };

        Page<PlatformUser> usersPage = platformUserRepository.findAll(spec, pageable);


        platformUserDTOS = usersPage.getContent().stream()
                .map(this::toPlatformUserDTO)
                .collect(Collectors.toList());

        return new ApiResponsePage<>(
                platformUserDTOS,
                usersPage.getTotalElements(),
                usersPage.getTotalPages(),
                usersPage.getNumber() + 1,  // Page number adjustment (made 1-based index)
                usersPage.getSize()
        );
    }


    /**
     * Lists the caller's other usable profiles, meaning those that can be switched to. The
     * principal's name is used as the email, so profiles are found only when the caller is
     * identified by email. The usability tests match getUserByEmails, and this method also
     * excludes deleted organizations.
     */
    @Override
    public List<PlatformUserDTO> getOtherAccounts(Long userKeyId) {
        String username = ((UserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getUsername();
        List<PlatformUserDTO> userToken = platformUserRepository.findByEmail(username).stream()
                .filter(f -> ! f.getPUserKeyId().equals(userKeyId))
                .filter(f -> ! f.isDeleted())
                .filter(f -> f.getOrganization().getStatus() == 1)
                .filter(f -> ! f.getOrganization().getDeleted())
                .filter(f -> f.getOrganization().getOrganizationType() == 0 || (f.getOrganization().getInfinitePlan() != null && f.getOrganization().getInfinitePlan()) ||
                        f.getOrganization().getSubscriptionValidTill().after(new Date()))
                .map(this::toPlatformUserDTO)
                .collect(Collectors.toList());

        return userToken;
    }

    /**
     * Loads the profile being switched to and returns its DTO with addStore and the same
     * role-based menu tree as the login lookup. The subscription checks and the login audit are
     * not repeated here. A profile with no roles gets no permissions set.
     */
    @Override
    public PlatformUserDTO switchAccounts(Long userKeyId) {
        PlatformUser user = platformUserRepository.findById(userKeyId).orElseThrow(() -> new ResourceNotFoundException("Your Account not found : " + userKeyId));
        if (user.isDeleted()){
            throw new ResourceNotFoundException("Your account was deleted: " + user.getEmail());
        }
        PlatformUserDTO platformUserDTO = toPlatformUserDTO(user);

        platformUserDTO.setAddStore(true);
        if (user.getOrganization().isManufactureAction()){
            platformUserDTO.setAddStore(false);
        }

        if (!user.getRoles().isEmpty()){
            PlatformRole platformRole = user.getRoles().get(0);
            // This builds the same tree as getUserByEmail, from the groups for the organization
            // type, the first role's access rows, and the same selected filtering.
            List<Permission> permissionList = platformRoleFeaturesGroupRepository.findByOrgType(user.getOrganization().getOrganizationType()).stream()
                    .sorted(Comparator.comparingInt(PlatformRoleFeaturesGroup::getGroupOrder))
                    .map(m -> {
                        Permission permission = new Permission();
                        permission.setPUserPermissionKeyId(m.getGroupOrder());
                        permission.setIcon(m.getIcon());
                        if (m.isSubMainIn()) {
                            permission.setTitle(m.getGroupName());

                            // Fetch and map the submenu permissions
                            List<SubMenuPermission> subMenuPermissions = platformRoleFeaturesRepository.findByPlatformRoleFeaturesGroup(m).stream().sorted(Comparator.comparingInt(PlatformRoleFeatures::getMenuOrder))
                                    .map(subMenu -> {
                                        SubMenuPermission subMenuPermission = new SubMenuPermission();
                                        subMenuPermission.setTitle(subMenu.getFeatureName());
                                        subMenuPermission.setPath(subMenu.getFeaturePath());

                                        Optional<PlatformRoleAccessLevel> accessLevel1 = platformRoleAccessLevelRepository.findByPlatformRoleAndRoleFeatures(platformRole, subMenu);
                                        accessLevel1.ifPresent(level -> {
                                            subMenuPermission.setRead(level.getRead());
                                            subMenuPermission.setWrite(level.getWrite());
                                            subMenuPermission.setDelete(level.getDelete());
                                            subMenuPermission.setSelected(level.getSelected());
                                            subMenuPermission.setAction(level.getAction());
                                        });
                                        if (accessLevel1.isEmpty()){
                                            subMenuPermission.setSelected(false);
                                        }
                                        return subMenuPermission;
                                    })
                                    .filter(f -> f.getSelected() != null && f.getSelected())
                                    .collect(Collectors.toList());

                            permission.setChildren(subMenuPermissions);
                            permission.setSelected(true);
                            if (subMenuPermissions.isEmpty()){
                                permission.setSelected(false);
                            }

                        } else {
                            PlatformRoleFeatures platformRoleFeatures = platformRoleFeaturesRepository.findByPlatformRoleFeaturesGroup(m).get(0);
                            permission.setTitle(m.getGroupName());
                            permission.setPath(platformRoleFeatures.getFeaturePath());

                            Optional<PlatformRoleAccessLevel> accessLevel = platformRoleAccessLevelRepository.findByPlatformRoleAndRoleFeatures(platformRole, platformRoleFeatures);
                            accessLevel.ifPresent(level -> {
                                permission.setRead(level.getRead());
                                permission.setWrite(level.getWrite());
                                permission.setDelete(level.getDelete());
                                permission.setSelected(level.getSelected());
                                permission.setAction(level.getAction());

                            });
                            if (accessLevel.isEmpty()) {
                                permission.setSelected(false);
                            }
                        }

                        return permission;
                    })
                    .filter(f -> f.getSelected() != null && f.getSelected())
                    .collect(Collectors.toList());
            platformUserDTO.setPermissions(permissionList);
        }

        return platformUserDTO;
    }

    /**
     * Exports the live users of the exporter's organization, including the exporter, to an
     * in-memory .xlsx sheet named "Platform Users". The header is row 0 and data starts at row 1.
     * Missing text is written as the word "null". The column order matches createHeaderRow and the
     * columns that createPUserFromRow reads back.
     */
    @Override
    public byte[] exportToExcel(Long userKeyId) throws IOException {
        PlatformUser exporter = platformUserRepository.findById(userKeyId).orElseThrow(() -> new ResourceNotFoundException("User not found with ID: " + userKeyId));
        List<PlatformUserDTO> platformUserDTOS = platformUserRepository.findByOrganizationAndDeletedFalse(exporter.getOrganization()).stream().map(this::toPlatformUserDTO).toList();
        try (Workbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet("Platform Users");
            createHeaderRow(sheet);

            int rowNum = 1;
            for (PlatformUserDTO user : platformUserDTOS) {
                Row row = sheet.createRow(rowNum++);
                row.createCell(0).setCellValue(user.getFirstName()!= null ? user.getFirstName() : "null");
                row.createCell(1).setCellValue(user.getLastName() != null ? user.getLastName() : "null");
                row.createCell(2).setCellValue(user.getEmail()!= null ? user.getEmail() : "null");
                row.createCell(3).setCellValue(user.getUsername() != null ? user.getUsername() : "null");
                row.createCell(4).setCellValue(user.getOrganizationName() != null ? user.getOrganizationName() : "null");
                row.createCell(5).setCellValue(user.getUserType());
                row.createCell(6).setCellValue(user.getMobileNumber() != null ? user.getMobileNumber() : "null");
            }

            // Column widths are sized only after every row is filled, so the widest value in each
            // column is taken into account.
            autoSizeColumns(sheet);
            // try-with-resources closes the output stream and then the workbook, even when writing
            // fails.
            try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                workbook.write(outputStream);
                return outputStream.toByteArray();
            }
        }
    }
    /**
     * Imports users from the first sheet into the caller's organization, skipping the header row.
     * Rows that fail parsing or duplicate checks are logged and skipped, so one bad row does not
     * stop the others. Seats are counted for all new users before any save, and the method is
     * transactional, so exceeding the limit saves no user.
     */
    @Override
    @Transactional
    public List<PlatformUserDTO> importExcel(MultipartFile file) {
        logger.info("-------Import file-----------");
        List<PlatformUserDTO> importedUser = new ArrayList<>();
        String username = ((UserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getUsername();

        List<PlatformUser> users = platformUserRepository.findByEmailOrUsername(username, username);
        // The caller is the first user matching the principal name by email or username. Everyone
        // imported joins that user's organization.
        PlatformUser user = users.get(0);
        Organization org1 = user.getOrganization();

        if (org1 == null) {
            throw new ResourceNotFoundException("Organization not found for user: " + user.getEmail());
        }

        logger.info("orgId:" + org1.getOrganizationKeyId());

        try (Workbook workbook = WorkbookFactory.create(file.getInputStream())) {
            Sheet sheet = workbook.getSheetAt(0);
            Iterator<Row> rowIterator = sheet.iterator();

            // Skip header row
            rowIterator.next();

            while (rowIterator.hasNext()) {
                try {
                    Row row = rowIterator.next();
                    PlatformUserDTO userDto = createPUserFromRow(row);
                    userDto.setOrganizationKeyId(org1.getOrganizationKeyId());
                    // a row whose email or username the organization (or the sheet) holds already is skipped
                    if (importedUser.stream().anyMatch(u -> u.getEmail().equalsIgnoreCase(userDto.getEmail()) || u.getUsername().equalsIgnoreCase(userDto.getUsername()))
                            || platformUserRepository.findByEmail(userDto.getEmail()).stream().anyMatch(u -> !u.isDeleted() && u.getOrganization().getOrganizationKeyId().equals(org1.getOrganizationKeyId()))
                            || !platformUserRepository.findByOrganizationAndUsername(org1, userDto.getUsername()).isEmpty()) {
                        // This exception is caught by the row's own catch block, so the row is
                        // only logged and skipped. For example, of two rows with usernames "Ann"
                        // and "ann", the second is dropped.
                        throw new BadCredentialsException("Email or username is already registered in Your Organization: " + userDto.getEmail());
                    }
                    importedUser.add(userDto);
                } catch (Exception e) {
                    logger.info("Row Iterator exception:" + e);
                }
            }
            logger.info("importedUser:" + importedUser.size());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        List<PlatformUser> usersList = importedUser.stream().map(this::toPlatformUserEntity).collect(Collectors.toList());
        logger.info("usersList:" + usersList);

        // each user takes a seat of the plan, the organization's Staff role, and the password of the email's default
        // profile in another organization or else a new one, sent in the welcome mail as createUser does
        if (org1.getOrganizationType() != 0) {
            // One seat is counted per imported user. For example, with a limit of 20 and 18 used,
            // importing 3 raises the count to 21 and refuses the import.
            usersList.forEach(u -> checkStaffEligibility(org1));
        }
        for (PlatformUser newUser : usersList) {
            // The Staff role is the first role of the organization, with status not -1, named
            // Staff in any case. It is wrapped in an ArrayList because List.of is immutable and
            // the entity needs a mutable list.
            newUser.setRoles(new ArrayList<>(List.of(platformRoleRepository.findByOrganizationAndStatusNot(org1, (short) -1).stream()
                    .filter(r -> r.getRoleName().equalsIgnoreCase("Staff")).findFirst()
                    .orElseThrow(() -> new ResourceNotFoundException("Role not found: Staff")))));
            Optional<PlatformUser> defaultProfile = platformUserRepository.findByEmail(newUser.getEmail()).stream()
                    .filter(u -> !u.isDeleted() && u.isSetDefaultProfile()).findFirst();
            // A new person gets the first 8 characters of a random UUID, all hex digits, for
            // example "3f9a1c0b", encoded on the profile and sent in the mail. An existing person
            // keeps their default profile's hash and is told to use it.
            String password = defaultProfile.isPresent() ? "Your existing password" : UUID.randomUUID().toString().substring(0, 8);
            newUser.setPassword(defaultProfile.map(PlatformUser::getPassword).orElseGet(() -> passwordEncoder().encode(password)));
            // The new profile becomes the default only when the email has no live default profile
            // elsewhere, so existing defaults are left unchanged.
            newUser.setSetDefaultProfile(defaultProfile.isEmpty());
            sendEmail(newUser.getEmail(), "Welcome to Dorvenex! You've Been Added to " + org1.getOrganizationName(),
                    buildUserEmailContent(newUser.getFirstName(), org1.getPrimaryEmailId(), password, "https://dev-app.portal.example//login/"));
        }
           // All rows are saved together after the mails were sent. The saved entities, with their
           // generated keys, are what the DTOs are built from.
           usersList = platformUserRepository.saveAll(usersList);
        logger.info("\n \n usersList Saved:" + usersList);
        return usersList.stream().map(this::toPlatformUserDTO).collect(Collectors.toList());
    }

    /**
     * Copies a DTO into a new, unsaved entity and resolves the organization key, failing if the
     * organization is missing. The password, admin flag and audit fields are not set here. The
     * userType is taken from the DTO, so imported users carry whatever the sheet's type column
     * holds.
     */
    public PlatformUser toPlatformUserEntity(PlatformUserDTO platformUserDTO) {
        PlatformUser platformUser = new PlatformUser();
        platformUser.setEmail(platformUserDTO.getEmail());
        platformUser.setEmailVerified(platformUserDTO.isEmailVerified());
        platformUser.setRoles(platformUserDTO.getRoles());
        platformUser.setFirstName(platformUserDTO.getFirstName());
        platformUser.setUsername(platformUserDTO.getUsername());
        platformUser.setMobileNumber(platformUserDTO.getMobileNumber());

        if (platformUserDTO.getOrganizationKeyId() != null) {
            platformUser.setOrganization(organizationRepository.findById(platformUserDTO.getOrganizationKeyId())
                    .orElseThrow(() -> new ResourceNotFoundException("Organization not found for id :" + platformUserDTO.getOrganizationKeyId())));
        }

        platformUser.setSetDefaultProfile(platformUserDTO.isSetDefaultProfile());
        platformUser.setLastName(platformUserDTO.getLastName());
        platformUser.setEmailVerifiedTime(platformUserDTO.getEmailVerifiedTime());
        platformUser.setUserType(platformUserDTO.getUserType());
        return platformUser;
    }

    /**
     * Reads one sheet row. Column 0 is the first name, 1 the last name, 2 the email, 3 the
     * username, 5 the user type and 6 the mobile number. Column 4, the organization name written
     * by the export, is ignored. A cell that is not text reads as an empty string.
     */
    PlatformUserDTO createPUserFromRow(Row row) {
        PlatformUserDTO platformUserDTO = new PlatformUserDTO();
        row.getCell(1);
        row.getCell(2);
        platformUserDTO.setFirstName(getStringCellValue(row.getCell(0)));
        platformUserDTO.setLastName(getStringCellValue(row.getCell(1)));
        platformUserDTO.setEmail(getStringCellValue(row.getCell(2)));
        platformUserDTO.setUsername(getStringCellValue(row.getCell(3)));
        platformUserDTO.setUserType(getStringCellValue(row.getCell(5)));
        platformUserDTO.setMobileNumber(getStringCellValue(row.getCell(6)));
        return platformUserDTO;
    }
    /**
     * Joins the names with no separator, so ["A", "B"] gives "AB". A null or empty list gives the
     * word "null", which is how the export writes missing values.
     */
    private String formatUserTypes(List<String> userTypes) {
        if (userTypes == null || userTypes.isEmpty()) {
            return "null";
        }
        StringBuilder builder = new StringBuilder();
        for (String type : userTypes) {
            builder.append(type);
        }
        return builder.toString();
    }
    /**
     * Writes the seven column titles into row 0. autoSizeColumns later uses the length of this row
     * to decide how many columns to size.
     */
    private void createHeaderRow(Sheet sheet) {
        Row headerRow = sheet.createRow(0);
        String[] headers = {"First Name", "Last Name", "Email", "Username", "Organization Name", "UserType", "Mobile Number"};

        for (int i = 0; i < headers.length; i++) {
            Cell cell = headerRow.createCell(i);
            cell.setCellValue(headers[i]);
        }
    }

    private void autoSizeColumns(Sheet sheet) {
        // getLastCellNum is one more than the last cell index, 7 for the header, so columns 0 to 6
        // are sized. Row 0 must exist before this runs.
        for (int i = 0; i < sheet.getRow(0).getLastCellNum(); i++) {
            sheet.autoSizeColumn(i);
        }
    }

    private boolean getBooleanCellValue(Cell cell) {
        // Only a real boolean cell yields its value. A missing cell, or text such as "TRUE", reads
        // as false.
        return cell != null && cell.getCellType() == CellType.BOOLEAN ? cell.getBooleanCellValue() : false;
    }

    private double getNumericCellValue(Cell cell) {
        // Only a numeric cell yields its value. A missing or text cell reads as 0.
        return cell != null && cell.getCellType() == CellType.NUMERIC ? cell.getNumericCellValue() : 0;
    }

    private String getStringCellValue(Cell cell) {
        // Only text cells are read. For example, a mobile number typed as a number reads as an
        // empty string, and a formula cell does too.
        return cell != null && cell.getCellType() == CellType.STRING ? cell.getStringCellValue() : "";
    }

    /**
     * Returns the user's stored individual permissions, which are separate from the role-based
     * menu. Here the permission key is the stored row's key, which createPermission uses to update
     * that row.
     */
    @Override
    public List<Permission> getUserPermission(long id) {
        PlatformUser existingUser = platformUserRepository.findById(id)
                .orElseThrow(() -> new ResourceNotFoundException("User not found with ID: " + id));
        List<Permission> permissions = platformUserPermissionRepository.findByPlatformUser(existingUser).stream()
                .map(this::mapToPermission).collect(Collectors.toList());

        return permissions;
    }

    /**
     * Adds or updates the user's stored permissions from the submitted list. An entry without a
     * key becomes a new row, and an entry with a key overwrites that row's fields. Stored rows
     * missing from the list are left as they are. All entries are saved in one saveAll call.
     */
    @Override
    public String createPermission(List<Permission> permissions, long id) {
        PlatformUser existingUser = platformUserRepository.findById(id)
                .orElseThrow(() -> new ResourceNotFoundException("User not found with ID: " + id));

        platformUserPermissionRepository.saveAll(permissions.stream()
                .map(permission -> mapToPlatformUserPermission(permission, existingUser))
                .collect(Collectors.toList()));

        return "Permissions updated successfully";
    }


    /**
     * Copies a stored permission into the response shape, keeping its key. The children list is a
     * new list and is empty when nothing is stored.
     */
    private Permission mapToPermission(PlatformUserPermission platFormUserPermission) {
        Permission permission = new Permission();
        permission.setPUserPermissionKeyId(platFormUserPermission.getPUserPermissionKeyId());
        permission.setWrite(platFormUserPermission.getCanWrite());
        permission.setRead(platFormUserPermission.getCanRead());
        permission.setDelete(platFormUserPermission.getCanDelete());
        permission.setPath(platFormUserPermission.getPath());
        List<SubMenuPermission> subMenuPermissions = new ArrayList<>();
        if (platFormUserPermission.getSubMenuPermissions() != null && ! platFormUserPermission.getSubMenuPermissions().isEmpty()) {
            subMenuPermissions.addAll(platFormUserPermission.getSubMenuPermissions());
        }
        permission.setChildren(subMenuPermissions);
        permission.setTitle(platFormUserPermission.getTitle());

        return permission;
    }

    /**
     * Copies a MenuPermission into the response shape without a key. The flags, title, path and
     * children are copied as in mapToPermission.
     */
    private Permission mapToUserPermission(MenuPermission platFormUserPermission) {
        Permission permission = new Permission();
        permission.setWrite(platFormUserPermission.getCanWrite());
        permission.setRead(platFormUserPermission.getCanRead());
        permission.setDelete(platFormUserPermission.getCanDelete());
        permission.setTitle(platFormUserPermission.getTitle());
        permission.setPath(platFormUserPermission.getPath());
        List<SubMenuPermission> subMenuPermissions = new ArrayList<>();
        if (platFormUserPermission.getSubMenuPermissions() != null && ! platFormUserPermission.getSubMenuPermissions().isEmpty()) {
            subMenuPermissions.addAll(platFormUserPermission.getSubMenuPermissions());
        }
        permission.setChildren(subMenuPermissions);
        return permission;
    }


    /**
     * Resolves the row to write. A null key starts a new row, and a present key must exist or
     * ResourceNotFoundException is raised. Every field, and the owning user, is then overwritten
     * from the submitted entry.
     */
    private PlatformUserPermission mapToPlatformUserPermission(Permission permission, PlatformUser user) {
        PlatformUserPermission platFormUserPermission = null;
        if (permission.getPUserPermissionKeyId() == null) {
            platFormUserPermission = new PlatformUserPermission();
        } else {
            platFormUserPermission = platformUserPermissionRepository.findById(permission.getPUserPermissionKeyId())
                    .orElseThrow(() -> new ResourceNotFoundException("Permission not found: " + permission.getPUserPermissionKeyId()));
        }
        platFormUserPermission.setCanWrite(permission.getWrite());
        platFormUserPermission.setCanRead(permission.getRead());
        platFormUserPermission.setCanDelete(permission.getDelete());
        platFormUserPermission.setTitle(permission.getTitle());
        platFormUserPermission.setPath(permission.getPath());
        platFormUserPermission.setPlatformUser(user);

        List<SubMenuPermission> subMenuPermissions = new ArrayList<>();
        if (permission.getChildren() != null && ! permission.getChildren().isEmpty()) {
            subMenuPermissions.addAll(permission.getChildren());
        }
        platFormUserPermission.setSubMenuPermissions(subMenuPermissions);

        return platFormUserPermission;
    }

    /**
     * Lists the live Store Managers of the caller's organization as dropdown entries with first
     * name, username and key. The caller comes from the security context, so it must be a
     * UserInfoUserDetails principal.
     */
    @Override
    public List<PlatformUserDropdown> getStoreManager() {
        PlatformUser authenticatedUser = getAuthenticatedUser();
        List<PlatformUserDropdown> platformUserDropdowns = platformUserRepository.findByOrganizationAndRole(authenticatedUser.getOrganization().getOrganizationKeyId(), "Store Manager").stream()
                .filter(f -> ! f.isDeleted())
                .map(m -> {
                    PlatformUserDropdown platformUserDropdown = new PlatformUserDropdown();
                    platformUserDropdown.setFirstName(m.getFirstName());
                    platformUserDropdown.setUsername(m.getUsername());
                    platformUserDropdown.setUserId(m.getPUserKeyId());
                    return platformUserDropdown;
                })
                .collect(Collectors.toList());

        return platformUserDropdowns;
    }
}
