/*
 * Manages organization accounts end to end: interest sign-ups and e-mail verification, review by
 * platform-type users (accept, reject, block), direct creation of merchant accounts by platform
 * users or by manufacturer organizations, profile and document updates, soft deletion,
 * subscription setup, upgrades and refund quotes, listings, counts, and Excel import and export.
 * Callers are identified from the Spring Security principal, and access rules compare its user
 * type text, its first role or its organization's type number. Creating an account chains several
 * saves: the Organization, its numbering row, default roles with per-feature access rows, a
 * subscription with a payment record, two store types, an administrator user with a BCrypt
 * password, a credentials e-mail and in-app notifications. Status is a short code whose labels are
 * given by mapToListDTO.
 */
package com.dorvenex.api.service.impl;
import com.dorvenex.api.config.UserInfoUserDetails;
import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.CreateMerchantDTO;
import com.dorvenex.api.dto.OrganizationDTO;
import com.dorvenex.api.dto.OrganizationDropDown;
import com.dorvenex.api.dto.OrganizationList;
import com.dorvenex.api.dto.OrganizationListDTO;
import com.dorvenex.api.dto.OrganizationStatsPercentageDTO;
import com.dorvenex.api.dto.OrganizationUpdateDTO;
import com.dorvenex.api.dto.StatusDropdownDto;
import com.dorvenex.api.dto.SubscriptionDropdownDto;
import com.dorvenex.api.dto.UpgradeSubscriptionDetailsDTO;
import com.dorvenex.api.dto.UpgradeSubscriptionResponseDTO;
import com.dorvenex.api.dto.UploadDocumentDTO;
import com.dorvenex.api.entity.MenuPermission;
import com.dorvenex.api.entity.Notification;
import com.dorvenex.api.entity.NotificationReadStatus;
import com.dorvenex.api.entity.OrderNumber;
import com.dorvenex.api.entity.OrganisationEmailVerification;
import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.OrganizationStore;
import com.dorvenex.api.entity.OrganizationSubscription;
import com.dorvenex.api.entity.PlatformRole;
import com.dorvenex.api.entity.PlatformRoleAccessLevel;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.entity.PlatformUserPermission;
import com.dorvenex.api.entity.ShoppingCart;
import com.dorvenex.api.entity.StoreType;
import com.dorvenex.api.entity.SubMenuPermission;
import com.dorvenex.api.entity.Subscription;
import com.dorvenex.api.entity.SubscriptionPayment;
import com.dorvenex.api.entity.UploadedFile;
import com.dorvenex.api.entity.User;
import com.dorvenex.api.entity.UserType;
import com.dorvenex.api.exception.EmailAlreadyExistsException;
import com.dorvenex.api.exception.ResourceNotFoundException;
import com.dorvenex.api.exception.UnauthorizedException;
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
import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Subquery;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import lombok.RequiredArgsConstructor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.scheduling.annotation.Async;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.util.HtmlUtils;

/**
 * Spring service bean whose only own state is the injected SMTP host and port; every repository
 * field is final and supplied through the explicit constructor at the end of the class, so none
 * can be replaced after construction.
 */
@Service
public class OrganizationServiceImpl implements OrganizationService {
    /** The SMTP server of the settings, as JavaMailSender's. */
    @Value("${spring.mail.host}")
    private String mailHost;
    /**
     * SMTP port from spring.mail.port. With mailHost it is put into the JavaMail Properties that
     * both sendEmail overloads build on every send.
     */
    @Value("${spring.mail.port}")
    private String mailPort;

    /**
     * Source of every Organization read and write in this class, including the custom finders, the
     * counters behind the status cards and the Specification queries of the paged listings.
     */
    private final OrganizationRepository orgRepo;
	private final PlatformUserRepository platformUserRepository;
   	private final UserTypeRepository userTypeRepository;
	private final NotificationReadStatusRepository notificationReadStatusRepository;
	private final NotificationRepository notificationRepository;
    
	private final SubscriptionRepository subscriptionRepository;
    @Override
   	public List<String> getDropdown() {
   		return userTypeRepository.findAll().stream().filter(f->f.getTypeNo()!=0).map(UserType::getTypeName).toList();
   	}
    /**
     * Case-insensitive lookup from a type name to its UserType. Every caller runs it before the
     * organization is saved, so an unknown name stops the request with ResourceNotFoundException
     * and no organization row is written.
     */
    private UserType getUserTypeByTypeName(String typeName) {
		return userTypeRepository.findByTypeNameIgnoreCase(typeName).orElseThrow(()-> new ResourceNotFoundException("UserType with name '" + typeName + "' not found"));
	}
    /**
     * Reverse lookup used by every mapper and by the admin-user builders. An organization whose
     * stored type number has no UserType row makes that mapping throw ResourceNotFoundException,
     * which also aborts an Excel export or a listing page that contains it.
     */
    private UserType getUserTypeByTypeNo(short typeNo) {
		return userTypeRepository.findByTypeNo(typeNo).orElseThrow(()-> new ResourceNotFoundException("UserType with type number '" + typeNo + "' not found"));
	}
	/**
	 * User rows, a different entity from PlatformUser, paged by getUsers through Specifications.
	 */
	private final UserRepository userRepository;
	private final PlatformRoleRepository platformRoleRepository;
	/**
	 * Subscription instances owned by organizations. The creation paths save one twice: first to
	 * obtain a key for its payment record, then again to store that payment's key on it.
	 */
	private final OrganizationSubscriptionRepository organizationSubscriptionRepository;
	private final SubscriptionPaymentRepository subscriptionPaymentRepository;
	private final OrganizationStoreRepository organizationStoreRepository;
	private final ShoppingCartRepository shoppingCartRepository;
	/**
	 * Writes CREATE, update and DELETE audit entries; the client IP passed to it is resolved by
	 * the same service.
	 */
	private final AuditService auditService;
	/**
	 * OrderNumber rows: the shared counter row read by generateUniqueId and one numbering row per
	 * organization written by uniqueName.
	 */
	private final OrderNumberRepository orderNumberRepository;

	/**
	 * Features available to each organization type; every default role gets one access row per
	 * feature of its type.
	 */
	private final PlatformRoleFeaturesRepository platformRoleFeaturesRepository;

	/**
	 * Access rows linking a role to a feature with its read, write, delete, action and selected
	 * flags.
	 */
	private final PlatformRoleAccessLevelRepository platformRoleAccessLevelRepository;
	/**
	 * Store types per organization; the creation paths add two named types and skip names the
	 * organization already has.
	 */
	private final StoreTypeRepository storeTypeRepository;
	private static final Logger logger = LoggerFactory.getLogger(OrganizationStoreCouponServiceImpl.class);

	/**
	 * UploadedFile records: document links per organization, read back by the mappers and the
	 * document endpoints.
	 */
	private final UploadedFileRepository docRepo;
	
	/**
	 * Verification rows looked up by e-mail address; the sending methods update the row found for
	 * an address instead of adding another, so the newest token replaces the old one.
	 */
	private final OrganisationEmailVerificationRepository verificationRepository;
    /**
     * Builds a new BCryptPasswordEncoder on each call. Every generated password in this class is
     * hashed through it before storage, so stored hashes are BCrypt whichever creation path made
     * the user.
     */
    @Autowired
	public PasswordEncoder passwordEncoder() {
		return new BCryptPasswordEncoder();
	}

    
    /**
     * Public interest registration. The organization is saved with status 24 (labelled Interested)
     * and no subscription, platform staff get an e-mail and an in-app notification, and no user
     * account is made; that happens when a platform user accepts it through
     * updateOrganizationInterestedStatus.
     */
    @Override
    public OrganizationDTO createOrganization(OrganizationDTO org) {
        // Duplicate checks run in a fixed order before any write: organization e-mail, then any
        // PlatformUser holding that e-mail, then organization name. The user check does not filter
        // deleted users, so an e-mail held only by a deleted user is still refused.
        List<Organization> org_duplicate = orgRepo.findByPrimaryEmailId(org.getPrimaryEmailId());
        if (!org_duplicate.isEmpty()) {
			throw new RuntimeException("Organization already exists with this email");
		}
        
        List<PlatformUser> platformUsers = platformUserRepository.findByEmail(org.getPrimaryEmailId());
        if (!platformUsers.isEmpty()) {
			throw new RuntimeException("Organization already exists with this emnail");
		}
		List<Organization> org_duplicate_name = orgRepo.findByOrganizationName(org.getOrganizationName());
		if (!org_duplicate_name.isEmpty()) {
			throw new RuntimeException("Organization exists with name: " + org.getOrganizationName());
		}
		
		// The type is required because mapToEntity resolves it to a type number; a null or empty
		// type is refused here with EmailAlreadyExistsException.
		if((org.getOrganizationType()==null || org.getOrganizationType().isEmpty())) {
			throw new EmailAlreadyExistsException("Organization type is required and cannot be empty. Please select that.");
		}
		
        // mapToEntity copies the DTO, but its status, subscription and audit fields are
        // overwritten below, so the caller cannot choose them.
        Organization org_new = mapToEntity(org);
        org_new.setOrganizationSubscription(null);
        // A missing display name falls back to the organization name; an empty string is kept as
        // sent.
        if (org_new.getDisplayName() == null) {
            org_new.setDisplayName(org_new.getOrganizationName());
        }
        org_new.setEmailVerified(false);
        org_new.setDeleted(false);
        org_new.setCreatedOn(new Date());
        org_new.setInfinitePlan(false);
        org_new.setAutoSubscription(false);
        org_new.setDesignation(org.getDesignation());
        org_new.setFirstName(org.getFirstName());
       
		
        // Contact may be null or empty; otherwise it must be all ASCII digits. For example
        // 9876543210 passes, while +91 98765 is rejected with IllegalArgumentException before
        // anything is saved.
        String contact = org.getContact();
	    if (contact != null && !contact.isEmpty() && !contact.equals("")) {
	        if (!contact.matches("\\d+")) {
	            throw new IllegalArgumentException("Contact must contain only numbers.");
	        }
	    }
	    org_new.setContact(contact);
	    org_new.setCreatedBy(null);
	    
        // Status 24 is the code mapToListDTO labels Interested, the state getInterested lists and
        // updateOrganizationInterestedStatus moves to accepted (1) or rejected (21).
        short i = 24;
        org_new.setStatus(i);
        org_new.setManufactureAction(false);
        // Takes the next value of the shared counter row; see generateUniqueId for the format.
        org_new.setOrgUniqueId(generateUniqueId("CHAORG"));
        // uniqueName needs the key the database assigns, so it can only run after this first save
        // returns.
        org_new = orgRepo.save(org_new);
        uniqueName(org_new);
        String ipAddress = auditService.getClientIp();
		// createdBy was set to null above, so the audit actor for a sign-up is recorded as System.
		auditService.log("CREATE", "Organization", org_new.getOrganizationKeyId().longValue(),
				(org_new.getCreatedBy() != null) ? org_new.getCreatedBy().toString() : "System",
				"Created a new organization with name: " + org_new.getOrganizationName(),
				ipAddress);
		if (org_new != null) {
			org_new = orgRepo.save(org_new);
			// This alert goes to a fixed team mailbox, not to the registering organization.
			String subject = "New Organization Registration For Interest";
			// the organization name is user input, so it is escaped before going into the HTML body
			String safeOrgName = HtmlUtils.htmlEscape(org_new.getOrganizationName());
			String htmlContent = "<html>" + "<body style='font-family: Arial, sans-serif; background-color: #f9f9f9; padding: 20px;'>"
					+ "<div style='max-width: 600px; margin: 0 auto; background-color: #ffffff; padding: 20px; border-radius: 8px; box-shadow: 0 4px 6px rgba(0, 0, 0, 0.1);'>"
					+ "<h2 style='text-align: center; color: #333333;'>New Organization Registration: " + safeOrgName + "</h2>"
					+ "<p style='font-size: 16px; color: #555555;'>Dear Team,</p>"
					+ "<p style='font-size: 16px; color: #555555;'>We are excited to inform you that a new organization, <strong>"
					+ safeOrgName + "</strong>, has shown interest in joining Dorvenex. "
					+ "Please review their registration details and take the necessary action, such as accepting or rejecting their application.</p>"
					+ "<p style='font-size: 16px; color: #555555;'>Next Steps:</p>"
					+ "<ol style='font-size: 16px; color: #555555;'>" + "<li>Review: Assess the organization's details.</li>"
					+ "<li>Decide: Choose to either accept or reject their registration.</li>" + "<li>Follow-up: Ensure that the appropriate steps are taken following your decision.</li>" + "</ol>"
					+ "<p style='font-size: 16px; color: #555555;'>We appreciate your prompt attention to this matter.</p>"
					+ "<hr style='margin: 20px 0; border: none; border-top: 1px solid #dddddd;' />"
					+ "<p style='font-size: 14px; color: #999999; text-align: center;'>For any questions or assistance, please contact our support team at <a href='mailto:support@company.example' style='color: #e74c3c;'>support@company.example</a>.</p>"
					+ "<p style='font-size: 14px; color: #999999; text-align: center;'>This is an automated message, please do not reply.</p>" + "<br />"
					+ "<p style='font-size: 16px; color: #555555; text-align: center;'>Sincerely,</p>" + "<p style='font-size: 16px; color: #555555; text-align: center;'>The Dorvenex Team</p>"
					+ "</div>" + "</body>" + "</html>";

			// Sent through the three-argument sendEmail, which catches MessagingException itself,
			// so an SMTP error is printed rather than failing the registration.
			sendEmail(subject, htmlContent, "team.inbox@company.example");

			if (org_new != null) {
				Notification notification = new Notification();
				// Recipients are the non-deleted users holding the admin role named in this query.
				// The first one becomes the notification's creator, and each one, including that
				// first, gets an unread NotificationReadStatus.
				List<PlatformUser> dorvenexAdmin = platformUserRepository.findByRoleName("Dorvenex Admin")
						.stream()
						.filter(f->!f.isDeleted())
						.collect(Collectors.toList());
				// With no such user no notification is saved at all, because the creator is taken
				// from the list's first element.
				if (!dorvenexAdmin.isEmpty()) {
					notification.setCreatedOn(LocalDateTime.now());
					// Expiry is 10 days from today and is copied onto every read-status row, so
					// the rows carry the same cutoff as the notification.
					notification.setExpiryDate(LocalDate.now().plusDays(10));
					notification.setCreatedBy(dorvenexAdmin.get(0));
					notification.setCategory("Organization");
					notification.setTitle("New Interest Registered.");
					notification.setContent("A new organization, " + org_new.getOrganizationName() + ", has signed up and expressed interest");
					notification.setEnableHTML(false);
					notification.setScheduled(false);
					notification.setIsApproved(true);
					notification.setStatus((short) 1);
					notification.setIsEmail(false);
					notification.setApprovedDate(LocalDate.now());
					Notification save = notificationRepository.save(notification);

					for (PlatformUser user : dorvenexAdmin) {
						NotificationReadStatus notificationReadStatus = new NotificationReadStatus();
						notificationReadStatus.setUser(user);
						notificationReadStatus.setNotification(save);
						notificationReadStatus.setExpiryDate(save.getExpiryDate());
						notificationReadStatus.setRead(false);
						notificationReadStatus.setCustomer(false);
						notificationReadStatusRepository.save(notificationReadStatus);
					}
				}
			}

		}

        // mapToDTO resolves the type number back to a name, so the returned DTO shows the type's
        // spelling from UserType rather than the text the caller sent.
        return mapToDTO(org_new);
    }

	/**
	 * Builds an id from the OrderNumber row keyed by the given id: its stored prefix plus the
	 * counter value, padded to at least two digits, then advances and saves the counter. With
	 * prefix P and counter 7 the result is P07 and the counter becomes 8; at 12 it is P12; at 123
	 * it is P123. A missing row throws IllegalStateException.
	 */
	private String generateUniqueId(String id) {
		OrderNumber orderNumber = orderNumberRepository.findById(id)
				.orElseThrow(() -> new IllegalStateException("Order number not available"));
		String orderNo = orderNumber.getOrderNo();
		if (orderNumber.getNextOrderNumber() < 10) {
			orderNo += "0" + orderNumber.getNextOrderNumber(); // Prepend '0' if less than 10
		} else {
			orderNo += orderNumber.getNextOrderNumber(); // Append the next order number
		}
		orderNumber.setNextOrderNumber(orderNumber.getNextOrderNumber() + 1);
		orderNumberRepository.save(orderNumber);
		return orderNo;
	}

	/**
	 * Creates the organization's own OrderNumber row: CHA plus two uppercase initials plus the
	 * organization key, with its counter starting at 1. One word gives its first two letters;
	 * several words give the first letters of the first two. Green Valley Foods with key 42 gives
	 * CHAGV42, Orchid gives CHAOR42, Q gives CHAQ42. A blank name has no character to read, so
	 * charAt throws StringIndexOutOfBoundsException. Each call inserts a new row.
	 */
	private void uniqueName(Organization organization) {
		String orgName = organization.getOrganizationName();
		OrderNumber orderNumber = new OrderNumber();
		String res = "";
		String[] wordArr = orgName.trim().split("\\s+");
		if (wordArr.length == 1) // if there is only one word in name
		{
			String word = wordArr[0];
			res += word.charAt(0);
			if(word.length()>1)
				res += word.charAt(1);
		} else {
			res += wordArr[0].charAt(0);
			res += wordArr[1].charAt(0);
		}
		res = res.toUpperCase().trim();
		orderNumber.setOrderNo("CHA" + res + organization.getOrganizationKeyId());
		orderNumber.setNextOrderNumber(1);
		orderNumber.setOrganization(organization);
		orderNumberRepository.save(orderNumber);
	}

    /**
     * Copies a registration DTO onto a new, unsaved Organization. It first stamps the incoming
     * DTO's createdOn with the current time, so the entity's createdOn is always the mapping time
     * whatever the caller sent. The type name is resolved to its number through
     * getUserTypeByTypeName.
     */
    public Organization mapToEntity(OrganizationDTO orgdto) {
        Organization org = new Organization();
        Date date= new Date();
        orgdto.setCreatedOn(new Timestamp(date.getTime()));
        org.setFirstName(orgdto.getFirstName());
        org.setContact(orgdto.getContact());
        org.setDesignation(orgdto.getDesignation());
        org.setDisplayName(orgdto.getDisplayName());
        org.setOrganizationName(orgdto.getOrganizationName());
        org.setDisplayName(orgdto.getDisplayName());
        org.setOrganizationType(getUserTypeByTypeName(orgdto.getOrganizationType()).getTypeNo());
        org.setAddress(orgdto.getAddress());
        org.setCity(orgdto.getCity());
        org.setStatus(orgdto.getStatus());
        org.setState(orgdto.getState());
        org.setCountry(orgdto.getCountry());
        org.setPostalCode(orgdto.getPostalCode());
        org.setStatus(orgdto.getStatus());
        org.setCreatedOn(orgdto.getCreatedOn());
        org.setCreatedBy(orgdto.getCreatedBy());
        org.setModifiedOn(orgdto.getModifiedOn());
        org.setModifiedBy(orgdto.getModifiedBy());
        org.setDeletedOn(orgdto.getDeletedOn());
        org.setDeletedBy(orgdto.getDeletedBy());
        org.setPrimaryEmailId(orgdto.getPrimaryEmailId());
        org.setAutoSubscription(orgdto.getAutoSubscription());
        // A null valid-till date leaves the entity's field untouched instead of copying the null.
        if(orgdto.getSubscriptionValidTill() != null) {
            org.setSubscriptionValidTill(orgdto.getSubscriptionValidTill());
        }
        return org;
    }
    /**
     * Converts an entity to the full DTO. A null logo gets the fixed default image, the type
     * number becomes its UserType name, and the active subscription key and plan name are filled
     * only when a subscription is linked. Documents are copied from the entity as loaded;
     * getOrganization fills them from the repository first.
     */
    public OrganizationDTO mapToDTO(Organization org) {
        OrganizationDTO orgdto = new OrganizationDTO();
        if(org.getLogoURL()!=null)
        	orgdto.setLogoURL(org.getLogoURL());
        else
        	orgdto.setLogoURL("https://dev-api.company.example/images/logodefault.jpeg");
        Date date= new Date();
        // This createdOn is replaced by the entity's own value further down, so the DTO ends up
        // with the stored creation time, which may be null.
        orgdto.setCreatedOn(new Timestamp(date.getTime()));
        orgdto.setOrganizationKeyId(org.getOrganizationKeyId());
        orgdto.setAddress(org.getAddress());
        orgdto.setDisplayName(org.getDisplayName());
        orgdto.setOrganizationName(org.getOrganizationName());
        orgdto.setDisplayName(org.getDisplayName());
        orgdto.setOrgUniqueId(org.getOrgUniqueId());
        orgdto.setDesignation(org.getDesignation());
        orgdto.setFirstName(org.getFirstName());
        orgdto.setContact(org.getContact());
        orgdto.setEmailVerified(org.getEmailVerified());
        orgdto.setOrganizationType(getUserTypeByTypeNo(org.getOrganizationType()).getTypeName());
        orgdto.setGstNumber(org.getGstNumber());
        orgdto.setAddress(org.getAddress());
        orgdto.setCity(org.getCity());
        orgdto.setStatus(org.getStatus());
        orgdto.setState(org.getState());
        orgdto.setCountry(org.getCountry());
        orgdto.setPostalCode(org.getPostalCode());
        orgdto.setStatus(org.getStatus());
        orgdto.setCreatedOn(org.getCreatedOn());
        orgdto.setCreatedBy(org.getCreatedBy());
        orgdto.setModifiedOn(org.getModifiedOn());
        orgdto.setModifiedBy(org.getModifiedBy());
        orgdto.setDeletedOn(org.getDeletedOn());
        orgdto.setDeletedBy(org.getDeletedBy());
        orgdto.setPrimaryEmailId(org.getPrimaryEmailId());
        orgdto.setAutoSubscription(org.getAutoSubscription());
        if(org.getOrganizationSubscription()!= null) {
        	orgdto.setActiveSubscriptionKeyId(org.getOrganizationSubscription().getOrganizationSubscriptionKeyId());
        	orgdto.setActiveSubscriptionName(org.getOrganizationSubscription().getSubscription().getName());
        }
        orgdto.setSubscriptionValidTill(org.getSubscriptionValidTill());
        orgdto.setDocuments(org.getDocuments());
        return orgdto;
    }
    /**
     * In-memory listing: loads every organization, drops type 0, maps each row (one document query
     * per row through mapToListDTO), then keeps rows where any of nine fields equals the search
     * text ignoring case. Matching is whole-field: pune matches city Pune but not Pune East.
     * Status is compared as its label, so active matches Active rows. A null or blank search
     * returns everything.
     */
    public List<OrganizationListDTO> getAllOrganization(String search) {
        short s = 0;
        List<OrganizationListDTO> collect = orgRepo.findAll().stream().filter(f -> f.getOrganizationType() != s)
                .map(this::mapToListDTO).toList();
        if (search != null && !search.trim().isEmpty()) {
            search.toLowerCase();

            return collect.stream()
                    .filter(org -> (org.getOrganizationName() != null && org.getOrganizationName().equalsIgnoreCase(search))
                            || (org.getDisplayName() != null && org.getDisplayName().equalsIgnoreCase(search))
                            || (org.getOrganizationType() != null && org.getOrganizationType().equalsIgnoreCase(search))
                            || (org.getCity() != null && org.getCity().equalsIgnoreCase(search))
                            || (org.getStatus() != null && org.getStatus().equalsIgnoreCase(search))
                            || (org.getDesignation() != null && org.getDesignation().equalsIgnoreCase(search))
                            || (org.getFirstName() != null && org.getFirstName().equalsIgnoreCase(search))
                            || (org.getContact() != null && org.getContact().equalsIgnoreCase(search))
                            || (org.getPrimaryEmailId() != null && org.getPrimaryEmailId().equalsIgnoreCase(search)))
                    .collect(Collectors.toList());
        }
        return collect;
    }
    
    @Override
    public ApiResponsePage<List<OrganizationListDTO>> getAllOrganizations(
            String search, Integer pageNo, Integer pageSize, String sortField, String sortOrder,
            Short organizationType, String status, String subscriptionName
    ) {
        // Only users whose user type is "Dorvenex", ignoring case, may list organizations; all
        // others get UnauthorizedException.
        PlatformUser user = getAuthenticatedUser();
        if (!user.getUserType().equalsIgnoreCase("Dorvenex"))
            throw new UnauthorizedException("Access denied: You are not authorized to perform this action. If you believe this is an error, please contact Dorvenex support team.");

        // An unknown status text throws IllegalArgumentException before the query runs; null means
        // no status filter. Type and subscription name go to filterOrganizations unchanged.
        Short statusValue = mapStatusStringToShort(status);

        // Any sortOrder other than asc, in any case, sorts descending. sortField must name an
        // Organization property, or Spring Data rejects it when the query is built.
        Sort sort = sortOrder.equalsIgnoreCase("asc") ? 
                Sort.by(sortField).ascending() : 
                Sort.by(sortField).descending();

        // Pages are 1-based for callers: pageNo 1 becomes PageRequest page 0 and the response adds
        // 1 back. pageNo 0 gives a negative index, which PageRequest.of rejects with
        // IllegalArgumentException.
        Pageable pageable = PageRequest.of(pageNo - 1, pageSize, sort);

        Page<Organization> organizationsPage = orgRepo.filterOrganizations(
                search, organizationType, statusValue, subscriptionName, pageable);

        List<Organization> filteredOrganizations = organizationsPage.getContent().stream()
                .collect(Collectors.toList());

        List<OrganizationListDTO> organizationDTOs = filteredOrganizations.stream()
                .map(this::mapToListDTO)
                .collect(Collectors.toList());

        // Total elements and pages come from the repository's count over all matches, not from
        // this page's length.
        return new ApiResponsePage<>(
                organizationDTOs, organizationsPage.getTotalElements(),
                organizationsPage.getTotalPages(), organizationsPage.getNumber() + 1,
                organizationsPage.getSize()
        );
    }
    
    /**
     * Maps a type name to its number ignoring case: merchant 1, manufacturer 2, and either
     * spelling of the combined type 3. Null stays null; anything else throws
     * IllegalArgumentException.
     */
    private Short mapOrganizationTypeStringToShort(String organizationType) {
        if (organizationType == null) return null;
        switch (organizationType.toLowerCase()) {
            case "merchant": return 1;
            case "manufacturer": return 2;
            case "merchant&manufacturer":
            case "merchant_and_manufacturer": return 3;
            default: throw new IllegalArgumentException("Invalid organization type: " + organizationType);
        }
    }

    /**
     * Inverse of the labels in mapToListDTO, ignoring case: active 1, non-active 0, deleted -1,
     * email verified 10, block 20, rejected 21, interested 24. Registered (28) and UnRegistered
     * (30) have no entry, so filtering by them throws IllegalArgumentException.
     */
    private Short mapStatusStringToShort(String status) {
        if (status == null) return null;
        switch (status.toLowerCase()) {
            case "active": return 1;
            case "deleted": return -1;
            case "non-active": return 0;
            case "email verified": return 10;
            case "block": return 20;
            case "rejected": return 21;
            case "interested": return 24;
            default: throw new IllegalArgumentException("Invalid status: " + status);
        }
    }
    /**
     * Normalizes a plan name to the exact capitalization of the plan names, for example
     * premium-yearly to Premium-Yearly. Null stays null; unknown names throw
     * IllegalArgumentException.
     */
    private String mapSubscriptionNameToFilter(String subscriptionName) {
        if (subscriptionName == null) return null;
        String s;
		switch (subscriptionName.toLowerCase()) {
            case "free": s="Free"; break;
            case "free-yearly": s="Free-Yearly"; break;
            case "enterprise": s="Enterprise"; break;
            case "enterprise-yearly": s="Enterprise-Yearly"; break;
            case "premium": s="Premium"; break;
            case "premium-yearly": s="Premium-Yearly"; break;
            default: throw new IllegalArgumentException("Invalid subscription name: " + subscriptionName);
        }
        return s;
    }
	
	 /**
	  * Builds the row used by the paged organization listings. Besides copying fields it turns the
	  * status code into a label, substitutes a default logo, adds the plan name and start when a
	  * subscription is linked, and loads the organization's documents with a repository query, so
	  * each mapped row costs one extra query.
	  */
	 public OrganizationListDTO mapToListDTO(Organization org) {

		    OrganizationListDTO orgdto = new OrganizationListDTO();

		    Date date = new Date();

		    orgdto.setCreatedOn(new Timestamp(date.getTime()));

		    orgdto.setOrganizationKeyId(org.getOrganizationKeyId());
		    
		    orgdto.setOrgUniqueId(org.getOrgUniqueId());

		    orgdto.setAddress(org.getAddress());
		    
		    orgdto.setDisplayName(org.getDisplayName());

		    orgdto.setContact(org.getContact());

		    orgdto.setOrganizationName(org.getOrganizationName());
		    
		    orgdto.setDisplayName(org.getDisplayName());

		    orgdto.setOrgUniqueId(org.getOrgUniqueId());
		    
		    orgdto.setEmailVerified(org.getEmailVerified());
		    
		    
		    orgdto.setOrganizationType(getUserTypeByTypeNo(org.getOrganizationType()).getTypeName());

		    orgdto.setGstNumber(org.getGstNumber());

		    orgdto.setInfinitePlan(org.getInfinitePlan());

		    orgdto.setAddress(org.getAddress());

		    orgdto.setCity(org.getCity());

		    orgdto.setState(org.getState());

		    orgdto.setCountry(org.getCountry());
		    
		    orgdto.setPostalCode(org.getPostalCode());
		    
		    orgdto.setFirstName(org.getFirstName());
		    
		    // Codes are compared with Short.equals, so the stored status must be non-null. Codes
		    // 1, -1, 0, 10, 20, 21, 24, 28 and 30 get labels; any other code leaves the DTO status
		    // null, which the equality search in getAllOrganization then treats as no match.
		    Short status = org.getStatus();
			Short active = 1;
			Short delete = -1;
			Short inActive = 0;
			Short emailVerified = 10;
			Short Block = 20;
			Short Reject = 21;
			Short interested = 24;
			Short registered = 28;
		    if (status.equals(active)) {
		        orgdto.setStatus("Active");
		    } else if (status.equals(delete)) {
		        orgdto.setStatus("Deleted");
		    } else if (status.equals(inActive)) {
		        orgdto.setStatus("Non-Active");
		    }
			else if (status.equals(emailVerified)) {
				orgdto.setStatus("Email Verified");
			}
			else if(status.equals(Block))
			{
				orgdto.setStatus("Block");
			}
			else if(status.equals(Reject))
			{
				orgdto.setStatus("Rejected");
			}
			else if(status.equals(interested))
			{
				orgdto.setStatus("Interested");
			}
			else if (status.equals(registered)) {
		        orgdto.setStatus("Registered");
		    } 
			else if (status.equals((short) 30)) {
		        orgdto.setStatus("UnRegistered");
		    } 
			

			if(org.getLogoURL()!=null)
			{
				orgdto.setLogoURL(org.getLogoURL());
			}
			else
			{
				orgdto.setLogoURL("https://dev-api.exampleco.example/images/logodefault.jpeg");
			
			}

		    // Replaces the placeholder createdOn set at the start with the stored value.
		    orgdto.setCreatedOn(org.getCreatedOn());

		    orgdto.setCreatedBy(org.getCreatedBy());

		    orgdto.setModifiedOn(org.getModifiedOn());

		    orgdto.setModifiedBy(org.getModifiedBy());
		    
		    orgdto.setDeletedOn(org.getDeletedOn());
		    
		    orgdto.setDeletedBy(org.getDeletedBy());
		    // One repository query per organization; a page of 20 rows adds 20 document queries.
		    List<UploadedFile> uploadedFile = docRepo.findAllByOrganization(org);
		    orgdto.setDocuments(uploadedFile);
		    orgdto.setPrimaryEmailId(org.getPrimaryEmailId());
		    orgdto.setAutoSubscription(org.getAutoSubscription());
		 
		    // Plan name, key and start date come from the linked subscription; valid-till below
		    // comes from the organization itself, which upgrades and manual updates can set
		    // separately.
		    if (org.getOrganizationSubscription() != null) {
		        orgdto.setActiveSubscriptionKeyId(org.getOrganizationSubscription().getOrganizationSubscriptionKeyId());
		        orgdto.setActiveSubscriptionName(org.getOrganizationSubscription().getSubscription().getName());
		        orgdto.setSubscriptionValidFrom(org.getOrganizationSubscription().getStartDate());
		    }
		    
		   orgdto.setSubscriptionValidTill(org.getSubscriptionValidTill());
		    
		    
		    
		    return orgdto;
		    
		}
	 /**
	  * Fixed choices for the status filter, label equal to value. Each value, lowercased, matches
	  * a key in mapStatusStringToShort, so Non-active maps to 0; Deleted and Email Verified are
	  * not offered.
	  */
	 @Override
	 public List<StatusDropdownDto> getAllStatusDropdown()
		{
			return Arrays.asList(
					
		            new StatusDropdownDto("Active", "Active"),
		            new StatusDropdownDto("Non-active", "Non-active"),
		            new StatusDropdownDto("Block", "Block"),
		            new StatusDropdownDto("Rejected", "Rejected"),
		           
		            new StatusDropdownDto("Interested", "Interested")
		           
		        );
			
		}
	
	 /**
	  * Fixed plan names for the subscription filter, in the capitalization
	  * mapSubscriptionNameToFilter produces.
	  */
	 @Override
	 public List<SubscriptionDropdownDto> getSubscriptionDropdownnew() {
	        return Arrays.asList(
	                new SubscriptionDropdownDto("Free", "Free"),
	                new SubscriptionDropdownDto("Free-Yearly", "Free-Yearly"),
	                new SubscriptionDropdownDto("Enterprise", "Enterprise"),
	                new SubscriptionDropdownDto("Enterprise-Yearly", "Enterprise-Yearly"),
	                new SubscriptionDropdownDto("Premium", "Premium"),
	                new SubscriptionDropdownDto("Premium-Yearly", "Premium-Yearly")
	        );
	    }


/**
 * Lighter mapper for OrganizationList: the same field copying as mapToListDTO but without
 * documents, and its status labels stop at code 24, so codes 28 and 30 leave the status null.
 */
public OrganizationList mapToList(Organization org) {

    OrganizationList orgdto = new OrganizationList();

    java.util.Date date = new java.util.Date();

    orgdto.setCreatedOn(new java.sql.Timestamp(date.getTime()));

    orgdto.setOrganizationKeyId(org.getOrganizationKeyId());

    orgdto.setAddress(org.getAddress());

    orgdto.setDisplayName(org.getDisplayName());

    orgdto.setOrganizationName(org.getOrganizationName());
    
    orgdto.setDisplayName(org.getDisplayName());

    
    orgdto.setOrganizationType(getUserTypeByTypeNo(org.getOrganizationType()).getTypeName());
    
    if(org.getLogoURL()!=null)
	{
		orgdto.setLogoURL(org.getLogoURL());
	}
	else
	{
		orgdto.setLogoURL("https://dev-api.exampleco.example/images/logodefault.jpeg");
	
	}

    orgdto.setAddress(org.getAddress());

    orgdto.setCity(org.getCity());

    orgdto.setState(org.getState());

    orgdto.setCountry(org.getCountry());
    
    orgdto.setPostalCode(org.getPostalCode());
    
    Short status = org.getStatus();
	short active = 1;
	short delete = -1;
	short inActive = 0;
	short emailVerified = 10;
	short Block = 20;
	short Reject = 21;
	short interested = 24;
    // status is a Short and active a primitive short, so == unboxes and compares values; a null
    // status throws NullPointerException at this comparison.
    if (status == active) {
        orgdto.setStatus("Active");
    } else if (status == delete) {
        orgdto.setStatus("Deleted");
    } else if (status == inActive) {
        orgdto.setStatus("Non-Active");
    }
	else if (status.equals(emailVerified)) {
		orgdto.setStatus("Email Verified");
	}
	else if(status.equals(Block))
	{
		orgdto.setStatus("Block");
	}
	else if(status.equals(Reject))
	{
		orgdto.setStatus("Rejected");
	}
	else if(status.equals(interested))
	{
		orgdto.setStatus("Interested");
	}


    orgdto.setCreatedOn(org.getCreatedOn());

    orgdto.setCreatedBy(org.getCreatedBy());

    orgdto.setModifiedOn(org.getModifiedOn());

    orgdto.setModifiedBy(org.getModifiedBy());
    
    orgdto.setDeletedOn(org.getDeletedOn());
    
    orgdto.setDeletedBy(org.getDeletedBy());
    
    orgdto.setPrimaryEmailId(org.getPrimaryEmailId());
    orgdto.setAutoSubscription(org.getAutoSubscription());
 
    if (org.getOrganizationSubscription() != null) {
        orgdto.setActiveSubscriptionKeyId(org.getOrganizationSubscription().getOrganizationSubscriptionKeyId());
        orgdto.setActiveSubscriptionName(org.getOrganizationSubscription().getSubscription().getName());
        orgdto.setSubscriptionValidFrom(org.getOrganizationSubscription().getStartDate());
    }
    
    orgdto.setFirstName(org.getFirstName());
    orgdto.setDesignation(org.getDesignation());
    orgdto.setInfinitePlan(org.getInfinitePlan());
    orgdto.setContact(org.getContact());
    orgdto.setSubscriptionValidTill(org.getSubscriptionValidTill());
    
    
    return orgdto;
}
	
	/**
	 * Removes one document record of the caller's own organization. Only callers whose first role
	 * is Administrator and whose organization key equals orgId get through; the document must
	 * belong to that organization, otherwise a RuntimeException names the missing id.
	 */
	@Override
	public void deleteDocuments(Integer orgId, Integer doc_Id)
			throws IOException {
		PlatformUser authenticatedUser = getAuthenticatedUser(); 
		
		  // Only roles.get(0) is examined, so the caller's role list must be non-empty and the
		  // Administrator role must come first.
		  if(!authenticatedUser.getRoles().get(0).getRoleName().equalsIgnoreCase("Administrator"))
		    {
		    	throw new UnauthorizedException("Access denied: You are not authorized to perform this action. " +
	                    "If you believe this is an error, please contact ExampleCo support team.");
		    }
		    
		    // Objects.equals compares the two Integer keys by value; == on boxed Integers would
		    // compare references and fail for keys outside the small cached range.
		    if(!Objects.equals(authenticatedUser.getOrganization().getOrganizationKeyId(), orgId))
		    {
		    	throw new UnauthorizedException("Access denied: You are not authorized to perform this action. " +
	                    "If you believe this is an error, please contact ExampleCo support team.");
		    }
	   
	    Organization org = orgRepo.findById(orgId)
	        .orElseThrow(() -> new RuntimeException("Organization not found with id: " + orgId));

		// Looking the document up by id and organization together means an id belonging to another
		// organization is reported as not found rather than deleted.
		UploadedFile file = docRepo.findAllByIdAndOrganization(doc_Id,org);
		
		if(file==null)
		{
			throw new RuntimeException("Organization Document not found with id: " + doc_Id);
		}
		
		// Only the database record is removed; this method makes no file-system call.
		docRepo.delete(file);
		
		
	}
	/**
	 * Stores one uploaded file on disk and records it as an UploadedFile of the organization. A
	 * null or empty part is only logged. The DTO is optional: without it, or without a type, the
	 * record has no document type or number, which is how updateMerchantAccount stores its files.
	 */
	@Override
	public void setDocuments(Integer orgId,  MultipartFile file,UploadDocumentDTO  uploadfileDto) throws IOException
	{
		
		 if (file != null && !file.isEmpty()) {
		     
		    
		    Organization org1 = orgRepo.findById(orgId)
	        .orElseThrow(() -> new RuntimeException("Organization not found with id: " + orgId));
		    
		    com.dorvenex.api.entity.UploadedFile uploadfile = new  com.dorvenex.api.entity.UploadedFile();
		    uploadfile.setOrganization(org1);

		    String fileName = file.getOriginalFilename();
		    if (fileName != null && !fileName.isEmpty()) {
		        fileName = StringUtils.cleanPath(fileName);
		        String uploadPath ="/var/www/dev-api.exampleco.example/images/document/";
		        // Append timestamp to avoid overwriting and to make it unique
		        String uniqueFileName = org1.getOrganizationName() +"_"+System.currentTimeMillis() + "_" + fileName;
		        // The stored name is organization name, millisecond timestamp and cleaned original
		        // name joined by underscores, with spaces replaced: Blue Leaf, 1700000000000 and
		        // id card.pdf give Blue_Leaf_1700000000000_id_card.pdf, 35 characters. Names
		        // longer than 100 characters are cut to their first 55.
		        uniqueFileName = uniqueFileName.replaceAll(" ", "_");
		        if (uniqueFileName.length() > 100) {
		            uniqueFileName = uniqueFileName.substring(0, 55);
		           
		        }
		        File uploadDir = new File(uploadPath);
		        if (!uploadDir.exists()) {
		            uploadDir.mkdirs();
		        }

		         // The public URL is derived by swapping the local folder prefix for the public
		         // base, so the stored URL ends with exactly the file name written to disk.
		         uploadPath = uploadPath + uniqueFileName;
		        File dest = new File(uploadPath);


		        file.transferTo(dest);
		         logger.info("Organization image uploaded at {}", uploadPath);
		          // Store the public URL of the saved file
		          uploadPath = uploadPath.replace("/var/www/dev-api.exampleco.example/images/document/", "https://dev-api.exampleco.example/images/document/");
		          uploadfile.setDocumentUrl(uploadPath); 
		        
		         logger.info("Updated image URL is {}",uploadPath); 
	        }
	        
	        
	        
	        
		    
	        
	        // The record keeps the original file name for display while the disk copy uses the
	        // generated one. If the original name was null or empty no file is written and the URL
	        // stays unset, but the record is still saved.
	        uploadfile.setDocumentName(file.getOriginalFilename());
	       

		    if (uploadfileDto != null && uploadfileDto.getDocumentType() != null) {
		    	uploadfile.setDocumentType(uploadfileDto.getDocumentType());
		        logger.info("Organization image Type: {}", uploadfileDto.getDocumentType());
		    } else {
		        logger.warn("Document type is null in UploadDocumentDTO. Skipping document type setting.");
		    }

		    if (uploadfileDto != null) {
		        uploadfile.setDocumentNumber(uploadfileDto.getDocumentNumber());
		    }
		    
		   
		    
		    docRepo.save(uploadfile);
		    
		    
		} else {
		    logger.warn("File is null or empty. Skipping document upload.");
		}
		

		
	}
	/**
	 * Returns the organization's documents of one type. uploadfileDto must be non-null; its type,
	 * null or not, is passed to the finder as is.
	 */
	@Override
	public List<UploadedFile> getDocuments(Integer orgId,UploadDocumentDTO  uploadfileDto)
			throws IOException {
		
		Organization org = orgRepo.findById(orgId)
		        .orElseThrow(() -> new RuntimeException("Organization not found with id: " + orgId));

			List<UploadedFile> uploadfile = docRepo.findAllByOrganizationAndAndDocumentType(org, uploadfileDto.getDocumentType());
			
			return uploadfile;
	}
	
	/**
	 * Lets an organization's own administrator edit its profile and optionally replace its logo.
	 * Checks run before any write: first role Administrator, caller's organization key equal to
	 * Id, the organization exists, and no other organization has the new name. Every copied field
	 * is written as sent, so a null in the DTO clears the stored value.
	 */
	@Override
	public OrganizationDTO updateOrganization(Integer Id, OrganizationUpdateDTO org1,MultipartFile image)
			throws IOException {
	    
	    
	    
	    PlatformUser authenticatedUser = getAuthenticatedUser(); 
	    
	    
	    
	    // Only the first role is checked, so the caller's role list must be non-empty.
	    if(!(authenticatedUser.getRoles().get(0).getRoleName()).equalsIgnoreCase("Administrator"))
	    {
	    	throw new UnauthorizedException("Access denied: You are not authorized to perform this action. " +
                    "If you believe this is an error, please contact ExampleCo support team.");
	    }
	    
	    // Id.equals compares Integer values, so keys outside the boxed cache still match.
	    if(!Id.equals(authenticatedUser.getOrganization().getOrganizationKeyId()))
	    {
	    	throw new UnauthorizedException("Access denied: You are not authorized to perform this action. " +
                    "If you believe this is an error, please contact ExampleCo support team.");
	    }
	    
	    

	    Organization org_old = orgRepo.findById(Id)
	        .orElseThrow(() -> new ResourceNotFoundException("Organization not found with ID: " + Id));
		 // The uniqueness check excludes this organization's own row, so saving an unchanged name
		 // is allowed.
		 if(orgRepo.existsByOrganizationNameAndOrganizationKeyIdNot(org1.getOrganizationName(),Id)) {
		        throw new EmailAlreadyExistsException("This organization name is already registered in exampleco.");
		    }

	    org_old.setOrganizationName(org1.getOrganizationName());
	    org_old.setDisplayName(org1.getDisplayName());
	    org_old.setAddress(org1.getAddress());
	    org_old.setCountry(org1.getCountry());
	    org_old.setState(org1.getState());
	    org_old.setCity(org1.getCity());
	    org_old.setPostalCode(org1.getPostalCode());
	    org_old.setGstNumber(org1.getGstNumber());
	    
	    // A null contact is allowed, but an empty string fails here because \d+ needs at least one
	    // digit, unlike createOrganization, which lets an empty contact through.
	    if (org1.getContact() != null && !org1.getContact().matches("\\d+")) {
            throw new IllegalArgumentException("Contact must contain only numbers.");
        }
	    org_old.setContact(org1.getContact());
	    
	    org_old.setAutoSubscription(org1.getAutoSubscription());
	    
	    // Last updated: current system date/time
	    org_old.setModifiedOn(new Date());

	    // Get the user who made the change
	    Authentication authentication =
	            SecurityContextHolder.getContext().getAuthentication();
	    
	    Object principal = authentication.getPrincipal();

	    PlatformUser user1 = null;

	    if (principal instanceof UserInfoUserDetails) {
	        UserInfoUserDetails userDetails = (UserInfoUserDetails) principal;
	        user1 = userDetails.getUser();
	    }

	    
	    // The modifier's key is narrowed with Math.toIntExact, which throws ArithmeticException
	    // for a key beyond the int range.
	    org_old.setModifiedBy(Math.toIntExact(user1.getPUserKeyId()));
	    
	    // The logo goes to the document folder named as timestamp plus cleaned name with spaces as
	    // underscores, without the organization prefix setDocuments adds; logoURL changes only
	    // when the file had a name.
	    if (image != null && !image.isEmpty()) {
		   
		   
		    

		    String fileName = image.getOriginalFilename();
		    if (fileName != null && !fileName.isEmpty()) {
		        fileName = StringUtils.cleanPath(fileName);
		        String uploadPath = "/var/www/dev-api.exampleco.example/images/document/";
		        // Append timestamp to avoid overwriting and to make it unique
		        String uniqueFileName = System.currentTimeMillis() + "_" + fileName;
		        uniqueFileName = uniqueFileName.replaceAll(" ", "_");
		        if (uniqueFileName.length() > 100) {
		        	uniqueFileName = uniqueFileName.substring(0, 55);
		        	
		        }
		        File uploadDir = new File(uploadPath);
		        if (!uploadDir.exists()) {
		            uploadDir.mkdirs();
		        }

		        uploadPath = uploadPath + uniqueFileName;
		        File dest = new File(uploadPath);


		         image.transferTo(dest);
		       uploadPath = uploadPath.replace("/var/www/dev-api.exampleco.example/images/document/", "https://dev-api.exampleco.example/images/document/");
		        logger.info("Updated image URL is {}",uploadPath); 
		        
		        // Store the public URL of the saved file as the logo
		       
		        org_old.setLogoURL(uploadPath);

		        
		    }
	    	}

	    Organization updatedOrg = orgRepo.save(org_old);
	    
	    String ipAddress = auditService.getClientIp();
		String username = (user1 != null) ? user1.getUsername() : "System";
		String details = "Updated organization with ID: " + Id;
		// The audit entry uses the key of the saved entity and the modifier's username.
		auditService.logUpdate("Organization", updatedOrg.getOrganizationKeyId().longValue(), username, details, ipAddress);

	    return mapToDTO(updatedOrg);
	}

	/**
	 * Loads the organization, puts its documents on the entity so mapToDTO copies them, and maps
	 * it; an unknown id throws RuntimeException.
	 */
	@Override
	public OrganizationDTO getOrganization(Integer Id) {
		
		Organization org = orgRepo.findById(Id)
        .orElseThrow(() -> new RuntimeException("Organization not found with id: " + Id));
		
		

		List<UploadedFile> uploadedFile = docRepo.findAllByOrganization(org);
		
		org.setDocuments(uploadedFile);
		
		
		
	    return mapToDTO(org);
	}
	
	/**
	 * Same lookup as getOrganization, returning only the document list.
	 */
	@Override
	public List<UploadedFile> getOrganizationFile(Integer Id) {
		
		Organization org = orgRepo.findById(Id)
		        .orElseThrow(() -> new RuntimeException("Organization not found with id: " + Id));

			List<UploadedFile> uploadedFile = docRepo.findAllByOrganization(org);
			
	    return uploadedFile;
	}

	/**
	 * Marks an organization deleted without removing rows: status -1, the deleted flag, the time
	 * and the deleting user, then a DELETE audit entry. Deleting an already deleted organization
	 * throws ResourceNotFoundException, so the first deletion's time and user are kept.
	 */
	@Override
	public void softDeleteOrganization(Integer orgId) {
	    Organization org1 = orgRepo.findById(orgId)
	            .orElseThrow(() -> new EntityNotFoundException("Organization not found with ID: " + orgId));

	    if (org1.getDeleted()) {
	    	
	    	throw new ResourceNotFoundException("Organization "+ org1.getOrganizationKeyId()+" was deleted!");
	    }
	    
	    short s =-1;
	    Authentication authentication =
	            SecurityContextHolder.getContext().getAuthentication();

	    Object principal = authentication.getPrincipal();

	    PlatformUser user1 = null;

	    if (principal instanceof UserInfoUserDetails) {
	        UserInfoUserDetails userDetails = (UserInfoUserDetails) principal;
	        user1 = userDetails.getUser();
	    }

	    // -1 is the code mapToListDTO labels Deleted, and mapStatusStringToShort maps deleted back
	    // to it.
	    org1.setStatus(s);

	    org1.setDeleted(true);
	    org1.setDeletedOn(new Date());
	    // The deleting user comes from a UserInfoUserDetails principal; its key is narrowed to int
	    // with Math.toIntExact.
	    org1.setDeletedBy(Math.toIntExact(user1.getPUserKeyId()));
	    orgRepo.save(org1);
	    
	    String ipAddress = auditService.getClientIp();
		String username = (user1 != null) ? user1.getUsername() : "System";
		String details = "Soft deleted organization with ID: " + orgId;
		auditService.log("DELETE", "Organization", org1.getOrganizationKeyId().longValue(), username, details, ipAddress);
	}



	/**
	 * Issues a fresh token for an organization's primary e-mail, stores it with a 24-hour expiry
	 * and mails the verification link. The organization is matched by key and e-mail together, so
	 * a mismatched pair throws ResourceNotFoundException before anything is saved.
	 */
	@Override
	public void generateVerificationUrlAndSendEmail(String emailId, Integer orgId) throws MessagingException {
		
		// A random UUID string serves as the token; completeOrgVerification later looks it up
		// together with the e-mail.
		String token = UUID.randomUUID().toString();
		
		List<Organization> org = orgRepo.findByOrganizationKeyIdAndPrimaryEmailId(orgId, emailId);
		
		if(org.size()==0)
		{
			throw new ResourceNotFoundException("Organization/EmailId  not found for ID: " + orgId+" Email: "+emailId);
		}
		 
		OrganisationEmailVerification verification_exist = null;
		
		// Because the row found for the e-mail is reused, the new token overwrites the old one and
		// only the most recent link verifies.
		verification_exist = verificationRepository.findByEmailId(emailId);
		
		OrganisationEmailVerification verification =  new OrganisationEmailVerification();
		
		// An existing verification record for this e-mail is reused
		if(verification_exist!=null)
		{
			verification = verification_exist;
		}

	        verification.setEmailId(emailId);
	        verification.setEmailSentTime(new Date());
	        // 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms, 24 hours; the product fits in an int, so it
	        // does not overflow before being added to the long clock value.
	        Date expiryTime = new Date(System.currentTimeMillis() + (1 * 24 * 60 * 60 * 1000));
	        // The organization is fetched again by key only to attach it; the finder above already
	        // showed it exists.
	        verification.setOrganization(orgRepo.findById(
	        		  orgId)
	                  .orElseThrow(() -> new ResourceNotFoundException("Organization not found with ID: " + orgId)));
	        verification.setEmailExpiryTime(expiryTime);
	        verification.setEmailLink(token);
	        verificationRepository.save(verification);
	    
	    // completeOrgVerification finds the row by these two query values together, the token and
	    // the e-mail.
	    String baseUrl = "https://dev-app.exampleco.example/register/emailVerified?token=" + token+"&email="+emailId;
	    String baseUrl1 = "http://localhost:3000/register/emailVerified?token=" + token+"&email="+emailId;
	    // The first matched organization's name is used in the greeting.
	    sendEmail(emailId,baseUrl,baseUrl1,org.get(0).getOrganizationName());
	
		
	}

    /**
     * Sends a new verification link for an e-mail that already has a verification row. It refuses
     * when the row is missing, already used, or the organization's status is 10 (labelled Email
     * Verified), then delegates to generateVerificationUrlAndSendEmail, which creates a new token
     * and expiry.
     */
    @Override
	public void ResendEmail(String emailId) throws MessagingException {
		OrganisationEmailVerification orgVerf = verificationRepository.findByEmailId(emailId);
		if (orgVerf == null) {
			throw new EntityNotFoundException("Invalid Email Request for the Email ID: " + emailId);
		}
		// A set emailVerifiedOn means the link was already used, so no new mail is sent.
		if (orgVerf.getEmailVerifiedOn() != null) {
			throw new EntityNotFoundException("Account already verified for Email ID: " + emailId);
		}
		Organization org = orgVerf.getOrganization();
		// A Short compared with an int literal is unboxed, so this is a numeric comparison.
		if (org.getStatus() == 10) {
			throw new EntityNotFoundException("Account already verified for Email ID: " + emailId);
		}
		if (org == null) {
			throw new EntityNotFoundException("Organization not found for the Email ID: " + emailId);
		}
        Integer orgId = org.getOrganizationKeyId();
        generateVerificationUrlAndSendEmail(emailId, orgId);
		
	}

	/**
	 * Sends the verification e-mail over an authenticated STARTTLS session built for each call.
	 * verificationUrl becomes the button link and orgName, HTML-escaped, the greeting. A
	 * MessagingException is printed and swallowed, so callers return their success text even when
	 * the mail was not sent.
	 */
	@Override
	@Async("taskExecutor")
	public void sendEmail(String recipientEmail, String verificationUrl, String baseUrl1, String orgName) {
		final String senderEmail = "sender@mailer.example";
		final String senderPassword = "YOUR_SMTP_PASSWORD";

		Properties properties = new Properties();
		properties.put("mail.smtp.auth", "true");
		properties.put("mail.smtp.starttls.enable", "true");
		properties.put("mail.smtp.host", mailHost);
		properties.put("mail.smtp.port", mailPort);

		// The anonymous Authenticator supplies the sender account whenever the SMTP server asks
		// for a login.
		Session session = Session.getInstance(properties, new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(senderEmail, senderPassword);
			}
		});

		try {
			Message message = new MimeMessage(session);

			// Set the email subject
			String html = "Dorvenex- Verify Your Email";
			message.setSubject(html);
			message.setFrom(new InternetAddress(senderEmail));
			message.setRecipient(Message.RecipientType.TO, new InternetAddress(recipientEmail));

			// Build the HTML body; the organisation name is escaped before it is embedded
			String htmlContent = "<html><body style='font-family: Arial, sans-serif; background-color: #f9f9f9; padding: 20px;'>"
					+ // Outer background & padding
					"<div style='max-width: 600px; margin: 0 auto; background-color: #ffffff; padding: 20px; border-radius: 8px; box-shadow: 0 4px 6px rgba(0, 0, 0, 0.1);'>"
					+ // Inner container
					"<h2 style='text-align: center; color: #333333;'>Welcome to Dorvenex, <strong>"
					+ (orgName != null ? HtmlUtils.htmlEscape(orgName) : null)
					+ "</strong>!</h2>" + "<p style='font-size: 16px; color: #555555;'>Thank you for choosing Dorvenex!</p>"
					+ "<p style='font-size: 16px; color: #555555;'>To activate your account, please verify your email address by clicking the button below:</p>"
					+ "<div style='text-align: center;'>"
					+ "<a href='" + verificationUrl + "' target='_blank' style='display: inline-block; background-color: #e74c3c; color: #ffffff; text-align: center; padding: 12px 18px; margin: 15px 0; border-radius: 5px; text-decoration: none; font-size: 16px; box-sizing: border-box;'>Onboarding</a>"
					+ "</div>" + "<p style='font-size: 16px; color: #555555;'>This link will expire in 24 hours.</p>"
					+ "<p style='font-size: 16px; color: #555555;'><b>To verify your email:</b></p>" + "<ul style='font-size: 16px; color: #555555;'>"
					+ "<li>Click on the verification link provided above.</li>"
					+ "<li>Follow the instructions on the verification page to complete your registration.</li>"
					+ "</ul>" + "<p style='font-size: 16px; color: #555555;'>If you did not request this verification, please ignore this email.</p>"
					+ "<p style='font-size: 16px; color: #555555;'>Once verified, you can log in to your Dorvenex account and start exploring.</p>"
					+ "<p style='font-size: 16px; color: #555555;'>We're excited to have you on board!</p>"
					+ "<hr style='margin: 20px 0; border: none; border-top: 1px solid #dddddd;' />"
					+ "<p style='font-size: 14px; color: #999999; text-align: center;'>For any questions or assistance, please contact our support team at <a href='mailto:helpdesk@service.example' style='color: #e74c3c;'>helpdesk@service.example</a>.</p>"
					+ "<p style='font-size: 14px; color: #999999; text-align: center;'>This is an automated message, please do not reply.</p><br />"
					+ "<p style='font-size: 16px; color: #555555; text-align: center;'>Sincerely,</p>"
					+ "<p style='font-size: 16px; color: #555555; text-align: center;'>The Dorvenex Team</p>"
					+ "</div></body></html>";
			htmlContent += "</body></html>";
			// The body is sent as text/html without a charset; the three-argument sendEmail names
			// UTF-8 explicitly.
			message.setContent(htmlContent, "text/html");
			Transport.send(message);
		} catch (MessagingException e) {
			e.printStackTrace();

		}
	}

	/**
	 * Confirms an interest registration from the link's token and e-mail and returns flags for the
	 * client: verified, isExpired, isPaymentDone, message and, once a row is found,
	 * organizationKeyId. An unknown pair, an already verified organization or an expired link all
	 * give verified false with isExpired true.
	 */
	@Override
	public Map completeOrgVerification(String token, String emailId) {
		Map<String, Object> map = new HashMap<>();

		// The token is trimmed but the e-mail is not, so a stray space in the e-mail parameter
		// finds no row.
		OrganisationEmailVerification verification = verificationRepository.findByEmailLinkAndEmailId(token.trim(),
				emailId);
		if (verification == null) {
			map.put("isPaymentDone", false);
			map.put("isExpired", true);
			map.put("verified", false);
			map.put("message",
					"Your verification link has expired or is invalid. Please contact the Dorvenex support team for assistance in receiving new login credentials");
			return map;
		}
		Date exprDate = verification.getEmailExpiryTime();
		// The link is valid while its expiry is strictly after now.
		if (exprDate.after(new Date())) {
			// The verification time is saved before the already-verified check, so clicking a used
			// link again still updates emailVerifiedOn.
			verification.setEmailVerifiedOn(new Date());
			verificationRepository.save(verification);
			Organization org = verification.getOrganization();
			// An organization that is already verified gets the same answer as an unknown or
			// expired link.
			if (org.getEmailVerified() != null && org.getEmailVerified()) {
				map.put("isPaymentDone", false);
				map.put("isExpired", true);
				map.put("verified", false);
				map.put("message",
						"Your verification link has expired or is invalid. Please contact the Dorvenex support team for assistance in receiving new login credentials");
				return map;
			}
			map.put("organizationKeyId", org.getOrganizationKeyId());
			if (org == null) {
				throw new ResourceNotFoundException("Organization not found for the id :" + org.getOrganizationKeyId());
			}
			// Verification sets status 24 (Interested) and emailVerified; it creates no users or
			// subscriptions.
			org.setStatus((short) 24);
			org.setEmailVerified(true);
			orgRepo.save(org);
			map.put("verified", true);
			map.put("isExpired", false);
			map.put("message",
					"Your email has been verified. Please wait for 48 to 74 hours our contact representative will contact you.");

			// isPaymentDone only reflects whether any subscription is linked; sign-ups start with
			// none.
			if (org.getOrganizationSubscription() == null) {
				map.put("isPaymentDone", false);
			} else {
				map.put("isPaymentDone", true);
			}

		} else {
			// Expired link: nothing is saved, and organizationKeyId and isPaymentDone are still
			// filled.
			Organization org = verification.getOrganization();
			map.put("organizationKeyId", org.getOrganizationKeyId());
			if (org == null) {
				throw new ResourceNotFoundException("Organization not found for the id :" + org.getOrganizationKeyId());
			}
			if (org.getOrganizationSubscription() == null) {
				map.put("isPaymentDone", false);
			} else {
				map.put("isPaymentDone", true);
			}
			map.put("isExpired", true);
			map.put("verified", false);
			map.put("message",
					"Your verification link has expired or is invalid. Please contact the Dorvenex support team for assistance in receiving new login credentials");

		}

		return map;
	}


	/**
	 * Labels a picker entry with its unique id in parentheses when one exists: display name Orchid
	 * with id X12 becomes Orchid (X12). Without an id the plain names are used.
	 */
	public OrganizationDropDown toOrganizationDropDown(Organization organization) {
	    OrganizationDropDown organizationDropDown = new OrganizationDropDown();
	    organizationDropDown.setOrganizationKeyId(organization.getOrganizationKeyId());

	    if (organization.getOrgUniqueId() != null) {
	        organizationDropDown.setDisplayName(organization.getDisplayName() + " (" + organization.getOrgUniqueId() + ")");
	        organizationDropDown.setOrganizationName(organization.getOrganizationName() + " (" + organization.getOrgUniqueId() + ")");
	    } else {
	        organizationDropDown.setDisplayName(organization.getDisplayName());
	        organizationDropDown.setOrganizationName(organization.getOrganizationName());
	    }

	    return organizationDropDown;
	}

	/**
	 * Type 0 callers get every active, non-deleted organization, type 0 ones included; any other
	 * type gets only the organization with the given key, or an empty list when it is deleted.
	 */
	@Override
	public List<OrganizationDropDown> getOrganizationDropDown(Short organizationType, Integer organizationKeyId) {
	    short active = 1;
	    List<OrganizationDropDown> organizationDropDowns = new ArrayList<>();

	    // organizationType is unboxed for this comparison, so it must be non-null.
	    if (organizationType == 0) { // Admin case
	        organizationDropDowns = orgRepo.findAll().stream()
	                .filter(f -> f.getDeleted() != true)
	                .filter(f -> f.getStatus() == active)
	                .map(this::toOrganizationDropDown)
	                .collect(Collectors.toList());
	    } else {
	        // Non-type-0 callers get only the organization they name; an unknown key throws
	        // ResourceNotFoundException.
	        Organization organization = orgRepo.findById(organizationKeyId)
	                .orElseThrow(() -> new ResourceNotFoundException("Organization not found with ID: " + organizationKeyId));
	        if (organization.getDeleted() == false) {
	            OrganizationDropDown organizationDropDown = toOrganizationDropDown(organization);
	            organizationDropDowns.add(organizationDropDown);
	        }
	    }

	    return organizationDropDowns;
	}

	/**
	 * Like getOrganizationDropDown, but type 0 callers see only active, non-deleted organizations
	 * of non-zero type, and the single-organization branch returns it even when deleted.
	 */
	@Override
	public List<OrganizationDropDown> getOrganizationOrder(Short organizationType, Integer organizationKeyId) {
	    short active = 1; // 1 means "Active"
	    List<OrganizationDropDown> organizationDropDowns = new ArrayList<>();

	    if (organizationType == 0) { // Admin case
	        organizationDropDowns = orgRepo.findByStatus(active).stream()
	                .filter(f -> f.getOrganizationType() != 0)
	                .filter(f -> f.getDeleted() != true)
	                .map(this::toOrganizationDropDown)
	                .collect(Collectors.toList());
	    } else { // Specific organization case
	        Organization organization = orgRepo.findById(organizationKeyId)
	                .orElseThrow(() -> new ResourceNotFoundException("Organization not found with ID: " + organizationKeyId));
	        OrganizationDropDown organizationDropDown = toOrganizationDropDown(organization); // Use toOrganizationDropDown
	        organizationDropDowns.add(organizationDropDown);
	    }

	    return organizationDropDowns;
	}

	/**
	 * Lists the active, non-deleted, non-type-0 organizations whose manufactureOrg is the caller's
	 * organization; that link is set by createMerchantAccountByManufacture and
	 * createNewOrganization.
	 */
	@Override
	public List<OrganizationDropDown> getMerchant() {
	    short active = 1; // 1 means "Active"
	    PlatformUser authenticatedUser = getAuthenticatedUser();

	    List<OrganizationDropDown> organizationDropDowns = orgRepo.findByManufactureOrgAndStatus(
	                    authenticatedUser.getOrganization(), active)
	            .stream()
	            .filter(f -> f.getOrganizationType() != 0)
	            .filter(f -> f.getDeleted() != true)
	            .map(this::toOrganizationDropDown)
	            .collect(Collectors.toList());

	    return organizationDropDowns;
	}

	

	/**
	 * Exports every organization, deleted ones included, into a one-sheet XLSX workbook and
	 * returns its bytes. Row 0 holds bold headers and each organization fills one row below. An
	 * empty table throws ResourceNotFoundException instead of returning a header-only file.
	 */
	@Override
	public byte[] generateExcelForOrganizations() throws Exception {
		List<Organization> organizations = orgRepo.findAll();
		// Counting from the full findAll list, so this check sees deleted organizations too.
		if (organizations.size() == 0) {
			throw new ResourceNotFoundException("Organization Data Not Available!");
		}
		try (Workbook workbook = new XSSFWorkbook()) {
			Sheet sheet = workbook.createSheet("Organizations");

			// Create header row
			Row headerRow = sheet.createRow(0);
			// Column order is fixed by this array; the data cells below fill indices 0 to 9 in the
			// same order.
			String[] columns = { "Organization Name", "Organization Type", "Subscription Name", "Subscription Valid From",
					"Subscription Valid Till", "Status", "City", "State", "Country", "Primary Email" };

			CellStyle headerCellStyle = workbook.createCellStyle();
			Font headerFont = workbook.createFont();
			headerFont.setBold(true);
			headerCellStyle.setFont(headerFont);

			// Populate header row
			for (int i = 0; i < columns.length; i++) {
				Cell cell = headerRow.createCell(i);
				cell.setCellValue(columns[i]);
				cell.setCellStyle(headerCellStyle);
			}

			// Populate data rows
			int rowNum = 1;
			for (Organization organization : organizations) {
				// Mapping runs outside the per-row try, so an organization whose type number has
				// no UserType row aborts the whole export.
				OrganizationDTO organizationDTO = mapToDTO(organization);
				try {
					// rowNum advances as the row is created, so an organization that fails later
					// still occupies its row.
					Row row = sheet.createRow(rowNum++);
					row.createCell(0).setCellValue(
							organization.getOrganizationName() != null ? organization.getOrganizationName() : "N/A");

					// Type column: 0, 1 and 2 get labels; any other number, 3 included, shows
					// Other; null shows N/A.
					row.createCell(1).setCellValue(
							organization.getOrganizationType() != null
									? (organization.getOrganizationType() == 0 ? "DORVENEX"
											: organization.getOrganizationType() == 1 ? "MERCHANT"
													: organization.getOrganizationType() == 2 ? "MANUFACTURER"
															: "Other")
									: "N/A");

					row.createCell(2).setCellValue(
							organizationDTO.getActiveSubscriptionName() != null ? organizationDTO
									.getActiveSubscriptionName() : "N/A");
					// The Valid From column is filled from the organization's creation time taken
					// through the DTO.
					row.createCell(3).setCellValue(
							organizationDTO.getCreatedOn() != null ? organizationDTO.getCreatedOn().toString() : "N/A");
					row.createCell(4)
							.setCellValue(organizationDTO.getSubscriptionValidTill() != null
									? organizationDTO.getSubscriptionValidTill().toString()
									: "N/A");

					// Status labels follow mapToListDTO for codes up to 24, except that 0 reads
					// Inactive here; 28 and 30 fall to Other.
					row.createCell(5).setCellValue(
							organizationDTO.getStatus() != null
									? (organizationDTO.getStatus() == 1 ? "Active"
											: organizationDTO.getStatus() == -1 ? "Deleted"
													: organizationDTO.getStatus() == 0 ? "Inactive"
															: organizationDTO.getStatus() == 10 ? "Email Verified"
																	: organizationDTO.getStatus() == 20 ? "Block"
																	: organizationDTO.getStatus() == 21 ? "Rejected"
																	: organizationDTO.getStatus() == 24 ? "Interested"
																	: "Other")
									: "N/A");

					row.createCell(6).setCellValue(organizationDTO.getCity() != null ? organizationDTO.getCity() : "N/A");
					row.createCell(7)
							.setCellValue(organizationDTO.getState() != null ? organizationDTO.getState() : "N/A");
					row.createCell(8).setCellValue(
							organizationDTO.getCountry() != null ? organizationDTO.getCountry() : "N/A");
					row.createCell(9).setCellValue(
							organizationDTO.getPrimaryEmailId() != null ? organizationDTO.getPrimaryEmailId() : "N/A");
				} catch (Exception e) {
					System.out.println("Exception Excel:" + e);
				}

			}
			// Autosize columns for better readability
			for (int i = 0; i < columns.length; i++) {
				// Sizing runs once after all rows so each width fits the longest value.
				sheet.autoSizeColumn(i);
			}

			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			workbook.write(outputStream);
			// try-with-resources closes the workbook only after write has filled the stream, so
			// the returned bytes are complete.
			return outputStream.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException("Error generating Excel", e);
		}
	}
	/**
	 * Reads the first sheet of an uploaded workbook, skips its first row as a header, builds one
	 * Organization per remaining row and saves them all in one saveAll call. A cell of the wrong
	 * type makes POI throw while reading, which aborts before anything is saved. No duplicate,
	 * type or numbering checks run, and no users or subscriptions are created.
	 */
	@Override
	public List<OrganizationDTO> importOrganizationsFromExcel(MultipartFile file) {
	    List<Organization> importedOrganizations = new ArrayList<>();

	    // WorkbookFactory detects XLS or XLSX from the stream; the workbook is closed by
	    // try-with-resources.
	    try (Workbook workbook = WorkbookFactory.create(file.getInputStream())) {
	        Sheet sheet = workbook.getSheetAt(0);
	        Iterator<Row> rowIterator = sheet.iterator();

	        // Skip header row
	        if (rowIterator.hasNext()) {
	            rowIterator.next();
	        }

	        while (rowIterator.hasNext()) {
	            Row row = rowIterator.next();
	            Organization organization = createOrganizationFromRow(row);
	            importedOrganizations.add(organization);
	        }
	    } catch (IOException e) {
	        throw new RuntimeException(e);
	    }

	    // Save all imported organizations
	    importedOrganizations = orgRepo.saveAll(importedOrganizations);

	    // Convert to DTO
	    return importedOrganizations.stream()
	            .map(this::mapToDTO)
	            .collect(Collectors.toList());
	}
	

	
	/**
	 * Returns the total count, the counts created last calendar month and this month so far, and
	 * the percentage change between them. With 4 last month and 6 this month the change is (6 − 4)
	 * / 4 × 100 = 50.0; with 0 last month it is 0.0 whatever this month's count is, which avoids
	 * dividing by zero.
	 */
	@Override
	public OrganizationStatsPercentageDTO getOrganizationStatsPercentage() {
	    // Step 1: Get the total number of organizations
	    long totalOrganizations = orgRepo.count();

	   
	    // Last month runs from its first day at 00:00 to its last day at 23:59:59, in the JVM's
	    // default time zone.
	    YearMonth lastMonth = YearMonth.now().minusMonths(1);
	    LocalDateTime lastMonthStart = lastMonth.atDay(1).atStartOfDay(); // Start of last month
	    LocalDateTime lastMonthEnd = lastMonth.atEndOfMonth().atTime(23, 59, 59); // End of the last day of last month

	    long organizationsAddedLastMonth = orgRepo.countByCreatedOnBetween(lastMonthStart, lastMonthEnd);

	    // Step 3: Get the number of organizations added in the current month
	    LocalDateTime thisMonthStart = YearMonth.now().atDay(1).atStartOfDay(); // Start of the current month
	    // This month is counted from day 1 at 00:00 up to the current moment.
	    long organizationsAddedCurrentMonth = orgRepo.countByCreatedOnBetween(thisMonthStart, LocalDateTime.now());

	    // Step 4: Calculate the percentage change of this month's additions against the earlier period
	    double percentageTotal = organizationsAddedLastMonth == 0L ? 0.0
	            : (((double)(organizationsAddedCurrentMonth - organizationsAddedLastMonth) / organizationsAddedLastMonth) * 100);

	    // Step 5: Create and populate the DTO
	    OrganizationStatsPercentageDTO statsDTO = new OrganizationStatsPercentageDTO();
	    statsDTO.setTotalOrganizations(totalOrganizations);
	    statsDTO.setOrganizationsAddedLastMonth(organizationsAddedLastMonth);
	    statsDTO.setOrganizationsAddedCurrentMonth(organizationsAddedCurrentMonth);
	    statsDTO.setPercentageTotal(percentageTotal);


	    return statsDTO;
	}

	/**
	 * Share of a total as a percentage, 0.0 for an empty total; 3 of 12 gives 25.0.
	 */
	private double calculatePercentage(long organizationsAdded, long totalOrganizations) {
	    if (totalOrganizations == 0) {
	        return 0.0; // To avoid division by zero
	    }
	    return ((double) organizationsAdded / totalOrganizations) * 100;
	}
	
	/**
	 * Reads fixed column positions: 0 name, 1 display name, 2 type number, 5 city, 6 state, 7
	 * country, 8 postal code, 9 status code, 10 e-mail, 11 auto-subscription, 15 deleted. Columns
	 * 3, 4 and 12 to 14 are not read, and a missing cell gives null.
	 */
	private Organization createOrganizationFromRow(Row row) {
		Organization organization = new Organization();
		
		organization.setOrganizationName(getStringCellValue(row.getCell(0)));
		organization.setDisplayName(getStringCellValue(row.getCell(1)));
		// Column 2 must hold the numeric type code, whereas the export writes a text label in its
		// type column.
		organization.setOrganizationType(getShortCellValue(row.getCell(2)));

		organization.setCity(getStringCellValue(row.getCell(5)));
		organization.setState(getStringCellValue(row.getCell(6)));
		organization.setCountry(getStringCellValue(row.getCell(7)));
		organization.setPostalCode(getStringCellValue(row.getCell(8)));
		organization.setStatus(getShortCellValue(row.getCell(9)));
		organization.setPrimaryEmailId(getStringCellValue(row.getCell(10)));
		
		organization.setAutoSubscription(getBooleanCellValue(row.getCell(11)));
		// Column 15 must be a boolean cell. Unique id, creation time and e-mail verification are
		// not read, so they stay unset on the saved rows.
		organization.setDeleted(getBooleanCellValue(row.getCell(15)));
		
		return organization;
	}

	/**
	 * Text cells only; POI throws IllegalStateException when the cell holds a number.
	 */
	private String getStringCellValue(Cell cell) {
		return (cell == null) ? null : cell.getStringCellValue();
	}

	/**
	 * The numeric value is narrowed by a cast, so 3.9 becomes 3 and values beyond the short range
	 * wrap, 40000 becoming -25536.
	 */
	private Short getShortCellValue(Cell cell) {
		return (cell == null) ? null : (short) cell.getNumericCellValue();
	}

	private Integer getIntegerCellValue(Cell cell) {
		return (cell == null) ? null : (int) cell.getNumericCellValue();
	}

	/**
	 * Boolean cells only; a text cell reading TRUE makes POI throw IllegalStateException.
	 */
	private Boolean getBooleanCellValue(Cell cell) {
		return (cell == null) ? null : cell.getBooleanCellValue();
	}

	/**
	 * Reads a date-formatted numeric cell and keeps only the date part.
	 */
	private LocalDate getLocalDateCellValue(Cell cell) {
		return (cell == null) ? null : cell.getLocalDateTimeCellValue().toLocalDate();
	}
	/**
	 * Returns the PlatformUser held by the current principal. Any other principal type, such as an
	 * anonymous principal, throws RuntimeException.
	 */
	private PlatformUser getAuthenticatedUser() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		Object principal = authentication.getPrincipal();

		if (principal instanceof UserInfoUserDetails) {
			return ((UserInfoUserDetails) principal).getUser();
		}
		throw new RuntimeException("Unable to retrieve user from security context");
	}


    /**
     * Platform-side creation of a ready-to-use merchant: validates uniqueness, saves an active
     * organization, then adds its numbering row, default roles, the supplied document links, the
     * subscription named by subscriptionKeyId, two store types and an administrator user whose
     * generated password is mailed before the notifications are saved.
     */
    @Override
    public OrganizationDTO createMerchantAccount(CreateMerchantDTO orgdto) {
        validateOrganizationDuplicates(orgdto);
        PlatformUser authenticatedUser = getAuthenticatedUser();
        Organization org = buildOrganization(orgdto, authenticatedUser);
        Organization savedOrg = orgRepo.save(org);
        // uniqueName needs the generated key, so it follows the save.
        uniqueName(savedOrg);
        createDefaultRoles(savedOrg);
        processDocuments(orgdto, savedOrg);
        // This step saves the organization again with the subscription link and end date.
        createSubscriptionForOrganization(orgdto, savedOrg);
        createStoreTypes(savedOrg, Arrays.asList("Franchice Store", "Company Owned"));
        // Eight characters from lowercase letters and digits; see generateRandomPassword.
        String generatedPassword = generateRandomPassword(8);
        // Only non-deleted users of type "Dorvenex" are included. The first one becomes the creator
        // of both notifications, and all of them receive a read status for the organization
        // notification.
        List<PlatformUser> dorvenexAdmin = platformUserRepository.findByUserType("Dorvenex")
            .stream().filter(u -> !u.isDeleted()).collect(Collectors.toList());
         
        String baseUrl = "https://dev-app.merchant-portal.example//login/";
        String baseUrl1 = "http://localhost:3000/login/";
        // The account helper stores only the BCrypt hash; the plain password travels only inside
        // the e-mail body it returns.
        EmailDetails emailDetails = createMerchantAdminAccount(savedOrg, generatedPassword, authenticatedUser, baseUrl, baseUrl1, dorvenexAdmin);
        sendEmail(emailDetails.getSubject(), emailDetails.getHtmlContent(),
                emailDetails.getRecipientEmail());
        // Notifications come after the user is saved, because the staff notification is delivered
        // to that user.
        sendNotifications(savedOrg, emailDetails.getSavedUser(), dorvenexAdmin);

        return mapToDTO(savedOrg);
    }

    // Helper class to hold email details
    private static class EmailDetails {
        /**
         * EmailDetails carries the subject, body, recipient and saved admin user from
         * createMerchantAdminAccount back to createMerchantAccount.
         */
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
     * Unlike createOrganization, deleted platform users are ignored here, so an e-mail whose only
     * user was deleted can be reused for a new merchant.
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

    /**
     * Builds an unsaved organization created by the given user. The unique id is drawn from the
     * shared counter last, after the type lookup and the contact check that could throw, so a
     * rejected request does not consume a number.
     */
    private Organization buildOrganization(CreateMerchantDTO dto, PlatformUser authUser) {
        Organization org = new Organization();
        org.setDeleted(false);
        org.setAddress(dto.getAddress());
        org.setDisplayName(dto.getDisplayName());
        org.setOrganizationName(dto.getOrganizationName());
        org.setInfinitePlan(false);
        org.setManufactureAction(false);
        org.setEmailVerified(false);
        
       
        org.setOrganizationType(getUserTypeByTypeName(dto.getOrganizationType().toLowerCase()).getTypeNo());
       
       
        org.setFirstName(dto.getFirstName());
        if (dto.getContact() != null && !dto.getContact().matches("\\d+")) {
            throw new IllegalArgumentException("Contact must contain only numbers.");
        }
        org.setContact(dto.getContact());
        org.setDesignation(dto.getDesignation());
        org.setCity(dto.getCity());
        // Status 1 (Active): merchants created here skip the interest and review states.
        org.setStatus((short) 1);
        org.setState(dto.getState());
        org.setCountry(dto.getCountry());
        org.setPostalCode(dto.getPostalCode());
        org.setCreatedBy(Math.toIntExact(authUser.getPUserKeyId()));
        Date now = new Date();
        org.setCreatedOn(now);
        org.setPrimaryEmailId(dto.getPrimaryEmailId());
        org.setAutoSubscription(false);
        org.setOrgUniqueId(generateUniqueId("CHAORG"));
        return org;
    }

    /**
     * Creates four undeletable, active roles bound to the organization and gives each an access
     * row for every feature of its type. Every row gets read and selected. A store role on the
     * stores feature also gets action; any feature other than Dashboard, Consumers, Payments and
     * Reports gets action with write and delete false; those four keep read only. So Staff on
     * Stores gets action, write false, delete false, while Store Manager on Stores gets action
     * with write and delete left unset.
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

    /**
     * Saves one UploadedFile per entry, pointing at a URL already supplied in the DTO; nothing is
     * uploaded here. A null or empty list saves nothing.
     */
    private void processDocuments(CreateMerchantDTO dto, Organization org) {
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
     * Creates the subscription from the plan chosen by subscriptionKeyId: starting now, ending
     * durationInMonths later as a date without time, limits copied from the plan and every added
     * counter at 0. A payment record with the plan's price follows, then the subscription is saved
     * again with the payment key and linked to the organization, whose valid-till becomes the end
     * date. plusMonths clamps, so a one-month plan started on the 31st ends on the last day of a
     * shorter next month.
     */
    private void createSubscriptionForOrganization(CreateMerchantDTO dto, Organization org) {
        Subscription subscription = subscriptionRepository.findById(dto.getSubscriptionKeyId())
                .orElseThrow(() -> new ResourceNotFoundException("Subscription not found in DB:" + dto.getSubscriptionKeyId()));

        OrganizationSubscription orgSub = new OrganizationSubscription();
        int durationMonths = subscription.getDurationInMonths();
        LocalDate startDate = LocalDate.now();
        LocalDate endDate = startDate.plusMonths(durationMonths);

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
        // The transaction id is the current Date's toString, not a reference from any payment
        // provider.
        payment.setPaymentTxnId(String.valueOf(new Date()));
        SubscriptionPayment savedPayment = subscriptionPaymentRepository.save(payment);

        savedOrgSub.setPaymentKeyId(savedPayment.getPaymentKeyId());
        OrganizationSubscription finalOrgSub = organizationSubscriptionRepository.save(savedOrgSub);

        org.setOrganizationSubscription(finalOrgSub);
        org.setSubscriptionValidTill(finalOrgSub.getEndDate());
        orgRepo.save(org);
    }

    /**
     * Adds each named store type unless the organization already has one with that name, ignoring
     * case, so calling it twice creates no duplicates.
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
     * Builds and saves the organization's administrator and the credentials e-mail for it. All
     * three branches below produce the same subject and body; they differ only in whether existing
     * accounts are touched.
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

        // Existing users are matched by e-mail across all organizations, ignoring deleted ones.
        List<PlatformUser> existingUsers = platformUserRepository.findByEmail(org1.getPrimaryEmailId())
                .stream().filter(u -> !u.isDeleted()).collect(Collectors.toList());

        if (!existingUsers.isEmpty()) {
            List<PlatformUser> defaultUsers = existingUsers.stream()
                    .filter(PlatformUser::isSetDefaultProfile)
                    .collect(Collectors.toList());

            // Default-profile accounts that share the e-mail get the same new password hash and
            // lose the default flag, so one password opens all of them and the new account becomes
            // the default profile.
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

        // The same e-mail may exist in other organizations but not twice in one; a match here
        // throws BadCredentialsException before the user is saved.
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

        // The Administrator role is looked up by organization type, not per organization, so all
        // organizations of a type share it, unlike the four roles createDefaultRoles makes.
        PlatformRole adminRole = platformRoleRepository.findByOrganizationTypeAndRoleName(
                org1.getOrganizationType(), "Administrator");
        newUser.setRoles(Collections.singletonList(adminRole));

        PlatformUser savedUser = platformUserRepository.save(newUser);
        details.setSavedUser(savedUser);
        details.setRecipientEmail(savedUser.getEmail());
        return details;
    }

    /**
     * Credentials body: display name and e-mail are HTML-escaped, the generated password is
     * inserted as is since it holds only letters and digits, and baseUrl is the login button
     * target.
     */
    private String buildEmailContents(Organization org, String generatedPassword, String baseUrl) {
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
            // The first admin in the list, in repository order, is recorded as creator of both
            // notifications.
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
     * Draws each character independently from 36 symbols with SecureRandom; length 8 gives 36^8,
     * about 2.8 × 10^12 possible passwords. No mix of letters and digits is enforced, so an
     * all-digit result can occur.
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
	 * HTML mail sender for staff alerts and credentials. It opens a new authenticated STARTTLS
	 * session per call, sends the body as UTF-8 HTML, and prints and swallows MessagingException,
	 * so a failed send is visible only in the stack trace.
	 */
	@Async("taskExecutor")
	public void sendEmail(String subject, String htmlContent, String recipientEmail) {
		final String senderEmail = "mailer@mail.example";
		final String senderPassword = "YOUR_SMTP_PASSWORD";
		final String host = mailHost;
		final String port = mailPort;

		Properties properties = new Properties();
		properties.put("mail.smtp.auth", "true");
		properties.put("mail.smtp.starttls.enable", "true");
		properties.put("mail.smtp.host", host);
		properties.put("mail.smtp.port", port);

		Session session = Session.getInstance(properties, new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(senderEmail, senderPassword);
			}
		});

		try {
			Message message = new MimeMessage(session);
			message.setFrom(new InternetAddress(senderEmail));
			message.setRecipient(Message.RecipientType.TO, new InternetAddress(recipientEmail));
			message.setSubject(subject);

			// Use HTML content as the email body with UTF-8 charset
			message.setContent(htmlContent, "text/html; charset=utf-8");

			Transport.send(message);
		} catch (MessagingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Delivers an already saved notification to one user: an unread, non-customer read-status row
	 * flagged org, with the notification's expiry.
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

		// The org flag is set only on this single-user path; the per-admin read-status rows built
		// elsewhere in this class leave it unset.
		notificationReadStatus.setOrg(true);

		logger.info("natification5");
		notificationReadStatusRepository.save(notificationReadStatus);

		logger.info("natification6");
	}

	/**
	 * Applies an action to the status, ignoring case: Block sets 20, UnBlock and Accept set 1,
	 * Reject sets 21; any other action throws IllegalArgumentException. The modifier and time are
	 * stamped and the saved entity is returned. Unlike the Accept path of
	 * updateOrganizationInterestedStatus, no user, roles or subscription are created.
	 */
	@Override
	public Organization updateOrganizationStatus(Integer organizationKeyId, String action) {
		Organization organization = orgRepo.findById(organizationKeyId)
				.orElseThrow(() -> new ResourceNotFoundException("Organization not found with ID: " + organizationKeyId));

		short i = 20;
		if ("Block".equalsIgnoreCase(action)) {
			organization.setStatus(i);
		} else if ("UnBlock".equalsIgnoreCase(action)) {
			i = 1;
			organization.setStatus(i);
		} else if("Reject".equalsIgnoreCase(action)) {
            i = 21;
			organization.setStatus(i);
        } else if("Accept".equalsIgnoreCase(action)){
            i = 1;
            organization.setStatus(i);
        } else {
			throw new IllegalArgumentException("Invalid action: " + action);
		}

		// The caller is read after the action is validated, so an invalid action fails before any
		// principal lookup.
		PlatformUser user = getAuthenticatedUser();

		organization.setModifiedBy(Math.toIntExact(user.getPUserKeyId()));
		organization.setModifiedOn(new Date());

		return orgRepo.save(organization);
	}

	/**
	 * Pages User records for the caller's organization, with 1-based pages and any non-asc order
	 * sorting descending. Image URLs on the returned entities are rewritten to public ones.
	 */
	@Override
	public ApiResponsePage<List<User>> getUsers(int page, int size, String sortField, String sortOrder, String searchText) {
		Sort sort = sortOrder.equalsIgnoreCase("asc") ? Sort.by(sortField).ascending()
				: Sort.by(sortField).descending();
		Pageable pageable = PageRequest.of(page - 1, size, sort);

		// Retrieve authenticated user
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		Object principal = authentication.getPrincipal();
		// A principal of another type yields null, and the request fails with RuntimeException.
		PlatformUser platformUser = (principal instanceof UserInfoUserDetails)
				? ((UserInfoUserDetails) principal).getUser()
				: null;

		if (platformUser == null) {
			throw new RuntimeException("User not authenticated.");
		}

		// The caller's organization type picks the query: type 0 sees every user whose status is
		// not -1, any other type only users with a shopping cart in one of its stores.
		Organization organization = platformUser.getOrganization();

		// Build appropriate Specification based on organization type
		Specification<User> spec = (organization.getOrganizationType() != 0)
				? buildSubqueryUserSpec(organization, searchText)
				: userSearchSpecification(searchText);

		// Fetch paginated users
		Page<User> userPage = userRepository.findAll(spec, pageable);

		// Transform image URLs
		List<User> users = userPage.getContent().stream().map(user -> {
			// updateImageUrl keeps only the file name, so whatever folder is stored is replaced by
			// the staff profile base.
			user.setImageURL(updateImageUrl(user.getImageURL()));
			return user;
		}).collect(Collectors.toList());

		// Return as a paginated API response
		return new ApiResponsePage<>(users, userPage.getTotalElements(), userPage.getTotalPages(),
				userPage.getNumber() + 1, userPage.getSize());
	}

	/**
	 * Builds the store-scoped user query: a subquery selects users of ShoppingCart rows whose
	 * store key is among the organization's stores and whose user status is not -1, and the outer
	 * user must be in it. Search text, when given, adds userSearchSpecification's predicate on the
	 * outer user.
	 */
	private Specification<User> buildSubqueryUserSpec(Organization organization, String searchText) {
		// The organization's store keys are read once here, when the Specification is built, not
		// each time the query runs.
		List<Integer> storeKeyIds = organizationStoreRepository
				.findByOrganizationOrMerchantId(organization)
				.stream()
				.map(OrganizationStore::getStoreKeyId)
				.collect(Collectors.toList());

		// The intersection cast makes the lambda Serializable as well as a Specification.
		return (Specification<User> & Serializable) (root, query, cb) -> {
			query.distinct(true);

			// Subquery to match users from shopping cart in specified stores
			Subquery<User> subquery = query.subquery(User.class);
			Root<ShoppingCart> subRoot = subquery.from(ShoppingCart.class);
			subquery.select(subRoot.get("user"));
			Predicate storePredicate = subRoot.join("store").get("storeKeyId").in(storeKeyIds);
			Predicate activeUserPredicate = cb.notEqual(subRoot.get("user").get("status"), (short) -1);
			subquery.where(cb.and(storePredicate, activeUserPredicate));

			// root.in takes the subquery as an expression, matching outer users against the users
			// it selects.
			Predicate inSubquery = root.in(new Expression[]{subquery});

			// Optionally apply search text filter
			if (searchText != null && !searchText.isEmpty()) {
				Predicate searchPredicate = userSearchSpecification(searchText).toPredicate(root, query, cb);
				return cb.and(inSubquery, searchPredicate);
			}

			return inSubquery;
		};
	}

	/**
	 * Keeps the part after the last slash and prefixes the staff-profile image base, so
	 * a/b/pic.png and pic.png both end as that base plus pic.png; lastIndexOf gives -1 without a
	 * slash, keeping the whole name. Null or empty gives the default profile image.
	 */
	private String updateImageUrl(String url) {
		if (url != null && !url.isEmpty()) {
			return "https://dev-api.shopfront.example/images/staffprofile/" + url.substring(url.lastIndexOf("/") + 1);
		}
		return "https://dev-api.shopfront.example/images/profile/default.png";
	}

	/**
	 * Always excludes status -1; with search text it also requires mobileNumber, displayName or
	 * emailId to contain the text. The pattern wraps the raw text in %, so a % or _ inside it acts
	 * as a LIKE wildcard.
	 */
	public static Specification<User> userSearchSpecification(String searchText) {
		return (Specification<User> & Serializable) (root, query, cb) -> {
			query.distinct(true);
			// Base predicate to exclude users with status -1
			Predicate predicate = cb.notEqual(root.get("status"), (short) -1);

			// Apply additional filters based on searchText
			if (searchText != null && !searchText.isEmpty()) {
				Predicate mobilePredicate = cb.like(root.get("mobileNumber"), "%" + searchText + "%");
				Predicate displayNamePredicate = cb.like(root.get("displayName"), "%" + searchText + "%");
				Predicate emailPredicate = cb.like(root.get("emailId"), "%" + searchText + "%");

				predicate = cb.and(predicate, cb.or(mobilePredicate, displayNamePredicate, emailPredicate));
			}

			return predicate;
		};
	}

	/**
	 * Specification over ShoppingCart: distinct carts whose joined store key is in the list and
	 * whose user status is not -1.
	 */
	public static Specification<ShoppingCart> usersWithShoppingCartByStores(List<Integer> storeKeyIds) {
		return (Specification<ShoppingCart> & Serializable) (root, query, criteriaBuilder) -> {
			query.distinct(true);
			// Join with the store entity
			Join<ShoppingCart, OrganizationStore> storeJoin = root.join("store");

			Predicate storePredicate = storeJoin.get("storeKeyId").in(storeKeyIds);
			Predicate userPredicate = criteriaBuilder.notEqual(root.get("user").get("status"), (short) -1);

			// Build the final predicate
			return criteriaBuilder.and(storePredicate, userPredicate);
		};
	}

	/**
	 * Writes each non-empty part into uploadDirectory and returns local file paths, not public
	 * URLs. The directory is created first, even for an empty list, and a failed creation throws.
	 * Names are timestamp plus cleaned name with spaces as underscores, cut to 55 characters when
	 * over 100. An IOException on any file stops the loop with a RuntimeException; files already
	 * written remain.
	 */
	private List<String> uploadFiles(List<MultipartFile> files, String uploadDirectory) {
		List<String> fileUrls = new ArrayList<>();
		File uploadDir = new File(uploadDirectory);

		// Ensure the directory exists
		if (!uploadDir.exists()) {
			boolean created = uploadDir.mkdirs();
			if (!created) {
				throw new RuntimeException("Failed to create upload directory: " + uploadDirectory);
			}
		}

		if (files == null || files.isEmpty()) {
			return fileUrls;
		}

		for (MultipartFile file : files) {
			if (file != null && !file.isEmpty()) {
				try {
					// Generate a unique file name using timestamp and original file name
					String originalFilename = StringUtils.cleanPath(file.getOriginalFilename());
					String uniqueFileName = System.currentTimeMillis() + "_" + originalFilename.replace(" ", "_");
					if (uniqueFileName.length() > 100) {
						uniqueFileName = uniqueFileName.substring(0, 55);
					}
					String filePath = uploadDirectory + File.separator + uniqueFileName;

					// Save the file
					File dest = new File(filePath);
					file.transferTo(dest);

					// Add the file path to the list
					fileUrls.add(filePath);
				} catch (IOException ex) {
					throw new RuntimeException("Error uploading file: " + file.getOriginalFilename(), ex);
				}
			}
		}
		return fileUrls;
	}
	
	/**
	 * Imports stores, not organizations, from the first sheet: columns are found by header text,
	 * and each row whose Store Unique Name is not already stored becomes a new active
	 * OrganizationStore. New stores are saved in one saveAll call and the method returns null.
	 * Names are compared only with stores loaded before the loop, so two rows with the same new
	 * name are both saved.
	 */
	@Override
	public String importOrganization(MultipartFile file) throws IOException {
		Workbook workbook = WorkbookFactory.create(file.getInputStream());
		Sheet sheet = workbook.getSheetAt(0);

		Row headerRow = sheet.getRow(0);
		// Headers are matched exactly, case and spaces included; a missing one makes get return
		// null, and unboxing it to int throws NullPointerException before any row is read.
		Map<String, Integer> headerColumns = getHeaderColumns(headerRow);

		int storeUniqueNameIndex = headerColumns.get("Store Unique Name");
		int storeDisplayNameIndex = headerColumns.get("Store Display Name");
		int address1Index = headerColumns.get("Address 1");
		int cityIndex = headerColumns.get("City");
		int stateIndex = headerColumns.get("State");
		int countryIndex = headerColumns.get("Country");
		int postalCodeIndex = headerColumns.get("Postal Code");
		int statusIndex = headerColumns.get("Status");

		// All stored stores are loaded once so each row is checked in memory instead of by a query
		// per row.
		List<OrganizationStore> organizationStoreList = organizationStoreRepository.findAll();
		List<OrganizationStore> organizationStores = new ArrayList<>();
		for (Row row : sheet) {
			// Row 0 is the header already read, so iteration skips it by row number.
			if (row.getRowNum() == 0) {
				continue;
			}
			String organizationName = row.getCell(storeUniqueNameIndex).getStringCellValue();

			Optional<OrganizationStore> organizationStoreOptional = organizationStoreList.stream()
					.filter(organizationStore -> organizationStore.getStoreUniqueName().equals(organizationName))
					.findAny();
			if (organizationStoreOptional.isEmpty()) {
				// new store
				OrganizationStore organizationStore = new OrganizationStore();
				organizationStore.setStoreUniqueName(Objects.nonNull(row.getCell(storeUniqueNameIndex))
						? row.getCell(storeUniqueNameIndex).getStringCellValue()
						: null);
				organizationStore.setStoreDisplayName(Objects.nonNull(row.getCell(storeDisplayNameIndex))
						? row.getCell(storeDisplayNameIndex).getStringCellValue()
						: null);
				organizationStore.setAddress(Objects.nonNull(row.getCell(address1Index))
						? row.getCell(address1Index).getStringCellValue()
						: null);
				organizationStore.setCity(Objects.nonNull(row.getCell(cityIndex))
						? row.getCell(cityIndex).getStringCellValue()
						: null);
				organizationStore.setState(Objects.nonNull(row.getCell(stateIndex))
						? row.getCell(stateIndex).getStringCellValue()
						: null);
				organizationStore.setCountry(Objects.nonNull(row.getCell(countryIndex))
						? row.getCell(countryIndex).getStringCellValue()
						: null);
				organizationStore.setPostalCode(Objects.nonNull(row.getCell(postalCodeIndex))
						? row.getCell(postalCodeIndex).getStringCellValue()
						: null);
				// New stores are active (1) and get no organization link from the sheet.
				organizationStore.setStatus((short) 1);
				organizationStore.setCreatedOn(new Date());
				organizationStores.add(organizationStore);
			}
		}
		organizationStoreRepository.saveAll(organizationStores);

		return null;
	}

	public void getCellValue(Cell cell) {
		if (cell.getCellType().equals(CellType.NUMERIC) || cell.getCellType().equals(CellType.STRING)) {
		}
	}

	/**
	 * Maps each present header cell's text to its column index. getLastCellNum is one past the
	 * last cell, so it serves directly as the loop bound. A repeated header keeps its rightmost
	 * column because later puts overwrite; header cells must be text, since getStringCellValue
	 * throws on numeric ones.
	 */
	public static Map<String, Integer> getHeaderColumns(Row row) {
		Map<String, Integer> columnMap = new HashMap<>();

		short headerLastColumn = row.getLastCellNum();
		for (int col = 0; col < headerLastColumn; col++) {
			Cell cell = row.getCell(col);
			if (cell != null) {
				String cellValue = cell.getStringCellValue();
				columnMap.put(cellValue, col);
			}
		}
		return columnMap;
	}

	/**
	 * Platform-side edit of a merchant. Only platform-type callers pass, name and e-mail must stay
	 * unique among other organizations, and the organization's admin user must exist and takes the
	 * new user type. The subscription end moves to the end of the given day on both the linked
	 * subscription and valid-till. Files are stored through setDocuments. The method returns null
	 * rather than a DTO.
	 */
	@Override
	public OrganizationDTO updateMerchantAccount(long id, CreateMerchantDTO createMerchantDTO, List<MultipartFile> files) {

		Organization organization = orgRepo.findById((int) id)
				.orElseThrow(() -> new IllegalStateException(String.format("Organization id %s not found", id)));
		PlatformUser authenticatedUser = getAuthenticatedUser();

		if (!authenticatedUser.getUserType().equalsIgnoreCase("Dorvenex")) {
			throw new UnauthorizedException(
					"Access denied: You are not authorized to perform this action. If you believe this is an error, please contact Acme support team.");
		}

		// Both uniqueness checks exclude this organization's own row, so unchanged values pass.
		if (orgRepo.existsByOrganizationNameAndOrganizationKeyIdNot(createMerchantDTO.getOrganizationName(),
				(int) id)) {
			throw new IllegalStateException("Organization name  already exist");
		}
		if (orgRepo.existsByPrimaryEmailIdAndOrganizationKeyIdNot(createMerchantDTO.getPrimaryEmailId(),
				(int) id)) {
			throw new IllegalStateException("Organization email  already exist");
		}

		Date d = new Date();
        organization.setDeleted(false);
		organization.setAddress(createMerchantDTO.getAddress());
		organization.setDisplayName(createMerchantDTO.getDisplayName());
		organization.setOrganizationName(createMerchantDTO.getOrganizationName());
		organization.setDisplayName(createMerchantDTO.getDisplayName());
		// findByOrganizationAndAdmin returns an Optional; an organization without an admin user
		// throws ResourceNotFoundException before any field is saved.
		PlatformUser platformUser = platformUserRepository.findByOrganizationAndAdmin(organization, true)
				.orElseThrow(() -> new ResourceNotFoundException("Platform user not found for organization: '"
						+ organization.getOrganizationName() + "' with email: " + organization.getPrimaryEmailId()));

		organization
				.setOrganizationType(getUserTypeByTypeName(createMerchantDTO.getOrganizationType().toLowerCase()).getTypeNo());
        // The admin user's type text is kept in step with the organization's type, since access
        // checks in this class compare the user type text.
        platformUser
                .setUserType(getUserTypeByTypeName(createMerchantDTO.getOrganizationType().toLowerCase()).getTypeName());

		organization.setAddress(createMerchantDTO.getAddress());
		organization.setCity(createMerchantDTO.getCity());
        short active = 1;
        short Block = 20;
        // getStatus is a Boolean here: true sets 1, false sets 20 (labelled Block), null keeps the
        // current status.
        if (createMerchantDTO.getStatus() != null && createMerchantDTO.getStatus()) {
            organization.setStatus(active);
        } else if (createMerchantDTO.getStatus() != null && !createMerchantDTO.getStatus()) {
            organization.setStatus(Block);
        }
		organization.setState(createMerchantDTO.getState());
		organization.setCountry(createMerchantDTO.getCountry());

		PlatformUser user = getAuthenticatedUser();

		organization.setModifiedBy(Math.toIntExact(user.getPUserKeyId()));
		organization.setModifiedOn(new Date());
		organization.setPostalCode(createMerchantDTO.getPostalCode());
		organization.setPrimaryEmailId(createMerchantDTO.getPrimaryEmailId());

		platformUserRepository.save(platformUser);

		organization.setAutoSubscription(false);
		// infinitePlan is copied as sent, while autoSubscription is always reset to false on this
		// path.
		organization.setInfinitePlan(createMerchantDTO.getInfinitePlan());

		organization.setFirstName(createMerchantDTO.getFirstName());
		if (createMerchantDTO.getContact() != null && !createMerchantDTO.getContact().matches("\\d+")) {
			throw new IllegalArgumentException("Contact must contain only numbers.");
		}
		organization.setContact(createMerchantDTO.getContact());
		organization.setDesignation(createMerchantDTO.getDesignation());
		organization.setGstNumber(createMerchantDTO.getGstNumber());

		OrganizationSubscription organizationSubscription = organization.getOrganizationSubscription();

		Date subscriptionValidTill = createMerchantDTO.getSubscriptionValidTill();

		// Subscription stays valid until the end of the given day
		if (subscriptionValidTill != null) {
		    // Calendar uses the JVM default zone: a date at 00:00 becomes 23:59:59 of the same
		    // day, keeping its milliseconds.
		    Calendar calendar = Calendar.getInstance();
		    calendar.setTime(subscriptionValidTill);
		    calendar.set(Calendar.HOUR_OF_DAY, 23);
		    calendar.set(Calendar.MINUTE, 59);
		    calendar.set(Calendar.SECOND, 59);
		    subscriptionValidTill = calendar.getTime();
		}

		// With no linked subscription only the organization's valid-till changes; a null date is
		// written through as null.
		if (organizationSubscription != null) {
			organizationSubscription.setEndDate(subscriptionValidTill);

			organizationSubscriptionRepository.save(organizationSubscription);
		}
		organization.setSubscriptionValidTill(subscriptionValidTill);

		orgRepo.save(organization);

        if (files != null && !files.isEmpty()) {
            for (MultipartFile file : files) {
                if (file != null && !file.isEmpty()) {
                    try {
                        // Passing a null DTO stores each file without document type or number; an
                        // IOException for one file is logged and the loop moves on to the next.
                        setDocuments(organization.getOrganizationKeyId(), file, null);
                    } catch (IOException e) {
                        logger.error("Error saving document for organization with ID: " + organization.getOrganizationKeyId(), e);
                    }
                } else {
                    logger.warn("Encountered an empty or null file in the list. Skipping this file.");
                }
            }
        }
        return null;
	}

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
		Specification<Organization> spec = (root, query, criteriaBuilder) -> {
			List<Predicate> predicates = new ArrayList<>();
			short interested = 24;
			short reject = 21;
			short active = 1;

			// filter picks one status after trimming and lowercasing: interested 24, rejected 21,
			// accepted 1. Null or empty shows all three; any other text adds no status predicate,
			// so every status is listed.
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

			// Deleted organizations and type 0 organizations are always excluded.
			predicates.add(criteriaBuilder.equal(root.get("deleted"), false));
			predicates.add(criteriaBuilder.notEqual(root.get("organizationType"), (short) 0));

			// Search matches a substring of any of nine text fields; case handling is left to the
			// database's comparison rules.
			if (search != null && !search.isEmpty()) {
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

		// Sorting and 1-based paging work as in getAllOrganizations.
		Sort sort = sortOrder.equalsIgnoreCase("asc") ? Sort.by(sortField).ascending()
				: Sort.by(sortField).descending();

		Pageable pageable = PageRequest.of(page - 1, size, sort);
		Page<Organization> organizationsPage = orgRepo.findAll(spec, pageable);

		return new ApiResponsePage<>(
				organizationsPage.getContent().stream().map(this::mapToListDTO).toList(),
				organizationsPage.getTotalElements(), organizationsPage.getTotalPages(),
				organizationsPage.getNumber() + 1, organizationsPage.getSize());
	}

	/**
	 * Lets platform-type users accept or reject an interest registration. The status changes first
	 * through the private updateOrganizationStatus, which throws for anything but Accept or
	 * Reject. On Accept, provisioning runs only when the organization has no non-deleted user with
	 * its primary e-mail, so a repeated Accept stamps status and modifier again but creates
	 * nothing.
	 */
	@Override
	public String updateOrganizationInterestedStatus(Integer organizationKeyId, String action) {
		PlatformUser authenticatedUser = getAuthenticatedUser();
		if (!authenticatedUser.getUserType().equalsIgnoreCase("Dorvenex")) {
			throw new UnauthorizedException(
					"Access denied: You are not authorized to perform this action. If you believe this is an error, please contact Dorvenex support team.");
		}
		Organization organization = findOrganizationById(organizationKeyId);
		updateOrganizationStatus(organization, action);

		String message;
		if ("Accept".equalsIgnoreCase(action)) {
			Optional<PlatformUser> email = platformUserRepository
					.findByOrganizationAndDeletedFalseAndEmail(organization, organization.getPrimaryEmailId());
			if (email.isEmpty()) {
				// Provisioning order: Free subscription, four default roles with access rows, the
				// admin user and its welcome e-mail, the two store types, then notifications.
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

					// The terminal toList makes map run for every feature, which is what saves the
					// access rows; the resulting list is not kept.
					platformRoleFeaturesRepository.findByOrgType((platformRole.getOrganizationType())).stream().map(m -> {
						System.out.println("Mapping feature: " + m.getFeatureName());
						PlatformRoleAccessLevel platformRoleAccessLevel = new PlatformRoleAccessLevel();
						platformRoleAccessLevel.setPlatformRole(platformRole);
						platformRoleAccessLevel.setRoleFeatures(m);
						platformRoleAccessLevel.setRead(true);
						platformRoleAccessLevel.setSelected(true);
						// Same access rules as createDefaultRoles: store roles get action on
						// stores, Dashboard, Consumers, Payments and Reports stay read-only, and
						// every other feature gets action with write and delete false.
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
				// Same skip-if-present store-type creation as createStoreTypes.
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
		// The modifier is stamped and saved again after provisioning; the private status update
		// already saved it once.
		PlatformUser user = getAuthenticatedUser();
		organization.setModifiedBy(Math.toIntExact(user.getPUserKeyId()));
		organization.setModifiedOn(new Date());
		orgRepo.save(organization);
		return message;
	}

	/**
	 * Shared lookup for the review methods; an unknown key throws ResourceNotFoundException.
	 */
	private Organization findOrganizationById(Integer organizationKeyId) {
		return orgRepo.findById(organizationKeyId)
				.orElseThrow(() -> new ResourceNotFoundException("Organization not found with ID: " + organizationKeyId));
	}

	/**
	 * Accepts only Accept (status 1) and Reject (21), ignoring case, and throws
	 * IllegalArgumentException for anything else before touching the entity. A null emailVerified
	 * becomes false, so the flag createUserAccount copies is never null on this path.
	 */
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
		if (organization.getEmailVerified() == null) {
			organization.setEmailVerified(false);
		}
		PlatformUser user = getAuthenticatedUser();
		organization.setModifiedBy(Math.toIntExact(user.getPUserKeyId()));
		organization.setModifiedOn(new Date());
		orgRepo.save(organization);
	}

	/**
	 * Links the Free plan: populateSubscriptionDetails saves the subscription and its payment,
	 * then the organization takes the link and end date and is saved.
	 */
	private OrganizationSubscription setupOrganizationSubscription(Organization organization) {
		Subscription subscription = findFreeSubscription();
		OrganizationSubscription organizationSubscription = new OrganizationSubscription();
		populateSubscriptionDetails(organizationSubscription, organization, subscription);
		organization.setOrganizationSubscription(organizationSubscription);
		organization.setSubscriptionValidTill(organizationSubscription.getEndDate());
		orgRepo.save(organization);
		return organizationSubscription;
	}

	/**
	 * The plan is found by the exact name Free; its absence throws ResourceNotFoundException.
	 */
	private Subscription findFreeSubscription() {
		return subscriptionRepository.findByName("Free").orElseThrow(() -> new ResourceNotFoundException("Subscription not found in DB"));
	}

	/**
	 * Fills a new subscription from the plan: start now, end durationInMonths from today as a
	 * date, limits from the plan, added counters 0, status 1. It is saved once to get a key for
	 * the payment and again with the payment key.
	 */
	private void populateSubscriptionDetails(OrganizationSubscription organizationSubscription,
			Organization organization, Subscription subscription) {
		LocalDate startDate = LocalDate.now();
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

		organizationSubscriptionRepository.save(organizationSubscription);

		SubscriptionPayment subscriptionPayment = createSubscriptionPayment(organizationSubscription, subscription);
		organizationSubscription.setPaymentKeyId(subscriptionPayment.getPaymentKeyId());
		organizationSubscriptionRepository.save(organizationSubscription);
	}

	/**
	 * Records a payment of the plan's price and currency dated now; the transaction id is the
	 * current Date's toString.
	 */
	private SubscriptionPayment createSubscriptionPayment(OrganizationSubscription organizationSubscription,
			Subscription subscription) {
		SubscriptionPayment subscriptionPayment = new SubscriptionPayment();
		subscriptionPayment.setPaymentDate(new Date());
		subscriptionPayment.setOrganizationSubscription(organizationSubscription);
		subscriptionPayment.setCurrency(subscription.getCurrency());
		subscriptionPayment.setAmount(subscription.getPrice());
		subscriptionPayment.setPaymentTxnId(String.valueOf(new Date()));
		return subscriptionPaymentRepository.save(subscriptionPayment);
	}

	/**
	 * Builds and saves the accepted organization's administrator: username and e-mail are the
	 * primary e-mail, the password is the BCrypt hash of the generated one, the creator is the
	 * current caller, and the only role is the shared Administrator role of the organization's
	 * type.
	 */
	private PlatformUser createUserAccount(Organization organization, String generatedPassword) {
		PlatformUser newUser = new PlatformUser();
		newUser.setEmail(organization.getPrimaryEmailId());
		newUser.setDeleted(false);
		// Copies the organization's verification flag, which the private status update has made
		// non-null.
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
	 * Sets the user type text from the type number and gives the user the shared Administrator
	 * role of that type as its only role.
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

	/**
	 * Builds the welcome body for the user with the fixed login link and sends it through the
	 * three-argument sendEmail.
	 */
	@Async("taskExecutor")
	private void sendWelcomeEmail(PlatformUser newUser, String organization, String generatedPassword) {
		String baseUrl = "https://app.example//login/";
		String subject = String.format("Your Dorvenex-Admin Account Credentials");
		String htmlContent = generateEmailContent(newUser, baseUrl, generatedPassword);
		sendEmail(subject, htmlContent, newUser.getEmail());
	}

	/**
	 * Fills a text block with String.formatted in this order: first name, e-mail, password, login
	 * URL; the first three are escaped with escapeHtml. The backslash at each line end joins the
	 * lines without newlines, and %% yields the literal % in width: 100%.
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
	 * Replaces the five HTML-special characters. & goes first so the ampersands added by the later
	 * replacements are not escaped again: x & <y> becomes x &amp; &lt;y&gt;, whereas replacing <
	 * first and & after would give &amp;lt;. Null stays null and prints as null once formatted.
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
			// Staff notification first, delivered to the new user; then the organization
			// notification to every platform admin.
			sendStaffNotification(organization, dorvenexAdmin, newUser);
			sendOrganizationNotification(organization, dorvenexAdmin);
		}
	}

	/**
	 * Saves a Staff notification created by the first admin with a 10-day expiry and delivers it
	 * only to the new user through setNotification.
	 */
	private void sendStaffNotification(Organization organization, List<PlatformUser> dorvenexAdmin, PlatformUser newUser) {
		Notification notification = new Notification();

		notification.setCreatedOn(LocalDateTime.now());
		LocalDate expiryDate = LocalDate.now().plusDays(10);
		notification.setExpiryDate(expiryDate);
		notification.setCreatedBy(dorvenexAdmin.get(0));
		notification.setCategory("Staff");
		notification.setTitle("Welcome to Examplify!");
		notification.setContent("A New Organization-" + organization.getOrganizationName() +" and New Administrator Account Created.");
		Notification savedNotification = notificationRepository.save(notification);

		notification.setEnableHTML(false);
		notification.setScheduled(false);
		notification.setIsApproved(true);
		notification.setStatus((short) 1);
		notification.setIsEmail(false);
		notification.setApprovedDate(LocalDate.now());

		setNotification(savedNotification, newUser);
	}

	/**
	 * Saves an Organization notification created by the first admin and gives every admin an
	 * unread read-status row with the same 10-day expiry.
	 */
	private void sendOrganizationNotification(Organization organization, List<PlatformUser> dorvenexAdmin)
	{
		Notification notification = new Notification();
		notification.setCreatedOn(LocalDateTime.now());
		LocalDate expiryDate = LocalDate.now().plusDays(10);
		notification.setExpiryDate(expiryDate);
		notification.setCreatedBy(dorvenexAdmin.get(0));
		notification.setCategory("Organization");
		notification.setTitle("Organization");
		notification.setContent("A New Organization - " + organization.getOrganizationName()+" got approved.");

		notification.setEnableHTML(false);
		notification.setScheduled(false);
		notification.setIsApproved(true);
		notification.setStatus((short) 1);
		notification.setIsEmail(false);
		notification.setApprovedDate(LocalDate.now());

		Notification savedNotification = notificationRepository.save(notification);
		for (PlatformUser user : dorvenexAdmin)
		{
			NotificationReadStatus notificationReadStatus = new NotificationReadStatus();
			notificationReadStatus.setUser(user);
			notificationReadStatus.setNotification(savedNotification);
			notificationReadStatus.setExpiryDate(savedNotification.getExpiryDate());
			notificationReadStatus.setRead(false);
			notificationReadStatus.setCustomer(false);
			notificationReadStatusRepository.save(notificationReadStatus);
		}
	}
	/**
	 * Resets and re-mails the password of an organization's administrator. Only platform-type
	 * callers may do this. The account is the non-deleted user of that organization whose e-mail
	 * equals its primary e-mail; without one ResourceNotFoundException is thrown, after the
	 * modifier stamp has already been saved.
	 */
	@Override
	public String reInterested(int organizationKeyId) {

		PlatformUser authenticatedUser = getAuthenticatedUser();
		if (!authenticatedUser.getUserType().equalsIgnoreCase("Dorvenex")) {
			throw new UnauthorizedException(
					"Access denied: You are not authorized to perform this action. If you believe this is an error, please contact Examplify support team.");
		}
		Organization organization = findOrganizationById(organizationKeyId);

		String email = organization.getPrimaryEmailId();

		PlatformUser users = getAuthenticatedUser();
		organization.setModifiedBy(Math.toIntExact(users.getPUserKeyId()));
		organization.setModifiedOn(new Date());
		orgRepo.save(organization);

		Optional<PlatformUser> platformUser = platformUserRepository
				.findByOrganizationAndDeletedFalseAndEmail(organization, email);

		if (platformUser.isPresent()) {
			PlatformUser user = platformUser.get();

			// A fresh eight-character password replaces the old hash; the plain value is only
			// passed on to the welcome e-mail.
			String generatedPassword = generateRandomPassword(8);
			user.setPassword(passwordEncoder().encode(generatedPassword));

			platformUserRepository.save(user);

			sendWelcomeEmail(user, organization.getOrganizationName(), generatedPassword);

			return "A new password has been generated and sent to the user associated with the organization: "
					+ organization.getOrganizationName() + ".";
		} else {
			throw new ResourceNotFoundException("User not found for the organization with email: " + email);
		}
	}

	/**
	 * Platform-type callers set the organization's valid-till and infinite-plan flag directly; the
	 * linked subscription's own end date is left as it is. The returned text embeds the date's
	 * toString.
	 */
	@Override
	public String freeSubscriptionUpdate(Integer id, Date endDate, Boolean activationPlan) {

		PlatformUser authenticatedUser = getAuthenticatedUser();
		if (!authenticatedUser.getUserType().equalsIgnoreCase("Dorvenex")) {
			throw new UnauthorizedException(
					"Access denied: You are not authorized to perform this action. If you believe this is an error, please contact Examplify support team.");
		}

		Organization organization = orgRepo.findById(id)
				.orElseThrow(() -> new ResourceNotFoundException("Organization Not Found!"));

		organization.setSubscriptionValidTill(endDate);
		organization.setInfinitePlan(activationPlan);
		orgRepo.save(organization);
		return "Update Subscription plane till " + endDate + "for free trials";
	}

	/**
	 * Prepares a plan change for an organization with a current subscription and no queued next
	 * plan. A new subscription is built by updateSubscriptionDates; immediate replaces the current
	 * one at once, while afterExpiry queues it as nextPlan, starting where the current one ends.
	 * The response echoes the chosen plan, price and new limits.
	 */
	@Override
	public UpgradeSubscriptionDetailsDTO upgradeSubscriptionDetails
			(Integer organizationKeyId , UpgradeSubscriptionDetailsDTO upgradeDTO){
		Organization org = orgRepo.findById(organizationKeyId)
				.orElseThrow(() -> new ResourceNotFoundException("Organization Not Found !"));

		if (org.getOrganizationSubscription() == null) {
			throw new ResourceNotFoundException("Organization Subscription Not Found !");
		}

		// Only one queued plan is allowed; a second afterExpiry request is refused.
		if (org.getNextPlan() != null) {
			throw new ResourceNotFoundException("The organization already has a next plan assigned.");
		}

		OrganizationSubscription newSub = new OrganizationSubscription();
		// The flag check and the plan lookup happen inside updateSubscriptionDates, before the new
		// subscription is saved.
		updateSubscriptionDates(org , newSub , upgradeDTO);

		OrganizationSubscription savedNewSub = organizationSubscriptionRepository.save(newSub);

		// Both flags are unboxed here and in updateSubscriptionDates, so both must be non-null.
		// With neither set, the new subscription is still saved and returned but nothing on the
		// organization changes.
		if (upgradeDTO.getImmediate()) {
			OrganizationSubscription currentSub = org.getOrganizationSubscription();
			// The replaced subscription gets status 3; the new one carries status 1 from
			// updateSubscriptionDates.
			currentSub.setStatus((short) 3);
			organizationSubscriptionRepository.save(currentSub);

			org.setSubscriptionValidTill(savedNewSub.getEndDate());
			org.setOrganizationSubscription(savedNewSub);

		} else if (upgradeDTO.getAfterExpiry()) {
			// Only the new subscription's key is stored on the organization; the subscription
			// itself carries status 4 from updateSubscriptionDates.
			org.setNextPlan(savedNewSub.getOrganizationSubscriptionKeyId());
		}

		Organization updatedOrg = orgRepo.save(org);

		UpgradeSubscriptionDetailsDTO response = new UpgradeSubscriptionDetailsDTO();
		// Plan key and price come from the plan; the limits come from the new subscription, which
		// holds the values the caller sent.
		response.setSubscriptionId(savedNewSub.getSubscription().getSubscriptionKeyId());
		response.setOrganizationId(updatedOrg.getOrganizationKeyId());
		response.setOrganizationName(updatedOrg.getOrganizationName());
		response.setPrice(savedNewSub.getSubscription().getPrice());
		response.setMaxStaff(savedNewSub.getEligibleStaff());
		response.setMaxProducts(savedNewSub.getEligibleProducts());
		response.setMaxStores(savedNewSub.getEligibleStores());

		response.setStartDate(savedNewSub.getStartDate());
		response.setEndDate(savedNewSub.getEndDate());
		response.setAfterExpiry(upgradeDTO.getAfterExpiry());
		response.setImmediate(upgradeDTO.getImmediate());

		return response;
	}

	/**
	 * Fills the new subscription with the caller's price and limits and the plan from
	 * subscriptionId; asking for both options at once throws. Immediate starts now and ends
	 * durationInMonths from today; afterExpiry starts at the current end date and ends
	 * durationInMonths from today plus the days left on the current plan, so the remaining days
	 * carry over.
	 */
	private void updateSubscriptionDates(Organization org, OrganizationSubscription orgSub, UpgradeSubscriptionDetailsDTO dto) {

		if (dto.getImmediate() && dto.getAfterExpiry()) {
			throw new ResourceNotFoundException("Please select only one upgrade option!");
		}

		Subscription subscription = subscriptionRepository.findById(dto.getSubscriptionId())
				.orElseThrow(() -> new ResourceNotFoundException("Subscription not found!"));

		int durationInMonths = subscription.getDurationInMonths();
		LocalDate today = LocalDate.now();
		Date now = new Date();
		// For afterExpiry with 20 days left and a 12-month plan, the new end is today + 12 months
		// + 20 days, and the start is the current end.
		LocalDate baseEndDate = today.plusMonths(durationInMonths);

		orgSub.setSellingPrice(dto.getPrice());
		orgSub.setSubscription(subscription);

		if (dto.getImmediate()) {
			// For immediate the organization's valid-till is set here; the caller sets it again
			// from the saved end date.
			org.setSubscriptionValidTill(java.sql.Date.valueOf(baseEndDate));

			orgSub.setEligibleStaff(dto.getExpStaff());
			orgSub.setEligibleProducts(dto.getExpProducts());
			orgSub.setEligibleStores(dto.getExpStores());
			orgSub.setEligibleCustomer(dto.getExpCustomer());
			orgSub.setEligibleMarketing(dto.getExpMarketing());
			orgSub.setEligibleOrder(dto.getExpOrder());
			orgSub.setStatus((short) 1);
			orgSub.setStartDate(now);

			// toLocalDate drops the 23:59:59 time, so the stored end is the date alone.
			LocalDateTime endDateTime = baseEndDate.atTime(23, 59, 59);
			orgSub.setEndDate(java.sql.Date.valueOf(endDateTime.toLocalDate()));

		} else if (dto.getAfterExpiry()) {
			Date currentEndDate = org.getOrganizationSubscription().getEndDate();
			LocalDate currentEndLocal = currentEndDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();

			// DAYS.between counts whole days and is negative when the current plan has already
			// ended, which moves the new end earlier than a full term.
			long remainingDays = ChronoUnit.DAYS.between(today, currentEndLocal);
			LocalDate newEndDate = baseEndDate.plusDays(remainingDays);

			orgSub.setEligibleStaff(dto.getExpStaff());
			orgSub.setEligibleProducts(dto.getExpProducts());
			orgSub.setEligibleStores(dto.getExpStores());
			orgSub.setEligibleCustomer(dto.getExpCustomer());
			orgSub.setEligibleMarketing(dto.getExpMarketing());
			orgSub.setEligibleOrder(dto.getExpOrder());

			orgSub.setStartDate(currentEndDate);
			orgSub.setEndDate(java.sql.Date.valueOf(newEndDate));
			orgSub.setStatus((short) 4);
		}
	}

		/**
		 * Saves an uploaded file into the document folder as timestamp plus cleaned name, spaces
		 * as underscores, cut to 55 characters when over 100, and returns its public URL. A null
		 * or empty file, or one without a name, returns null.
		 */
		@Override
		public String getPathUrl(MultipartFile file) throws IOException {
			String filePath = null;

			if (file != null && !file.isEmpty()) {
				String fileName = file.getOriginalFilename();

				if (fileName != null && !fileName.isEmpty()) {
					fileName = StringUtils.cleanPath(fileName);

					String uploadPath = "/var/www/dev-api.app.example/images/document/";
					String uniqueFileName = System.currentTimeMillis() + "_" + fileName;
					uniqueFileName = uniqueFileName.replaceAll(" ", "_");

					if (uniqueFileName.length() > 100) {
						uniqueFileName = uniqueFileName.substring(0, 55);
					}
					// Create the directory if it doesn't exist
					File uploadDir = new File(uploadPath);
					if (!uploadDir.exists()) {
						uploadDir.mkdirs(); // Create all directories in the path
					}

					filePath = uploadPath + uniqueFileName;
					File dest = new File(filePath);
					file.transferTo(dest);

					filePath = filePath.replace("/var/www/dev-api.app.example/images/document/", "https://dev-api.app.example/images/document/");
					logger.info("Updated image URL is {}",filePath);
				}
			}
			return filePath;
		}


	/**
	 * Quotes a refund for switching plans from the latest payment on the current subscription.
	 * Daily cost is the paid amount divided by the subscription's whole days, rounded half-up; the
	 * refund is daily cost times whole days left. Paid 120.00 over 365 days gives 0.33 per day,
	 * and with 100 days left the refund is 33.00.
	 */
	@Override
	public UpgradeSubscriptionResponseDTO findFirstByOrganizationSubscriptionOrderByPaymentDateDesc(Integer organizationKeyId, Integer newSubscriptionId) throws Throwable {

		Organization organization = orgRepo.findById(organizationKeyId)
				.orElseThrow(() -> new ResourceNotFoundException("Organization not found"));

		OrganizationSubscription orgSub = organization.getOrganizationSubscription();
		if (orgSub == null) {
			throw new ResourceNotFoundException("Organization subscription not found");
		}

		// Latest payment by date; a subscription without any payment throws
		// ResourceNotFoundException.
		SubscriptionPayment payment = subscriptionPaymentRepository
				.findFirstByOrganizationSubscriptionOrderByPaymentDateDesc(orgSub)
				.orElseThrow(() -> new ResourceNotFoundException("Payment details not found"));

		BigDecimal refundableAmount= BigDecimal.ZERO;
		BigDecimal totalPaidAmount = payment.getAmount();

		UpgradeSubscriptionResponseDTO response = new UpgradeSubscriptionResponseDTO();

		Subscription newSubscription = subscriptionRepository.findById(newSubscriptionId)
				.orElseThrow(() -> new ResourceNotFoundException("New subscription not found"));

		BigDecimal dailyCost = BigDecimal.ZERO;
		int remainingDays = 0;

		if (orgSub.getStartDate() != null && orgSub.getEndDate() != null) {
			int totalSubscriptionDays = calculateDaysBetween(orgSub.getStartDate(), orgSub.getEndDate());
			// divide with only a RoundingMode keeps the dividend's scale, so a 2-decimal amount
			// gives a 2-decimal daily cost. A subscription shorter than one day gives 0 days and
			// the division throws ArithmeticException.
			dailyCost = totalPaidAmount.divide(BigDecimal.valueOf(totalSubscriptionDays), RoundingMode.HALF_UP);
			// Days left are counted from now and truncated, so 36 hours left counts as 1; past the
			// end the value is negative and so is the refund.
			remainingDays = calculateDaysBetween(new Date(), orgSub.getEndDate());
			refundableAmount = dailyCost.multiply(BigDecimal.valueOf(remainingDays));
		}

		response.setCurrentSubscription(orgSub.getSubscription().getName());
		response.setNewSubscription(newSubscription.getName());
		response.setTotalPaidAmount(totalPaidAmount);
		response.setDailyCost(dailyCost);
		response.setRemainingDays(remainingDays);
		response.setRefundableAmount(refundableAmount);

		return response;
	}

	/**
	 * Whole days between two instants, truncated toward zero by TimeUnit.convert: 47 hours gives 1
	 * and -30 hours gives -1.
	 */
	private int calculateDaysBetween(Date startDate, Date endDate) {
		long diffInMillis = endDate.getTime() - startDate.getTime();
		return (int) TimeUnit.DAYS.convert(diffInMillis, TimeUnit.MILLISECONDS);
	}


	/**
	 * Counts for the status cards: a total plus one count per status code 1, 0, 20, 21 and 24,
	 * each repository call also receiving type 0.
	 */
	@Override
	public Map<String, Long> getStatusCounts() {
		Map<String, Long> statusCounts = new HashMap<>();
		short active = 1;
		short inActive = 0;
		short Block = 20;
		short Reject =21;
		short interested = 24;

		statusCounts.put("total", orgRepo.countOrganizations((short) 0,(short) -1));
		statusCounts.put("active", orgRepo.countOrganizationsByStatus(active,(short) 0));
		statusCounts.put("inActive", orgRepo.countOrganizationsByStatus(inActive,(short) 0));
		statusCounts.put("blocked", orgRepo.countOrganizationsByStatus(Block,(short) 0));
		statusCounts.put("rejected", orgRepo.countOrganizationsByStatus(Reject,(short) 0));
		statusCounts.put("interested", orgRepo.countOrganizationsByStatus(interested,(short) 0));

		return statusCounts;
	}

	@Override
	public Map<String, Long> getCardDetails() {
		Map<String, Long> statusCounts = new HashMap<>();
		short active = 1;
		short inActive = 0;
		Short Block = 20;
		Short Reject = 21;
		Short interested = 24;
		Short defaultStatus= -1;
		// Total organizations, passing -1, block, reject and interested as the statuses to leave out
		statusCounts.put("total", orgRepo.countOrganization((short) 0, Arrays.asList(defaultStatus,Block, Reject, interested)));
		// active and inActive use the same status counters as getStatusCounts.
		statusCounts.put("active", orgRepo.countOrganizationsByStatus(active, (short) 0));
		statusCounts.put("inActive", orgRepo.countOrganizationsByStatus(inActive, (short) 0));


		return statusCounts;
	}

	/**
	 * Full UserType rows except type number 0, the same set getDropdown lists by name.
	 */
	@Override
	public List<UserType> getUserTypeAll() {

		return userTypeRepository.findAll().stream().filter(f -> f.getTypeNo() != 0).toList();
	}

    /**
     * Lets a manufacturer organization (type 2) create a merchant directly: active, type 3, on an
     * infinite plan, marked as manufacturer-created and linked back through manufactureOrg. It
     * always gets the Free plan whatever subscriptionKeyId says, that key appearing only in the
     * error text, plus the two store types, an administrator with a generated password, a
     * credentials e-mail signed with the manufacturer's name, and two notifications.
     */
    @Override
    public OrganizationDTO createMerchantAccountByManufacture(CreateMerchantDTO orgdto) {

        List<Organization> org_duplicate = orgRepo.findByPrimaryEmailId(orgdto.getPrimaryEmailId());
        PlatformUser authenticatedUser = getAuthenticatedUser();


        // The gate is the caller's organization type, not the user type; shortValue unboxes it, so
        // the type must be non-null.
        if(!(authenticatedUser.getOrganization().getOrganizationType().shortValue() == 2)){

            throw new UnauthorizedException("Access denied: You are not authorized to perform this action. If you believe this is an error, please contact Brightcart support team.");
        }

        if(!org_duplicate.isEmpty()){
            throw new RuntimeException("Organization exists with primary Email ID: "+orgdto.getPrimaryEmailId());
        }

        // Deleted users are not filtered out, so any user ever registered with this e-mail blocks
        // creation, unlike createMerchantAccount.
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
        org1.setCreatedBy(Math.toIntExact(authenticatedUser.getPUserKeyId()));
        org1.setCreatedOn(new Date());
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
        // Term is durationInMonths of the Free plan counted from today; limits come from that plan
        // and counters start at 0.
        int periodsMonth = subscription.getDurationInMonths();

        LocalDate startDate = LocalDate.now();
        LocalDate endDate = startDate.plusMonths(periodsMonth);
        organizationSubscription.setStartDate(new Date());
        organizationSubscription.setEndDate(java.sql.Date.valueOf(endDate));
        SubscriptionPayment subscriptionPayment = new SubscriptionPayment();
        organizationSubscription.setOrganization(saved);

        organizationSubscription.setSubscription(subscription);
        organizationSubscription.setQty(1);
        organizationSubscription.setEligibleStaff(subscription.getMaxStaff());
        organizationSubscription.setEligibleProducts(subscription.getMaxProducts());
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
        OrganizationSubscription organizationSubscriptionSave = organizationSubscriptionRepository.save(organizationSubscription);

        subscriptionPayment.setPaymentDate(new Date());
        subscriptionPayment.setOrganizationSubscription(organizationSubscriptionSave);
        subscriptionPayment.setCurrency(subscription.getCurrency());
        subscriptionPayment.setAmount(subscription.getPrice());
        subscriptionPayment.setPaymentTxnId(String.valueOf(new Date()));
        SubscriptionPayment savedSubscriptionPayment = subscriptionPaymentRepository.save(subscriptionPayment);

        organizationSubscriptionSave.setPaymentKeyId(savedSubscriptionPayment.getPaymentKeyId());
        // The second save stores the payment key; the organization then takes the link and end
        // date and is saved a third time.
        OrganizationSubscription organizationSubscriptionSave1 = organizationSubscriptionRepository.save(organizationSubscriptionSave);
        saved.setOrganizationSubscription(organizationSubscriptionSave1);
        saved.setSubscriptionValidTill(organizationSubscriptionSave.getEndDate());
        Organization organization = orgRepo.save(saved);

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
        // Platform admins, the non-deleted platform-type users, are collected for the two
        // notifications at the end.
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

        // When other non-deleted users share the e-mail, those with the default-profile flag get
        // the same password and lose the flag, as in createMerchantAdminAccount; all three
        // branches build the same subject and body.
        if (!findByEmail.isEmpty()) {
            List<PlatformUser> collect = findByEmail.stream().filter(PlatformUser::isSetDefaultProfile).collect(Collectors.toList());
            if (!collect.isEmpty()) {
                newUser.setPassword(passwordEncoder().encode(generatedPassword));

                for(PlatformUser user:collect){
                    user.setPassword(passwordEncoder().encode(generatedPassword));
                    user.setSetDefaultProfile(false);

                    platformUserRepository.save(user);

                }

                subject = "Your Brightcart-Admin Account Credentials";
                // Display name, e-mail, password and the manufacturer's name are passed through
                // escapeHtml before insertion.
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
        String typeName = getUserTypeByTypeNo(organization.getOrganizationType()).getTypeName();
        newUser.setUserType(typeName);

        newUser.setUsername(organization.getPrimaryEmailId());

        // A user of this very organization with the e-mail throws BadCredentialsException before
        // the new user is saved.
        if (!findByEmail.isEmpty()) {
            List<PlatformUser> filter = findByEmail.stream().filter(f -> f.getOrganization().equals(organization)).filter(f -> !f.isDeleted()).collect(Collectors.toList());
            if(!filter.isEmpty()){
                throw new BadCredentialsException("Email is already registered in Organization.");
            }
        }
        newUser.setCreatedOn(new Date());
        newUser.setSetDefaultProfile(true);
        newUser.setFirstName(orgdto.getFirstName());
        newUser.setDeleted(false);

        // The shared Administrator role for the organization's type is the only role.
        List<PlatformRole> roles = new ArrayList<>();
        PlatformRole administrator = platformRoleRepository.findByOrganizationTypeAndRoleName(organization.getOrganizationType(), "Administrator");
        roles.add(administrator);

        newUser.setRoles(roles);
        PlatformUser savedUser = platformUserRepository.save(newUser);

        // The mail goes out before the notifications; a mail error is swallowed inside sendEmail
        // and does not stop them.
        sendEmail(subject, htmlContent, savedUser.getEmail());

        if (organization != null) {
            Notification notification = new Notification();
            // Both notifications need at least one platform admin, who is recorded as creator.
            if (!dorvenexAdmin.isEmpty()) {
                notification.setCreatedOn(LocalDateTime.now());
                LocalDate expiryDate = LocalDate.now().plusDays(10);
                notification.setExpiryDate(expiryDate);
                notification.setCreatedBy(dorvenexAdmin.get(0));
                notification.setCategory("Staff");
                notification.setTitle("Welcome to Brightcart!");
                notification.setContent("A New Organization-" + organization.getOrganizationName() + " and New Administrator Account Created by Manufacture '"+authenticatedUser.getOrganization().getOrganizationName()+"'.");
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
            // The second notification goes to every platform admin as an unread row and names the
            // creating manufacturer.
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

        return mapToDTO(organization);
    }

	/**
	 * Manufacturer-side edit of a merchant. The caller's organization must be type 2, name and
	 * e-mail must stay unique among other organizations, and the target's admin user must exist.
	 * Type, plan and subscription dates are not changed. Files go through setDocuments without
	 * type or number. Returns null.
	 */
	@Override
	public OrganizationDTO updateMerchantAccountByManufacture(long id, CreateMerchantDTO createMerchantDTO,
			List<MultipartFile> files) {

		Organization organization = orgRepo.findById((int) id)
				.orElseThrow(() -> new IllegalStateException(String.format("Organization id %s not found", id)));
		PlatformUser authenticatedUser = getAuthenticatedUser();

		if (authenticatedUser.getOrganization().getOrganizationType() != 2) {
			throw new UnauthorizedException(
					"Access denied: You are not authorized to perform this action. If you believe this is an error, please contact Orbita support team.");
		}

		if (orgRepo.existsByOrganizationNameAndOrganizationKeyIdNot(createMerchantDTO.getOrganizationName(),
				(int) id)) {
			throw new IllegalStateException("Organization name  already exist");
		}

		if (orgRepo.existsByPrimaryEmailIdAndOrganizationKeyIdNot(createMerchantDTO.getPrimaryEmailId(), (int) id)) {
			throw new IllegalStateException("Organization email  already exist");
		}

		Date currDate = new Date();
		organization.setDeleted(false);
		organization.setAddress(createMerchantDTO.getAddress());
		organization.setDisplayName(createMerchantDTO.getDisplayName());
		organization.setOrganizationName(createMerchantDTO.getOrganizationName());
		organization.setDisplayName(createMerchantDTO.getDisplayName());
		PlatformUser platformUser = platformUserRepository.findByOrganizationAndAdmin(organization, true).orElseThrow(
				() -> new ResourceNotFoundException("Platform user not found for organization: '" + organization.getOrganizationName() + "' with email: " + organization.getPrimaryEmailId()));

		organization.setAddress(createMerchantDTO.getAddress());
		organization.setCity(createMerchantDTO.getCity());
		// Status can only be set to active (1): true activates, false or null leave the current
		// status.
		if (createMerchantDTO.getStatus() != null && createMerchantDTO.getStatus()) {
		    organization.setStatus((short) 1);
		}
		organization.setState(createMerchantDTO.getState());
		organization.setCountry(createMerchantDTO.getCountry());
		PlatformUser user = getAuthenticatedUser();
		organization.setModifiedBy(Math.toIntExact(user.getPUserKeyId()));
		organization.setModifiedOn(new Date());
 		organization.setPostalCode(createMerchantDTO.getPostalCode());

		organization.setPrimaryEmailId(createMerchantDTO.getPrimaryEmailId());

		platformUserRepository.save(platformUser);
		organization.setFirstName(createMerchantDTO.getFirstName());

		if (createMerchantDTO.getContact() != null && !createMerchantDTO.getContact().matches("\\d+")) {
		    throw new IllegalArgumentException("Contact must contain only numbers.");
		}

		organization.setContact(createMerchantDTO.getContact());
		organization.setDesignation(createMerchantDTO.getDesignation());

		orgRepo.save(organization);

		if (files != null && !files.isEmpty()) {
			for (MultipartFile file : files) {
				if (file != null && !file.isEmpty()) {
					try {
						setDocuments(organization.getOrganizationKeyId(), file, null);
					} catch (IOException e) {
						logger.error("Error saving document for organization with ID: "
								+ organization.getOrganizationKeyId(), e);
					}
				} else {
					logger.warn("Encountered an empty or null file in the list. Skipping this file.");
				}
			}
		}

		return null;
	}

	/**
	 * Pages the merchants linked to the caller's manufacturer organization (type 2 only),
	 * excluding deleted and type 0 ones. filter picks status 24, 21 or 1 and throws for any other
	 * text, unlike getInterested, which ignores unknown filters; null or empty applies no status
	 * filter. Search and paging work as in getInterested.
	 */
	@Override
	public ApiResponsePage<List<OrganizationListDTO>> getCreatdMerchantByManufacture(int page, int size, String sortField , String sortOrder, String search, String filter) {

		PlatformUser authenticatedUser = getAuthenticatedUser();

		if (authenticatedUser.getOrganization().getOrganizationType() != 2) {
			throw new UnauthorizedException(
					"Access denied: You are not authorized to perform this action. If you believe this is an error, please contact Orbita support team.");
		}

		Specification<Organization> spec = (root, query, criteriaBuilder) -> {
			List<Predicate> predicates = new ArrayList<>();

			short interested = 24;
			short reject = 21;
			short active = 1;


			if (filter != null && !filter.isEmpty()) {
				switch (filter.toLowerCase()) {
				case "interested":
					predicates.add(criteriaBuilder.equal(root.get("status"), interested));
					break;
				case "rejected":
					predicates.add(criteriaBuilder.equal(root.get("status"), reject));
					break;
				case "accepted":
					predicates.add(criteriaBuilder.equal(root.get("status"), active));
					break;
				default:
					// The IllegalArgumentException is thrown when the repository builds the query
					// from this Specification, not when the method constructs it.
					throw new IllegalArgumentException("Invalid filter value: " + filter);
				}
			}

			// The manufacturer match compares the manufactureOrg association with the caller's
			// organization entity.
			predicates.add(criteriaBuilder.equal(root.get("manufactureOrg"), authenticatedUser.getOrganization()));
			predicates.add(criteriaBuilder.equal(root.get("deleted"), false));
			predicates.add(criteriaBuilder.notEqual(root.get("organizationType"), (short) 0));

			if (search != null && !search.isEmpty()) {
				Predicate searchPredicate = criteriaBuilder.or(
						criteriaBuilder.like(root.get("organizationName"), "%" + search + "%"),
						criteriaBuilder.like(root.get("city"), "%" + search + "%"),
						criteriaBuilder.like(root.get("primaryEmailId"), "%" + search + "%"),
						criteriaBuilder.like(root.get("displayName"), "%" + search + "%"),
	                    criteriaBuilder.like(root.get("contact"), "%" + search + "%"),
	                    criteriaBuilder.like(root.get("country"), "%" + search + "%"),
	                    criteriaBuilder.like(root.get("firstName"), "%" + search + "%"),
	                    criteriaBuilder.like(root.get("state"), "%" + search + "%"),
	                    criteriaBuilder.like(root.get("orgUniqueId"), "%" + search + "%")
						);
				predicates.add(searchPredicate);
			}

			return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
		};

		Sort sort = sortOrder.equalsIgnoreCase("asc") ? Sort.by(sortField).ascending()
                : Sort.by(sortField).descending();
		Pageable pageable = PageRequest.of(page - 1, size, sort);

		Page<Organization> organizationsPage = orgRepo.findAll(spec, pageable);

		return new ApiResponsePage<>((organizationsPage.getContent().stream().map(this::mapToListDTO).toList()),
				organizationsPage.getTotalElements(), organizationsPage.getTotalPages(),
				organizationsPage.getNumber() + 1, organizationsPage.getSize());
	}

	/**
	 * Starts or restarts a merchant invitation by e-mail. If an organization already has this
	 * e-mail it must still be at status 30 (labelled UnRegistered), and only a new token is issued
	 * and mailed. Otherwise a placeholder organization of type 1 at status 30 is created for the
	 * caller's manufacturer, with the Free plan and the two store types, before the token is
	 * stored and mailed. Either way the fresh token replaces any earlier one.
	 */
	@Override
	public String generateVerificationUrlAndSendEmailMerchant(String emailId) throws MessagingException {
	    String token = UUID.randomUUID().toString();

	    List<Organization> existingOrgs = orgRepo.findByPrimaryEmailId(emailId);

	    if (!existingOrgs.isEmpty()) {
	        // Only the first organization with this e-mail is considered.
	        Organization org = existingOrgs.get(0);
	        if (!org.getStatus().equals((short) 30)) {
	            throw new RuntimeException("Organization already registered with this email.");
	        }

	        updateVerificationForOrganization(org, emailId, token);
	        String verificationUrl = buildVerificationUrl(token, emailId);
	        String localVerificationUrl = buildLocalVerificationUrl(token, emailId);
	        // The e-mail address is passed as the greeting name.
	        sendEmail(emailId, verificationUrl, localVerificationUrl, emailId);
	        return "Email sent successfully with a valid link.";
	    }

	    // The caller is read only on the create path, so re-sending to an existing placeholder
	    // needs no authenticated PlatformUser.
	    PlatformUser authenticatedUser = getAuthenticatedUser();
	    List<PlatformUser> platformUsers = platformUserRepository.findByEmail(emailId).stream()
	            .filter(u -> !u.isDeleted()).collect(Collectors.toList());

	    // Non-deleted users with this e-mail block a new placeholder.
	    if (!platformUsers.isEmpty()) {
	        throw new RuntimeException("Organization exists with primary Email ID: " + emailId);
	    }

	    Organization org = createNewOrganization(emailId, authenticatedUser);
	    createSubscriptionForOrganization(org);
	    createStoreTypesForOrganization(org, Arrays.asList("Franchice Store", "Company Owned"));
	    updateVerificationForOrganization(org, emailId, token);

	    String verificationUrl = buildVerificationUrl(token, emailId);
	    String localVerificationUrl = buildLocalVerificationUrl(token, emailId);
	    sendEmail(emailId, verificationUrl, localVerificationUrl, emailId);

	    return "Email sent successfully with a valid link.";
	}

	/**
	 * Finds or creates the e-mail's verification row, sets a new token and a 24-hour expiry
	 * (86,400,000 ms), clears emailVerifiedOn so the link can be used again, and marks the
	 * organization unverified. Both the organization and the row are saved.
	 */
	private void updateVerificationForOrganization(Organization org, String emailId, String token) {
	    OrganisationEmailVerification verification = verificationRepository.findByEmailId(emailId);

	    if (verification == null) {
	        verification = new OrganisationEmailVerification();
	    }

	    verification.setEmailId(emailId);
	    verification.setEmailSentTime(new Date());
	    // Link stays valid for 24 hours
	    Date expiryTime = new Date(System.currentTimeMillis() + 86400000L);
	    verification.setOrganization(org);
	    verification.setEmailExpiryTime(expiryTime);
	    verification.setEmailVerifiedOn(null);
	    verification.setEmailLink(token);
	    org.setEmailVerified(false);

	    orgRepo.save(org);
	    verificationRepository.save(verification);
	}

	/**
	 * Link placed in the e-mail; completeOrgVerificationMerchant looks the row up by the same
	 * token and e-mail pair.
	 */
	private String buildVerificationUrl(String token, String emailId) {
	    return "https://dev-app.example/merchant-register/emailVerify?token=" + token + "&email=" + emailId;
	}

	private String buildLocalVerificationUrl(String token, String emailId) {
		 return "http://localhost:3000/register/emailVerified?token=" + token + "&email=" + emailId;
	}

	/**
	 * Saves the invitation placeholder: no name, type 1, status 30, infinite plan,
	 * manufacturer-created, linked to the caller's organization and created by the caller, with a
	 * unique id from the shared counter. No numbering row is made here; updateMerchant adds it
	 * later.
	 */
	private Organization createNewOrganization(String emailId, PlatformUser authenticatedUser) {
	    Organization org = new Organization();
	    org.setDeleted(false);
	    org.setInfinitePlan(true);
	    org.setManufactureAction(true);
	    org.setManufactureOrg(authenticatedUser.getOrganization());
	    org.setEmailVerified(false);
	    org.setOrganizationType((short) 1);
	    org.setStatus((short) 30);
	    org.setCreatedBy(Math.toIntExact(authenticatedUser.getPUserKeyId()));
	    Date now = new Date();
	    org.setCreatedOn(now);
	    org.setPrimaryEmailId(emailId);
	    org.setAutoSubscription(false);
	    org.setOrgUniqueId(generateUniqueId("CHAORG"));

	    return orgRepo.save(org);
	}

	/**
	 * Same steps as the DTO-based overload, but always with the Free plan.
	 */
	private void createSubscriptionForOrganization(Organization org) {
	    Subscription subscription = subscriptionRepository.findByName("Free")
	            .orElseThrow(() -> new ResourceNotFoundException("Subscription not found in DB:"));

	    OrganizationSubscription orgSub = new OrganizationSubscription();
	    int durationMonths = subscription.getDurationInMonths();
	    LocalDate startDate = LocalDate.now();
	    LocalDate endDate = startDate.plusMonths(durationMonths);

	    orgSub.setStartDate(new java.util.Date());
	    orgSub.setEndDate(java.sql.Date.valueOf(endDate)); // Set the calculated end date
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

	    SubscriptionPayment subPayment = new SubscriptionPayment();
	    subPayment.setPaymentDate(new java.util.Date());
	    subPayment.setOrganizationSubscription(savedOrgSub);
	    subPayment.setCurrency(subscription.getCurrency());
	    subPayment.setAmount(subscription.getPrice());
	    subPayment.setPaymentTxnId(String.valueOf(new Date()));

	    SubscriptionPayment savedSubPayment = subscriptionPaymentRepository.save(subPayment);

	    savedOrgSub.setPaymentKeyId(savedSubPayment.getPaymentKeyId());
	    OrganizationSubscription finalOrgSub = organizationSubscriptionRepository.save(savedOrgSub);

	    org.setOrganizationSubscription(finalOrgSub);
	    org.setSubscriptionValidTill(finalOrgSub.getEndDate());
	    orgRepo.save(org);
	}


	/**
	 * Same as createStoreTypes: skips names the organization already has, ignoring case.
	 */
	private void createStoreTypesForOrganization(Organization org, List<String> types) {
	    for (String type : types) {
	        Optional<StoreType> existingType = storeTypeRepository.findByOrganizationAndTypeIgnoreCase(org, type);
	        if (existingType.isEmpty()) {
	            StoreType storeType = new StoreType();
	            storeType.setType(type);
	            storeType.setOrganization(org);
	            storeTypeRepository.save(storeType);
	        }
	    }
	}




	/**
	 * Confirms a merchant invitation link. Unknown pairs, already verified organizations and
	 * expired links give verified false with isExpired true. On success it sets emailVerified but
	 * keeps status 30, and also returns the organization key, its e-mail and the manufacturer's
	 * name and logo URL; the success map has no message or isPaymentDone entry.
	 */
	@Override
	public Map completeOrgVerificationMerchant(String token, String emailId) {
		Map<String, Object> map = new HashMap<>();
		OrganisationEmailVerification verification = verificationRepository.findByEmailLinkAndEmailId(token.trim(),
				emailId);

		if (verification == null) {
			map.put("isPaymentDone", false);
			map.put("isExpired", true);
			map.put("verified", false);
			map.put("message",
					"Your verification link has expired or is invalid. Please contact the Orbita support team for assistance in receiving new login credentials");
			return map;
		}

		// Check if the link has expired
		Date exprDate = verification.getEmailExpiryTime();

		// emailVerifiedOn is saved before the other checks, so a repeated click still updates it.
		if (exprDate.after(new Date())) {
			verification.setEmailVerifiedOn(new Date());
			verificationRepository.save(verification);

			// Verify email
			Organization org = verification.getOrganization();
            if (verification.getEmailLink() == null || token == null) {
                map.put("isPaymentDone", false);
                map.put("isExpired", true);
                map.put("verified", false);
                map.put("message", "The verification link is missing or invalid. Please contact the Orbita support team for assistance.");
                return map;
            }
			 // An already verified organization answers like an invalid link, so a link works once
			 // until updateVerificationForOrganization resets the flag with a new token.
			 if (org.getEmailVerified() != null && org.getEmailVerified()) {
	                map.put("isPaymentDone", false);
	                map.put("isExpired", true);
	                map.put("verified", false);
	                map.put("message", "Your verification link has expired or is invalid. Please contact the Orbita support team for assistance in receiving new login credentials");
	                return map;
	            }
			map.put("organizationKeyId", org.getOrganizationKeyId());

			if (org == null) {
				throw new ResourceNotFoundException("Organization not found for the id :" + org.getOrganizationKeyId());
			} else {
				// Status stays 30 here; updateMerchant moves it to 28 when the merchant's details
				// are submitted.
				org.setEmailVerified(true);
				orgRepo.save(org);
				map.put("verified", true);
				map.put("isExpired", false);

				map.put("organizationKeyId", org.getOrganizationKeyId());
				map.put("email", org.getPrimaryEmailId());
				// The manufacturer link must be present; placeholders from createNewOrganization
				// always have it.
				map.put("manufactureName", org.getManufactureOrg().getOrganizationName());
				map.put("manufactureUrl", org.getManufactureOrg().getLogoURL());
			}

		} else {
			Organization org = verification.getOrganization();
			map.put("organizationKeyId", org.getOrganizationKeyId());
			if (org == null) {
				throw new ResourceNotFoundException("Organization not found for the id :" + org.getOrganizationKeyId());
			} else {
				if (org.getOrganizationSubscription() == null) {
					map.put("isPaymentDone", false);
				} else {
					map.put("isPaymentDone", true);
				}
			}
			map.put("isExpired", true);
			map.put("verified", false);
			map.put("message",
					"Your verification link has expired or is invalid. Please contact the Orbita support team for assistance in receiving new login credentials");

		}
		return map;
	}

	/**
	 * Like getPathUrl, but the target path is normalized and must lie strictly inside the upload
	 * folder; a name whose resolved path leaves the folder, or resolves to the folder itself,
	 * throws IOException before anything is written.
	 */
	@Override
	public String getPathUrlMerchant(MultipartFile file) throws IOException {
		String filePath = null;

		if (file != null && !file.isEmpty()) {
			String fileName = file.getOriginalFilename();

			if (fileName != null && !fileName.isEmpty()) {
				fileName = StringUtils.cleanPath(fileName);
				String uploadPath = "/var/www/dev-api.example/images/document/";
				String uniqueFileName = System.currentTimeMillis() + "_" + fileName;
				uniqueFileName = uniqueFileName.replaceAll(" ", "_");
				if (uniqueFileName.length() > 100) {
					uniqueFileName = uniqueFileName.substring(0, 55);
				}
				File uploadDir = new File(uploadPath);
				if (!uploadDir.exists()) {
					uploadDir.mkdirs();
				}
				Path basePath = Paths.get(uploadPath).toAbsolutePath().normalize();
				Path targetPath = basePath.resolve(uniqueFileName).normalize();
				if (!targetPath.startsWith(basePath) || targetPath.equals(basePath)) {
					throw new IOException("Invalid file name: " + fileName);
				}
				filePath = uploadPath + uniqueFileName;
				File dest = targetPath.toFile();
				file.transferTo(dest);

				filePath = filePath.replace("/var/www/dev-api.example/images/document/",
						"https://dev-api.example/images/document/");

				logger.info("Updated image URL is {}", filePath);
			}
		}
		return filePath;
	}

	/**
	 * Completes a placeholder merchant's registration: only status 30 organizations qualify, and
	 * the new name must not exist on any organization yet. The form fields are copied and status
	 * becomes 28; an optional logo is stored, the numbering row is created from the new name, and
	 * the supplied document links are saved. The admin account comes later from approveMerchant.
	 */
	@Override
	public String updateMerchant(int id, CreateMerchantDTO orgdto, MultipartFile image) throws IOException {

		Organization existingOrg = orgRepo.findById(id)
				.orElseThrow(() -> new IllegalStateException(String.format("Organization id %s not found", id)));

		if (!existingOrg.getStatus().equals((short) 30)) {
			throw new RuntimeException("Organization already registered with this email.");
		}

		// findByOrganizationName must return nothing for the new name, this organization included.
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
		// uniqueName needs the name just set, so it runs after the fields are copied; it inserts a
		// new numbering row each time it runs.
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

	/**
	 * Contact is validated before any field changes, so a bad contact leaves the entity untouched.
	 */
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
		// 28 is the code mapToListDTO labels Registered; approveMerchant later sets 1.
		org.setStatus((short) 28);
		org.setAutoSubscription(false);
	}

	/**
	 * Stores a logo as timestamp plus cleaned name with spaces as underscores, cut to 55
	 * characters when over 100, and returns its public URL; a name that cleans to empty returns
	 * null.
	 */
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

	/**
	 * Activates a registered merchant: status 1, the four default roles with access rows, then an
	 * administrator with a generated password and a credentials e-mail signed with the
	 * manufacturer's name. When any platform admin exists, a Staff notification goes to the new
	 * user and an Organization notification to all admins.
	 */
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
		// A non-deleted user of this organization with its primary e-mail throws
		// BadCredentialsException before the new user is saved.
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

		// Both notifications need at least one platform admin; the first one is recorded as
		// creator.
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

	/**
	 * Same roles and access rules as createDefaultRoles, written with an explicit read-only branch
	 * for Dashboard, Consumers, Payments and Reports.
	 */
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

	/**
	 * Fills the new user's login fields: name, e-mail, BCrypt hash of the generated password,
	 * verified, admin and default profile. Organization, type, username and roles are set by
	 * approveMerchant.
	 */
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

	/**
	 * Credentials body for approved merchants, signed with the manufacturer organization's name,
	 * so manufactureOrg must be set.
	 */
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

	/**
	 * Saves one notification created by the first admin with a 10-day expiry. With an associated
	 * user only that user gets a read-status row, flagged org through setNotification; without one
	 * every admin gets an unread row.
	 */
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

	/**
	 * Spring supplies every dependency through this constructor; the assignments below fill the
	 * final fields once.
	 */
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
}
