/*
 * Declares subscription payment operations: recording a payment for an organization key id,
 * reading all payments or one by int id, and two analytics views, one of them an untyped
 * Object-to-Object map.
 */
package com.dorvenex.api.service;

import com.dorvenex.api.dto.SubscriptionAnalytic;
import com.dorvenex.api.dto.SubscriptionPaymentDto;
import com.dorvenex.api.dto.SubscriptionPaymentsDTO;

import java.util.List;
import java.util.Map;

public interface SubscriptionPaymentService {

    String createSubscriptionPayment(SubscriptionPaymentsDTO subscriptionPaymentDto, Integer organizationKeyId);

    List<SubscriptionPaymentDto> getAllSubscriptionPayments();

    SubscriptionPaymentDto getSubscriptionPaymentById(int paymentId);

    SubscriptionAnalytic getSubscriptionAnalytic();

    Map<Object, Object> getPaymentAnalytics();
}
