/*
 * Issues and checks four-digit one-time codes for 10-digit mobile numbers, and logs the user in
 * when a code matches. generateAndSaveOTP always stores a new code that lasts one minute.
 * resendOtp works only for numbers that already have a code: it returns the latest code while it
 * is still valid, or stores a fresh one. OTPAsUtilized checks the latest stored code, counts
 * failed attempts, finds or creates the user, records a session and returns the client DTO. A code
 * must therefore be generated before it can be resent or validated.
 */
package com.dorvenex.api.service.impl;

import com.dorvenex.api.dto.ValidateOTPDTO;
import com.dorvenex.api.entity.OTP;
import com.dorvenex.api.entity.OrderNumber;
import com.dorvenex.api.entity.SessionHistory;
import com.dorvenex.api.entity.User;
import com.dorvenex.api.exception.MobileNumberAlreadyExistsException;
import com.dorvenex.api.exception.MobileNumberInvalidException;
import com.dorvenex.api.exception.ResourceNotFoundException;
import com.dorvenex.api.repo.OTPRepository;
import com.dorvenex.api.repo.OrderNumberRepository;
import com.dorvenex.api.repo.SessionHistoryRepository;
import com.dorvenex.api.repo.UserRepository;
import com.dorvenex.api.service.JwtService;
import com.dorvenex.api.service.OTPService;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OTPServiceImpl implements OTPService {

    @Autowired
    private OTPRepository otpRepository;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private JwtService jwtService;
    
    @Autowired
    private OrderNumberRepository orderNumberRepository;
    
    @Autowired
    private SessionHistoryRepository historyRepository;

    public String generateOTP() {
        // nextInt(9000) yields 0 to 8999, so adding 1000 gives 1000 to 9999: a draw of 0 becomes
        // "1000", and the result is always four digits.
        int otpValue = new SecureRandom().nextInt(9000) + 1000;
        return String.format("%04d", otpValue);
    }

    /**
     * A number with no user record passes; only an existing user whose status is BLOCKED is
     * rejected.
     */
    private void checkNotBlocked(String mobileNumber) {
    	Optional<User> mobileNumbers =userRepository.findByMobileNumber(mobileNumber);
    	if(mobileNumbers.isPresent() && mobileNumbers.get().getStatus()==User.UserStatus.BLOCKED) {
    		throw new MobileNumberAlreadyExistsException("Your Mobile No. "+mobileNumber+" has been blocked by ShopApp. Please contact the ShopApp support team for assistance.");
    	}
    }

    @Override
    public OTP generateAndSaveOTP(String mobileNumber, String ipAddress) {
    	
    	// Null is tested first, so length() is never called on null.
    	if(mobileNumber == null || mobileNumber.length() != 10 || mobileNumber.equals("")) {
    		 throw new MobileNumberInvalidException("Incorrect phone number. Please provide a 10-digit mobile number.");
    	}
    	
    	checkNotBlocked(mobileNumber);
    	
        String otpValue = generateOTP();

        OTP otp = new OTP();
        otp.setMobileNumber(mobileNumber);
        // The user is attached later, in OTPAsUtilized, once the code is validated.
        otp.setUser(null);

        if (ipAddress != null) {
            otp.setIpAddress(ipAddress);
        }

        // The generated OTP value is stored
        otp.setOtp(otpValue);

        otp.setGeneratedTime(LocalDateTime.now());
        // Expiry is one minute after generation, and both resend and validation compare against
        // it.
        otp.setExpiryTime(LocalDateTime.now().plusMinutes(1));
        otp.setUtilized(false);
        return otpRepository.save(otp);
    }
    
    @Override
    public OTP resendOtp(String mobileNumber, String ipAddress) {
    	
    	if(mobileNumber == null || mobileNumber.length() != 10 || mobileNumber.equals("")) {
    		throw new MobileNumberInvalidException("Incorrect phone number. Please provide a 10-digit mobile number.");
    	}
    	
    	checkNotBlocked(mobileNumber);
    	
    	Optional<List<OTP>> otpListOptional = otpRepository.findByMobileNumber(mobileNumber);        
    	List<OTP> otpList = otpListOptional.orElseGet(ArrayList::new);
        if (!otpList.isEmpty()) {
        	// The last element of the repository list is taken as the most recent code.
        	OTP lastOtp = otpList.get(otpList.size() - 1);
        	// While unexpired, the same code is returned and nothing new is saved, so repeated
        	// resends do not change the code.
        	if(LocalDateTime.now().isBefore(lastOtp.getExpiryTime())) {
        		return lastOtp;
        	} else {
        		OTP newOtp = new OTP();
                newOtp.setMobileNumber(mobileNumber);
                if (ipAddress != null) {
                    newOtp.setIpAddress(ipAddress);
                }
                newOtp.setOtp(generateOTP());
                newOtp.setGeneratedTime(LocalDateTime.now());
                newOtp.setExpiryTime(LocalDateTime.now().plusMinutes(1));
                newOtp.setUtilized(false);
                return otpRepository.save(newOtp);
        	}
        } else {
            // A number with no earlier code cannot use resend and must first go through
            // generateAndSaveOTP.
            throw new ResourceNotFoundException("Please Register a Valid Mobile number");
        }
    }

	@Override
	public ValidateOTPDTO OTPAsUtilized(String mobileNo,String otp) {
		
        if (mobileNo == null || mobileNo.trim().isEmpty() || mobileNo.length()!=10) {
            throw new MobileNumberInvalidException("Incorrect phone number. Please provide a 10-digit mobile number.");
        }
        
        // Only the length is checked here, so a non-numeric four-character value simply fails the
        // comparison below.
        if (otp == null || otp.length() != 4) {
            throw new MobileNumberAlreadyExistsException("Invalid OTP. Please provide a 4-digit OTP number.");
        }

        List<OTP> otpList = otpRepository.findByMobileNumber(mobileNo)
            .orElseThrow(() -> new ResourceNotFoundException("Please register a valid mobile number"));

        // The reduce keeps the second element of each pair, which leaves the last element of the
        // list.
        OTP lastOtp = otpList.stream()
            .reduce((first, second) -> second)
            .orElseThrow(() -> new ResourceNotFoundException("No OTP available"));

        // A wrong code, or a code that is already used, counts as a failure. When the counter goes
        // from 4 to 5, the code is marked used, so later tries fail even with the right value.
        if (!lastOtp.getOtp().equals(otp) || lastOtp.getUtilized()) {
            lastOtp.setFailedAttempts(lastOtp.getFailedAttempts() + 1);
            lastOtp.setUtilized(lastOtp.getUtilized() || lastOtp.getFailedAttempts() >= 5);
            otpRepository.save(lastOtp);
            throw new ResourceNotFoundException("Invalid OTP");
        }

        // Expiry is checked only after the code matches, so an expired but correct code adds no
        // failure and is not marked used.
        if (LocalDateTime.now().isAfter(lastOtp.getExpiryTime())) {
            throw new ResourceNotFoundException("OTP is expired");
        }

        // The used flag is saved at the end, after the user and the session history are stored.
        lastOtp.setUtilized(true);
        lastOtp.setUtilizedTime(LocalDateTime.now());

        User user = userRepository.findByMobileNumber(mobileNo)
            .orElseGet(() -> {
                User newUser = new User();
                newUser.setMobileNumber(mobileNo);
                newUser.setCreatedOn(new Date());
                newUser.setStatus(User.UserStatus.ACTIVE);
                newUser.setDeletedBy(null);
                newUser.setDeletedOn(null);
                newUser.setModifiedBy(null);
                newUser.setModifiedOn(null);
                newUser.setCusUniqueId(generateUniqueId("CHACUS"));
                return userRepository.save(newUser);
            });

        // The status is set to ACTIVE and saved for every user, new or existing.
        user.setStatus(User.UserStatus.ACTIVE);
        user = userRepository.save(user);
        lastOtp.setUser(user);
        
        ValidateOTPDTO validateOTPDTO = buildValidateOTPDTO(user);
        
        SessionHistory sessionHistory=new SessionHistory(); 
        sessionHistory.setUser(user);
        // The session takes the IP address recorded when the code was generated, not the address
        // of this request.
        sessionHistory.setIpAddress(lastOtp.getIpAddress()); 
        sessionHistory.setLoginDateTime(new Date());
        
        historyRepository.save(sessionHistory);
        otpRepository.save(lastOtp);
        return validateOTPDTO;
	}

	    @Override
	    public String generatePreLoginToken(String ipAddress) {
	    	// Null is tested before equals, so an empty or missing address is rejected before a
	    	// token is built.
	    	if(ipAddress==null || ipAddress.equals("")) {
	    		throw new MobileNumberAlreadyExistsException("Please provide a IPAddress.");
	    	}else {
	    		String token=jwtService.generateTokens(ipAddress);
	    		return  token;
	    	}
	       
	    }

	    private ValidateOTPDTO buildValidateOTPDTO(User user) {
	        ValidateOTPDTO dto = new ValidateOTPDTO();

	        String imageURL = user.getImageURL();

	        if (imageURL != null && !imageURL.isEmpty()) {
	            // The DTO keeps only the text after the last slash. For "a/b/c.png" it keeps
	            // "c.png"; with no slash, lastIndexOf returns -1, so the whole string is kept.
	            String filename = imageURL.substring(imageURL.lastIndexOf("/") + 1);
	            dto.setImageURL("https://api.shop.example/images/staffprofile/" + filename);
	        } else {
	            dto.setImageURL("https://api.shop.example/images/profile/default.png");
	        }

	        dto.setEmailId(user.getEmailId());
	        dto.setMobileNumber(user.getMobileNumber());
	        dto.setUserKeyId(user.getUserKeyId());
	        dto.setDisplayName(user.getDisplayName());
	        dto.setStatus(1);
	        dto.setMessage("Success");
	        return dto;
	    }
	    
	    /**
	     * The method is synchronized on this instance, so within one instance two callers cannot
	     * read the same counter before it is incremented.
	     */
	    private synchronized String generateUniqueId(String id) {
			OrderNumber orderNumber = orderNumberRepository.findById(id)
					.orElseThrow(() -> new IllegalStateException("customer number not available"));

			String orderNo = orderNumber.getOrderNo();
			// Numbers below 10 are padded to two digits: prefix "X" with next number 7 gives
			// "X07", 12 gives "X12", and 123 gives "X123".
			if (orderNumber.getNextOrderNumber() < 10) {
				orderNo = orderNo + "0" + orderNumber.getNextOrderNumber();
			} else {
				orderNo = orderNo + orderNumber.getNextOrderNumber();
			}
			// Saving the incremented counter makes the next call return the following number.
			orderNumber.setNextOrderNumber(orderNumber.getNextOrderNumber() + 1);
			orderNumberRepository.save(orderNumber);
			return orderNo;
		}

}
