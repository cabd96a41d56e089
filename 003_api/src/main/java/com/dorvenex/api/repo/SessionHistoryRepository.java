/*
 * Reads SessionHistory entries for one user, either by the user's key id through the nested user
 * path or by the User entity.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.SessionHistory;
import com.dorvenex.api.entity.User;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface SessionHistoryRepository extends JpaRepository<SessionHistory, Long> {
    
    // Find all session history entries by the user's ID
    List<SessionHistory> findByUser_UserKeyId(Integer userKeyId);

    /**
     * Gives the same rows as the key-id finder, but takes the loaded User.
     */
    List<SessionHistory> findByUser(User user);


}
