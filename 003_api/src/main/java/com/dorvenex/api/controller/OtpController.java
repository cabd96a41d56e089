/*
 * Drives OTP login under /api/auth in a set order. GeneratePreLoginToken checks a shared secret
 * header and returns a token built from the client's IP address in the APIKey response header.
 * sendOTP takes that token as "Bearer ..." in its APIKey header, treats the username extracted
 * from it as the IP address, validates the token and has OTPService generate and store an OTP for
 * the mobile number. validateOTP has the OTP checked and returns a token for the mobile number in
 * the Authorization header. Resend takes the IP from the body, and rejected keys throw
 * MobileNumberAlreadyExistsException.
 */
package com.dorvenex.api.controller;

import com.dorvenex.api.dto.ResponseOTP;
import com.dorvenex.api.dto.ValidateOTPDTO;
import com.dorvenex.api.entity.OTP;
import com.dorvenex.api.exception.MobileNumberAlreadyExistsException;
import com.dorvenex.api.service.JwtService;
import com.dorvenex.api.service.OTPService;
import com.dorvenex.api.service.RequestService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/auth")
public class OtpController {

	private static final Logger logger = LoggerFactory.getLogger(OtpController.class);

	@Autowired
	private OTPService otpService;
	@Autowired
	private JwtService jwtService;
	@Autowired
	private RequestService requestService;

	/**
	 * SECRET holds the api.secret property, the value that the X-API-KEY header must match for a
	 * pre-login token to be issued.
	 */
	@Value("${api.secret}")
	private String SECRET;

	@PostMapping("/sendOTP")
	public ResponseEntity<ResponseOTP> generateOTP(@RequestBody Map<String, String> request,
			@RequestHeader(name = "APIKey") String apiKey) {
		String mobileNumber = request.get("mobileNumber");

		logger.info("Received Generate OTP request /api/auth/sendOTP with mobile Number" + mobileNumber);
		// The header must begin with "Bearer " including the space, and this check runs before any
		// token parsing.
		if (apiKey == null || !apiKey.startsWith("Bearer ")) {
			logger.warn("Generate OTP Token request APIKey InValid.");
			throw new MobileNumberAlreadyExistsException("APIKey is InValid");
		}

		// Seven is the length of "Bearer ", so "Bearer abc.def" yields "abc.def".
		String token = apiKey.substring(7);
		// The value is read before the token is validated below, but until validation succeeds it
		// is only used for logging.
		String ipAddress = jwtService.extractUsername(token);
		logger.info("Received request ipAddress:" + ipAddress + "& mobileNumber:" + mobileNumber);
		// Token Validate
		if (!jwtService.validateTokens(token)) {
			logger.warn("Generate OTP Token request APIKey InValid.");
			throw new MobileNumberAlreadyExistsException("APIKey is InValid");
		}

		otpService.generateAndSaveOTP(mobileNumber, ipAddress);
		ResponseOTP responseOTP = new ResponseOTP();
		responseOTP.setStatus(1);
		responseOTP.setMessage("success");
		logger.info("Generate OTP request successful.");

		return ResponseEntity.ok(responseOTP);
	}

	@PostMapping("/sendOTP/resend")
	public ResponseEntity<ResponseOTP> getResendOTP(@RequestBody Map<String, String> request) {
		String mobileNumber = request.get("mobileNumber");
		logger.info("Received Resend OTP request /api/auth/sendOTP/resend with mobile Number" + mobileNumber);
		String ipAddress = request.get("ipAddress");
		// Here the IP address comes from the request body rather than from a token, and a null OTP
		// from the service becomes an empty 404 response.
		OTP otp = otpService.resendOtp(mobileNumber, ipAddress);
		if (otp != null) {
			 ResponseOTP responseOTP = new ResponseOTP();
			 responseOTP.setStatus(1);
			 responseOTP.setMessage("success");
			logger.info("Resend OTP request successful.");
			return ResponseEntity.ok(responseOTP);
		} else {
			logger.warn("Resend OTP request error.");
			return ResponseEntity.notFound().build();
		}
	}

	@PostMapping("/validateOTP")
	public ResponseEntity<ValidateOTPDTO> getValidOTP(@RequestBody Map<String, String> request) {
		logger.info("Received Validate OTP request /api/auth/validateOTP");
		String mobileNumber = request.get("mobileNumber");
		String otp = request.get("OTP");
		logger.info("Received Validate OTP request /api/auth/validateOTP with mobile Number-" + mobileNumber);
		// If OTPAsUtilized throws, no token is generated; otherwise a token is generated for the
		// mobile number from the body and returned in the Authorization header alongside the DTO.
		ValidateOTPDTO validateOTPDTO = otpService.OTPAsUtilized(mobileNumber, otp);

		// Generate Token
		String token = jwtService.generateToken(mobileNumber);
		HttpHeaders headers = new HttpHeaders();
		headers.add("Authorization", "Bearer " + token);
		logger.info("Validate OTP request successful.");

		return ResponseEntity.ok().headers(headers).body(validateOTPDTO);
	}

	@PostMapping("/GeneratePreLoginToken")
	public ResponseEntity<ResponseOTP> generatePreLoginToken(
			@RequestHeader(name = "X-API-KEY") String apiKey, HttpServletRequest request) {
		logger.info("Received Generate PreLogin Token request /api/auth/GeneratePreLoginToken");
		// Only an exact, case-sensitive match with SECRET issues a token; a mismatch throws
		// instead of returning an error response.
		if (apiKey != null && apiKey.equals(SECRET)) {
			// Generate PreLogin Token
			String ipAddress = requestService.getClientIp(request);
			logger.info("Received Generate PreLogin Token request ipAddress:" + ipAddress);
			String preLoginToken = otpService.generatePreLoginToken(ipAddress);
			ResponseOTP responseOTP = new ResponseOTP();
			responseOTP.setStatus(1);
			responseOTP.setMessage("success");
			HttpHeaders headers = new HttpHeaders();
			// The token is returned with the "Bearer " prefix under the APIKey header, which is
			// exactly the form sendOTP expects in its own APIKey request header.
			headers.add("APIKey", "Bearer " + preLoginToken);
			logger.info("Generate PreLogin Token request successful.");
			return ResponseEntity.ok().headers(headers).body(responseOTP);
		} else {
			logger.warn("Generate PreLogin Token request APIKey InValid.");
			throw new MobileNumberAlreadyExistsException("APIKey is InValid");
		}
	}

}
