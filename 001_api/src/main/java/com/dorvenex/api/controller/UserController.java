/*
 * Serves the /api/users REST endpoints for listing, creating, updating, deleting and cancelling
 * user accounts, uploading profile images, and logging out. Most handlers delegate to UserService.
 * Logout also works directly with the user and session-history repositories and with JwtService:
 * it resolves the authenticated principal to a User, stamps a logout time on that user's latest
 * session record, and then revokes the bearer token.
 */
package com.dorvenex.api.controller;

import com.dorvenex.api.dto.ResponseOTP;
import com.dorvenex.api.dto.UserDTO;
import com.dorvenex.api.entity.SessionHistory;
import com.dorvenex.api.entity.User;
import com.dorvenex.api.repo.SessionHistoryRepository;
import com.dorvenex.api.repo.UserRepository;
import com.dorvenex.api.service.JwtService;
import com.dorvenex.api.service.UserService;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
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
@RequestMapping("/api/users")
public class UserController {
	private static final Logger logger = LoggerFactory.getLogger(UserController.class);
	private final UserService userService;
	private final JwtService jwtService;
	private final UserRepository userRepository;
	private final SessionHistoryRepository historyRepository;
	/**
	 * All collaborators arrive through constructor injection and are held in final fields.
	 */
	@Autowired
	public UserController(UserService userService,JwtService jwtService,UserRepository userRepository
			,SessionHistoryRepository historyRepository) {
		this.userService = userService;
		this.jwtService=jwtService;
		this.userRepository=userRepository;
		this.historyRepository=historyRepository;
	}

	/**
	 * An empty user list is answered with 404 rather than 200 with an empty array.
	 */
	@GetMapping
	public ResponseEntity<List<User>> getAllUsers() {
		List<User> users = userService.getAllUsers();
		if (!users.isEmpty())
			return ResponseEntity.ok(users);
		else 
		return ResponseEntity.notFound().build();
	}

	/**
	 * The DTO returned by the service is sent back with 200, without logging or a null check.
	 */
	@PostMapping
	public ResponseEntity<UserDTO> createUser(@RequestBody UserDTO userDTO) {
		return ResponseEntity.ok(userService.createUser(userDTO));
	}

	@PutMapping("/{userId}")
	public ResponseEntity<ResponseOTP> updateUser(@PathVariable int userId, @RequestBody UserDTO userDTO) {
		logger.info("Received User Update request /api/users/{userId} with userId-"+userId);
		userService.updateUser(userId, userDTO);
		ResponseOTP responseOTP=new ResponseOTP();
		responseOTP.setStatus(1);
		responseOTP.setMessage("profile updated successfull");
		logger.info("profile updated request successful.");
		return ResponseEntity.ok(responseOTP);
	}
	
	/**
	 * This overloads updateUser and is told apart by its /image path and multipart image
	 * parameter. Exceptions from the file update propagate out of the handler.
	 */
	@PutMapping("/image/{userId}")
	public ResponseEntity<ResponseOTP> updateUser(@PathVariable int userId,@RequestParam MultipartFile image) throws Exception {
		logger.info("Received User imageUpdate request /api/users/image/{userId} with userId-"+userId);
		userService.userUpdateFile(userId,image);
		ResponseOTP responseOTP=new ResponseOTP();
		responseOTP.setStatus(1);
		responseOTP.setMessage("profile updated successfull");
		logger.info("profile image updated request successful.");
		return ResponseEntity.ok(responseOTP);
	}

	/**
	 * Success is reported as a plain string body rather than as a ResponseOTP.
	 */
	@DeleteMapping("/{userId}")
	public ResponseEntity<?> deleteUser(@PathVariable int userId) {
		userService.deleteUser(userId);

		return new ResponseEntity<>("User is Deleted successfully", HttpStatus.OK);
	}

	@GetMapping("/{userId}/get-profile-info")
	public ResponseEntity<UserDTO> getProfileInfo(@PathVariable int userId) {
		logger.info("Received User Profile Info request /api/users/{userId}/get-profile-info with userId-"+userId);
		UserDTO userProfile = userService.getProfileInfo(userId);
		if (userProfile != null) {
			logger.info("User Profile Info request successful.");
			return ResponseEntity.ok(userProfile);
		}
		else
		{
			logger.warn("User Profile Info request error.");
			return ResponseEntity.notFound().build();
		}
		}

	/**
	 * Only a service status of 1 counts as success. Any other status returns the same ResponseOTP
	 * body with HTTP 500.
	 */
	@DeleteMapping("/{userId}/cancel-account")
	public ResponseEntity<ResponseOTP> cancelAccount(@PathVariable int userId) {
		logger.info("Received User cancel Account request /api/users/{userId}/cancel-account with userId-"+userId);
		ResponseOTP responseOTP = userService.cancelAccount(userId);

		if (responseOTP.getStatus() == 1) {
			logger.info("User cancel Account request successful.");
			return ResponseEntity.ok(responseOTP);
		} else {
			logger.warn("User cancel Account request error:"+responseOTP);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(responseOTP);
		}
	}
	
    /**
     * Spring requires this header by default, so a request without it is rejected before the
     * method runs. The else branch therefore handles a header that lacks the Bearer prefix.
     */
    @PostMapping("/logout")
	public ResponseEntity<?> logout(@RequestHeader("Authorization") String token) {
		if (token != null && token.startsWith("Bearer ")) {
			// The principal's username is used as the mobile number when looking up the User.
			String username = ((UserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal())
					.getUsername();
			// The Optional is unwrapped with get(), which throws if no user matches that mobile
			// number.
			Optional<User> user = userRepository.findByMobileNumber(username);
			List<SessionHistory> histories = historyRepository.findByUser(user.get());
			// close the most recent session
			if (!histories.isEmpty()) {
				// The last element of the repository's list is taken as the latest session, so
				// this relies on the order in which findByUser returns its results.
				SessionHistory sessionHistory = histories.get(histories.size() - 1);
				sessionHistory.setLogoutDateTime(new Date());
				historyRepository.save(sessionHistory);
			}
			// strip the "Bearer " prefix
			token = token.substring(7);
			// Revocation happens only after the session history has been saved, so an exception
			// while saving leaves the token unrevoked.
			jwtService.revokeToken(token);
			ResponseOTP responseOTP = new ResponseOTP();
			responseOTP.setStatus(1);
			responseOTP.setMessage("Logged out successfully");
			return ResponseEntity.ok(responseOTP);
		} else {
			// A malformed header still gets ResponseOTP status 1, and the HTTP 400 status is what
			// signals the failure.
			ResponseOTP responseOTP = new ResponseOTP();
			responseOTP.setStatus(1);
			responseOTP.setMessage("Invalid token");
			return ResponseEntity.badRequest().body(responseOTP);
		}
	}	
	
	

}
