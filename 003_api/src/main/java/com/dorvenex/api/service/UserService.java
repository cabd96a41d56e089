/*
 * Declares user management: listing, CRUD by user key, profile reads, profile image upload, and
 * account cancellation.
 */
package com.dorvenex.api.service;

import com.dorvenex.api.dto.ResponseOTP;
import com.dorvenex.api.dto.UserDTO;
import com.dorvenex.api.entity.User;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

public interface UserService {

	List<User> getAllUsers();

	UserDTO getUserById(int userKeyId);

	UserDTO createUser(UserDTO userDTO);

	UserDTO updateUser(int userKeyId, UserDTO userDTO);

	void deleteUser(int userKeyId);

	UserDTO getProfileInfo(int userKeyId);

	/**
	 * Accepts the image as a multipart file and may throw any checked exception.
	 */
	UserDTO userUpdateFile(int userKeyId, MultipartFile imageURL) throws Exception;

	ResponseOTP cancelAccount(int userKeyId);

}
