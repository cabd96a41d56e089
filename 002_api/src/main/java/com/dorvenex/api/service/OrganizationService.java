/*
 * Declares the organization-facing contract as signatures only: paged listings come back wrapped
 * in ApiResponsePage, uploads arrive as MultipartFile, spreadsheets go out as byte arrays, and the
 * mail-related methods declare jakarta.mail MessagingException. No behaviour, shared state or call
 * order is fixed here; callers rely on whichever implementation Spring wires in. Checked
 * exceptions vary by method, from none through IOException up to Exception and Throwable, so each
 * caller's handling must match the method it invokes.
 */
package com.dorvenex.api.service;

import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.CreateMerchantDTO;
import com.dorvenex.api.dto.OrganizationDTO;
import com.dorvenex.api.dto.OrganizationDropDown;
import com.dorvenex.api.dto.OrganizationListDTO;
import com.dorvenex.api.dto.OrganizationStatsPercentageDTO;
import com.dorvenex.api.dto.OrganizationUpdateDTO;
import com.dorvenex.api.dto.StatusDropdownDto;
import com.dorvenex.api.dto.SubscriptionDropdownDto;
import com.dorvenex.api.dto.UpgradeSubscriptionDetailsDTO;
import com.dorvenex.api.dto.UpgradeSubscriptionResponseDTO;
import com.dorvenex.api.dto.UploadDocumentDTO;
import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.UploadedFile;
import com.dorvenex.api.entity.User;
import com.dorvenex.api.entity.UserType;

import jakarta.mail.MessagingException;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

public interface OrganizationService {

	List<String> getDropdown();

	OrganizationDTO createOrganization(OrganizationDTO org);

	/**
	 * Paging, sorting and the three filters are all boxed types, so any of them may be passed as
	 * null; how null is treated is left to the implementation.
	 */
	ApiResponsePage<List<OrganizationListDTO>> getAllOrganizations(String search, Integer pageNo, Integer pageSize,
			String sortField, String sortOrder, Short organizationType, String status, String subscriptionName);

	List<StatusDropdownDto> getAllStatusDropdown();

	List<SubscriptionDropdownDto> getSubscriptionDropdownnew();

	/**
	 * The three document methods take the organization id plus either a document id, or an
	 * UploadDocumentDTO with or without a file, and all of them declare IOException.
	 */
	void deleteDocuments(Integer orgId, Integer doc_Id) throws IOException;

	void setDocuments(Integer orgId, MultipartFile file, UploadDocumentDTO uploadfileDto) throws IOException;

	List<UploadedFile> getDocuments(Integer orgId, UploadDocumentDTO uploadfileDto) throws IOException;

	OrganizationDTO updateOrganization(Integer Id, OrganizationUpdateDTO org1, MultipartFile image) throws IOException;

	OrganizationDTO getOrganization(Integer Id);

	List<UploadedFile> getOrganizationFile(Integer Id);

	void softDeleteOrganization(Integer orgId);

	/**
	 * Unlike the two methods around it, sendEmail declares no checked exception, so a mail failure
	 * inside it can only reach the caller as an unchecked exception.
	 */
	void generateVerificationUrlAndSendEmail(String emailId, Integer orgId) throws MessagingException;

	void ResendEmail(String emailId) throws MessagingException;

	void sendEmail(String recipientEmail, String verificationUrl, String baseUrl1, String orgName);

	/**
	 * The raw Map return gives callers no compile-time key or value types, so they must cast what
	 * they read; completeOrgVerificationMerchant returns the same raw type.
	 */
	Map completeOrgVerification(String token, String emailId);

	List<OrganizationDropDown> getOrganizationDropDown(Short organizationType, Integer organizationKeyId);

	List<OrganizationDropDown> getOrganizationOrder(Short organizationType, Integer organizationKeyId);

	List<OrganizationDropDown> getMerchant();

	/**
	 * Declares plain Exception, so every caller must catch or rethrow it.
	 */
	byte[] generateExcelForOrganizations() throws Exception;

	List<OrganizationDTO> importOrganizationsFromExcel(MultipartFile file);

	OrganizationStatsPercentageDTO getOrganizationStatsPercentage();

	OrganizationDTO createMerchantAccount(CreateMerchantDTO orgdto);

	Organization updateOrganizationStatus(Integer organizationKeyId, String action);

	/**
	 * page and size are primitive ints here, so unlike getAllOrganizations they can never be null.
	 */
	ApiResponsePage<List<User>> getUsers(int page, int size, String sortField, String sortOrder, String searchText);

	String importOrganization(MultipartFile file) throws IOException;

	OrganizationDTO updateMerchantAccount(long id, CreateMerchantDTO createMerchantDTO, List<MultipartFile> files);

	ApiResponsePage<List<OrganizationListDTO>> getInterested(int page, int size, String sortField, String sortOrder,
			String search, String filter);

	String updateOrganizationInterestedStatus(Integer organizationKeyId, String action);

	String reInterested(int organizationKeyId);

	String freeSubscriptionUpdate(Integer id, Date endDate, Boolean activationPlan);

	UpgradeSubscriptionDetailsDTO upgradeSubscriptionDetails(Integer organizationKeyId,
			UpgradeSubscriptionDetailsDTO upgradeDTO);

	String getPathUrl(MultipartFile file) throws IOException;

	/**
	 * Declares Throwable, which forces callers to handle errors as well as exceptions, or to
	 * declare Throwable themselves.
	 */
	UpgradeSubscriptionResponseDTO findFirstByOrganizationSubscriptionOrderByPaymentDateDesc(Integer organizationKeyId,
			Integer newSubscriptionId) throws Throwable;

	Map<String, Long> getStatusCounts();

	Map<String, Long> getCardDetails();

	List<UserType> getUserTypeAll();

	OrganizationDTO createMerchantAccountByManufacture(CreateMerchantDTO orgdto);

	OrganizationDTO updateMerchantAccountByManufacture(long id, CreateMerchantDTO createMerchantDTO,
			List<MultipartFile> files);

	ApiResponsePage<List<OrganizationListDTO>> getCreatdMerchantByManufacture(int page, int size, String sortField,
			String sortOrder, String search, String filter);

	String generateVerificationUrlAndSendEmailMerchant(String emailId) throws MessagingException;

	Map completeOrgVerificationMerchant(String token, String emailId);

	String getPathUrlMerchant(MultipartFile file) throws IOException;

	String updateMerchant(int id, CreateMerchantDTO orgdto, MultipartFile image) throws IOException;

	String approveMerchant(int id);
}
