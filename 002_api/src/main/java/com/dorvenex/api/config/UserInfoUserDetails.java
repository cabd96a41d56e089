package com.dorvenex.api.config;

import java.util.Collection;
import java.util.List;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.entity.User;

/**
 * The signed-in principal: a customer (by mobile number) or a portal user (by email).
 */
public class UserInfoUserDetails implements UserDetails {

	private final String username;
	private final String password;
	private final PlatformUser user;

	/**
	 * A customer has no stored password here, so getPassword returns null for this principal.
	 */
	public UserInfoUserDetails(User customer) {
		this.username = customer.getMobileNumber();
		this.password = null;
		this.user = null;
	}

	public UserInfoUserDetails(PlatformUser platformUser) {
		this.username = platformUser.getEmail();
		this.password = platformUser.getPassword();
		this.user = platformUser;
	}

	/** The portal user behind this principal; null for a customer. */
	public PlatformUser getUser() {
		return user;
	}

	/**
	 * No roles are granted, so access rules can only test whether a caller is signed in.
	 */
	@Override
	public Collection<? extends GrantedAuthority> getAuthorities() {
		return List.of();
	}

	@Override
	public String getPassword() {
		return password;
	}

	@Override
	public String getUsername() {
		return username;
	}
}
