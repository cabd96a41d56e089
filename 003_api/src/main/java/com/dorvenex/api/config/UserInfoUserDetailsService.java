/*
 * Lets Spring Security look up a user for authentication by treating the supplied username as a
 * mobile number, searching UserRepository for it and wrapping the found User in
 * UserInfoUserDetails.
 */
package com.dorvenex.api.config;

import com.dorvenex.api.entity.User;
import com.dorvenex.api.repo.UserRepository;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

@Service
public class UserInfoUserDetailsService implements UserDetailsService {

    @Autowired
    private UserRepository userRepo;

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        Optional<User> user = userRepo.findByMobileNumber(username);

        // An absent match raises UsernameNotFoundException, which Spring Security treats as a
        // failed lookup instead of receiving a null.
        if (user.isEmpty()) {
            throw new UsernameNotFoundException("Invalid Mobile Number");
        }
        return new UserInfoUserDetails(user.get());
    }
}
