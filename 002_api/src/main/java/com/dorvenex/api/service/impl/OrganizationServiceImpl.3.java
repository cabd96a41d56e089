package com.dorvenex.api.service.impl;

import com.dorvenex.api.config.UserInfoUserDetails;
import com.dorvenex.api.dto.OrganizationDTO;
import com.dorvenex.api.dto.OrganizationDropDown;
import com.dorvenex.api.dto.OrganizationStatsPercentageDTO;
import com.dorvenex.api.entity.OrganisationEmailVerification;
import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.exception.ResourceNotFoundException;
import com.dorvenex.api.repo.OrganisationEmailVerificationRepository;
import com.dorvenex.api.repo.OrganizationRepository;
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.scheduling.annotation.Async;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.util.HtmlUtils;

@Service
public class OrganizationServiceImpl implements OrganizationService {

    private final OrganizationRepository orgRepo;
   
    private final OrganisationEmailVerificationRepository verificationRepository;

    @Override
	public void ResendEmail(String emailId) throws MessagingException {
		OrganisationEmailVerification orgVerf = verificationRepository.findByEmailId(emailId);
		if (orgVerf == null) {
			throw new EntityNotFoundException("Invalid Email Request for the Email ID: " + emailId);
		}
		if (orgVerf.getEmailVerifiedOn() != null) {
			throw new EntityNotFoundException("Account already verified for Email ID: " + emailId);
		}
		Organization org = orgVerf.getOrganization();
		if (org.getStatus() == 10) {
			throw new EntityNotFoundException("Account already verified for Email ID: " + emailId);
		}
		if (org == null) {
			throw new EntityNotFoundException("Organization not found for the Email ID: " + emailId);
		}
        Integer orgId = org.getOrganizationKeyId();
        generateVerificationUrlAndSendEmail(emailId, orgId);
		
	}

	@Override
	@Async("taskExecutor")
	public void sendEmail(String recipientEmail, String verificationUrl, String baseUrl1, String orgName) {
		final String senderEmail = "sender@mailer.example";
		final String senderPassword = "YOUR_SMTP_PASSWORD";

		Properties properties = new Properties();
		properties.put("mail.smtp.auth", "true");
		properties.put("mail.smtp.starttls.enable", "true");
		properties.put("mail.smtp.host", "smtp.gmail.com");
		properties.put("mail.smtp.port", "587");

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
			message.setContent(htmlContent, "text/html");
			Transport.send(message);
		} catch (MessagingException e) {
			e.printStackTrace();

		}
	}

	@Override
	public Map completeOrgVerification(String token, String emailId) {
		Map<String, Object> map = new HashMap<>();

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
		if (exprDate.after(new Date())) {
			verification.setEmailVerifiedOn(new Date());
			verificationRepository.save(verification);
			Organization org = verification.getOrganization();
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
			org.setStatus((short) 24);
			org.setEmailVerified(true);
			orgRepo.save(org);
			map.put("verified", true);
			map.put("isExpired", false);
			map.put("message",
					"Your email has been verified. Please wait for 48 to 74 hours our contact representative will contact you.");

			if (org.getOrganizationSubscription() == null) {
				map.put("isPaymentDone", false);
			} else {
				map.put("isPaymentDone", true);
			}

		} else {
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

	@Override
	public List<OrganizationDropDown> getOrganizationDropDown(Short organizationType, Integer organizationKeyId) {
	    short active = 1;
	    List<OrganizationDropDown> organizationDropDowns = new ArrayList<>();

	    if (organizationType == 0) { // Admin case
	        organizationDropDowns = orgRepo.findAll().stream()
	                .filter(f -> f.getDeleted() != true)
	                .filter(f -> f.getStatus() == active)
	                .map(this::toOrganizationDropDown)
	                .collect(Collectors.toList());
	    } else {
	        Organization organization = orgRepo.findById(organizationKeyId)
	                .orElseThrow(() -> new ResourceNotFoundException("Organization not found with ID: " + organizationKeyId));
	        if (organization.getDeleted() == false) {
	            OrganizationDropDown organizationDropDown = toOrganizationDropDown(organization);
	            organizationDropDowns.add(organizationDropDown);
	        }
	    }

	    return organizationDropDowns;
	}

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

	

	@Override
	public byte[] generateExcelForOrganizations() throws Exception {
		List<Organization> organizations = orgRepo.findAll();
		if (organizations.size() == 0) {
			throw new ResourceNotFoundException("Organization Data Not Available!");
		}
		try (Workbook workbook = new XSSFWorkbook()) {
			Sheet sheet = workbook.createSheet("Organizations");

			// Create header row
			Row headerRow = sheet.createRow(0);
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
				OrganizationDTO organizationDTO = mapToDTO(organization);
				try {
					Row row = sheet.createRow(rowNum++);
					row.createCell(0).setCellValue(
							organization.getOrganizationName() != null ? organization.getOrganizationName() : "N/A");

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
					row.createCell(3).setCellValue(
							organizationDTO.getCreatedOn() != null ? organizationDTO.getCreatedOn().toString() : "N/A");
					row.createCell(4)
							.setCellValue(organizationDTO.getSubscriptionValidTill() != null
									? organizationDTO.getSubscriptionValidTill().toString()
									: "N/A");

					row.createCell(5).setCellValue(
							organizationDTO.getStatus() != null
									? (organizationDTO.getStatus() == 1 ? "Active"
											: organizationDTO.getStatus() == -1 ? "Deleted"
													: organizationDTO.getStatus() == 0 ? "Inactive"
															: organizationDTO.getStatus() == 10 ? "Non-Active"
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
				sheet.autoSizeColumn(i);
			}

			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			workbook.write(outputStream);
			return outputStream.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException("Error generating Excel", e);
		}
	}
	@Override
	public List<OrganizationDTO> importOrganizationsFromExcel(MultipartFile file) {
	    List<Organization> importedOrganizations = new ArrayList<>();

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
	

	
	@Override
	public OrganizationStatsPercentageDTO getOrganizationStatsPercentage() {
	    // Step 1: Get the total number of organizations
	    long totalOrganizations = orgRepo.count();

	   
	    YearMonth lastMonth = YearMonth.now().minusMonths(1);
	    YearMonth lastMonths= YearMonth.now().minusMonths(2); // Two months ago
	    LocalDateTime lastMonthStart = lastMonths.atDay(1).atStartOfDay(); // Start of the month two months ago
	    LocalDateTime lastMonthEnd = lastMonth.atEndOfMonth().atStartOfDay(); // Start of the last day of last month

	    long organizationsAddedLastMonth = orgRepo.countByCreatedOnBetween(lastMonthStart, lastMonthEnd);

	    // Step 3: Get the number of organizations added in the current month
	    LocalDateTime thisMonthStart = YearMonth.now().atDay(1).atStartOfDay(); // Start of the current month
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

	private double calculatePercentage(long organizationsAdded, long totalOrganizations) {
	    if (totalOrganizations == 0) {
	        return 0.0; // To avoid division by zero
	    }
	    return ((double) organizationsAdded / totalOrganizations) * 100;
	}
	
	private Organization createOrganizationFromRow(Row row) {
		Organization organization = new Organization();
		
		organization.setOrganizationName(getStringCellValue(row.getCell(0)));
		organization.setDisplayName(getStringCellValue(row.getCell(1)));
		organization.setOrganizationType(getShortCellValue(row.getCell(2)));

		organization.setCity(getStringCellValue(row.getCell(5)));
		organization.setState(getStringCellValue(row.getCell(6)));
		organization.setCountry(getStringCellValue(row.getCell(7)));
		organization.setPostalCode(getStringCellValue(row.getCell(8)));
		organization.setStatus(getShortCellValue(row.getCell(9)));
		organization.setPrimaryEmailId(getStringCellValue(row.getCell(10)));
		
		organization.setAutoSubscription(getBooleanCellValue(row.getCell(11)));
		organization.setDeleted(getBooleanCellValue(row.getCell(15)));
		
		return organization;
	}

	private String getStringCellValue(Cell cell) {
		return (cell == null) ? null : cell.getStringCellValue();
	}

	private Short getShortCellValue(Cell cell) {
		return (cell == null) ? null : (short) cell.getNumericCellValue();
	}

	private Integer getIntegerCellValue(Cell cell) {
		return (cell == null) ? null : (int) cell.getNumericCellValue();
	}

	private Boolean getBooleanCellValue(Cell cell) {
		return (cell == null) ? null : cell.getBooleanCellValue();
	}

	private LocalDate getLocalDateCellValue(Cell cell) {
		return (cell == null) ? null : cell.getLocalDateTimeCellValue().toLocalDate();
	}
	private PlatformUser getAuthenticatedUser() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		Object principal = authentication.getPrincipal();

		if (principal instanceof UserInfoUserDetails) {
			return ((UserInfoUserDetails) principal).getUser();
		}
		throw new RuntimeException("Unable to retrieve user from security context");
	}
}
