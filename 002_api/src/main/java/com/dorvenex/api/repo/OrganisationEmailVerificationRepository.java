/*
 * Looks up email verification records by address, either alone or together with the stored link
 * value.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.OrganisationEmailVerification;

import org.springframework.data.jpa.repository.JpaRepository;

public interface OrganisationEmailVerificationRepository extends JpaRepository<OrganisationEmailVerification, Long> {
    OrganisationEmailVerification findByEmailId(String email);

    OrganisationEmailVerification findByEmailLinkAndEmailId(String emailLink,String emailId);
}
