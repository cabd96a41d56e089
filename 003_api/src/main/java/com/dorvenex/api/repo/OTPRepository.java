package com.dorvenex.api.repo;

import com.dorvenex.api.entity.OTP;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * OTP rows per mobile number. The newest is the one with the highest id, the last in the list.
 */
public interface OTPRepository extends JpaRepository<OTP, Long> {

    /** All OTPs sent to the number, oldest first (callers take the last as the current one). */
    @Query("SELECT o FROM OTP o WHERE o.mobileNumber = :mobileNumber ORDER BY o.otpId")
    Optional<List<OTP>> findByMobileNumber(@Param("mobileNumber") String mobileNumber);
}
