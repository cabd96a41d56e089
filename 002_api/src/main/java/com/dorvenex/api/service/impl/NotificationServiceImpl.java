/*
 * Stores notifications, works out who should receive them, and delivers them either as in-app
 * read-status rows or as SMTP emails. Creating a notification saves the Notification first and
 * then one NotificationRead row holding its targeting (cities, states, roles, organizations,
 * stores, staff and customer users); the create methods may also email recipients and write
 * NotificationReadStatus rows. updateNotifications rewrites a notification and its targeting and,
 * once approved and not scheduled, publishes it. The daily scheduled job sendScheduled passes
 * notifications whose start date is today through the same approval logic in approved(). The
 * listing, paging, read-marking and draft methods work on those rows, and getStatus/getStatusName
 * turn the short status codes into names and back.
 */
package com.dorvenex.api.service.impl;

import com.dorvenex.api.config.UserInfoUserDetails;
import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.NotificationDTO;
import com.dorvenex.api.dto.NotificationRequestDto;
import com.dorvenex.api.dto.NotificationResponseDto;
import com.dorvenex.api.entity.Notification;
import com.dorvenex.api.entity.NotificationRead;
import com.dorvenex.api.entity.NotificationReadStatus;
import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.OrganizationStore;
import com.dorvenex.api.entity.PlatformRole;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.entity.User;
import com.dorvenex.api.entity.UserType;
import com.dorvenex.api.exception.EmailAlreadyExistsException;
import com.dorvenex.api.exception.ResourceNotFoundException;
import com.dorvenex.api.repo.NotificationReadRepository;
import com.dorvenex.api.repo.NotificationReadStatusRepository;
import com.dorvenex.api.repo.NotificationRepository;
import com.dorvenex.api.repo.OrganizationRepository;
import com.dorvenex.api.repo.OrganizationStoreRepository;
import com.dorvenex.api.repo.PlatformRoleRepository;
import com.dorvenex.api.repo.PlatformUserRepository;
import com.dorvenex.api.repo.ShoppingCartRepository;
import com.dorvenex.api.repo.UserRepository;
import com.dorvenex.api.repo.UserTypeRepository;
import com.dorvenex.api.service.NotificationService;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.criteria.Predicate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class NotificationServiceImpl implements NotificationService {
    /** The SMTP server of the settings, as JavaMailSender's. */
    @Value("${spring.mail.host}")
    private String mailHost;
    /**
     * The port stays a String and goes into the JavaMail properties as read. Both email senders
     * use it.
     */
    @Value("${spring.mail.port}")
    private String mailPort;
    /**
     * The password is handed to the Authenticator built in sendUserEmail and sendOrgEmail. The
     * text after the colon is the value used when the property is not configured.
     */
    @Value("${spring.mail.password:<SMTP_PASSWORD>}")
    private String mailPassword;

    /**
     * Holds one row per recipient per notification, with a read flag, a readOn date and its own
     * copy of the expiry date.
     */
    private final NotificationReadStatusRepository notificationReadStatusRepository;
    private final NotificationRepository notificationRepository;
    /**
     * Repository for PlatformUser (staff and admins). It is separate from userRepository, which
     * holds the User entities that customer and mobile-user rows point to.
     */
    private final PlatformUserRepository userRepo;
    /**
     * User ids are Integer, as the loop in createCustomerNotification shows, while PlatformUser
     * ids are Long.
     */
    private final UserRepository userRepository;
    private final PlatformRoleRepository platformRoleRepository;
    private final OrganizationStoreRepository organizationStoreRepository;
    private final OrganizationRepository organizationRepository;
    private final UserTypeRepository userTypeRepository;
    /**
     * Holds the single targeting row kept for each notification. Callers treat a null from
     * findByNotification as "no row yet".
     */
    private final NotificationReadRepository notificationReadRepository;
    /**
     * In the shown code it is used by sendUserEmail, which picks customer recipients through their
     * shopping carts by store city or state.
     */
    private final ShoppingCartRepository shoppingCartRepository;

    /**
     * Matches the type name case-insensitively and throws ResourceNotFoundException instead of
     * returning an empty result.
     */
    private UserType getUserTypeByTypeName(String typeName) {
        return userTypeRepository.findByTypeNameIgnoreCase(typeName)
                .orElseThrow(() -> new ResourceNotFoundException("UserType with name '" + typeName + "' not found"));
    }

    /**
     * Looks up a user type by its numeric code and throws ResourceNotFoundException when no row
     * has that number.
     */
    private UserType getUserTypeByTypeNo(short typeNo) {
        return userTypeRepository.findByTypeNo(typeNo)
                .orElseThrow(() -> new ResourceNotFoundException("UserType with type number '" + typeNo + "' not found"));
    }

    /**
     * An empty table is reported as ResourceNotFoundException, not as an empty list, so callers
     * must expect the exception when no notifications exist.
     */
    @Override
    public List<Notification> getAllNotifications() {
        List<Notification> all = notificationRepository.findAll();
        if (all.isEmpty()) {
            throw new ResourceNotFoundException("No notification found in the database");
        }
        return all;
    }

    /**
     * Never returns null: an unknown id throws ResourceNotFoundException. updateNotification,
     * updateNotifications and the category and expiry setters all fetch through this method.
     */
    @Override
    public Notification getNotificationById(Long id) {
        Notification notification = notificationRepository.findById(id)
                .orElseThrow(() -> new ResourceNotFoundException("Notification not found with ID: " + id));
        return notification;

    }

    /**
     * Creates an organization-side notification that is approved but not yet published, with
     * category "Organization". It saves the notification and its targeting row, optionally emails
     * recipients, and writes one unread status row for each listed staff id.
     */
    @Override
    public String createNotification(NotificationResponseDto notificationResponseDto, Long userKeyId) {
        // The creator is looked up before the null check on the request, so an unknown userKeyId
        // throws before a null body is reported.
        PlatformUser creator = userRepo.findById(userKeyId).orElseThrow(() -> new ResourceNotFoundException("User not found with ID: " + userKeyId));

        if (notificationResponseDto == null) {
            throw new ResourceNotFoundException("Please enter valid data.");
        }

        Notification notification = new Notification();
        notification.setCreatedOn(LocalDateTime.now());
        notification.setOrganization(creator.getOrganization());
        notification.setCreatedBy(creator);
        notification.setIsEmail(notificationResponseDto.getIsEmail());

        notification.setIsApproved(true);
        notification.setStatus((short) 1);
        notification.setIsPublished(false);
        // getStatus maps "Active" to 1 case-insensitively, so the stored status is 1.
        notification.setStatus(getStatus("Active"));
        notification.setCategory("Organization");
        notification.setEnableHTML(notificationResponseDto.getEnableHTML());
        notification.setOrg(notificationResponseDto.getIsOrg());
        notification.setScheduled(notificationResponseDto.getScheduled());
        notification.setStartDate(notificationResponseDto.getStartDate());

        notification.setIsAdmin(false);
        notification.setOrg(true);
        notification.setCustomer(notificationResponseDto.getCustomer());
        // The admin and org flags start as false and true; a creator whose organization type
        // equals the boxed short 0 flips them to admin true and org false. The cast makes the
        // literal box to Short, so equals can match when the type is held as a Short. A null
        // organization or type throws NullPointerException here.
        if (creator.getOrganization().getOrganizationType().equals((short) 0)) {
            notification.setIsAdmin(true);
            notification.setOrg(false);
        }

        notification.setExpiryDate(notificationResponseDto.getExpiryDate());
        notification.setContent(notificationResponseDto.getContent());
        notification.setTitle(notificationResponseDto.getTitle());
        notification.setSubject(notificationResponseDto.getSubject());
        notification.setStartDate(notificationResponseDto.getStartDate());

        // The notification is saved first so the targeting row and the status rows can reference
        // the persisted instance returned by save.
        Notification savedNotification = notificationRepository.save(notification);

        // Each id list that is null or empty becomes an empty list without a query, so the isEmpty
        // checks in the email senders and in the recipient selection never see null for these
        // collections. findAllById leaves out ids that have no row. City and state are copied as
        // given here and may be null.
        NotificationRead notificationRead = new NotificationRead();
        notificationRead.setCity(notificationResponseDto.getCity());
        notificationRead.setState(notificationResponseDto.getState());
        notificationRead.setOrgType(notificationResponseDto.getOrgType());
        notificationRead.setRole(notificationResponseDto.getRoleId() != null && !notificationResponseDto.getRoleId().isEmpty() ? platformRoleRepository.findAllById(notificationResponseDto.getRoleId()) : new ArrayList<>());
        notificationRead.setOrganizations(notificationResponseDto.getOrgId() != null && !notificationResponseDto.getOrgId().isEmpty() ? organizationRepository.findAllById(notificationResponseDto.getOrgId()) : new ArrayList<>());
        // The raw Iterable cast passes the store id list to findAllById without a generic type
        // check; the ids are not converted.
        notificationRead.setStores(notificationResponseDto.getStoreId() != null && !notificationResponseDto.getStoreId().isEmpty() ? organizationStoreRepository.findAllById((Iterable) notificationResponseDto.getStoreId()) : new ArrayList<>());
        notificationRead.setPlatformUsers(notificationResponseDto.getStaffId() != null && !notificationResponseDto.getStaffId().isEmpty() ? userRepo.findAllById(notificationResponseDto.getStaffId()) : new ArrayList<>());
        notificationRead.setUsers(notificationResponseDto.getUserId() != null && !notificationResponseDto.getUserId().isEmpty() ? userRepository.findAllById(notificationResponseDto.getUserId()) : new ArrayList<>());
        notificationRead.setNotification(savedNotification);
        notificationReadRepository.save(notificationRead);

        // Email goes before the status rows. The senders are called on this, not through a Spring
        // proxy, so @Async does not take effect and the SMTP sends run on this thread before the
        // method continues. Customer true selects the shopping-cart recipients; otherwise the
        // organization recipient rules apply.
        if (notificationResponseDto.getIsEmail()) {
            if (notificationResponseDto.getCustomer()) {
                sendUserEmail(savedNotification, notificationRead);
            } else {
                sendOrgEmail(savedNotification, notificationRead);
            }
        }
        // Each staff id is fetched again one at a time. An unknown id throws
        // ResourceNotFoundException partway through the loop, after the earlier saves of this
        // method have already been issued.
        if (notificationResponseDto.getStaffId() != null && !notificationResponseDto.getStaffId().isEmpty()) {
            for (Long staffId : notificationResponseDto.getStaffId()) {
                PlatformUser staff = userRepo.findById(staffId).orElseThrow(() -> new ResourceNotFoundException("Staff not found with ID: " + staffId));

                NotificationReadStatus readStatus = new NotificationReadStatus();
                readStatus.setNotification(savedNotification);
                readStatus.setUser(staff);
                readStatus.setOrganization(staff.getOrganization());
                // Only the first assigned store is recorded. Staff with a null or empty store list
                // get no store on their row.
                if (staff.getOrganizationStore() != null && !staff.getOrganizationStore().isEmpty()) {
                    readStatus.setStore(staff.getOrganizationStore().get(0)); // Uses the first assigned store
                }
                readStatus.setRead(false);
                readStatus.setExpiryDate(notificationResponseDto.getExpiryDate());
                readStatus.setCustomer(false);
                readStatus.setOrg(true);
                // A null readOn marks the row as never read. markNotificationAsReadByEmployeesId
                // and markNotificationAsRead fill it in with today's date.
                readStatus.setReadOn(null);
                notificationReadStatusRepository.save(readStatus);
            }
        }

        return "Notification created successfully.";
    }

    /**
     * Like createNotification, but for customers: the notification is published at once, its
     * category is "User", no email is sent, and status rows are written per mobile User id instead
     * of per staff id.
     */
    @Override
    public String createCustomerNotification(NotificationResponseDto notificationResponseDto, Long userKeyId) {
        PlatformUser creator = userRepo.findById(userKeyId).orElseThrow(() -> new ResourceNotFoundException("User not found with ID: " + userKeyId));

        if (notificationResponseDto == null) {
            throw new ResourceNotFoundException("Please enter valid data.");
        }

        Notification notification = new Notification();
        notification.setCreatedOn(LocalDateTime.now());
        notification.setOrganization(creator.getOrganization());
        notification.setCreatedBy(creator);
        notification.setIsEmail(notificationResponseDto.getIsEmail());

        notification.setIsApproved(true);
        notification.setStatus((short) 1);
        notification.setIsPublished(true);
        notification.setStatus(getStatus("Active"));
        notification.setCategory("User");
        notification.setEnableHTML(notificationResponseDto.getEnableHTML());
        notification.setOrg(notificationResponseDto.getIsOrg());
        notification.setScheduled(notificationResponseDto.getScheduled());
        notification.setStartDate(notificationResponseDto.getStartDate());
        notification.setIsAdmin(false);
        notification.setOrg(true);
        notification.setCustomer(notificationResponseDto.getCustomer());
        if (creator.getOrganization().getOrganizationType().equals((short) 0)) {
            notification.setIsAdmin(true);
            notification.setOrg(false);
        }

        notification.setExpiryDate(notificationResponseDto.getExpiryDate());
        notification.setContent(notificationResponseDto.getContent());
        notification.setTitle(notificationResponseDto.getTitle());
        notification.setSubject(notificationResponseDto.getSubject());
        notification.setStartDate(notificationResponseDto.getStartDate());
        Notification savedNotification = notificationRepository.save(notification);

        NotificationRead notificationRead = new NotificationRead();
        notificationRead.setCity(notificationResponseDto.getCity());
        notificationRead.setState(notificationResponseDto.getState());
        notificationRead.setOrgType(notificationResponseDto.getOrgType());
        notificationRead.setRole(notificationResponseDto.getRoleId() != null && !notificationResponseDto.getRoleId().isEmpty() ? platformRoleRepository.findAllById(notificationResponseDto.getRoleId()) : new ArrayList<>());
        notificationRead.setOrganizations(notificationResponseDto.getOrgId() != null && !notificationResponseDto.getOrgId().isEmpty() ? organizationRepository.findAllById(notificationResponseDto.getOrgId()) : new ArrayList<>());
        notificationRead.setStores(notificationResponseDto.getStoreId() != null && !notificationResponseDto.getStoreId().isEmpty() ? organizationStoreRepository.findAllById((Iterable) notificationResponseDto.getStoreId()) : new ArrayList<>());
        notificationRead.setPlatformUsers(notificationResponseDto.getStaffId() != null && !notificationResponseDto.getStaffId().isEmpty() ? userRepo.findAllById(notificationResponseDto.getStaffId()) : new ArrayList<>());
        notificationRead.setUsers(notificationResponseDto.getUserId() != null && !notificationResponseDto.getUserId().isEmpty() ? userRepository.findAllById(notificationResponseDto.getUserId()) : new ArrayList<>());

        notificationRead.setNotification(savedNotification);
        notificationReadRepository.save(notificationRead);

        // Every id must exist; the first missing user throws ResourceNotFoundException. Each row
        // has customer true and org false and no organization or store, because mobile users carry
        // none here.
        if (notificationResponseDto.getUserId() != null && !notificationResponseDto.getUserId().isEmpty()) {
            for (Integer userId : notificationResponseDto.getUserId()) {
                User mobileUser = userRepository.findById(userId).orElseThrow(() -> new ResourceNotFoundException("user not found with ID: " + userId));

                NotificationReadStatus readStatus = new NotificationReadStatus();
                readStatus.setNotification(savedNotification);
                readStatus.setMobileUser(mobileUser);
                readStatus.setRead(false);
                readStatus.setExpiryDate(notificationResponseDto.getExpiryDate());
                readStatus.setCustomer(true);
                readStatus.setOrg(false);
                readStatus.setReadOn(null);
                notificationReadStatusRepository.save(readStatus);
            }
        }

        return "Notification created successfully.";
    }

    /**
     * Copies only title and content from the given entity; every other field of
     * updatedNotification is ignored, and targeting and status rows stay as they were.
     */
    @Override
    public Notification updateNotification(Long id, Notification updatedNotification) {
        Notification existingNotification = getNotificationById(id);
        existingNotification.setTitle(updatedNotification.getTitle());
        existingNotification.setContent(updatedNotification.getContent());
        return notificationRepository.save(existingNotification);
    }

    /**
     * getNotificationById throws for an unknown id, so the category is set and saved only for an
     * existing notification.
     */
    @Override
    public void setNotificationCategory(Long id, String category) {
        Notification notification = getNotificationById(id);
        if (notification != null) {
            notification.setCategory(category);
            notificationRepository.save(notification);
        }
    }

    /**
     * Each status row keeps its own expiry date, set when the row was created. This loop copies
     * the new date onto every row of the notification; without it, the per-user rows would keep
     * the old date. The rows are saved before the notification.
     */
    @Override
    public void setNotificationExpiryDate(Long id, LocalDate expiryDate) {
        Notification notification = getNotificationById(id);
        if (notification != null) {
            notification.setExpiryDate(expiryDate);
            List<NotificationReadStatus> findByNotification_Id = notificationReadStatusRepository.findByNotification(notification);
            for (NotificationReadStatus notificationReadStatus : findByNotification_Id) {
                notificationReadStatus.setExpiryDate(expiryDate);
                notificationReadStatusRepository.save(notificationReadStatus);
            }
            notificationRepository.save(notification);
        }
    }

    /**
     * Lists a staff member's status rows, newest notification first. unRead true keeps only unread
     * rows and false keeps all of them. The query depends on the user: admins, store managers (by
     * first role) and everyone else. Listing also publishes any not-yet-published notification it
     * returns.
     */
    @Override
    public List<NotificationDTO> getUnreadNotificationDateForEmployee(Long userId, boolean unRead) {
        PlatformUser existingUser = userRepo.findById(userId)
                .orElseThrow(() -> new ResourceNotFoundException("User Id not found:" + userId));
        if (existingUser.isDeleted()) {
            throw new ResourceNotFoundException("This User was deleted: " + existingUser.getEmail());
        }
        // null means no read/unread filtering
        Boolean isRead = unRead ? false : null;
        List<NotificationReadStatus> unreadStatus = new ArrayList<>();

        if (!existingUser.isAdmin()) {
            // Requires at least one role; an empty role list throws IndexOutOfBoundsException.
            // Only the first role's name is compared, case-insensitively, with "Store Manager".
            if (!existingUser.getRoles().get(0).getRoleName().equalsIgnoreCase("Store Manager")) {
                unreadStatus = notificationReadStatusRepository.findByUserOrOrganization(existingUser).stream().filter(f -> isRead == null || f.isRead() == isRead)
                        .map(map -> {
                            // A notification whose published flag is null or false is marked
                            // published and saved the first time it shows up in a listing, so
                            // viewing the list changes stored data.
                            if (map.getNotification().getIsPublished() != null && map.getNotification().getIsPublished()) {
                                return map;
                            } else {
                                Notification notification = map.getNotification();
                                notification.setIsPublished(true);
                                notificationRepository.save(notification);
                                return map;
                            }
                        })
                        .sorted(Comparator.comparing(readStatus -> readStatus.getNotification().getCreatedOn(), Comparator.reverseOrder()))
                        .collect(Collectors.toList());
            } else {
                // Store managers get rows matched through the user or their organization's stores,
                // using a different repository query from the branch above; filtering, publishing
                // and sorting are the same.
                unreadStatus = notificationReadStatusRepository.findByUserOrOrganizationStore(existingUser).stream().filter(f -> isRead == null || f.isRead() == isRead)
                        .map(map -> {
                            if (map.getNotification().getIsPublished() != null && map.getNotification().getIsPublished()) {
                                return map;
                            } else {
                                Notification notification = map.getNotification();
                                notification.setIsPublished(true);
                                notificationRepository.save(notification);
                                return map;
                            }
                        })
                        .sorted(Comparator.comparing(readStatus -> readStatus.getNotification().getCreatedOn(), Comparator.reverseOrder()))
                        .collect(Collectors.toList());
            }
        } else {
            // Admin users use the admin variant of the user-or-organization query.
            unreadStatus = notificationReadStatusRepository.findByUserOrOrganizationAdmin(existingUser).stream().filter(f -> isRead == null || f.isRead() == isRead)
                    .map(map -> {
                        if (map.getNotification().getIsPublished() != null && map.getNotification().getIsPublished()) {
                            return map;
                        } else {
                            Notification notification = map.getNotification();
                            notification.setIsPublished(true);
                            notificationRepository.save(notification);
                            return map;
                        }
                    })
                    .sorted(Comparator.comparing(readStatus -> readStatus.getNotification().getCreatedOn(), Comparator.reverseOrder()))
                    .collect(Collectors.toList());
        }
        // Each DTO carries the status row's id, which is the id
        // markNotificationAsReadByEmployeesId and deleteNotificationAsRead expect.
        List<NotificationDTO> unreadNotifications = unreadStatus.stream()
                .map(this::notificationReadStatusMapToNotificationDTO)
                .collect(Collectors.toList());
        return unreadNotifications;
    }

    /**
     * Replaces a notification's fields and targeting from the request and resets it to
     * unpublished. If the request is approved and not scheduled, it then publishes: by email when
     * isEmail is set, otherwise by writing status rows for the selected staff. The notification is
     * saved at the end in every case.
     */
    @Override
    public String updateNotifications(Long id, NotificationResponseDto notificationResponseDto) {
        // Fetch the existing notification
        Notification notification = getNotificationById(id);
        // Throws RuntimeException when the security principal is not a UserInfoUserDetails. The
        // user is only needed for approvedBy, but it is resolved before any change is made.
        PlatformUser platformUser = getAuthenticatedUser();

        // Update the notification fields
        notification.setCreatedOn(LocalDateTime.now());
        notification.setIsEmail(notificationResponseDto.getIsEmail());
        notification.setIsApproved(notificationResponseDto.getIsApproved());
        notification.setIsPublished(false);
        notification.setEnableHTML(notificationResponseDto.getEnableHTML());
        notification.setOrg(notificationResponseDto.getIsOrg());
        notification.setScheduled(notificationResponseDto.getScheduled());
        notification.setCustomer(notificationResponseDto.getCustomer());
        notification.setExpiryDate(notificationResponseDto.getExpiryDate());
        notification.setContent(notificationResponseDto.getContent());
        notification.setTitle(notificationResponseDto.getTitle());
        notification.setSubject(notificationResponseDto.getSubject());
        notification.setStartDate(notificationResponseDto.getStartDate());

        // Older notifications may have no targeting row; one is created and linked here so the
        // recipient logic below always has a row to read.
        NotificationRead notificationRead = notificationReadRepository.findByNotification(notification);
        if (notificationRead == null) {
            notificationRead = new NotificationRead();
            notificationRead.setNotification(notification);
        }

        // Update the notification's recipient targeting
        notificationRead.setCity(Objects.requireNonNullElse(notificationResponseDto.getCity(), new ArrayList<>()));
        notificationRead.setState(Objects.requireNonNullElse(notificationResponseDto.getState(), new ArrayList<>()));
        notificationRead.setOrgType(notificationResponseDto.getOrgType());
        notificationRead.setRole(notificationResponseDto.getRoleId() != null && !notificationResponseDto.getRoleId().isEmpty() ? platformRoleRepository.findAllById(notificationResponseDto.getRoleId()) : new ArrayList<>());
        notificationRead.setOrganizations(notificationResponseDto.getOrgId() != null && !notificationResponseDto.getOrgId().isEmpty() ? organizationRepository.findAllById(notificationResponseDto.getOrgId()) : new ArrayList<>());
        notificationRead.setStores(notificationResponseDto.getStoreId() != null && !notificationResponseDto.getStoreId().isEmpty() ? organizationStoreRepository.findAllById((Iterable) notificationResponseDto.getStoreId()) : new ArrayList<>());
        notificationRead.setPlatformUsers(notificationResponseDto.getStaffId() != null && !notificationResponseDto.getStaffId().isEmpty() ? userRepo.findAllById(notificationResponseDto.getStaffId()) : new ArrayList<>());
        notificationRead.setUsers(notificationResponseDto.getUserId() != null && !notificationResponseDto.getUserId().isEmpty() ? userRepository.findAllById(notificationResponseDto.getUserId()) : new ArrayList<>());
        notificationReadRepository.save(notificationRead);

        // getIsApproved and getScheduled are used as plain conditions, so a null in the request
        // would throw NullPointerException if they are Boolean.
        if (notificationResponseDto.getIsApproved()) {
            notification.setApprovedBy(platformUser.getPUserKeyId());
            notification.setApprovedDate(LocalDate.now());
            notification.setIsApproved(true);
            if (!notificationResponseDto.getScheduled()) {
                // Status 8 ("Scheduled" in getStatusName) is set first, and the email branch keeps
                // it. Example: isEmail true ends with status 8 and published true; isEmail false
                // reaches the next branch and ends with status 4 ("Published").
                notification.setStatus((short) 8);
                if (notificationResponseDto.getIsEmail()) {
                    if (notificationResponseDto.getCustomer()) {
                        sendUserEmail(notification, notificationRead);
                    } else {
                        sendOrgEmail(notification, notificationRead);
                    }
                } else {
                    notification.setStatus((short) 4);
                    notification.setPublishedDate(LocalDate.now());
                    notification.setIsPublished(true);
                    if (!notificationResponseDto.getCustomer()) {
                        List<PlatformUser> platformUsers = new ArrayList<>();
                        // Exactly one recipient source is used: the first non-empty one in the
                        // order staff, roles, stores, city, state (non-admin) or staff,
                        // organizations, city, state (admin). For example, with both roles and a
                        // city given, only the role query runs and the city is ignored. If all are
                        // empty, no rows are written.
                        if (!notification.getIsAdmin()) {
                            // Recipients within the organization
                            if (!notificationRead.getPlatformUsers().isEmpty()) {
                                platformUsers.addAll(notificationRead.getPlatformUsers());
                            } else if (!notificationRead.getRole().isEmpty()) {
                                // Role names, not ids, are passed, and the search is limited to
                                // the notifying organization.
                                platformUsers.addAll(userRepo.findByOrganizationAndInRole(notification.getOrganization().getOrganizationKeyId(), notificationRead.getRole().stream().map(PlatformRole::getRoleName).collect(Collectors.toList())));
                            } else if (!notificationRead.getStores().isEmpty()) {
                                platformUsers.addAll(userRepo.findByOrganizationStore_StoreKeyIdInAndDeletedFalse(notificationRead.getStores().stream().map(OrganizationStore::getStoreKeyId).collect(Collectors.toList())));
                            } else if (!notificationRead.getCity().isEmpty()) {
                                platformUsers.addAll(userRepo.findByOrganizationAndInCity(notification.getOrganization().getOrganizationKeyId(), notificationRead.getCity()));
                            } else if (!notificationRead.getState().isEmpty()) {
                                platformUsers.addAll(userRepo.findByOrganizationAndInState(notification.getOrganization().getOrganizationKeyId(), notificationRead.getState()));
                            }
                        } else {
                            // Recipients for admin notifications
                            if (!notificationRead.getPlatformUsers().isEmpty()) {
                                platformUsers.addAll(notificationRead.getPlatformUsers());
                            } else if (!notificationRead.getOrganizations().isEmpty()) {
                                platformUsers.addAll(userRepo.findByOrganizationInAndAdmin(notificationRead.getOrganizations().stream().map(Organization::getOrganizationKeyId).collect(Collectors.toList())));
                            } else if (!notificationRead.getCity().isEmpty()) {
                                platformUsers.addAll(userRepo.findByAdminAndInCity(notificationRead.getCity()));
                            } else if (!notificationRead.getState().isEmpty()) {
                                platformUsers.addAll(userRepo.findByAdminAndInState(notificationRead.getState()));
                            }
                        }
                        if (!platformUsers.isEmpty()) {
                            // Each recipient gets its own status row through setNotification; the
                            // parallel stream may write these rows on fork-join pool threads in
                            // any order.
                            platformUsers.parallelStream().forEach(user -> setNotification(notification, user));
                        }
                    }
                }
                // Both branches end with the notification published and dated today; the save
                // after the if blocks stores it.
                notification.setPublishedDate(LocalDate.now());
                notification.setIsPublished(true);
            }
        }
        // Saved whether or not it was approved, so the field changes and the reset published flag
        // persist in all cases.
        notificationRepository.save(notification);
        return "Updated successfully.";
    }

    /**
     * Spring six-field cron: second 0, minute 0, hour 1, every day, so this runs daily at 01:00 in
     * the server's default time zone.
     */
    @Scheduled(cron = "0 0 1 * * ?")
    public void sendScheduled() {
        LocalDate date = LocalDate.now();
        // Only notifications whose startDate equals today's date are picked up; a start date that
        // has already passed is not retried on later days.
        List<Notification> notifications = notificationRepository.findByStartDate(date);
        if (!notifications.isEmpty()) {
            notifications.parallelStream().forEach(notification -> {
                approved(notification);
            });
        }
    }

    /**
     * Delivers a notification that is approved and not scheduled, using the same recipient rules
     * as updateNotifications, then marks it published with status 4. An approved but scheduled
     * notification is saved unchanged, and an unapproved one is not saved at all.
     */
    private void approved(Notification notification) {
        NotificationRead notificationRead = notificationReadRepository.findByNotification(notification);
        if (notification.getIsApproved()) {
            if (!notification.getScheduled()) {
                if (notification.getIsEmail()) {
                    if (notification.getCustomer()) {
                        sendUserEmail(notification, notificationRead);
                    } else {
                        sendOrgEmail(notification, notificationRead);
                    }
                } else {
                    if (!notification.getCustomer()) {
                        List<PlatformUser> platformUsers = new ArrayList<>();
                        if (!notification.getIsAdmin()) {
                            // Recipients within the organization
                            if (!notificationRead.getPlatformUsers().isEmpty()) {
                                platformUsers.addAll(notificationRead.getPlatformUsers());
                            } else if (!notificationRead.getRole().isEmpty()) {
                                platformUsers.addAll(userRepo.findByOrganizationAndInRole(notification.getOrganization().getOrganizationKeyId(), notificationRead.getRole().stream().map(PlatformRole::getRoleName).collect(Collectors.toList())));
                            } else if (!notificationRead.getStores().isEmpty()) {
                                platformUsers.addAll(userRepo.findByOrganizationStore_StoreKeyIdInAndDeletedFalse(notificationRead.getStores().stream().map(OrganizationStore::getStoreKeyId).collect(Collectors.toList())));
                            } else if (!notificationRead.getCity().isEmpty()) {
                                platformUsers.addAll(userRepo.findByOrganizationAndInCity(notification.getOrganization().getOrganizationKeyId(), notificationRead.getCity()));
                            } else if (!notificationRead.getState().isEmpty()) {
                                platformUsers.addAll(userRepo.findByOrganizationAndInState(notification.getOrganization().getOrganizationKeyId(), notificationRead.getState()));
                            }
                        } else {
                            // Recipients for admin notifications
                            if (!notificationRead.getPlatformUsers().isEmpty()) {
                                platformUsers.addAll(notificationRead.getPlatformUsers());
                            } else if (!notificationRead.getOrganizations().isEmpty()) {
                                platformUsers.addAll(userRepo.findByOrganizationInAndAdmin(notificationRead.getOrganizations().stream().map(Organization::getOrganizationKeyId).collect(Collectors.toList())));
                            } else if (!notificationRead.getCity().isEmpty()) {
                                platformUsers.addAll(userRepo.findByAdminAndInCity(notificationRead.getCity()));
                            } else if (!notificationRead.getState().isEmpty()) {
                                platformUsers.addAll(userRepo.findByAdminAndInState(notificationRead.getState()));
                            }
                        }
                        if (!platformUsers.isEmpty()) {
                            platformUsers.parallelStream().forEach(user -> setNotification(notification, user));
                        }
                    }

                }
                // Here status 4 is set for both the email and the in-app branch, while
                // updateNotifications leaves email deliveries at 8.
                notification.setStatus((short) 4);
                notification.setPublishedDate(LocalDate.now());
                notification.setIsPublished(true);
            }
            // Inside the approval check, so only approved notifications are written back.
            notificationRepository.save(notification);
        }

    }

    /**
     * Emails customers found through their shopping carts: by store city when the targeting lists
     * any cities, otherwise by state. A new SMTP session with auth and STARTTLS is built on each
     * call. The notification is not marked published here.
     */
    @Async("taskExecutor")
    public void sendUserEmail(Notification notification, NotificationRead notificationRead) {
        Properties properties = new Properties();
        properties.put("mail.smtp.auth", "true");
        properties.put("mail.smtp.starttls.enable", "true");
        properties.put("mail.smtp.host", mailHost);
        properties.put("mail.smtp.port", mailPort);

        // The Authenticator supplies credentials only when the SMTP server asks for them, using
        // the password injected from the mail settings.
        Session session = Session.getInstance(properties, new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication("notifications@mailer.example", mailPassword); // Hardcoded email, configured password
            }

        });

        try {
            // One message object is reused for all recipients. setRecipient replaces the TO list
            // each time, so each send goes to one address.
            Message message = new MimeMessage(session);
            message.setFrom(new InternetAddress("notifications@mailer.example")); // From email address
            message.setSubject(notification.getSubject());
            if (notification.getEnableHTML()) {
                message.setContent(notification.getContent(), "text/html; charset=utf-8");
            } else {
                message.setText(notification.getContent());
            }
            List<User> users = new ArrayList<>();
            // Checking city first means that when both city and state are given, the state is
            // ignored.
            if (!notificationRead.getCity().isEmpty()) {
                users.addAll(shoppingCartRepository.findUsersWithShoppingCartByStoresCity(notificationRead.getCity()));

            } else {
                users.addAll(shoppingCartRepository.findUsersWithShoppingCartByStoresState(notificationRead.getState()));
            }
            // Users with a null email are skipped. The first MessagingException is caught outside
            // the loop, so it stops the remaining sends and is only printed.
            if (!users.isEmpty()) {
                for (User user : users) {
                    if (user.getEmailId() != null) {
                        message.setRecipient(Message.RecipientType.TO, new InternetAddress(user.getEmailId()));
                        Transport.send(message);
                    }
                }
            }
        } catch (MessagingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Emails staff or admins chosen by the same priority as the in-app path, each address in its
     * own send. After all sends succeed it marks the notification published with today's date and
     * saves it; a MessagingException skips that step.
     */
    @Async("taskExecutor")
    public void sendOrgEmail(Notification notification, NotificationRead notificationRead) {
        Properties properties = new Properties();
        properties.put("mail.smtp.auth", "true");
        properties.put("mail.smtp.starttls.enable", "true");
        properties.put("mail.smtp.host", mailHost);
        properties.put("mail.smtp.port", mailPort);

        Session session = Session.getInstance(properties, new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication("notifications@mailer.example", mailPassword); // Hardcoded email, configured password
            }

        });

        try {
            Message message = new MimeMessage(session);
            message.setFrom(new InternetAddress("notifications@mailer.example")); // From email address
            message.setSubject(notification.getSubject());

            if (notification.getEnableHTML()) {
                message.setContent(notification.getContent(), "text/html; charset=utf-8");
            } else {
                message.setText(notification.getContent());
            }
            List<String> users = new ArrayList<>();

            // The admin flag decides between the organization-scoped rules (staff, roles, stores,
            // city, state) and the admin rules (staff, organizations, city, state); only the first
            // non-empty source supplies addresses.
            if (!notification.getIsAdmin()) {
                // Email logic for organization
                if (!notificationRead.getPlatformUsers().isEmpty()) {
                    users.addAll(notificationRead.getPlatformUsers().stream().map(PlatformUser::getEmail).collect(Collectors.toList()));
                } else if (!notificationRead.getRole().isEmpty()) {
                    users.addAll(userRepo.findByOrganizationAndInRole(notification.getOrganization().getOrganizationKeyId(), notificationRead.getRole().stream().map(PlatformRole::getRoleName).collect(Collectors.toList())).stream().map(PlatformUser::getEmail).collect(Collectors.toList()));
                } else if (!notificationRead.getStores().isEmpty()) {
                    users.addAll(userRepo.findByOrganizationStore_StoreKeyIdInAndDeletedFalse(notificationRead.getStores().stream().map(OrganizationStore::getStoreKeyId).collect(Collectors.toList())).stream().map(PlatformUser::getEmail).collect(Collectors.toList()));
                } else if (!notificationRead.getCity().isEmpty()) {
                    users.addAll(userRepo.findByOrganizationAndInCity(notification.getOrganization().getOrganizationKeyId(), notificationRead.getCity()).stream().map(PlatformUser::getEmail).collect(Collectors.toList()));
                } else if (!notificationRead.getState().isEmpty()) {
                    users.addAll(userRepo.findByOrganizationAndInState(notification.getOrganization().getOrganizationKeyId(), notificationRead.getState()).stream().map(PlatformUser::getEmail).collect(Collectors.toList()));
                }
            } else {
                // Email logic for admin
                if (!notificationRead.getPlatformUsers().isEmpty()) {
                    users.addAll(notificationRead.getPlatformUsers().stream().map(PlatformUser::getEmail).collect(Collectors.toList()));
                } else if (!notificationRead.getOrganizations().isEmpty()) {
                    users.addAll(userRepo.findByOrganizationInAndAdmin(notificationRead.getOrganizations().stream().map(Organization::getOrganizationKeyId).collect(Collectors.toList())).stream().map(PlatformUser::getEmail).collect(Collectors.toList()));
                } else if (!notificationRead.getCity().isEmpty()) {
                    users.addAll(userRepo.findByAdminAndInCity(notificationRead.getCity()).stream().map(PlatformUser::getEmail).collect(Collectors.toList()));
                } else if (!notificationRead.getState().isEmpty()) {
                    users.addAll(userRepo.findByAdminAndInState(notificationRead.getState()).stream().map(PlatformUser::getEmail).collect(Collectors.toList()));
                }
            }
            // Null addresses are skipped and duplicate addresses are sent more than once, since
            // the list is not de-duplicated.
            if (!users.isEmpty()) {
                for (String user : users) {
                    if (user != null) {
                        message.setRecipient(Message.RecipientType.TO, new InternetAddress(user));
                        Transport.send(message);
                    }
                }
            }
            // Reached only when no MessagingException was thrown, so a failed delivery leaves the
            // published flag as it was.
            notification.setIsPublished(true);
            notification.setPublishedDate(LocalDate.now());
            notificationRepository.save(notification);
        } catch (MessagingException e) {
            e.printStackTrace();
        }
    }

    
    /**
     * The id is a status row id, not an employee id. Marking as read sets readOn to today; marking
     * as unread clears the flag but keeps any earlier readOn date.
     */
    @Override
    public void markNotificationAsReadByEmployeesId(Long id, boolean isRead) {
        NotificationReadStatus readStatus = notificationReadStatusRepository.findById(id)
                .orElseThrow(() -> new ResourceNotFoundException("NotificationReadStatus not found with ID: " + id));
        readStatus.setRead(isRead);
        if(isRead){
        	readStatus.setReadOn(LocalDate.now());
        }       
        notificationReadStatusRepository.save(readStatus);
    }

    /**
     * Builds a DTO straight from a Notification. The notification's own id goes into the
     * status-row id field. The creator's first and last names are joined with no space between
     * them.
     */
    private NotificationDTO MapToNotificationDTO(Notification notificationReadStatus) {
        NotificationDTO dto = new NotificationDTO();
        dto.setContent(notificationReadStatus.getContent());
        dto.setCategory(notificationReadStatus.getCategory());
        dto.setNotificationReadStatusKeyId(notificationReadStatus.getNotificationKeyId());
        dto.setExpiryDate(notificationReadStatus.getExpiryDate());
        dto.setTitle(notificationReadStatus.getTitle());
        dto.setCreatedBy(notificationReadStatus.getCreatedBy().getFirstName() + notificationReadStatus.getCreatedBy().getLastName());
        dto.setCreatedById(notificationReadStatus.getCreatedBy().getPUserKeyId());
        dto.setCreatedOn(notificationReadStatus.getCreatedOn());
        return dto;
    }

    /**
     * Builds the DTOs used by the employee listing. Content, dates, title and creator come from
     * the linked notification; the id and read flag come from the status row. A null createdBy
     * would throw NullPointerException.
     */
    private NotificationDTO notificationReadStatusMapToNotificationDTO(NotificationReadStatus notificationReadStatus) {
        NotificationDTO dto = new NotificationDTO();
        dto.setCategory(notificationReadStatus.getNotification().getCategory());
        dto.setRead(notificationReadStatus.isRead());
        dto.setContent(notificationReadStatus.getNotification().getContent());
        dto.setCreatedOn(notificationReadStatus.getNotification().getCreatedOn());
        dto.setExpiryDate(notificationReadStatus.getNotification().getExpiryDate());
        dto.setNotificationReadStatusKeyId(notificationReadStatus.getNotificationReadStatusKeyId());
        dto.setTitle(notificationReadStatus.getNotification().getTitle());
        dto.setCreatedBy(notificationReadStatus.getNotification().getCreatedBy().getFirstName() + notificationReadStatus.getNotification().getCreatedBy().getLastName());
        dto.setCreatedById(notificationReadStatus.getNotification().getCreatedBy().getPUserKeyId());
        return dto;
    }

    /**
     * Removes rows outright instead of setting status -1. Status rows and the targeting row
     * reference the notification, so they are deleted before it; the targeting row may be absent,
     * which the Optional handles.
     */
    @Override
    public void softDeleteNotification(Long id) {
        Notification notification = notificationRepository.findById(id)
                .orElseThrow(() -> new ResourceNotFoundException("Notification not found with ID: " + id));
        notificationReadStatusRepository.deleteAll(notificationReadStatusRepository.findByNotification(notification));
        Optional.ofNullable(notificationReadRepository.findByNotification(notification)).ifPresent(notificationReadRepository::delete);
        notificationRepository.delete(notification);
    }

    /**
     * Deletes a single status row by its own id, which removes the notification from that one
     * recipient's list without touching the notification.
     */
    @Override
    public void deleteNotificationAsRead(Long id) {
        NotificationReadStatus readStatus = notificationReadStatusRepository.findById(id)
                .orElseThrow(() -> new ResourceNotFoundException("NotificationReadStatus not found with ID: " + id));
        notificationReadStatusRepository.delete(readStatus);
    }

    /**
     * The id is a PlatformUser id. Every unread row linked to that user is set read with today's
     * date and saved one by one; rows already read keep their original readOn.
     */
    @Override
    public void markNotificationAsRead(Long id) {
        PlatformUser existingUser = userRepo.findById(id)
                .orElseThrow(() -> new ResourceNotFoundException("User Id not found:" + id));
        if (existingUser.isDeleted()) {
            throw new ResourceNotFoundException("This User was deleted: " + existingUser.getEmail());
        }
        // findByUser matches only the user's own rows, not the organization-wide matches used by
        // the listing queries.
        List<NotificationReadStatus> readStatus = notificationReadStatusRepository.findByUser(existingUser)
                .stream().filter(f -> !f.isRead()).collect(Collectors.toList());
        for (NotificationReadStatus notificationReadStatus : readStatus) {
            notificationReadStatus.setRead(true);
            notificationReadStatus.setReadOn(LocalDate.now());
            notificationReadStatusRepository.save(notificationReadStatus);
        }
    }

    /**
     * Creates a notification for the caller's organization from the request. When it is not a
     * draft, it immediately writes an unread status row for every User in the table. A principal
     * of another type raises AccessDeniedException.
     */
    @Override
    public void sendNotificationFromOrganization(NotificationRequestDto notificationRequestDto, boolean isDraft) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        Object principal = authentication.getPrincipal();

        if (principal instanceof UserInfoUserDetails userDetails) {
            // Fetching the organization from the logged-in user's details
            Organization organization = userDetails.getUser().getOrganization();

            // Create a new Notification
            Notification notification = new Notification();
            notification.setTitle(notificationRequestDto.getTitle());
            notification.setContent(notificationRequestDto.getContent());
            notification.setCategory(notificationRequestDto.getCategory());
            notification.setExpiryDate(notificationRequestDto.getExpiryDate());
            notification.setCreatedOn(LocalDateTime.now());
            notification.setOrganization(organization);
            // The scheduled flag doubles as the draft marker; sendDraftNotification,
            // updateDraftNotification and deleteDraftNotification all check it.
            notification.setScheduled(isDraft); // Mark as draft if applicable
            notification.setStatus((short) 1);

            // The saved instance replaces the local one so the status rows reference the persisted
            // entity with its generated id.
            notification = notificationRepository.save(notification);

            // Drafts get no status rows yet; sendDraftNotification creates them when the draft is
            // released.
            if (!isDraft) {
                // If it's not a draft, send it immediately
                List<User> users = userRepository.findAll();
                for (User user : users) {
                    NotificationReadStatus notificationReadStatus = new NotificationReadStatus();
                    notificationReadStatus.setMobileUser(user);
                    notificationReadStatus.setNotification(notification);
                    notificationReadStatus.setExpiryDate(notificationRequestDto.getExpiryDate());
                    notificationReadStatus.setRead(false);
                    notificationReadStatusRepository.save(notificationReadStatus);
                }
            }
        } else {
            throw new AccessDeniedException("User details are not available.");
        }
    }

    /**
     * Resolves the PlatformUser behind the current security principal. A principal that is not
     * UserInfoUserDetails throws RuntimeException, which every caller passes on.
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
     * Pages the caller organization's notifications, leaving out status -1, with an optional
     * search. The page number is 1-based and is turned into 0-based for PageRequest, so page 1
     * with size 10 reads rows 0 to 9; page 0 becomes -1 and PageRequest rejects it. Any sortOrder
     * other than "asc" sorts descending.
     */
    @Override
    public ApiResponsePage<List<NotificationResponseDto>> getNotificationsSentByOrganization(
            int page, int size, String sortField, String sortOrder, String search) {

        PlatformUser authenticatedUser = getAuthenticatedUser();

        // Create a Sort object based on the sortField and sortOrder
        Sort sort = sortOrder.equalsIgnoreCase("asc")
                ? Sort.by(sortField).ascending()
                : Sort.by(sortField).descending();

        // Create a PageRequest with sorting
        Pageable pageable = PageRequest.of(page - 1, size, sort);

        // Fetch notifications sent by the authenticated user's organization with pagination, sorting, and search
        Specification<Notification> spec = (root, query, criteriaBuilder) -> {
            // All predicates are ANDed: same organization as the caller, status not -1, and, when
            // a search term is present, at least one of the search matches.
            List<Predicate> predicates = new ArrayList<>();

            // Filter by organization
            predicates.add(criteriaBuilder.
                    equal(root.get("organization"), authenticatedUser.getOrganization()));

            // Filter by not deleted (status != -1)
            predicates.add(criteriaBuilder.notEqual(root.
                    get("status"), (short) -1));

            // Add search criteria if search term is provided
            if (search != null && !search.isEmpty()) {
                List<Predicate> searchPredicates = new ArrayList<>();
                // Case-insensitive substring match on the title. The % and _ characters in the
                // search term are not escaped, so they act as LIKE wildcards.
                searchPredicates.add(criteriaBuilder.like(criteriaBuilder.
                        lower(root.get("title")), "%" + search.toLowerCase() + "%"));

                // Try parsing the search term as a date
                try {
                    // A yyyy-MM-dd term adds a createdOn range from that day's midnight,
                    // inclusive, to the next midnight, exclusive, in the system time zone. parse
                    // reads a leading date and ignores any trailing text, so a term that starts
                    // with such a date still gets the date match.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    Date searchDate = sdf.parse(search);
                    LocalDateTime dayStart = LocalDateTime.ofInstant(searchDate.toInstant(), ZoneId.systemDefault());
                    searchPredicates.add(criteriaBuilder.and(
                            criteriaBuilder.greaterThanOrEqualTo(root.<LocalDateTime>get("createdOn"), dayStart),
                            criteriaBuilder.lessThan(root.<LocalDateTime>get("createdOn"), dayStart.plusDays(1))));
                } catch (ParseException e) {
                    // If parsing fails, it's not a valid date format, so we can ignore this search criterion
                }

                searchPredicates.add(criteriaBuilder.like(criteriaBuilder.
                        lower(root.get("category")), "%" + search.toLowerCase() + "%"));
                // Title, date and category matches are ORed, so one term can hit any of them.
                predicates.add(criteriaBuilder.or(searchPredicates.toArray(new Predicate[0])));
            }

            return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
        };

        // The specification and paging run as one query, and Spring Data also counts the matching
        // rows for the totals used below.
        Page<Notification> resultPage = notificationRepository.findAll(spec, pageable);

        List<NotificationResponseDto> notificationDtos = resultPage.getContent().stream()
                .map(notification -> {
                    NotificationResponseDto dto = new NotificationResponseDto();
                    dto.setNotificationKeyId(notification.getNotificationKeyId());
                    dto.setTitle(notification.getTitle());
                    dto.setContent(notification.getContent());
                    dto.setCategory(notification.getCategory());
                    dto.setSubject(notification.getSubject());
                    dto.setExpiryDate(notification.getExpiryDate());
                    dto.setStartDate(notification.getStartDate());
                    dto.setApprovedDate(notification.getApprovedDate());
                    dto.setPublishedDate(notification.getPublishedDate());
                    dto.setCreatedOn(notification.getCreatedOn());
                    dto.setScheduled(notification.getScheduled());
                    dto.setIsApproved(notification.getIsApproved());
                    dto.setIsPublished(notification.getIsPublished());
                    dto.setIsEmail(notification.getIsEmail());
                    // The DTO's isOrg field receives the notification's admin flag.
                    dto.setIsOrg(notification.getIsAdmin());
                    dto.setCustomer(notification.getCustomer());
                    dto.setEnableHTML(notification.getEnableHTML());
                    // Targeting is looked up separately for each notification, so a page of 10
                    // notifications issues 10 extra queries. Without a targeting row, the DTO's
                    // targeting fields stay unset.
                    NotificationRead notificationRead = notificationReadRepository.findByNotification(notification);
                    if (notificationRead != null) {
                        dto.setCity(notificationRead.getCity());
                        dto.setState(notificationRead.getState());
                        dto.setOrgType(notificationRead.getOrgType());
                        dto.setUserId(notificationRead.getUsers().stream().map(User::getUserKeyId).collect(Collectors.toList()));
                        dto.setStaffId(notificationRead.getPlatformUsers().stream().map(PlatformUser::getPUserKeyId).collect(Collectors.toList()));
                        dto.setOrgId(notificationRead.getOrganizations().stream().map(Organization::getOrganizationKeyId).collect(Collectors.toList()));
                        dto.setStoreId(notificationRead.getStores().stream().map(OrganizationStore::getStoreKeyId).collect(Collectors.toList()));
                        dto.setRoleId(notificationRead.getRole().stream().map(PlatformRole::getPRoleKeyId).collect(Collectors.toList()));
                    }
                    // A published notification reads "Published" whatever its status code.
                    // Otherwise getStatusName maps the code; a code outside its table throws and
                    // fails the whole page request.
                    dto.setStatus((notification.getIsPublished() != null && notification.getIsPublished()) ? "Published" : getStatusName(notification.getStatus()));
                    return dto;
                })
                .collect(Collectors.toList());

        ApiResponsePage<List<NotificationResponseDto>> response = new ApiResponsePage<>();
        response.setData(notificationDtos);
        response.setTotalElements(resultPage.getTotalElements());
        response.setTotalPages(resultPage.getTotalPages());
        // Converted back to the 1-based numbering that callers passed in.
        response.setPageNumber(resultPage.getNumber() + 1);
        response.setPageSize(resultPage.getSize());

        return response;
    }

    /**
     * Releases a draft owned by the caller's organization: it clears the draft flag, saves, and
     * writes an unread status row for every User. A missing id throws EntityNotFoundException, and
     * a notification that is not a draft throws IllegalStateException.
     */
    @Override
    public void sendDraftNotification(Long id) {
        Optional<Notification> optionalNotification = notificationRepository.findById(id);
        if (optionalNotification.isPresent()) {
            Notification notification = optionalNotification.get();
            // Organization ids are compared with Objects.equals, so boxed Long ids compare by
            // value, not by reference.
            if (!Objects.equals(notification.getOrganization().getOrganizationKeyId(), getAuthenticatedUser().getOrganization().getOrganizationKeyId())) {
                throw new AccessDeniedException("You do not have permission to send this notification.");
            }
            // The flag is cleared and saved before the rows are written, so a second call for the
            // same id hits the not-a-draft branch and does not duplicate the rows.
            if (notification.getScheduled()) { // Check if it's a draft
                notification.setScheduled(false); // Mark as not a draft
                notificationRepository.save(notification);
                // Code to send the notification to all users
                List<User> users = userRepository.findAll();

                // Goes through every User returned by findAll, saving one row per user.
                for (User user : users) {
                    NotificationReadStatus notificationReadStatus = new NotificationReadStatus();
                    notificationReadStatus.setMobileUser(user);
                    notificationReadStatus.setNotification(notification);
                    notificationReadStatus.setExpiryDate(notification.getExpiryDate());
                    notificationReadStatus.setRead(false);
                    notificationReadStatusRepository.save(notificationReadStatus);
                }

                return;
            } else {
                throw new IllegalStateException("Notification is not a draft.");
            }
        } else {
            throw new EntityNotFoundException("Notification not found.");
        }
    }

    /**
     * Lets the owning organization edit title, content, category and expiry of a draft only. Other
     * organizations get AccessDeniedException, and an already released notification gets
     * IllegalStateException.
     */
    @Override
    public Notification updateDraftNotification(Long id, NotificationRequestDto notificationRequestDto) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        Object principal = authentication.getPrincipal();

        if (principal instanceof UserInfoUserDetails userDetails) {
            // Fetching the organization from the logged-in user's details
            Organization organization = userDetails.getUser().getOrganization();

            Notification existingNotification = notificationRepository.findById(id)
                    .orElseThrow(() -> new EntityNotFoundException("Notification not found with ID: " + id));

            // Ownership is checked before the draft state, so a foreign notification is reported
            // as a permission problem even when it is not a draft.
            if (!Objects.equals(existingNotification.getOrganization().getOrganizationKeyId(), organization.getOrganizationKeyId())) {
                throw new AccessDeniedException("You do not have permission to edit this notification.");
            }

            if (!existingNotification.getScheduled()) { // `getScheduled()` marks the notification as a draft
                throw new IllegalStateException("Cannot update a notification that has already been sent.");
            }

            // Update fields with data from the request object
            existingNotification.setTitle(notificationRequestDto.getTitle());
            existingNotification.setContent(notificationRequestDto.getContent());
            existingNotification.setCategory(notificationRequestDto.getCategory());
            existingNotification.setExpiryDate(notificationRequestDto.getExpiryDate());

            // Save the updated notification
            return notificationRepository.save(existingNotification);
        } else {
            throw new AccessDeniedException("User details are not available.");
        }
    }

    /**
     * Deletes a draft owned by the caller's organization after the same ownership and draft checks
     * as updateDraftNotification.
     */
    @Override
    public void deleteDraftNotification(Long id) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        Object principal = authentication.getPrincipal();

        if (principal instanceof UserInfoUserDetails userDetails) {
            // Fetching the organization from the logged-in user's details
            Organization organization = userDetails.getUser().getOrganization();
            Notification existingNotification = notificationRepository.findById(id)
                    .orElseThrow(() -> new EntityNotFoundException("Notification not found with ID: " + id));

            if (!Objects.equals(existingNotification.getOrganization().getOrganizationKeyId(), organization.getOrganizationKeyId())) {
                throw new AccessDeniedException("You do not have permission to edit this notification.");
            }

            if (!existingNotification.getScheduled()) { // `getScheduled()` marks the notification as a draft
                throw new IllegalStateException("Cannot delete a notification that has already been sent.");
            }

            // Drafts created through sendNotificationFromOrganization have no status rows, because
            // rows are only written when the notification is not a draft, so the notification is
            // deleted alone.
            notificationRepository.delete(existingNotification);
        } else {
            throw new AccessDeniedException("User details are not available.");
        }
    }

    /**
     * Writes one unread in-app row for a staff recipient, with customer false and org true and the
     * notification's expiry copied in. Unlike the rows in createNotification, it sets no
     * organization or store.
     */
    private void setNotification(Notification saveNotification, PlatformUser user) {
        NotificationReadStatus notificationReadStatus = new NotificationReadStatus();
        notificationReadStatus.setUser(user);
        notificationReadStatus.setNotification(saveNotification);
        notificationReadStatus.setExpiryDate(saveNotification.getExpiryDate());
        notificationReadStatus.setRead(false);
        notificationReadStatus.setCustomer(false);
        notificationReadStatus.setOrg(true);
        notificationReadStatusRepository.save(notificationReadStatus);
    }

    /**
     * Turns a status name into its code case-insensitively, for example "ACTIVE" to 1 or
     * "schedule" to 8. A null or unknown name throws EmailAlreadyExistsException.
     */
    private short getStatus(String status) {
        if (status == null) {
            throw new EmailAlreadyExistsException("Status cannot be null");
        }
        switch (status.toLowerCase()) {
            case "active":
                return 1;
            case "publish":
                return 4;
            case "reject":
                return 20;
            case "expire":
                return 21;
            case "schedule":
                return 8;
            case "delete":
                return -1;
            default:
                throw new EmailAlreadyExistsException("Invalid status: " + status);
        }
    }

    /**
     * Reverses getStatus for the six known codes, for example 20 to "Rejected". Any other code,
     * including 0, throws EmailAlreadyExistsException.
     */
    private String getStatusName(short status) {
        switch (status) {
            case -1:
                return "Deleted";
            case 1:
                return "Active";
            case 4:
                return "Published";
            case 8:
                return "Scheduled";
            case 20:
                return "Rejected";
            case 21:
                return "Expired";
            default:
                throw new EmailAlreadyExistsException("Invalid status code: " + status);
        }
    }
}
