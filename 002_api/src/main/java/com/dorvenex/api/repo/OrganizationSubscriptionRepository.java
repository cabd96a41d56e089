/*
 * Spring Data JPA repository for OrganizationSubscription rows keyed by Long, giving CRUD,
 * specification-based criteria queries and a derived lookup of every subscription of one
 * organization.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.OrganizationSubscription;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface OrganizationSubscriptionRepository extends JpaRepository<OrganizationSubscription, Long>, JpaSpecificationExecutor<OrganizationSubscription>{
	List<OrganizationSubscription> findByOrganization(Organization organization);
}
