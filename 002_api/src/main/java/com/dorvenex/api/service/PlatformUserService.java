/*
 * Declares platform user operations: password changes and OTP-based resets, user creation and
 * update with an image upload, paged listings, account switching, byte-array export with import
 * from an uploaded file, and per-user permission lists. Several methods take the acting user's
 * userKeyId next to the id of the user they work on.
 */
package com.dorvenex.api.service;

import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.Changepassword;
import com.dorvenex.api.dto.Email;
import com.dorvenex.api.dto.EmailDTO;
import com.dorvenex.api.dto.PasswordReset;
import com.dorvenex.api.dto.Permission;
import com.dorvenex.api.dto.PlatformRoleDTO;
import com.dorvenex.api.dto.PlatformUserCreate;
import com.dorvenex.api.dto.PlatformUserCreateDTO;
import com.dorvenex.api.dto.PlatformUserDTO;
import com.dorvenex.api.dto.PlatformUserDropdown;
import com.dorvenex.api.dto.PlatformUserPermissionDTO;
import com.dorvenex.api.dto.ValidateDTO;
import com.dorvenex.api.entity.PlatformRole;

import jakarta.mail.MessagingException;

import java.io.IOException;
import java.util.List;

import org.springframework.web.multipart.MultipartFile;

public interface PlatformUserService {

	List<PlatformUserPermissionDTO> getUserByEmail(String email);

	List<PlatformUserDTO> getUserByEmails(String email);

	String changePasswordByUserId(Changepassword changepassword, Long userId);

	String changePasswordByUserEmail(Changepassword changepassword, String email);

	/**
	 * The only method here that declares MessagingException, so sending the OTP mail can fail with
	 * a checked exception the caller must handle.
	 */
	EmailDTO sendForgotPasswordOTP(Email email) throws MessagingException;

	EmailDTO resetPasswordOTPVerified(String email, PasswordReset reset);

	String resetPasswordWithOTP(String email, PasswordReset reset);

	List<PlatformRole> getAllPlatformRoles();

	/**
	 * Declares plain Exception, as updateUser does, so callers must catch or rethrow it.
	 */
	PlatformUserDTO createUser(PlatformUserCreate platformUserDTO, MultipartFile image, Long userKeyId) throws Exception;

	PlatformUserDTO createUserAfterSubscription(PlatformUserCreateDTO platformUserDTO);

	PlatformUserDTO updateUser(Long userId, PlatformUserCreate platformUserDTO, MultipartFile image, Long userKeyId)
			throws Exception;

	PlatformUserDTO getUserById(Long userId);

	void deleteUser(Long userId, Long userKeyId);

	ValidateDTO validate(String email);

	List<PlatformRoleDTO> getRoleByDropdown(Long userKeyId, Integer organizationKeyId);

	/**
	 * Paging is boxed Integer here but int in getAllDorvenexUser, so only this listing can be
	 * handed null page values.
	 */
	ApiResponsePage<List<PlatformUserDTO>> getAllUser(Long userKeyId, String search, Integer pageNo, Integer pageSize,
			String sortField, String sortOrder, Integer orgId, Short type);

	ApiResponsePage<List<PlatformUserDTO>> getAllDorvenexUser(Long userKeyId, String search, int page, int size,
			String sortField, String sortOrder);

	List<PlatformUserDTO> getOtherAccounts(Long userKeyId);

	PlatformUserDTO switchAccounts(Long userKeyId);

	byte[] exportToExcel(Long userKeyId) throws IOException;

	List<PlatformUserDTO> importExcel(MultipartFile file);

	/**
	 * Both permission methods key on a primitive long id, so the id can never be null.
	 */
	List<Permission> getUserPermission(long id);

	String createPermission(List<Permission> permissions, long id);

	List<PlatformUserDropdown> getStoreManager();
}
