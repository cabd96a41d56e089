package com.dorvenex.api.repo;

import com.dorvenex.api.entity.User;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Users keyed by integer id, looked up by mobile number.
 */
public interface UserRepository extends JpaRepository<User, Integer> {

    Optional<User> findByMobileNumber(String mobileNumber);
    /**
     * True when another user already holds this number, the given user excluded, useful for update
     * checks.
     */
    boolean existsByMobileNumberAndUserKeyIdNot(String mobileNumber, int userId);

}
