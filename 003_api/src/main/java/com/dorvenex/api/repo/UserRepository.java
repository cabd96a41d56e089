/*
 * Finds users by mobile number, checks a mobile number's uniqueness against other users, and
 * counts all users or only those with status 1.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.User;

import java.math.BigInteger;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

public interface UserRepository extends JpaRepository<User, Integer>, JpaSpecificationExecutor<User> {

    Optional<User> findByMobileNumber(String mobileNumber);
    /**
     * True when a user other than userId already has the mobile number, so a user keeping their
     * own number is not a clash.
     */
    boolean existsByMobileNumberAndUserKeyIdNot(String mobileNumber, int userId);

    /**
     * Counts every user whatever their status, returned as BigInteger.
     */
    @Query("SELECT COUNT(u) FROM User u")
    BigInteger getAllUsers();

    /**
     * Counts only users whose status is 1, returned as Long.
     */
    @Query("SELECT COUNT(u) FROM User u WHERE u.status = 1")
    Long countActiveUsers();

}
