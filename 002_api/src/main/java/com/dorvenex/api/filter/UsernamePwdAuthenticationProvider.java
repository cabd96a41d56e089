/*
 * Spring Security authentication provider that checks an email and password pair against stored
 * platform users. authenticate reads the name and credentials from the incoming token and looks
 * the user up through getUserByEmail. It then compares the raw password with the stored hash
 * through the PasswordEncoder and, on a match, returns a new authenticated token whose principal
 * is a UserInfoUserDetails. Each rejection in this class surfaces as a BadCredentialsException,
 * and supports limits the provider to username/password tokens.
 */
package com.dorvenex.api.filter;

import com.dorvenex.api.config.UserInfoUserDetails;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.repo.PlatformUserRepository;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;

@Component
public class UsernamePwdAuthenticationProvider implements AuthenticationProvider {


    @Autowired
    private PlatformUserRepository userRepo;
    @Autowired
    private final PasswordEncoder passwordEncoder;

    /**
     * Constructor injection sets both collaborators; passwordEncoder is final, so it can only be
     * assigned here.
     */
    public UsernamePwdAuthenticationProvider(PlatformUserRepository userRepo, PasswordEncoder passwordEncoder) {
        this.userRepo = userRepo;
        this.passwordEncoder = passwordEncoder;
    }


    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        String username = authentication.getName();
        String password = authentication.getCredentials().toString();
        PlatformUser user = getUserByEmail(username);

        if (user != null) {
            if (passwordEncoder.matches(password, user.getPassword())) {
                UserDetails userDetails = new UserInfoUserDetails(user);
                // The returned token keeps the raw password as its credentials and takes its
                // authorities from the UserInfoUserDetails built from the stored user.
                return new UsernamePasswordAuthenticationToken(userDetails, password, userDetails.getAuthorities());
            } else {
                throw new BadCredentialsException("Incorrect password. Please try again or reset your password if you've forgotten it.");
            }
        } else {
            throw new BadCredentialsException("This email is not registered in Dorvenex");
        }
    }

    @Override
    public boolean supports(Class<?> authentication){
        // The authentication manager checks this before calling authenticate; it returns true for
        // UsernamePasswordAuthenticationToken and any subclass of it.
        return (UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication));
    }
    private PlatformUser getUserByEmail(String username) {
        try {
            // The derived query matches the email and also requires setDefaultProfile to be true,
            // so a user whose matching row lacks that flag is not found.
            Optional<PlatformUser> users = userRepo.findByEmailAndSetDefaultProfile(username, true);

            if (users.isEmpty()) {
                throw new UsernameNotFoundException("This email is not registered in Dorvenex");
            }
            return users.get();
        } catch (Exception e) {
            throw new BadCredentialsException("This email is not registered in Dorvenex");
        }
    }

}
