/*
 * Serves GET /ip at the root path and returns as plain text the client address that RequestService
 * derives from the servlet request, the same derivation OtpController uses when issuing pre-login
 * tokens.
 */
package com.dorvenex.api.controller;

import com.dorvenex.api.service.RequestService;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class HomeController {
	@Autowired
	private RequestService requestService;
	 @GetMapping("/ip")
	    public ResponseEntity<String> getClientIp(HttpServletRequest request) {
	        String clientIp = requestService.getClientIp(request);
	        return ResponseEntity.ok(clientIp);
	    }

}
