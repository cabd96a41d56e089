package com.dorvenex.api.service.impl;
import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.OrganizationDTO;
import com.dorvenex.api.dto.OrganizationListDTO;
import com.dorvenex.api.entity.Notification;
import com.dorvenex.api.entity.NotificationReadStatus;
import com.dorvenex.api.entity.OrderNumber;
import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.PlatformUser;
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
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.web.util.HtmlUtils;

@Service
public class OrganizationServiceImpl implements OrganizationService {

    private final OrganizationRepository orgRepo;
	private final PlatformUserRepository platformUserRepository;
   	private final UserTypeRepository userTypeRepository;
	private final NotificationReadStatusRepository notificationReadStatusRepository;
	private final NotificationRepository notificationRepository;
    
	private final SubscriptionRepository subscriptionRepository;
    @Override
   	public List<String> getDropdown() {
   		// Type number 0 is excluded from the dropdown; getAllOrganization drops organizations of
   		// that type as well.
   		return userTypeRepository.findAll().stream().filter(f->f.getTypeNo()!=0).map(UserType::getTypeName).toList();
   	}
    private UserType getUserTypeByTypeName(String typeName) {
		return userTypeRepository.findByTypeNameIgnoreCase(typeName).orElseThrow(()-> new ResourceNotFoundException("UserType with name '" + typeName + "' not found"));
	}
    private UserType getUserTypeByTypeNo(short typeNo) {
		return userTypeRepository.findByTypeNo(typeNo).orElseThrow(()-> new ResourceNotFoundException("UserType with type number '" + typeNo + "' not found"));
	}
	private final UserRepository userRepository;
	private final PlatformRoleRepository platformRoleRepository;
	private final OrganizationSubscriptionRepository organizationSubscriptionRepository;
	private final SubscriptionPaymentRepository subscriptionPaymentRepository;
	private final OrganizationStoreRepository organizationStoreRepository;
	private final ShoppingCartRepository shoppingCartRepository;
	private final AuditService auditService;
	private final OrderNumberRepository orderNumberRepository;

	private final PlatformRoleFeaturesRepository platformRoleFeaturesRepository;

	private final PlatformRoleAccessLevelRepository platformRoleAccessLevelRepository;
	private final StoreTypeRepository storeTypeRepository;
	private static final Logger logger = LoggerFactory.getLogger(OrganizationStoreCouponServiceImpl.class);

	private final UploadedFileRepository docRepo;
	
	private final OrganisationEmailVerificationRepository verificationRepository;
    @Autowired
	public PasswordEncoder passwordEncoder() {
		return new BCryptPasswordEncoder();
	}

    
    @Override
    public OrganizationDTO createOrganization(OrganizationDTO org) {
        // Duplicate checks run in order: email against organizations, then email against platform
        // users, then exact organization name; the first match stops creation with a
        // RuntimeException.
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
		
		// The type is also resolved by name inside mapToEntity, so a value that is present but
		// unknown fails there with ResourceNotFoundException rather than here.
		if((org.getOrganizationType()==null || org.getOrganizationType().isEmpty())) {
			throw new EmailAlreadyExistsException("Organization type is required and cannot be empty. Please select that.");
		}
		
        Organization org_new = mapToEntity(org);
        // A new organization never starts with a subscription, whatever the incoming DTO holds.
        org_new.setOrganizationSubscription(null);
        // When no display name is supplied, the organization name is used.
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
       
		
        String contact = org.getContact();
	    // Contact is optional; when present it must consist only of digits, so spaces, "+" or
	    // dashes are rejected.
	    if (contact != null && !contact.isEmpty() && !contact.equals("")) {
	        if (!contact.matches("\\d+")) {
	            throw new IllegalArgumentException("Contact must contain only numbers.");
	        }
	    }
	    org_new.setContact(contact);
	    org_new.setCreatedBy(null);
	    
        // Status 24 matches "interested" in mapStatusStringToShort, so every new registration
        // starts in that state.
        short i = 24;
        org_new.setStatus(i);
        org_new.setManufactureAction(false);
        // The unique id is drawn from the shared "CHAORG" counter row, and the counter is advanced
        // and saved on each call, so a failure later in this method still consumes a number.
        org_new.setOrgUniqueId(generateUniqueId("CHAORG"));
        org_new = orgRepo.save(org_new);
        // This runs after the first save because the per-organization order prefix embeds the
        // generated organization key id, which is only set once the entity has been persisted.
        uniqueName(org_new);
        String ipAddress = auditService.getClientIp();
		// The audit actor is "System" here because createdBy was set to null just above.
		auditService.log("CREATE", "Organization", org_new.getOrganizationKeyId().longValue(),
				(org_new.getCreatedBy() != null) ? org_new.getCreatedBy().toString() : "System",
				"Created a new organization with name: " + org_new.getOrganizationName(),
				ipAddress);
		if (org_new != null) {
			org_new = orgRepo.save(org_new);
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

			sendEmail(subject, htmlContent, "team.inbox@company.example");

			if (org_new != null) {
				Notification notification = new Notification();
				// Only admins not flagged deleted receive the notification; if none exist, the
				// email is still sent but no notification or read-status rows are created.
				List<PlatformUser> dorvenexAdmin = platformUserRepository.findByRoleName("Dorvenex Admin")
						.stream()
						.filter(f->!f.isDeleted())
						.collect(Collectors.toList());
				if (!dorvenexAdmin.isEmpty()) {
					notification.setCreatedOn(LocalDateTime.now());
					notification.setExpiryDate(LocalDate.now().plusDays(10));
					// The first admin in the list is recorded as the creator of the notification.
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

					// One unread read-status row per admin, each carrying the notification's
					// 10-day expiry date.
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

        return mapToDTO(org_new);
    }

	private String generateUniqueId(String id) {
		// Throws when no counter row exists for the given key, which aborts organization creation
		// before anything is saved.
		OrderNumber orderNumber = orderNumberRepository.findById(id)
				.orElseThrow(() -> new IllegalStateException("Order number not available"));
		String orderNo = orderNumber.getOrderNo();
		// Numbers below 10 get one leading zero, so counter 7 gives prefix + "07" while 10 and
		// above are appended as is, for example prefix + "123"; ids therefore do not share a fixed
		// width.
		if (orderNumber.getNextOrderNumber() < 10) {
			orderNo += "0" + orderNumber.getNextOrderNumber(); // Prepend '0' if less than 10
		} else {
			orderNo += orderNumber.getNextOrderNumber(); // Append the next order number
		}
		// The next number is written back before the id is returned; two concurrent callers
		// reading the same row could receive the same value, since nothing here locks it.
		orderNumber.setNextOrderNumber(orderNumber.getNextOrderNumber() + 1);
		orderNumberRepository.save(orderNumber);
		return orderNo;
	}

	/**
	 * Builds and stores an order-number row for the new organization: "CHA" plus two initials plus
	 * the key id, with its counter starting at 1. For "Green Leaf Foods" with key id 42 the prefix
	 * is "CHAGL42"; for the single word "Acme" it is "CHAAC42".
	 */
	private void uniqueName(Organization organization) {
		String orgName = organization.getOrganizationName();
		OrderNumber orderNumber = new OrderNumber();
		String res = "";
		// Splitting the trimmed name on runs of whitespace means leading, trailing or repeated
		// spaces do not yield empty words; an empty or blank name makes charAt(0) fail with an
		// exception.
		String[] wordArr = orgName.trim().split("\\s+");
		if (wordArr.length == 1) // if there is only one word in name
		{
			String word = wordArr[0];
			res += word.charAt(0);
			// A one-letter single-word name contributes just that letter, so "X" with key id 5
			// gives "CHAX5".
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

    public Organization mapToEntity(OrganizationDTO orgdto) {
        Organization org = new Organization();
        Date date= new Date();
        // This also overwrites createdOn on the incoming DTO, so the entity's createdOn becomes
        // the mapping time.
        orgdto.setCreatedOn(new Timestamp(date.getTime()));
        org.setFirstName(orgdto.getFirstName());
        org.setContact(orgdto.getContact());
        org.setDesignation(orgdto.getDesignation());
        org.setDisplayName(orgdto.getDisplayName());
        org.setOrganizationName(orgdto.getOrganizationName());
        org.setDisplayName(orgdto.getDisplayName());
        // Maps the type name to its stored number case-insensitively; an unknown name throws
        // ResourceNotFoundException.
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
        // An absent validity date is skipped, leaving the entity's default in place.
        if(orgdto.getSubscriptionValidTill() != null) {
            org.setSubscriptionValidTill(orgdto.getSubscriptionValidTill());
        }
        return org;
    }
    public OrganizationDTO mapToDTO(Organization org) {
        OrganizationDTO orgdto = new OrganizationDTO();
        if(org.getLogoURL()!=null)
        	orgdto.setLogoURL(org.getLogoURL());
        else
        	orgdto.setLogoURL("https://dev-api.company.example/images/logodefault.jpeg");
        Date date= new Date();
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
        // Converts the stored type number back to its name, throwing ResourceNotFoundException
        // when no user type has that number.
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
        	// Assumes an attached subscription always references a subscription record.
        	orgdto.setActiveSubscriptionName(org.getOrganizationSubscription().getSubscription().getName());
        }
        orgdto.setSubscriptionValidTill(org.getSubscriptionValidTill());
        orgdto.setDocuments(org.getDocuments());
        return orgdto;
    }
    public List<OrganizationListDTO> getAllOrganization(String search) {
        short s = 0;
        // Loads every organization and filters in memory; the search is an exact match ignoring
        // case on any listed field, not a substring match.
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

        // A status string not in the known set throws IllegalArgumentException; null means no
        // status filter.
        Short statusValue = mapStatusStringToShort(status);

        // Any sort order other than "asc", ignoring case, sorts descending; a null sortOrder or
        // sortField throws.
        Sort sort = sortOrder.equalsIgnoreCase("asc") ? 
                Sort.by(sortField).ascending() : 
                Sort.by(sortField).descending();

        // Page numbers are 1-based for callers and converted to Spring's 0-based index, so pageNo
        // 1 maps to page 0; pageNo below 1 makes PageRequest throw. The response converts back by
        // adding 1.
        Pageable pageable = PageRequest.of(pageNo - 1, pageSize, sort);

        Page<Organization> organizationsPage = orgRepo.filterOrganizations(
                search, organizationType, statusValue, subscriptionName, pageable);

        List<Organization> filteredOrganizations = organizationsPage.getContent().stream()
                .collect(Collectors.toList());

        List<OrganizationListDTO> organizationDTOs = filteredOrganizations.stream()
                .map(this::mapToListDTO)
                .collect(Collectors.toList());

        return new ApiResponsePage<>(
                organizationDTOs, organizationsPage.getTotalElements(),
                organizationsPage.getTotalPages(), organizationsPage.getNumber() + 1,
                organizationsPage.getSize()
        );
    }
    
    /**
     * Accepts two spellings for the combined type, both mapping to 3; other non-null values throw.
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
     * Status codes: 1 active, -1 deleted, 0 non-active, 10 email verified, 20 block, 21 rejected,
     * 24 interested. Matching ignores case but the strings must match exactly otherwise.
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
     * Normalises a case-insensitive subscription name to its stored capitalisation, for example
     * "premium-yearly" to "Premium-Yearly"; unknown names throw.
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
}
