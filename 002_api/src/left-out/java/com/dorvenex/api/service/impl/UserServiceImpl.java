package com.dorvenex.api.service.impl;

import com.dorvenex.api.config.UserInfoUserDetails;
import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.UpdateUserProfileRequest;
import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.OrganizationStore;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.entity.ShoppingCart;
import com.dorvenex.api.entity.User;
import com.dorvenex.api.exception.ResourceNotFoundException;
import com.dorvenex.api.exception.UnauthorizedException;
import com.dorvenex.api.repo.OrganizationStoreRepository;
import com.dorvenex.api.repo.UserRepository;
import com.dorvenex.api.service.UserService;

import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Subquery;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.coyote.BadRequestException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * Lists, blocks, unblocks and edits users for the caller found in the security context.
 * Organization type 0 sees every user. Any other type sees only users tied to its own stores, with
 * contact details masked.
 */
@Service
public class UserServiceImpl implements UserService {
	

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private OrganizationStoreRepository organizationStoreRepository;

	@Override
	public ApiResponsePage<List<User>> getUsers(int page, int size, String sortField, String sortOrder, String searchText,
	                                       Integer statusFilter, Date startDate, Date endDate) {
	    
	    // Create pageable with sorting
	    Sort sort = sortOrder.equalsIgnoreCase("asc") ? Sort.by(sortField).ascending() : Sort.by(sortField).descending();
	    // The page number comes in 1-based and PageRequest is 0-based, so page 1 maps to index 0.
	    // Any sortOrder other than "asc" (in any case) sorts descending.
	    Pageable pageable = PageRequest.of(page - 1, size, sort);

	    // Get organization details
	    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
	    Object principal = authentication.getPrincipal();
	    PlatformUser platformUser = null;
	    if (principal instanceof UserInfoUserDetails) {
	        UserInfoUserDetails userDetails = (UserInfoUserDetails) principal;
	        platformUser = userDetails.getUser();
	    }

	    Organization organization = platformUser.getOrganization();
	    Page<User> userPage;

	    // A non-zero organization type limits the result to users who have a shopping cart in one
	    // of that organization's stores.
	    if (organization.getOrganizationType() != (short) 0) {
	        // Merchant or other organizations
	        List<Integer> storeKeys = organizationStoreRepository.findByOrganizationOrMerchantId(organization).stream()
	                .map(OrganizationStore::getStoreKeyId).collect(Collectors.toList());

	        // Define the user specification for merchants
	        Specification<User> userSpec = (root, query, criteriaBuilder) -> {
	            // The subquery picks the user of each cart whose store key is in storeKeys and
	            // whose status is not -1. The outer query keeps only users found in that set.
	            Subquery<User> subquery = query.subquery(User.class);
	            Root<ShoppingCart> subqueryRoot = subquery.from(ShoppingCart.class);
	            subquery.select(subqueryRoot.get("user"));
	            
	            Predicate storePredicate = subqueryRoot.join("store").get("storeKeyId").in(storeKeys);
	            Predicate userPredicate = criteriaBuilder.notEqual(subqueryRoot.get("user").get("status"), (short) -1);
	            
	            // Combine predicates
	            Predicate combinedPredicate = criteriaBuilder.and(storePredicate, userPredicate);
	            subquery.where(combinedPredicate);

	            // Create the main predicate based on the subquery
	            Predicate userPredicateInSubquery = root.in(subquery);

	            // Add search and filter conditions when any is given
	            if ((searchText != null && !searchText.isEmpty()) || statusFilter != null
	                    || (startDate != null && endDate != null)) {
	                Predicate searchPredicate = userSearchSpecification(searchText, statusFilter, startDate, endDate).toPredicate(root, query, criteriaBuilder);
	                return criteriaBuilder.and(userPredicateInSubquery, searchPredicate);
	            }
	            return userPredicateInSubquery;
	        };

	        // Get paginated results for merchants
	        userPage = userRepository.findAll(userSpec, pageable);

	    } else {
	        // Super admin (organization type 0)
	        Specification<User> userSpec = userSearchSpecification(searchText, statusFilter, startDate, endDate);
	        userPage = userRepository.findAll(userSpec, pageable);
	    }

	    // Super admins (type 0) get raw contact details. All other types get masked values from
	    // buildApiResponse.
	    return buildApiResponse(userPage, organization);
	}



	
	private ApiResponsePage<List<User>> buildApiResponse(Page<User> userPage, Organization organization) {
	    // The setters change the User objects of this page in place, so the caller sees the masked
	    // number, masked email and rewritten image URL.
	    List<User> collect = userPage.getContent().stream().map(map -> {
	        String s = map.getImageURL();

	        // Mask the mobile number and email ID if organization type is not super admin
	        if(!organization.getOrganizationType().equals((short)0)) {
	            String emailId = map.getEmailId();
	            String mobileNumber = map.getMobileNumber();
	            map.setMobileNumber(maskMobileNumber(mobileNumber));
	            map.setEmailId(maskEmailId(emailId));
	        }

	        if ((s == null || s.isEmpty())) {
	            map.setImageURL("https://dev-api.shop.example/images/profile/default.png");
	        } else {
	            // Only the last path segment is kept, so "a/b/pic.png" becomes "pic.png". A value
	            // with no "/" is kept whole, because lastIndexOf returns -1 and adding 1 gives 0.
	            String fileName = s.substring(s.lastIndexOf("/") + 1);
	            map.setImageURL("https://dev-api.shop.example/images/staffprofile/" + fileName);
	        }
	        return map;
	    }).toList();

	    // Turns the 0-based page index back into the 1-based number the caller sent.
	    return new ApiResponsePage<>(
	            collect, userPage.getTotalElements(), userPage.getTotalPages(),
	            userPage.getNumber() + 1, userPage.getSize()
	    );
	}

	    
	
	// Method to mask the mobile number
	private String maskMobileNumber(String mobileNumber) {
		if (mobileNumber == null || mobileNumber.isEmpty()) {
			return null;
		}
		// Every digit becomes "*" and other characters stay, so "+91 98" becomes "+** **". A null
		// or empty number gives null.
		return mobileNumber.replaceAll("\\d", "*");
	}

	// Method to mask the email ID while keeping part of the first two characters
	// and domain visible
	private String maskEmailId(String emailId) {
		if (emailId == null || !emailId.contains("@")) {
			return null;
		}
		int atIndex = emailId.indexOf("@");

		// Keep first two characters and mask the rest of the local part before '@'
		if (atIndex > 2) {
			return emailId.substring(0, 2) + "****" + emailId.substring(atIndex);
		} else {
			// Handle cases where the local part has two characters or fewer
			return "****" + emailId.substring(atIndex);
		}
	}

	public static Specification<User> userSearchSpecification(String searchText, Integer statusFilter, Date startDate,
	        Date endDate) {

	    return (root, query, criteriaBuilder) -> {
	        // Status -1 is always excluded, whatever filters are given.
	        Predicate predicate = criteriaBuilder.notEqual(root.get("status"), (short) -1);

	        // Filter by status only when statusFilter is given
	        if (statusFilter != null) {
	            Predicate statusPredicate = criteriaBuilder.equal(root.get("status"), statusFilter);
	            predicate = criteriaBuilder.and(predicate, statusPredicate);
	        }

	        // A date range is used only when both ends are given, and one end alone is ignored.
	        // BETWEEN includes both ends.
	        if (startDate != null && endDate != null) {
	            Predicate datePredicate = criteriaBuilder.between(root.get("createdOn"), startDate, endDate);
	            predicate = criteriaBuilder.and(predicate, datePredicate);
	        }

	        if (searchText != null && !searchText.isEmpty()) {
	            // The text may appear anywhere in the mobile number, display name or email. Any
	            // "%" or "_" in it acts as a LIKE wildcard.
	            Predicate mobilePredicate = criteriaBuilder.like(root.get("mobileNumber"), "%" + searchText + "%");
	            Predicate displayNamePredicate = criteriaBuilder.like(root.get("displayName"), "%" + searchText + "%");
	            Predicate emailIdPredicate = criteriaBuilder.like(root.get("emailId"), "%" + searchText + "%");

	            predicate = criteriaBuilder.and(predicate, criteriaBuilder.or(mobilePredicate, displayNamePredicate,
	                    emailIdPredicate));
	        }

	        return predicate;
	    };
	}

	
	/**
	 * Only callers with the required user type may block, and that type is compared ignoring case.
	 * An id outside int range makes Math.toIntExact throw ArithmeticException.
	 */
	@Override
	public void blockUser(Long userId) {
		// Fetch the currently logged-in user (the one making the request)
		PlatformUser authenticatedUser = getAuthenticatedUser();

		// Check the user type of the authenticated user
		if (!authenticatedUser.getUserType().equalsIgnoreCase("Dorvenex")) {
			throw new UnauthorizedException("Access denied: You are not authorized to perform this action. If you believe this is an error, please contact Acme support team.");
		}

		// Fetch the user to block
		User user = userRepository.findById(Math.toIntExact(userId))
				.orElseThrow(() -> new RuntimeException("User not found"));

		// Update the user status to blocked
		user.setStatus(User.UserStatus.BLOCKED);
		userRepository.save(user);

	}

	@Override
	public void unblockUser(Long userId) {
		// Fetch the currently logged-in user (the one making the request)
		PlatformUser authenticatedUser = getAuthenticatedUser();

		// Check the user type of the authenticated user
		if (!authenticatedUser.getUserType().equalsIgnoreCase("Dorvenex")) {
			throw new UnauthorizedException("Access denied: You are not authorized to perform this action. If you believe this is an error, please contact Acme support team.");
		}

		// Fetch the user to unblock
		User user = userRepository.findById(Math.toIntExact(userId))
				.orElseThrow(() -> new RuntimeException("User not found"));

		// Update the user status to active
		user.setStatus(User.UserStatus.ACTIVE);
		userRepository.save(user);

	}

	// Helper method to retrieve the authenticated user from the SecurityContext
	private PlatformUser getAuthenticatedUser() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		Object principal = authentication.getPrincipal();
		// Any other principal type means no platform user is known, so the call fails.
		if (principal instanceof UserInfoUserDetails) {
			return ((UserInfoUserDetails) principal).getUser();
		}
		throw new RuntimeException("Unable to retrieve user from security context");
	}

	@Override
	public UpdateUserProfileRequest updateUserProfile(Integer userId, UpdateUserProfileRequest request)
			throws BadRequestException {
		// Fetch the currently logged-in user
		PlatformUser authenticatedUser = getAuthenticatedUser();

		// Check the user type of the authenticated user
		if (!authenticatedUser.getUserType().equalsIgnoreCase("Dorvenex")) {
			throw new UnauthorizedException("Access denied: You are not authorized to perform this action. If you believe this is an error, please contact Acme support team.");
		}

		// Retrieve the user to be updated
		User user = userRepository.findById(userId)
				.orElseThrow(() -> new ResourceNotFoundException("User not found with ID: " + userId));

		// Validate mobile number
		if (request.getMobileNumber() != null) {
			// A number already stored is accepted only when it is this user's current number.
			if (userRepository.existsByMobileNumber(request.getMobileNumber())) {
				// Check if the existing mobile number belongs to the user being updated
				if (!user.getMobileNumber().equals(request.getMobileNumber())) {
					throw new BadRequestException("Mobile number already in use.");
				}
			}
			user.setMobileNumber(request.getMobileNumber());
		}

		// Update other fields
		if (request.getDisplayName() != null) {
			user.setDisplayName(request.getDisplayName());
		}

		if (request.getEmailId() != null) {
			// The email is stored as given, with no uniqueness check.
			user.setEmailId(request.getEmailId());
		}

		// Set the modified fields
		user.setModifiedOn(new Date());
		// The modifier is the caller's key id, narrowed to int. An id out of int range throws
		// ArithmeticException.
		user.setModifiedBy(getCurrentAdminId());

		// Save the updated user
		userRepository.save(user);

		// The request is returned as received, not the saved user.
		return request;
	}

	// Helper method to retrieve current admin ID from the security context
	private Integer getCurrentAdminId() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		Object principal = authentication.getPrincipal();
		if (principal instanceof UserInfoUserDetails) {
			UserInfoUserDetails userDetails = (UserInfoUserDetails) principal;
			PlatformUser platformUser = userDetails.getUser();
			return Math.toIntExact(platformUser.getPUserKeyId());
		}
		throw new UnauthorizedException("Could not retrieve admin ID from token.");
	}

	@Override
	public List<User> getAllUsers() {
		// Get organization details
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		PlatformUser platformUser = ((UserInfoUserDetails) authentication.getPrincipal()).getUser();

		Organization organization = platformUser.getOrganization();
		// organizationType == 0 means SUPER ADMIN
		if (organization.getOrganizationType() == (short) 0) {
			// Only organization type 0 gets users. Every other type gets an empty list.
			return userRepository.getActiveUsers();
		} else {
			return Collections.emptyList();
		}
	}
}
