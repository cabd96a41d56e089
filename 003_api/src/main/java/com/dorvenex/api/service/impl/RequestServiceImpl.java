package com.dorvenex.api.service.impl;

import org.springframework.stereotype.Service;

import com.dorvenex.api.service.RequestService;

import jakarta.servlet.http.HttpServletRequest;

@Service
public class RequestServiceImpl implements RequestService {

	/** The first address of X-Forwarded-For when a proxy set it, else the peer's address. */
	@Override
	public String getClientIp(HttpServletRequest request) {
		String forwardedFor = request.getHeader("X-Forwarded-For");
		if (forwardedFor != null && !forwardedFor.isBlank()) {
			// The leftmost entry is kept and the rest are dropped: "a, b" gives "a".
			return forwardedFor.split(",")[0].trim();
		}
		return request.getRemoteAddr();
	}
}
