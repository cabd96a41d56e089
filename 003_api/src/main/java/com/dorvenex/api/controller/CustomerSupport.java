/*
 * Serves GET /api/support with a fixed map of support contact details, built fresh on each call,
 * holding only the keys email and phone and always answered with HTTP 200.
 */
package com.dorvenex.api.controller;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/support")
public class CustomerSupport {

	    @GetMapping
	    public ResponseEntity<?> getClientIp(HttpServletRequest request) {
	      Map<String, Object> valuemap = new HashMap<String, Object>();
	      
	      valuemap.put("email", "info@support.example");
	      valuemap.put("phone", "5550100123");
	      
	        // The map is serialized as a JSON object with those two keys, and because it is a
	        // HashMap the key order in the output is not fixed.
	        return ResponseEntity.status(HttpStatus.OK).body(valuemap);
	    }

}
