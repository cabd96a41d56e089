/*
 * Uses Integer keys and Specification queries; one finder fetches a plan by name, and the other
 * fetches it by key only when it has the given status.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.Subscription;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

/**
 * Repository for subscription plans.
 */
public interface SubscriptionRepository extends JpaRepository<Subscription, Integer>, JpaSpecificationExecutor<Subscription> {

    Optional<Subscription> findByName(String name);

    Optional<Subscription> findBySubscriptionKeyIdAndStatus(Integer subscriptionKeyId, Subscription.Status status);
}
