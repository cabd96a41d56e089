package com.dorvenex.api.service.impl;
import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.CreateMerchantDTO;
import com.dorvenex.api.dto.OrganizationDTO;
import com.dorvenex.api.dto.OrganizationListDTO;
import com.dorvenex.api.entity.OrganisationEmailVerification;
import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.OrganizationSubscription;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.entity.StoreType;
import com.dorvenex.api.entity.Subscription;
import com.dorvenex.api.entity.SubscriptionPayment;
import com.dorvenex.api.exception.ResourceNotFoundException;
import com.dorvenex.api.exception.UnauthorizedException;
import com.dorvenex.api.repo.OrganisationEmailVerificationRepository;
import com.dorvenex.api.repo.OrganizationRepository;
import com.dorvenex.api.repo.OrganizationSubscriptionRepository;
import com.dorvenex.api.repo.PlatformUserRepository;
import com.dorvenex.api.repo.StoreTypeRepository;
import com.dorvenex.api.repo.SubscriptionPaymentRepository;
import com.dorvenex.api.repo.SubscriptionRepository;
import com.dorvenex.api.service.OrganizationService;
import jakarta.mail.MessagingException;
import jakarta.persistence.criteria.Predicate;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

@Service
public class OrganizationServiceImpl implements OrganizationService {

	private final OrganizationRepository orgRepo;
	private final PlatformUserRepository platformUserRepository;
	private final SubscriptionRepository subscriptionRepository;
	private final OrganizationSubscriptionRepository organizationSubscriptionRepository;
	private final SubscriptionPaymentRepository subscriptionPaymentRepository;
	private final StoreTypeRepository storeTypeRepository;

	private static final Logger logger = LoggerFactory.getLogger(OrganizationStoreCouponServiceImpl.class);
	private final OrganisationEmailVerificationRepository verificationRepository;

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
					throw new IllegalArgumentException("Invalid filter value: " + filter);
				}
			}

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

	@Override
	public String generateVerificationUrlAndSendEmailMerchant(String emailId) throws MessagingException {
	    String token = UUID.randomUUID().toString();

	    List<Organization> existingOrgs = orgRepo.findByPrimaryEmailId(emailId);

	    if (!existingOrgs.isEmpty()) {
	        Organization org = existingOrgs.get(0);
	        if (!org.getStatus().equals((short) 30)) {
	            throw new RuntimeException("Organization already registered with this email.");
	        }

	        updateVerificationForOrganization(org, emailId, token);
	        String verificationUrl = buildVerificationUrl(token, emailId);
	        String localVerificationUrl = buildLocalVerificationUrl(token, emailId);
	        sendEmail(emailId, verificationUrl, localVerificationUrl, emailId);
	        return "Email sent successfully with a valid link.";
	    }

	    PlatformUser authenticatedUser = getAuthenticatedUser();
	    List<PlatformUser> platformUsers = platformUserRepository.findByEmail(emailId).stream()
	            .filter(u -> !u.isDeleted()).collect(Collectors.toList());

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

	private String buildVerificationUrl(String token, String emailId) {
	    return "https://dev-app.example/merchant-register/emailVerify?token=" + token + "&email=" + emailId;
	}

	private String buildLocalVerificationUrl(String token, String emailId) {
		 return "http://localhost:3000/register/emailVerified?token=" + token + "&email=" + emailId;
	}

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
				org.setEmailVerified(true);
				orgRepo.save(org);
				map.put("verified", true);
				map.put("isExpired", false);

				map.put("organizationKeyId", org.getOrganizationKeyId());
				map.put("email", org.getPrimaryEmailId());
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

}
