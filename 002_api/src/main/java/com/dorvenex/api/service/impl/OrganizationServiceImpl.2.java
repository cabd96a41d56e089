package com.dorvenex.api.service.impl;

import com.dorvenex.api.config.UserInfoUserDetails;
import com.dorvenex.api.dto.OrganizationDTO;
import com.dorvenex.api.dto.OrganizationList;
import com.dorvenex.api.dto.OrganizationListDTO;
import com.dorvenex.api.dto.OrganizationUpdateDTO;
import com.dorvenex.api.dto.StatusDropdownDto;
import com.dorvenex.api.dto.SubscriptionDropdownDto;
import com.dorvenex.api.dto.UploadDocumentDTO;
import com.dorvenex.api.entity.OrganisationEmailVerification;
import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.entity.UploadedFile;
import com.dorvenex.api.exception.EmailAlreadyExistsException;
import com.dorvenex.api.exception.ResourceNotFoundException;
import com.dorvenex.api.exception.UnauthorizedException;
import com.dorvenex.api.repo.OrganisationEmailVerificationRepository;
import com.dorvenex.api.repo.OrganizationRepository;
import com.dorvenex.api.repo.UploadedFileRepository;
import com.dorvenex.api.service.OrganizationService;
import jakarta.mail.MessagingException;
import jakarta.persistence.EntityNotFoundException;
import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

@Service
@RequiredArgsConstructor
public class OrganizationServiceImpl implements OrganizationService {

	
	
	private final OrganizationRepository orgRepo;
	private final AuditService auditService;
	private static final Logger logger = LoggerFactory.getLogger(OrganizationStoreCouponServiceImpl.class);

	private final UploadedFileRepository docRepo;
	private final OrganisationEmailVerificationRepository verificationRepository;
	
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

		    orgdto.setCreatedOn(org.getCreatedOn());

		    orgdto.setCreatedBy(org.getCreatedBy());

		    orgdto.setModifiedOn(org.getModifiedOn());

		    orgdto.setModifiedBy(org.getModifiedBy());
		    
		    orgdto.setDeletedOn(org.getDeletedOn());
		    
		    orgdto.setDeletedBy(org.getDeletedBy());
		    List<UploadedFile> uploadedFile = docRepo.findAllByOrganization(org);
		    orgdto.setDocuments(uploadedFile);
		    orgdto.setPrimaryEmailId(org.getPrimaryEmailId());
		    orgdto.setAutoSubscription(org.getAutoSubscription());
		 
		    if (org.getOrganizationSubscription() != null) {
		        orgdto.setActiveSubscriptionKeyId(org.getOrganizationSubscription().getOrganizationSubscriptionKeyId());
		        orgdto.setActiveSubscriptionName(org.getOrganizationSubscription().getSubscription().getName());
		        orgdto.setSubscriptionValidFrom(org.getOrganizationSubscription().getStartDate());
		    }
		    
		   orgdto.setSubscriptionValidTill(org.getSubscriptionValidTill());
		    
		    
		    
		    return orgdto;
		    
		}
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
	
	@Override
	public void deleteDocuments(Integer orgId, Integer doc_Id)
			throws IOException {
		PlatformUser authenticatedUser = getAuthenticatedUser(); 
		
		  if(!authenticatedUser.getRoles().get(0).getRoleName().equalsIgnoreCase("Administrator"))
		    {
		    	throw new UnauthorizedException("Access denied: You are not authorized to perform this action. " +
	                    "If you believe this is an error, please contact ExampleCo support team.");
		    }
		    
		    if(!Objects.equals(authenticatedUser.getOrganization().getOrganizationKeyId(), orgId))
		    {
		    	throw new UnauthorizedException("Access denied: You are not authorized to perform this action. " +
	                    "If you believe this is an error, please contact ExampleCo support team.");
		    }
	   
	    Organization org = orgRepo.findById(orgId)
	        .orElseThrow(() -> new RuntimeException("Organization not found with id: " + orgId));

		UploadedFile file = docRepo.findAllByIdAndOrganization(doc_Id,org);
		
		if(file==null)
		{
			throw new RuntimeException("Organization Document not found with id: " + doc_Id);
		}
		
		docRepo.delete(file);
		
		
	}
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
		        System.getProperty("user.dir");
		        String uploadPath ="/var/www/dev-api.exampleco.example/images/document/";
		        // Append timestamp to avoid overwriting and to make it unique
		        String uniqueFileName = org1.getOrganizationName() +"_"+System.currentTimeMillis() + "_" + fileName;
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


		        file.transferTo(dest);
		         logger.info("Organization image uploaded at {}", uploadPath);
		          // Store the public URL of the saved file
		          uploadPath = uploadPath.replace("/var/www/dev-api.exampleco.example/images/document/", "https://dev-api.exampleco.example/images/document/");
		          uploadfile.setDocumentUrl(uploadPath); 
		        
		         logger.info("Updated image URL is {}",uploadPath); 
	        }
	        
	        
	        
	        
		    
	        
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
	@Override
	public List<UploadedFile> getDocuments(Integer orgId,UploadDocumentDTO  uploadfileDto)
			throws IOException {
		
		Organization org = orgRepo.findById(orgId)
		        .orElseThrow(() -> new RuntimeException("Organization not found with id: " + orgId));

			List<UploadedFile> uploadfile = docRepo.findAllByOrganizationAndAndDocumentType(org, uploadfileDto.getDocumentType());
			
			return uploadfile;
	}
	
	@Override
	public OrganizationDTO updateOrganization(Integer Id, OrganizationUpdateDTO org1,MultipartFile image)
			throws IOException {
	    
	    
	    
	    PlatformUser authenticatedUser = getAuthenticatedUser(); 
	    
	    
	    
	    if(!(authenticatedUser.getRoles().get(0).getRoleName()).equalsIgnoreCase("Administrator"))
	    {
	    	throw new UnauthorizedException("Access denied: You are not authorized to perform this action. " +
                    "If you believe this is an error, please contact ExampleCo support team.");
	    }
	    
	    if(!Id.equals(authenticatedUser.getOrganization().getOrganizationKeyId()))
	    {
	    	throw new UnauthorizedException("Access denied: You are not authorized to perform this action. " +
                    "If you believe this is an error, please contact ExampleCo support team.");
	    }
	    
	    

	    Organization org_old = orgRepo.findById(Id)
	        .orElseThrow(() -> new ResourceNotFoundException("Organization not found with ID: " + Id));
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
	    
	    if (org1.getContact() != null && !org1.getContact().matches("\\d+")) {
            throw new IllegalArgumentException("Contact must contain only numbers.");
        }
	    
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

	    
	    org_old.setModifiedBy(Math.toIntExact(user1.getPUserKeyId()));
	    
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
		auditService.logUpdate("Organization", updatedOrg.getOrganizationKeyId().longValue(), username, details, ipAddress);

	    return mapToDTO(updatedOrg);
	}

	@Override
	public OrganizationDTO getOrganization(Integer Id) {
		
		Organization org = orgRepo.findById(Id)
        .orElseThrow(() -> new RuntimeException("Organization not found with id: " + Id));
		
		

		List<UploadedFile> uploadedFile = docRepo.findAllByOrganization(org);
		
		org.setDocuments(uploadedFile);
		
		
		
	    return mapToDTO(org);
	}
	
	@Override
	public List<UploadedFile> getOrganizationFile(Integer Id) {
		
		Organization org = orgRepo.findById(Id)
		        .orElseThrow(() -> new RuntimeException("Organization not found with id: " + Id));

			List<UploadedFile> uploadedFile = docRepo.findAllByOrganization(org);
			
	    return uploadedFile;
	}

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

	    org1.setStatus(s);

	    org1.setDeleted(true);
	    org1.setDeletedOn(new Date());
	    org1.setDeletedBy(Math.toIntExact(user1.getPUserKeyId()));
	    orgRepo.save(org1);
	    
	    String ipAddress = auditService.getClientIp();
		String username = (user1 != null) ? user1.getUsername() : "System";
		String details = "Soft deleted organization with ID: " + orgId;
		auditService.log("DELETE", "Organization", org1.getOrganizationKeyId().longValue(), username, details, ipAddress);
	}



	@Override
	public void generateVerificationUrlAndSendEmail(String emailId, Integer orgId) throws MessagingException {
		
		String token = UUID.randomUUID().toString();
		
		List<Organization> org = orgRepo.findByOrganizationKeyIdAndPrimaryEmailId(orgId, emailId);
		
		if(org.size()==0)
		{
			throw new ResourceNotFoundException("Organization/EmailId  not found for ID: " + orgId+" Email: "+emailId);
		}
		 
		OrganisationEmailVerification verification_exist = null;
		
		verification_exist = verificationRepository.findByEmailId(emailId);
		
		OrganisationEmailVerification verification =  new OrganisationEmailVerification();
		
		// An existing verification record for this e-mail is reused
		if(verification_exist!=null)
		{
			verificationRepository.save(verification);
			verification = verification_exist;
		}

	        verification.setEmailId(emailId);
	        verification.setEmailSentTime(new Date());
	        Date expiryTime = new Date(System.currentTimeMillis() + (1 * 24 * 60 * 60 * 1000));
	        verification.setOrganization(orgRepo.findById(
	        		  orgId)
	                  .orElseThrow(() -> new ResourceNotFoundException("Organization not found with ID: " + orgId)));
	        verification.setEmailExpiryTime(expiryTime);
	        verification.setEmailLink(token);
	        verificationRepository.save(verification);
	    
	    String baseUrl = "https://dev-app.exampleco.example/register/emailVerified?token=" + token+"&email="+emailId;
	    String baseUrl1 = "http://localhost:3000/register/emailVerified?token=" + token+"&email="+emailId;
	    sendEmail(emailId,baseUrl,baseUrl1,org.get(0).getOrganizationName());
	
		
	}

	
}
