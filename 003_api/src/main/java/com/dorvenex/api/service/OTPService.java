/*
 * Declares OTP creation and resend by mobile number and IP, validation by number and code, and a
 * token built from an IP.
 */
package com.dorvenex.api.service;

import com.dorvenex.api.dto.ValidateOTPDTO;
import com.dorvenex.api.entity.OTP;

public interface OTPService {
    OTP generateAndSaveOTP(String mobileNumber, String ipAddress);
    
    OTP resendOtp(String mobileNumber, String ipAddress);

	ValidateOTPDTO OTPAsUtilized(String mobileNo,String otp);

	String generatePreLoginToken(String ipAddress);
}
