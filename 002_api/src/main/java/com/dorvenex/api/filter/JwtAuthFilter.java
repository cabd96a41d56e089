/*
 * Runs once per request and turns a valid bearer token into an authenticated security context.
 * doFilterInternal checks the header and validates the token through JwtService. loadUser then
 * picks the account source from the token claims. The request is always handed on, authenticated
 * or not. No state is kept between requests besides the injected collaborators.
 */
package com.dorvenex.api.filter;

import java.io.IOException;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

import com.dorvenex.api.config.UserInfoUserDetails;
import com.dorvenex.api.config.UserInfoUserDetailsService;
import com.dorvenex.api.repo.PlatformUserRepository;
import com.dorvenex.api.service.JwtService;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Signs in the caller of a request that carries a valid bearer token: a portal user when the token
 * holds a UserKeyId claim, a customer otherwise.
 */
@Component
public class JwtAuthFilter extends OncePerRequestFilter {

	private final JwtService jwtService;
	private final UserInfoUserDetailsService userDetailsService;
	private final PlatformUserRepository platformUserRepository;

	public JwtAuthFilter(JwtService jwtService, UserInfoUserDetailsService userDetailsService,
			PlatformUserRepository platformUserRepository) {
		this.jwtService = jwtService;
		this.userDetailsService = userDetailsService;
		this.platformUserRepository = platformUserRepository;
	}

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {
		String header = request.getHeader("Authorization");
		// The prefix match is case-sensitive and requires the trailing space.
		if (header != null && header.startsWith("Bearer ")) {
			// 7 is the length of "Bearer ", so only the token itself is left.
			String token = header.substring(7);
			// An invalid token leaves the context unauthenticated, and the request still goes on.
			if (jwtService.validateTokens(token)) {
				UserDetails userDetails = loadUser(token);
				if (userDetails != null) {
					// Credentials are null because the token has already proved identity; the
					// authorities come from the loaded user.
					UsernamePasswordAuthenticationToken authentication = new UsernamePasswordAuthenticationToken(
							userDetails, null, userDetails.getAuthorities());
					// Attaches request details such as the remote address and session id.
					authentication.setDetails(new WebAuthenticationDetailsSource().buildDetails(request));
					SecurityContextHolder.getContext().setAuthentication(authentication);
				}
			}
		}
		// Reached on every path, so rejecting anonymous requests is left to later security checks.
		filterChain.doFilter(request, response);
	}

	private UserDetails loadUser(String token) {
		// Claims are parsed again here after validation; the UserKeyId claim decides which lookup
		// runs.
		Object userKeyId = jwtService.extractClaims(token).get("UserKeyId");
		// Only a numeric claim selects the portal user; for example, UserKeyId 42 loads platform
		// user 42 as a long id. If no such user exists, the result is null and there is no
		// fallback to the username lookup.
		if (userKeyId instanceof Number number) {
			return platformUserRepository.findById(number.longValue()).map(UserInfoUserDetails::new).orElse(null);
		}
		// Customer path: any RuntimeException, such as UsernameNotFoundException, becomes null, so
		// the request stays anonymous instead of failing.
		try {
			return userDetailsService.loadUserByUsername(jwtService.extractUsername(token));
		} catch (RuntimeException e) {
			return null;
		}
	}
}
