package com.dorvenex.api.service.impl;

import com.dorvenex.api.config.UserInfoUserDetails;
import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.CreateMerchantDTO;
import com.dorvenex.api.dto.OrganizationDTO;
import com.dorvenex.api.entity.Notification;
import com.dorvenex.api.entity.NotificationReadStatus;
import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.OrganizationStore;
import com.dorvenex.api.entity.OrganizationSubscription;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.entity.ShoppingCart;
import com.dorvenex.api.entity.User;
import com.dorvenex.api.exception.ResourceNotFoundException;
import com.dorvenex.api.exception.UnauthorizedException;
import com.dorvenex.api.repo.NotificationReadStatusRepository;
import com.dorvenex.api.repo.OrganizationRepository;
import com.dorvenex.api.repo.OrganizationStoreRepository;
import com.dorvenex.api.repo.OrganizationSubscriptionRepository;
import com.dorvenex.api.repo.PlatformUserRepository;
import com.dorvenex.api.repo.UserRepository;
import com.dorvenex.api.service.OrganizationService;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Subquery;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.scheduling.annotation.Async;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

@Service
public class OrganizationServiceImpl implements OrganizationService {

	private final OrganizationRepository orgRepo;
	private final PlatformUserRepository platformUserRepository;
	private final NotificationReadStatusRepository notificationReadStatusRepository;
	private final UserRepository userRepository;

	private final OrganizationSubscriptionRepository organizationSubscriptionRepository;

	private final OrganizationStoreRepository organizationStoreRepository;

	@Async("taskExecutor")
	public void sendEmail(String subject, String htmlContent, String recipientEmail) {
		final String senderEmail = "mailer@mail.example";
		final String senderPassword = "YOUR_SMTP_PASSWORD";
		final String host = "smtp.gmail.com";
		final String port = "587";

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

	private static final Logger logger = LoggerFactory.getLogger(OrganizationStoreCouponServiceImpl.class);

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

		notificationReadStatus.setOrg(true);

		logger.info("natification5");
		notificationReadStatusRepository.save(notificationReadStatus);

		logger.info("natification6");
	}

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

		PlatformUser user = getAuthenticatedUser();

		organization.setModifiedBy(Math.toIntExact(user.getPUserKeyId()));
		organization.setModifiedOn(new Date());

		return orgRepo.save(organization);
	}

	@Override
	public ApiResponsePage<List<User>> getUsers(int page, int size, String sortField, String sortOrder, String searchText) {
		Sort sort = sortOrder.equalsIgnoreCase("asc") ? Sort.by(sortField).ascending()
				: Sort.by(sortField).descending();
		Pageable pageable = PageRequest.of(page - 1, size, sort);

		// Retrieve authenticated user
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		Object principal = authentication.getPrincipal();
		PlatformUser platformUser = (principal instanceof UserInfoUserDetails)
				? ((UserInfoUserDetails) principal).getUser()
				: null;

		if (platformUser == null) {
			throw new RuntimeException("User not authenticated.");
		}

		Organization organization = platformUser.getOrganization();

		// Build appropriate Specification based on organization type
		Specification<User> spec = (organization.getOrganizationType() != 0)
				? buildSubqueryUserSpec(organization, searchText)
				: userSearchSpecification(searchText);

		// Fetch paginated users
		Page<User> userPage = userRepository.findAll(spec, pageable);

		// Transform image URLs
		List<User> users = userPage.getContent().stream().map(user -> {
			user.setImageURL(updateImageUrl(user.getImageURL()));
			return user;
		}).collect(Collectors.toList());

		// Return as a paginated API response
		return new ApiResponsePage<>(users, userPage.getTotalElements(), userPage.getTotalPages(),
				userPage.getNumber() + 1, userPage.getSize());
	}

	private Specification<User> buildSubqueryUserSpec(Organization organization, String searchText) {
		List<Integer> storeKeyIds = organizationStoreRepository
				.findByOrganizationOrMerchantId(organization)
				.stream()
				.map(OrganizationStore::getStoreKeyId)
				.collect(Collectors.toList());

		return (Specification<User> & Serializable) (root, query, cb) -> {
			query.distinct(true);

			// Subquery to match users from shopping cart in specified stores
			Subquery<User> subquery = query.subquery(User.class);
			Root<ShoppingCart> subRoot = subquery.from(ShoppingCart.class);
			subquery.select(subRoot.get("user"));
			Predicate storePredicate = subRoot.join("store").get("storeKeyId").in(storeKeyIds);
			Predicate activeUserPredicate = cb.notEqual(subRoot.get("user").get("status"), (short) -1);
			subquery.where(cb.and(storePredicate, activeUserPredicate));

			Predicate inSubquery = root.in(new Expression[]{subquery});

			// Optionally apply search text filter
			if (searchText != null && !searchText.isEmpty()) {
				Predicate searchPredicate = userSearchSpecification(searchText).toPredicate(root, query, cb);
				return cb.and(inSubquery, searchPredicate);
			}

			return inSubquery;
		};
	}

	private String updateImageUrl(String url) {
		if (url != null && !url.isEmpty()) {
			return "https://dev-api.shopfront.example/images/staffprofile/" + url.substring(url.lastIndexOf("/") + 1);
		}
		return "https://dev-api.shopfront.example/images/profile/default.png";
	}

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
	
	@Override
	public String importOrganization(MultipartFile file) throws IOException {
		Workbook workbook = WorkbookFactory.create(file.getInputStream());
		Sheet sheet = workbook.getSheetAt(0);

		Row headerRow = sheet.getRow(0);
		Map<String, Integer> headerColumns = getHeaderColumns(headerRow);

		int storeUniqueNameIndex = headerColumns.get("Store Unique Name");
		int storeDisplayNameIndex = headerColumns.get("Store Display Name");
		int address1Index = headerColumns.get("Address 1");
		int cityIndex = headerColumns.get("City");
		int stateIndex = headerColumns.get("State");
		int countryIndex = headerColumns.get("Country");
		int postalCodeIndex = headerColumns.get("Postal Code");
		int statusIndex = headerColumns.get("Status");

		List<OrganizationStore> organizationStoreList = organizationStoreRepository.findAll();
		List<OrganizationStore> organizationStores = new ArrayList<>();
		for (Row row : sheet) {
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

	@Override
	public OrganizationDTO updateMerchantAccount(long id, CreateMerchantDTO createMerchantDTO, List<MultipartFile> files) {

		Organization organization = orgRepo.findById((int) id)
				.orElseThrow(() -> new IllegalStateException(String.format("Organization id %s not found", id)));
		PlatformUser authenticatedUser = getAuthenticatedUser();

		if (!authenticatedUser.getUserType().equalsIgnoreCase("Dorvenex")) {
			throw new UnauthorizedException(
					"Access denied: You are not authorized to perform this action. If you believe this is an error, please contact Acme support team.");
		}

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
		PlatformUser platformUser = platformUserRepository.findByOrganizationAndAdmin(organization, true)
				.orElseThrow(() -> new ResourceNotFoundException("Platform user not found for organization: '"
						+ organization.getOrganizationName() + "' with email: " + organization.getPrimaryEmailId()));

		organization
				.setOrganizationType(getUserTypeByTypeName(createMerchantDTO.getOrganizationType().toLowerCase()).getTypeNo());
        platformUser
                .setUserType(getUserTypeByTypeName(createMerchantDTO.getOrganizationType().toLowerCase()).getTypeName());

		organization.setAddress(createMerchantDTO.getAddress());
		organization.setCity(createMerchantDTO.getCity());
        short active = 1;
        short Block = 20;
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
		    Calendar calendar = Calendar.getInstance();
		    calendar.setTime(subscriptionValidTill);
		    calendar.set(Calendar.HOUR_OF_DAY, 23);
		    calendar.set(Calendar.MINUTE, 59);
		    calendar.set(Calendar.SECOND, 59);
		    subscriptionValidTill = calendar.getTime();
		}

		organizationSubscription.setEndDate(subscriptionValidTill);

		organizationSubscriptionRepository.save(organizationSubscription);
		organization.setSubscriptionValidTill(subscriptionValidTill);

		orgRepo.save(organization);

        if (files != null && !files.isEmpty()) {
            for (MultipartFile file : files) {
                if (file != null && !file.isEmpty()) {
                    try {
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
}
