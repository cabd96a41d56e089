/*
 * Exposes /api/platform-user endpoints for JWT login and logout, password change and OTP-based
 * reset, user create, update and delete, role dropdowns, paged listings, Excel export and import,
 * account switching and per-user permissions. Login authenticates through Spring's
 * AuthenticationManager, loads the user's permission records and issues a token whose claims carry
 * organization and user keys. Later requests send that token back in the Authorization header.
 * Most handlers strip the Bearer prefix, decode the claims with JwtService, convert the UserKeyId
 * claim to a Long and pass it to PlatformUserService as the acting user.
 */
package com.dorvenex.api.controller;

import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.AuthRequest;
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
import com.dorvenex.api.service.JwtService;
import com.dorvenex.api.service.PlatformUserService;

import jakarta.mail.MessagingException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/platform-user")
public class PlatformUserController {

	private static final Logger logger = LoggerFactory.getLogger(PlatformUserController.class);
	/**
	 * Injected through the constructor and shared by all requests; the controller keeps no
	 * per-request state in fields.
	 */
	private final JwtService jwtService;
	private final AuthenticationManager authenticationManager;
	private final PlatformUserService platformUserService;

	public PlatformUserController(JwtService jwtService, AuthenticationManager authenticationManager,
			PlatformUserService platformUserService) {
		this.jwtService = jwtService;
		this.authenticationManager = authenticationManager;
		this.platformUserService = platformUserService;
	}

	@PostMapping("/login")
	public ResponseEntity<?> authenticateAndGetToken(@RequestBody AuthRequest authRequest) {
		logger.info("Received login request for email: {}", authRequest.getEmail());

		// AuthenticationManager.authenticate throws an AuthenticationException on bad credentials,
		// so the code below runs only for a principal the manager accepted.
		Authentication authentication = authenticationManager.authenticate(
				new UsernamePasswordAuthenticationToken(authRequest.getEmail(), authRequest.getPassword()));

		// The same list is the response body, and its first entry supplies the organization key,
		// organization type and user key placed in the token.
		List<PlatformUserPermissionDTO> user = platformUserService.getUserByEmail(authRequest.getEmail());
		if (authentication.isAuthenticated()) {
			UserDetails userDetails = (UserDetails) authentication.getPrincipal();
			// The principal's username fills both the first and second arguments here, whereas
			// switchAccounts passes email and username separately.
			String token = jwtService.generateToken(userDetails.getUsername(), userDetails.getUsername(),
					user.get(0).getOrganizationKeyId(), user.get(0).getOrganizationType(),
					user.get(0).getPUserKeyId());
			HttpHeaders headers = new HttpHeaders();
			// The token goes back in the Authorization response header, already prefixed with
			// "Bearer ", so the client can echo the value unchanged on later calls.
			headers.add(HttpHeaders.AUTHORIZATION, "Bearer " + token);
			logger.info("User '{}' logged in successfully", userDetails.getUsername());
			return ResponseEntity.ok().headers(headers).body(user);
		} else {
			logger.warn("Invalid email or username provided during login attempt");
			throw new UsernameNotFoundException("Invalid email or username");
		}
	}

	@PostMapping("/logout")
	public ResponseEntity<?> logout(@RequestHeader("Authorization") String token) {


		// Only a header of the form "Bearer <token>" is accepted; substring(7) drops exactly that
		// seven-character prefix, e.g. "Bearer abc.def" becomes "abc.def", and any other value
		// gets 400 without calling JwtService.
		if (token != null && token.startsWith("Bearer ")) {
			token = token.substring(7);

			jwtService.revokeToken(token);

			return ResponseEntity.ok("Logged out successfully");
		} else {
			return ResponseEntity.badRequest().body("Invalid token");
		}
	}

	@PutMapping("/change-password")
	public ResponseEntity<?> changePasswordByUserId(@RequestBody Changepassword changepassword) {
		logger.info("Received request to change password for user with ID: {}", changepassword.getId());
		// The id is read from the body and passed separately; the service's returned message
		// becomes the 200 body.
		String changePasswordForUser = platformUserService.changePasswordByUserId(changepassword, changepassword.getId());
		logger.info("Password changed successfully for user with ID: {}", changepassword.getId());
		return ResponseEntity.ok(changePasswordForUser);
	}

	@PutMapping("/change-password/email")
	public ResponseEntity<?> changePasswordByUserEmail(@RequestBody Changepassword changepassword) {
		logger.info("Received request to change password for user with email: {}", changepassword.getEmail());
		// Same flow as the id-based variant, except the user is located by the email in the body.
		String changePasswordForUser = platformUserService.changePasswordByUserEmail(changepassword,
				changepassword.getEmail());
		logger.info("Password changed successfully for user with email: {}", changepassword.getEmail());
		return ResponseEntity.ok(changePasswordForUser);
	}

	@PostMapping("/forgot-password")
	public ResponseEntity<?> sendForgotPasswordOTP(@RequestBody Email email) throws MessagingException {
		logger.info("Received request to send forgot password OTP to email: {}", email.getEmail());
		// First step of the reset flow, followed by /otp to verify the code and /reset-password to
		// set the new password; any ordering between the three is enforced by the service.
		EmailDTO sendForgotPasswordOTP = platformUserService.sendForgotPasswordOTP(email);
		logger.info("Forgot password OTP sent to email: {}", email.getEmail());
		return ResponseEntity.ok(sendForgotPasswordOTP);
	}

	@PostMapping("/otp")
	public ResponseEntity<?> resetPasswordOTPVerified(@RequestBody PasswordReset passwordReset) {
		logger.info("Received request to verify reset password OTP for email: {}", passwordReset.getEmail());
		EmailDTO resetPasswordOTPVerified = platformUserService.resetPasswordOTPVerified(passwordReset.getEmail(),
				passwordReset);
		logger.info("Password reset OTP verified successfully for email: {}", passwordReset.getEmail());
		return ResponseEntity.ok(resetPasswordOTPVerified);
	}

	@PostMapping("/reset-password")
	public ResponseEntity<?> resetPasswordWithOTP(@RequestBody PasswordReset passwordReset) {
		logger.info("Received request to reset password with OTP for email: {}", passwordReset.getEmail());
		String resetPasswordWithOTP = platformUserService.resetPasswordWithOTP(passwordReset.getEmail(),
				passwordReset);
		logger.info("Password reset successfully for email: {}", passwordReset.getEmail());
		return ResponseEntity.ok(resetPasswordWithOTP);
	}

	@PostMapping("/create")
	public ResponseEntity<?> createUser(@ModelAttribute PlatformUserCreate platformUserDTO,
			@RequestParam(required = false) MultipartFile image,
			@RequestHeader("Authorization") String authorizationHeader) throws Exception {
		logger.info("Received request to create user");

		// Expects the header to begin with "Bearer "; the seven characters of that prefix are
		// dropped before the claims are decoded.
		String jwtToken = authorizationHeader.substring(7);
		Map<String, Object> claims = jwtService.extractClaims(jwtToken);

		Object userKeyIdObject = claims.get("UserKeyId");

		Long userKeyId = null;

		// Decoded numeric claims may come back as Integer or Long, so both are widened to Long,
		// e.g. Integer 42 becomes 42L; a missing claim or any other type leaves userKeyId null,
		// and null is what the service receives. Later handlers repeat this same conversion.
		if (userKeyIdObject instanceof Integer) {
			userKeyId = ((Integer) userKeyIdObject).longValue();
		} else if (userKeyIdObject instanceof Long) {
			userKeyId = (Long) userKeyIdObject;
		}

		// userKeyId identifies the acting user from the token and is passed alongside the new
		// user's data and image.
		PlatformUserDTO createdUser = platformUserService.createUser(platformUserDTO, image, userKeyId);

		logger.info("User created successfully with email: {}", createdUser.getEmail());
		return ResponseEntity.ok(createdUser);
	}

	@PutMapping("/{pUserKeyId}")
	public ResponseEntity<?> updateUser(@PathVariable Long pUserKeyId,
			@ModelAttribute PlatformUserCreate platformUserDTO, @RequestParam(required = false) MultipartFile image,
			@RequestHeader("Authorization") String authorizationHeader) throws Exception {
		logger.info("Received request to update user with ID: {}", pUserKeyId);

		String jwtToken = authorizationHeader.substring(7);
		Map<String, Object> claims = jwtService.extractClaims(jwtToken);

		Object userKeyIdObject = claims.get("UserKeyId");

		Long userKeyId = null;

		if (userKeyIdObject instanceof Integer) {
			userKeyId = ((Integer) userKeyIdObject).longValue();
		} else if (userKeyIdObject instanceof Long) {
			userKeyId = (Long) userKeyIdObject;
		}

		// pUserKeyId from the path names the user being changed, while userKeyId from the token
		// names who is making the change.
		PlatformUserDTO updatedUser = platformUserService.updateUser(pUserKeyId, platformUserDTO, image, userKeyId);
		logger.info("User updated successfully with ID: {}", pUserKeyId);
		return ResponseEntity.ok(updatedUser);
	}

	@GetMapping("/{pUserKeyId}")
	public ResponseEntity<?> getUserById(@PathVariable Long pUserKeyId) {
		logger.info("Received request to get usegerFactory.getLogger(r by ID: {}", pUserKeyId);
		PlatformUserDTO user = platformUserService.getUserById(pUserKeyId);
		logger.info("User fetched successfully with ID: {}", pUserKeyId);
		return ResponseEntity.ok(user);
	}

	@DeleteMapping("/soft-delete/{pUserKeyId}")
	public ResponseEntity<?> deleteUser(@PathVariable Long pUserKeyId,
			@RequestHeader("Authorization") String authorizationHeader) {
		logger.info("Received request to delete user with ID: {}", pUserKeyId);
		String jwtToken = authorizationHeader.substring(7);
		Map<String, Object> claims = jwtService.extractClaims(jwtToken);
		Object userKeyIdObject = claims.get("UserKeyId");

		Long userKeyId = null;

		if (userKeyIdObject instanceof Integer) {
			userKeyId = ((Integer) userKeyIdObject).longValue();
		} else if (userKeyIdObject instanceof Long) {
			userKeyId = (Long) userKeyIdObject;
		}

		// The service gets both the target id from the path and the acting user's id from the
		// token, and carries out the soft delete.
		platformUserService.deleteUser(pUserKeyId, userKeyId);
		logger.info("User deleted successfully with ID: {}", pUserKeyId);
		return ResponseEntity.ok("User with ID " + pUserKeyId + " deleted successfully");
	}

	@GetMapping("/role")
	public ResponseEntity<List<PlatformRole>> getAllPlatformRolesForDropdown() {
		logger.info("Received request getAllPlatformRolesForDropdown");
		List<PlatformRole> platformRoles = platformUserService.getAllPlatformRoles();
		logger.info("successfully getAllPlatformRolesForDropdown");
		return ResponseEntity.ok(platformRoles);
	}

	@PostMapping("/new-User")
	public ResponseEntity<?> createUserAfterSubscription(@RequestBody PlatformUserCreateDTO platformUserDTO) {
		logger.info("Received request to create user");
		// Unlike /create, this takes a JSON body and reads no Authorization header, so no acting
		// user id reaches the service.
		PlatformUserDTO createdUser = platformUserService.createUserAfterSubscription(platformUserDTO);
		logger.info("User created successfully with email: {}", createdUser.getEmail());
		return ResponseEntity.ok(createdUser);
	}

	@GetMapping("/jwt-checking")
	public ResponseEntity<?> getUserByJWT(@RequestHeader("Authorization") String authorizationHeader) {
		logger.info("Received request jwt-checking");
		String jwtToken = authorizationHeader.substring(7);
		Map<String, Object> claims = jwtService.extractClaims(jwtToken);

		Object userKeyIdObject = claims.get("UserKeyId");

		Long userKeyId = null;

		if (userKeyIdObject instanceof Integer) {
			userKeyId = ((Integer) userKeyIdObject).longValue();
		} else if (userKeyIdObject instanceof Long) {
			userKeyId = (Long) userKeyIdObject;
		}
		// Looks up the user named by the token's own UserKeyId, turning a token back into that
		// user's profile.
		PlatformUserDTO user = platformUserService.getUserById(userKeyId);
		logger.info("successfully jwt-checking");
		return ResponseEntity.ok(user);
	}

	@GetMapping("/role/dropdown")
	public ResponseEntity<?> getRoleByDropdown(@RequestHeader("Authorization") String authorizationHeader,
			@RequestParam Integer organizationKeyId) {
		logger.info("Received request  getRoleByDropdown by using Authorization");
		String jwtToken = authorizationHeader.substring(7);
		Map<String, Object> claims = jwtService.extractClaims(jwtToken);

		Object userKeyIdObject = claims.get("UserKeyId");

		Long userKeyId = null;

		if (userKeyIdObject instanceof Integer) {
			userKeyId = ((Integer) userKeyIdObject).longValue();
		} else if (userKeyIdObject instanceof Long) {
			userKeyId = (Long) userKeyIdObject;
		}
		// Both the caller's id and the requested organization go to the service, which builds the
		// role list from them.
		List<PlatformRoleDTO> roleByDropdown = platformUserService.getRoleByDropdown(userKeyId, organizationKeyId);
		logger.info("successfully getRoleByDropdown by using Authorization");
		return ResponseEntity.ok(roleByDropdown);
	}

	@GetMapping("/all")
	public ResponseEntity<?> getByAll(@RequestHeader("Authorization") String authorizationHeader,
			@RequestParam(required = false) String search, @RequestParam(required = false) Integer pageNo,
			@RequestParam(required = false) Integer pageSize,
			@RequestParam(value = "sortField", defaultValue = "pUserKeyId") String sortField,
			@RequestParam(value = "sortOrder", defaultValue = "desc") String sortOrder,
			@RequestParam(required = false) Integer orgId, @RequestParam(required = false) Short type) {

		logger.info("Received request  get all user by using Authorization");

		String jwtToken = authorizationHeader.substring(7);
		Map<String, Object> claims = jwtService.extractClaims(jwtToken);
		System.out.println(claims);

		Object userKeyIdObject = claims.get("UserKeyId");

		Long userKeyId = null;

		if (userKeyIdObject instanceof Integer) {
			userKeyId = ((Integer) userKeyIdObject).longValue();
		} else if (userKeyIdObject instanceof Long) {
			userKeyId = (Long) userKeyIdObject;
		}
		// pageNo, pageSize, orgId and type reach the service as null when omitted, while sorting
		// falls back to pUserKeyId descending.
		ApiResponsePage<List<PlatformUserDTO>> allUser = platformUserService.getAllUser(userKeyId, search, pageNo,
				pageSize, sortField, sortOrder, orgId, type);

		logger.info("successfully get all user by using Authorization");
		return ResponseEntity.ok(allUser);
	}

	@GetMapping("/validate/{email}")
	public ResponseEntity<ValidateDTO> validateUser(@PathVariable String email) {
		logger.info("Received request  validate User by email");

		ValidateDTO validationResponse = platformUserService.validate(email);
		// The isValidate flag picks the status: true gives 200, false gives 404 with the same DTO
		// as the body.
		if (validationResponse.getIsValidate()) {
			logger.info("successfully validate User by email");
			return ResponseEntity.ok(validationResponse);
		} else {
			logger.info("successfully validate User by email but not found any email");
			return ResponseEntity.status(HttpStatus.NOT_FOUND).body(validationResponse);
		}
	}

	@GetMapping("/other-accounts")
	public ResponseEntity<List<PlatformUserDTO>> getOtherAccounts(
			@RequestHeader("Authorization") String authorizationHeader) {
		logger.info("Received request  get Other Accounts");

		String jwtToken = authorizationHeader.substring(7);

		Map<String, Object> claims = jwtService.extractClaims(jwtToken);
		System.out.println(claims);

		Object userKeyIdObject = claims.get("UserKeyId");

		Long userKeyId = null;

		if (userKeyIdObject instanceof Integer) {
			userKeyId = ((Integer) userKeyIdObject).longValue();
		} else if (userKeyIdObject instanceof Long) {
			userKeyId = (Long) userKeyIdObject;
		}

		// Returns the caller's other accounts; switchAccounts checks a requested target against
		// this same list.
		List<PlatformUserDTO> otherAccounts = platformUserService.getOtherAccounts(userKeyId);
		logger.info("successfully  get Other Accounts");
		return ResponseEntity.ok(otherAccounts);
	}

	@GetMapping("/exportExcel")
	public ResponseEntity<byte[]> exportToExcel(@RequestHeader("Authorization") String authorizationHeader)
			throws IOException {
		String jwtToken = authorizationHeader.substring(7);
		Map<String, Object> claims = jwtService.extractClaims(jwtToken);
		System.out.println(claims);

		Object userKeyIdObject = claims.get("UserKeyId");

		Long userKeyId = null;

		if (userKeyIdObject instanceof Integer) {
			userKeyId = ((Integer) userKeyIdObject).longValue();
		} else if (userKeyIdObject instanceof Long) {
			userKeyId = (Long) userKeyIdObject;
		}

		byte[] excelBytes = platformUserService.exportToExcel(userKeyId);
		// The workbook bytes are sent as a download named platform_users.xlsx through the
		// Content-Disposition header; no content type is set here.
		return ResponseEntity.ok().header("Content-Disposition", "attachment; filename=platform_users.xlsx")
				.body(excelBytes);
	}

	@PostMapping("/importExcel")
	public ResponseEntity<List<PlatformUserDTO>> importExcel(
			@RequestHeader("Authorization") String authorizationHeader, @RequestParam("file") MultipartFile file)
			throws IOException {
		String jwtToken = authorizationHeader.substring(7);
		Map<String, Object> claims = jwtService.extractClaims(jwtToken);
		System.out.println(claims);

		Object userKeyIdObject = claims.get("UserKeyId");

		Long userKeyId = null;

		if (userKeyIdObject instanceof Integer) {
			userKeyId = ((Integer) userKeyIdObject).longValue();
		} else if (userKeyIdObject instanceof Long) {
			userKeyId = (Long) userKeyIdObject;
		}

		// The uploaded file is parsed by the service, and the resulting user list is returned as
		// the body.
		List<PlatformUserDTO> alldata = platformUserService.importExcel(file);
		return ResponseEntity.ok().header("Content-Disposition", "attachment; filename=platform_users.xlsx")
				.body(alldata);

	}

	@GetMapping("/switch-account/{userKeyId}")
	public ResponseEntity<PlatformUserDTO> switchAccounts(@PathVariable Long userKeyId,
			@RequestHeader("Authorization") String authorizationHeader) {

		logger.info("Received request  get switch Accounts userKeyId: " + userKeyId);

		// The caller is identified from the token, while the path variable names the account to
		// switch to.
		Map<String, Object> claims = jwtService.extractClaims(authorizationHeader.substring(7));
		Object callerKeyIdObject = claims.get("UserKeyId");

		Long callerKeyId = null;

		if (callerKeyIdObject instanceof Integer) {
			callerKeyId = ((Integer) callerKeyIdObject).longValue();
		} else if (callerKeyIdObject instanceof Long) {
			callerKeyId = (Long) callerKeyIdObject;
		}
		// A token without a usable Integer or Long UserKeyId claim is refused with 403 before any
		// lookup.
		if (callerKeyId == null) {
			return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
		}
		// Switching is allowed to the caller's own id or to any pUserKeyId in the caller's
		// other-accounts list, e.g. caller 5 with other accounts 8 and 9 may switch to 5, 8 or 9,
		// while a request for 12 gets 403. Long.equals compares boxed values by number.
		boolean allowed = userKeyId.equals(callerKeyId) || platformUserService.getOtherAccounts(callerKeyId).stream()
				.anyMatch(account -> userKeyId.equals(account.getPUserKeyId()));
		if (!allowed) {
			return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
		}

		// The target user is loaded only after the permission check has passed.
		PlatformUserDTO platformUserDTO = platformUserService.switchAccounts(userKeyId);

		// A new token is issued for the target account's email, username, organization and user
		// key, and sent back in the Authorization header, as at login, so the client can replace
		// its stored token.
		String token = jwtService.generateToken(platformUserDTO.getEmail(), platformUserDTO.getUsername(),
				platformUserDTO.getOrganizationKeyId(), platformUserDTO.getOrganizationType(),
				platformUserDTO.getPUserKeyId());
		HttpHeaders headers = new HttpHeaders();
		headers.add(HttpHeaders.AUTHORIZATION, "Bearer " + token);
		logger.info("User '{}' switchAccounts in successfully", platformUserDTO.getEmail());
		logger.info("successfully  switch other Accounts");

		return ResponseEntity.ok().headers(headers).body(platformUserDTO);
	}

	@GetMapping("/dorvenex/user")
	public ResponseEntity<ApiResponsePage<List<PlatformUserDTO>>> getAllDorvenexUsers(
			@RequestHeader("Authorization") String authorizationHeader, @RequestParam(required = false) String search,
			@RequestParam(defaultValue = "1") int page, @RequestParam(defaultValue = "10") int size,
			@RequestParam(defaultValue = "pUserKeyId") String sortField,
			@RequestParam(defaultValue = "desc") String sortOrder) {

		String jwtToken = authorizationHeader.substring(7);
		Map<String, Object> claims = jwtService.extractClaims(jwtToken);
		System.out.println(claims);

		Object userKeyIdObject = claims.get("UserKeyId");

		Long userKeyId = null;

		if (userKeyIdObject instanceof Integer) {
			userKeyId = ((Integer) userKeyIdObject).longValue();
		} else if (userKeyIdObject instanceof Long) {
			userKeyId = (Long) userKeyIdObject;
		}

		// Page defaults to 1 and size to 10 when omitted; these go to the service with the
		// caller's id, search text and sort settings.
		ApiResponsePage<List<PlatformUserDTO>> response = platformUserService.getAllDorvenexUser(userKeyId, search, page,
				size, sortField, sortOrder);
		return ResponseEntity.ok(response);
	}

	@GetMapping("/{id}/permissions")
	public ResponseEntity<List<Permission>> getUserPermission(@PathVariable long id) {

		// The id is a primitive long, so a non-numeric path segment fails request binding before
		// the service is called.
		List<Permission> permissions = platformUserService.getUserPermission(id);
		return new ResponseEntity<>(permissions, HttpStatus.OK);
	}

	@PostMapping("/{id}/permissions")
	public ResponseEntity<String> createPermission(@PathVariable long id, @RequestBody List<Permission> permissions) {

		// The submitted list and the user id go to the service together, and its message becomes
		// the 200 body.
		String responseMessage = platformUserService.createPermission(permissions, id);
		return new ResponseEntity<>(responseMessage, HttpStatus.OK);
	}

	@GetMapping("/role/storeManager")
	public ResponseEntity<List<PlatformUserDropdown>> getStoreManager() {

		// Needs no parameters or token; the service's store-manager list is returned with 200.
		return new ResponseEntity<>(platformUserService.getStoreManager(), HttpStatus.OK);
	}

}
