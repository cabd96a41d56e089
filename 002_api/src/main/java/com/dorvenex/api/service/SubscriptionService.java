/*
 * Declares subscription plan operations: creating, updating, soft deleting and setting the status
 * of plans, linking a plan to an organization, and several dropdown, filter and paged detail
 * views.
 */
package com.dorvenex.api.service;

import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.OrgSubResponse;
import com.dorvenex.api.dto.OrganizationSubscriptionKeyIdDTO;
import com.dorvenex.api.dto.SubscriptionDTO;
import com.dorvenex.api.dto.SubscriptionDropDown;
import com.dorvenex.api.dto.SubscriptionOrgDetails;
import com.dorvenex.api.dto.SubscriptionResponse;
import com.dorvenex.api.dto.SubscriptionsDTO;
import com.dorvenex.api.entity.Subscription;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface SubscriptionService {

    List<SubscriptionDropDown> getUniqueTimePeriods();

    /**
     * Takes a token and emailId besides the time period, and returns Subscription entities rather
     * than DTOs.
     */
    List<Subscription> getSubscriptionAndFilter(String timePeriod, String token, String emailId);

    List<SubscriptionDTO> getSubscriptionAndDropDown();

    OrganizationSubscriptionKeyIdDTO createSubscription(int subscriptionKeyId, Integer organizationKeyId);

    Subscription createSubscriptions(SubscriptionsDTO subscriptionsDTO);

    Subscription updateSubscriptions(SubscriptionsDTO subscriptionsDTO, int id);

    ApiResponsePage<List<Subscription>> getAllSubscription(int page, int size, String sortField, String sortOrder,
            String search, String filter, String statusFilter);

    String softDeleteSubscription(int id);

    /**
     * Mixes primitive and boxed parameters: pageNo and pageSize are int and cannot be null, while
     * organizationId and orgId are boxed and may be.
     */
    ApiResponsePage<List<SubscriptionResponse>> getAllSubscriptionDetails(Integer organizationId, String subscriptionName,
            String search, int pageNo, int pageSize, Integer orgId, String organizationTypes);

    /**
     * Returns a page of a Set, so duplicate OrgSubResponse entries collapse by equals.
     */
    ApiResponsePage<Set<OrgSubResponse>> getAllOrgSubscriptiongetSubscriptionDetails(Integer organizationId,
            String subscriptionName, Integer pageNo, Integer pageSize);

    List<Map<String, Object>> getCurrentDropDown();

    SubscriptionOrgDetails getSubscriptionOrgDetails(String subscriptionName);

    /**
     * The status is the enum nested in Subscription, so only its declared constants, or null, can
     * be passed.
     */
    String updateStatus(Integer subscriptionKeyId, Subscription.Status status);
}
