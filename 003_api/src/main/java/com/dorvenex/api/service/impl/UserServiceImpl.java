/*
 * Manages user records: lookup, registration keyed on a 10-digit mobile number, profile edits,
 * profile image upload to local disk, and soft cancellation. The methods that act on one user load
 * it by id and compare it with the user whose mobile number equals the authenticated principal's
 * username, and throw BadCredentialsException on a mismatch. Entities and DTOs are converted with
 * ModelMapper, except in getProfileInfo, which builds the DTO by hand. Image upload stores a disk
 * path on the entity, and convertToUserDTO turns that path back into a public URL by its file
 * name.
 */
package com.dorvenex.api.service.impl;

import com.dorvenex.api.dto.ResponseOTP;
import com.dorvenex.api.dto.UserDTO;
import com.dorvenex.api.entity.User;
import com.dorvenex.api.exception.MobileNumberAlreadyExistsException;
import com.dorvenex.api.exception.MobileNumberInvalidException;
import com.dorvenex.api.exception.ResourceNotFoundException;
import com.dorvenex.api.repo.OTPRepository;
import com.dorvenex.api.repo.UserRepository;
import com.dorvenex.api.service.UserService;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.hibernate.ResourceClosedException;
import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

@Service
public class UserServiceImpl implements UserService {

	@Autowired
	private OTPServiceImpl otpService;
	@Autowired
	private OTPRepository otpRepository;

	private UserRepository userRepository;
	private ModelMapper mapper;

	@Autowired
	public UserServiceImpl(UserRepository userRepository, ModelMapper mapper ) {
		this.userRepository = userRepository;
		this.mapper = mapper;
	}
	@Override
	public List<User> getAllUsers() {
		return userRepository.findAll();
	}
	@Override
	public UserDTO getUserById(int userId) {
	    // An absent id throws here, so mapToDTO always receives a loaded entity.
	    User user = userRepository.findById(userId).orElseThrow(() -> new ResourceClosedException("UserId not found" + userId));
	    return mapToDTO(user);
	}
	@Override
	public UserDTO createUser(UserDTO userDTO) {
		// Only a non-null number of exactly 10 characters passes; null, empty or "98765" (length
		// 5) go to the else branch and throw.
		if (userDTO.getMobileNumber() != null && userDTO.getMobileNumber().length() == 10 && !userDTO.getMobileNumber().equals("") ) {
		User user = mapToEntity(userDTO);
		// Fresh creation stamp; the modified and deleted audit fields are cleared so values mapped
		// from the DTO never carry over.
		user.setCreatedOn(new Date());
		user.setDeletedBy(null);
		user.setDeletedOn(null);
		user.setModifiedBy(null);
		user.setModifiedOn(null);
		// Check if the mobile number already exists
		Optional<User> mobileNumber = userRepository.findByMobileNumber(user.getMobileNumber());
		// The duplicate check runs before save, so a second account with the same number is never
		// written.
		if (mobileNumber.isPresent()) {
			throw new ResourceNotFoundException("Mobile Number already register");
			}

		// The saved entity, carrying the generated key, is what gets mapped back to the caller.
		User newUser = userRepository.save(user);
		UserDTO dto = mapToDTO(newUser);
		return dto;
		}
		else {
			throw new MobileNumberAlreadyExistsException("Incorrect phone number. Please provide a 10-digit mobile number.");
		}
	}

	@Override
	public UserDTO userUpdateFile(int userId, MultipartFile file) throws Exception {
	    User user = userRepository.findById(userId).orElseThrow(() ->
	            new ResourceClosedException("User not found with id: " + userId));
	    // The principal's username is treated as a mobile number; the cast assumes the principal
	    // is a UserDetails.
	    String username = ((UserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getUsername();
	    Optional<User> userToken = userRepository.findByMobileNumber(username);
	    // If no user has the principal's number, get() throws NoSuchElementException before the
	    // comparison runs; the result depends on User.equals.
	    if (!user.equals(userToken.get())) {
	        throw new BadCredentialsException("Access denied: The provided credentials do not match the user associated with this token.");
	    }
	    // Check if a new image file is uploaded
	    if (file != null && !file.isEmpty()) {
	        // The old path is kept so the old file can be removed once the new one is written.
	        String previousImagePath = user.getImageURL();
	        // Save the new image
	        String fileName = StringUtils.cleanPath(file.getOriginalFilename());
	        if (!isImageFile(fileName)) {
	            throw new IllegalArgumentException("Only image files are allowed.");
	        }
	        String uploadPath = "/var/www/api.app.example/images/staffprofile/";
	        // Example: user 7, millis 123, "my photo.png" gives "7_123_my_photo.png"; the id and
	        // timestamp keep names distinct.
	        String uniqueFileName = userId + "_" + System.currentTimeMillis() + "_" + fileName.replace(" ", "_");
	        // Names over 100 characters are cut to their first 55 characters.
	        if (uniqueFileName.length() > 100) {
	            uniqueFileName = uniqueFileName.substring(0, 55);
	        }
	        // mkdirs also creates missing parent directories; its boolean result is not checked.
	        File uploadDir = new File(uploadPath);
	        if (!uploadDir.exists()) {
	            uploadDir.mkdirs();
	        }
	        String filePath = uploadPath + uniqueFileName;
	        // If transferTo throws, the method exits before the entity is changed or saved, and
	        // the old image stays in place.
	        file.transferTo(new File(filePath));
	        user.setImageURL(filePath);
	        // Delete the previous image if it exists
	        if (previousImagePath != null && !previousImagePath.isEmpty()) {
	            File previousImageFile = new File(previousImagePath);
	            // Deletion happens only after the new file is written; a failed delete returns
	            // false and is ignored.
	            previousImageFile.delete();
	        }
	    }
	    // Runs even when no file was sent, saving the entity unchanged.
	    User updatedUser = userRepository.save(user);
	    return mapToDTO(updatedUser);
	}

	@Override
	public UserDTO updateUser(int userId, UserDTO userDTO) {
	    User user = userRepository.findById(userId).orElseThrow(() -> new ResourceClosedException("User not found with id: " + userId));
	    String username = ((UserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getUsername();
	    Optional<User> userToken = userRepository.findByMobileNumber(username);
	    if (!user.equals(userToken.get())) {
	        throw new BadCredentialsException("Access denied: The provided credentials do not match the user associated with this token.");
	    }
	    // Excluding this user's own id lets a user keep their current number without tripping the
	    // duplicate check.
	    if (userRepository.existsByMobileNumberAndUserKeyIdNot(userDTO.getMobileNumber(), userId)) {
	        throw new MobileNumberAlreadyExistsException("Mobile Number is already registered.");
	    } else if (userDTO.getMobileNumber() != null && userDTO.getMobileNumber().length() == 10 && !userDTO.getMobileNumber().equals("")) {
	        String mobileNumber = userDTO.getMobileNumber();
	        if (mobileNumber.length() == 10 && mobileNumber != null && !mobileNumber.equals("")) {
	            // Only mobile number, display name and email are copied from the DTO; other DTO
	            // fields are ignored.
	            user.setMobileNumber(userDTO.getMobileNumber());
	            user.setDisplayName(userDTO.getDisplayName());
	            user.setEmailId(userDTO.getEmailId());

	            User updatedUser = userRepository.save(user);
	            return mapToDTO(updatedUser);
	        } else {
	            throw new MobileNumberInvalidException("Incorrect phone number. Please provide a 10-digit mobile number.");
	        }
	    } else {
	        throw new MobileNumberAlreadyExistsException("Incorrect phone number. Please provide a 10-digit mobile number.");
	    }
	}
	@Override
	public void deleteUser(int userId) {
		// Removes the record itself, unlike cancelAccount, which only marks it inactive.
		userRepository.deleteById(userId);
	}
	@Override
	public UserDTO getProfileInfo(int userId) {
	    User user = userRepository.findById(userId).orElseThrow(() ->
	    new ResourceNotFoundException("User not found with id: " + userId));
	    String username = ((UserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getUsername();
	    Optional<User> userToken = userRepository.findByMobileNumber(username);
	    if (!user.equals(userToken.get())) {
	        throw new BadCredentialsException("Access denied: The provided credentials do not match the user associated with this token.");
	    }
	    if (user != null) {
	     // Convert user entity to UserDTO
	        UserDTO userDTO= convertToUserDTO(user);
	        return userDTO;
	    }
	    return null;
	}
	@Override
	public ResponseOTP cancelAccount(int userId) {
	    User user = userRepository.findById(userId).orElseThrow(() ->
	    new ResourceNotFoundException("User not found with id: " + userId));
	    String username = ((UserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getUsername();
	    Optional<User> userToken = userRepository.findByMobileNumber(username);
	    if (!user.equals(userToken.get())) {
	        throw new BadCredentialsException("Access denied: The provided credentials do not match the user associated with this token.");
	    }
	    if (user != null) {
	        // Soft cancellation: the record stays, with INACTIVE status and a deletion timestamp.
	        user.setStatus(User.UserStatus.INACTIVE);
	        user.setDeletedOn(new Date());
	        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
	        String deletedByUsername = (authentication != null && authentication.isAuthenticated())
	                ? authentication.getName()
	                : "unknownUser";
	        // deletedBy records the cancelled user's own id.
	        user.setDeletedBy(userId);
	        userRepository.save(user);
	        ResponseOTP responseOTP = new ResponseOTP();
	        // Status 1 with a message is the success reply returned to the caller.
	        responseOTP.setStatus(1);
	        responseOTP.setMessage("Account cancelled successfully");
	        return responseOTP;
	    }
	    return null;
	}
	/**
	 * Copies five fields by hand and rewrites the image path, so the stored disk location is never
	 * returned.
	 */
	private UserDTO convertToUserDTO(User user) {
		UserDTO userDTO = new UserDTO();
		userDTO.setUserKeyId(user.getUserKeyId());
		userDTO.setMobileNumber(user.getMobileNumber());
		userDTO.setDisplayName(user.getDisplayName());
		userDTO.setEmailId(user.getEmailId());
		userDTO.setStatus(user.getStatus());
		String s=user.getImageURL();
		if (s != null && !s.isEmpty()) {
	        // Example: "/x/y/7_123_a.png" yields "7_123_a.png", which is appended to the public
	        // base URL; this relies on files sitting directly in the served folder.
	        String filename = s.substring(s.lastIndexOf("/") + 1);
	        userDTO.setImageURL("https://api.app.example/images/staffprofile/" + filename);
	    } else {
	        // Users with no stored image get the default picture URL.
	        userDTO.setImageURL("https://api.app.example/images/profile/default.png");
	    }
		return userDTO;
		}
	private boolean isImageFile(String fileName) {
		// The extension is the text after the last dot, or null when there is none; lower-casing
		// lets "PHOTO.JPG" pass, while "a.png.exe" fails.
		String extension = StringUtils.getFilenameExtension(fileName);
		return extension != null && List.of("png", "jpg", "jpeg", "gif", "webp").contains(extension.toLowerCase());
	}
	private User mapToEntity(UserDTO userDTO) {
		// ModelMapper copies fields by matching names, so DTO fields without a counterpart on User
		// are dropped.
		User user = mapper.map(userDTO, User.class);
		return user;
		}
	private UserDTO mapToDTO(User user) {
		UserDTO userDTO = mapper.map(user, UserDTO.class);
		return userDTO;
	}
	
	}
