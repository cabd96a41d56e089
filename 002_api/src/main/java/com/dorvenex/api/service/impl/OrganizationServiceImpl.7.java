package com.dorvenex.api.service.impl;

import com.dorvenex.api.dto.UpgradeSubscriptionDetailsDTO;
import com.dorvenex.api.dto.UpgradeSubscriptionResponseDTO;
import com.dorvenex.api.entity.Notification;
import com.dorvenex.api.entity.NotificationReadStatus;
import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.OrganizationSubscription;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.entity.Subscription;
import com.dorvenex.api.entity.SubscriptionPayment;
import com.dorvenex.api.entity.UserType;
import com.dorvenex.api.exception.ResourceNotFoundException;
import com.dorvenex.api.exception.UnauthorizedException;
import com.dorvenex.api.repo.NotificationReadStatusRepository;
import com.dorvenex.api.repo.NotificationRepository;
import com.dorvenex.api.repo.OrganizationRepository;
import com.dorvenex.api.repo.OrganizationSubscriptionRepository;
import com.dorvenex.api.repo.PlatformUserRepository;
import com.dorvenex.api.repo.SubscriptionPaymentRepository;
import com.dorvenex.api.repo.SubscriptionRepository;
import com.dorvenex.api.repo.UserTypeRepository;
import com.dorvenex.api.service.OrganizationService;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

@Service
@RequiredArgsConstructor
public class OrganizationServiceImpl implements OrganizationService {

	private final OrganizationRepository orgRepo;
	private final PlatformUserRepository platformUserRepository;
	private final UserTypeRepository userTypeRepository;
	private final NotificationReadStatusRepository notificationReadStatusRepository;
	private final NotificationRepository notificationRepository;
	private final SubscriptionRepository subscriptionRepository;
	private final OrganizationSubscriptionRepository organizationSubscriptionRepository;
	private final SubscriptionPaymentRepository subscriptionPaymentRepository;
	private static final Logger logger = LoggerFactory.getLogger(OrganizationStoreCouponServiceImpl.class);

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

	@Override
	public UpgradeSubscriptionDetailsDTO upgradeSubscriptionDetails
			(Integer organizationKeyId , UpgradeSubscriptionDetailsDTO upgradeDTO){
		Organization org = orgRepo.findById(organizationKeyId)
				.orElseThrow(() -> new ResourceNotFoundException("Organization Not Found !"));

		if (org.getOrganizationSubscription() == null) {
			throw new ResourceNotFoundException("Organization Subscription Not Found !");
		}

		if (org.getNextPlan() != null) {
			throw new ResourceNotFoundException("The organization already has a next plan assigned.");
		}

		OrganizationSubscription newSub = new OrganizationSubscription();
		updateSubscriptionDates(org , newSub , upgradeDTO);

		OrganizationSubscription savedNewSub = organizationSubscriptionRepository.save(newSub);

		if (upgradeDTO.getImmediate()) {
			OrganizationSubscription currentSub = org.getOrganizationSubscription();
			currentSub.setStatus((short) 3);
			organizationSubscriptionRepository.save(currentSub);

			org.setSubscriptionValidTill(savedNewSub.getEndDate());
			org.setOrganizationSubscription(savedNewSub);

		} else if (upgradeDTO.getAfterExpiry()) {
			org.setNextPlan(savedNewSub.getOrganizationSubscriptionKeyId());
		}

		Organization updatedOrg = orgRepo.save(org);

		UpgradeSubscriptionDetailsDTO response = new UpgradeSubscriptionDetailsDTO();
		response.setSubscriptionId(savedNewSub.getSubscription().getSubscriptionKeyId());
		response.setOrganizationId(updatedOrg.getOrganizationKeyId());
		response.setOrganizationName(updatedOrg.getOrganizationName());
		response.setPrice(updatedOrg.getOrganizationSubscription().getSubscription().getPrice());
		response.setMaxStaff(savedNewSub.getEligibleStaff());
		response.setMaxProducts(savedNewSub.getEligibleProducts());
		response.setMaxStores(savedNewSub.getEligibleStores());

		response.setStartDate(savedNewSub.getStartDate());
		response.setEndDate(savedNewSub.getEndDate());
		response.setAfterExpiry(upgradeDTO.getAfterExpiry());
		response.setImmediate(upgradeDTO.getImmediate());

		return response;
	}

	private void updateSubscriptionDates(Organization org, OrganizationSubscription orgSub, UpgradeSubscriptionDetailsDTO dto) {

		if (dto.getImmediate() && dto.getAfterExpiry()) {
			throw new ResourceNotFoundException("Please select only one upgrade option!");
		}

		Subscription subscription = subscriptionRepository.findById(dto.getSubscriptionId())
				.orElseThrow(() -> new ResourceNotFoundException("Subscription not found!"));

		int durationInMonths = subscription.getDurationInMonths();
		LocalDate today = LocalDate.now();
		Date now = new Date();
		LocalDate baseEndDate = today.plusMonths(durationInMonths);

		orgSub.setSellingPrice(dto.getPrice());
		orgSub.setSubscription(subscription);

		if (dto.getImmediate()) {
			org.setSubscriptionValidTill(java.sql.Date.valueOf(baseEndDate));

			orgSub.setEligibleStaff(dto.getExpStaff());
			orgSub.setEligibleProducts(dto.getExpProducts());
			orgSub.setEligibleStores(dto.getExpStores());
			orgSub.setEligibleCustomer(dto.getExpCustomer());
			orgSub.setEligibleMarketing(dto.getExpMarketing());
			orgSub.setEligibleOrder(dto.getExpOrder());
			orgSub.setStatus((short) 1);
			orgSub.setStartDate(now);

			LocalDateTime endDateTime = baseEndDate.atTime(23, 59, 59);
			orgSub.setEndDate(java.sql.Date.valueOf(endDateTime.toLocalDate()));

		} else if (dto.getAfterExpiry()) {
			Date currentEndDate = org.getOrganizationSubscription().getEndDate();
			LocalDate currentEndLocal = currentEndDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();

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


	@Override
	public UpgradeSubscriptionResponseDTO findFirstByOrganizationSubscriptionOrderByPaymentDateDesc(Integer organizationKeyId, Integer newSubscriptionId) throws Throwable {

		Organization organization = orgRepo.findById(organizationKeyId)
				.orElseThrow(() -> new ResourceNotFoundException("Organization not found"));

		OrganizationSubscription orgSub = organization.getOrganizationSubscription();
		if (orgSub == null) {
			throw new ResourceNotFoundException("Organization subscription not found");
		}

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
			dailyCost = totalPaidAmount.divide(BigDecimal.valueOf(totalSubscriptionDays), RoundingMode.HALF_UP);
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

	private int calculateDaysBetween(Date startDate, Date endDate) {
		long diffInMillis = endDate.getTime() - startDate.getTime();
		return (int) TimeUnit.DAYS.convert(diffInMillis, TimeUnit.MILLISECONDS);
	}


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
		statusCounts.put("active", orgRepo.countOrganizationsByStatus(active, (short) 0));
		statusCounts.put("inActive", orgRepo.countOrganizationsByStatus(inActive, (short) 0));


		return statusCounts;
	}

	@Override
	public List<UserType> getUserTypeAll() {

		return userTypeRepository.findAll().stream().filter(f -> f.getTypeNo() != 0).toList();
	}

}
