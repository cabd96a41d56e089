/*
 * Maps subscription-payment calls under /api/subscription-payments onto SubscriptionPaymentService
 * and logs each request and its outcome. Creating a payment wraps the service's result text in a
 * Message body with status 200. Lookup by id turns a null result into 404 with an empty body.
 * Listing and analytics return the service data as they receive it.
 */
package com.dorvenex.api.controller;

import com.dorvenex.api.dto.Message;
import com.dorvenex.api.dto.SubscriptionPaymentDto;
import com.dorvenex.api.dto.SubscriptionPaymentsDTO;
import com.dorvenex.api.service.SubscriptionPaymentService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/subscription-payments")
public class SubscriptionPaymentController {

    /**
     * Log lines name the organization key or payment id involved, which lets related requests be
     * traced.
     */
    private static final Logger logger = LoggerFactory.getLogger(SubscriptionPaymentController.class);

    /**
     * Injected into the field, not through a constructor, so it is not final and is set only after
     * the controller is built.
     */
    @Autowired
    private SubscriptionPaymentService subscriptionPaymentService;

    @PostMapping("/{organizationKeyId}")
    public ResponseEntity<?> createSubscriptionPayment(
            @RequestBody SubscriptionPaymentsDTO subscriptionPaymentDto,@PathVariable Integer organizationKeyId) {
        logger.info("Received request " + "create Subscription Payment by organizationKeyId-"+organizationKeyId);
        // The organization key comes from the path and the payment details from the body, and the
        // service reports its result as text.
        String createdPayment = subscriptionPaymentService.createSubscriptionPayment(subscriptionPaymentDto,organizationKeyId);
        Message message = new Message();
        message.setMessage(createdPayment);
        logger.info("successfully " + "  created Subscription Payment message-"+createdPayment);
        // The text is sent inside a Message object, so clients get a JSON object rather than a
        // bare string, with status 200.
        return new ResponseEntity<>(message, HttpStatus.OK);
    }

    @GetMapping
    public ResponseEntity<List<SubscriptionPaymentDto>> getAllSubscriptionPayments() {
        logger.info("Received request " + "get All Subscription Payments");
        // Logs the request before calling the service and logs success only after it returns.
        List<SubscriptionPaymentDto> subscriptionPayments = subscriptionPaymentService.getAllSubscriptionPayments();
        logger.info("successfully " + "get All Subscription Payments");
        return new ResponseEntity<>(subscriptionPayments, HttpStatus.OK);
    }

    @GetMapping("/{paymentId}")
    public ResponseEntity<SubscriptionPaymentDto> getSubscriptionPaymentById(@PathVariable int paymentId) {
        logger.info("Received request " + "get  Subscription Payments by id-"+paymentId);
        SubscriptionPaymentDto paymentDto = subscriptionPaymentService.getSubscriptionPaymentById(paymentId);
        // A null from the service is the only case mapped to 404. Any other result is returned
        // with 200.
        if (paymentDto != null) {
            logger.info("successfully " + "get  Subscription Payments");
            return new ResponseEntity<>(paymentDto, HttpStatus.OK);
        } else {
            logger.warn(" we not found " + "Subscription Payments by id-"+paymentId);
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        }
    }

    @GetMapping("/analytic")
    public ResponseEntity<?> getSubscriptionAnalytic_test() {
        logger.info("getSubscriptionAnalytic Proceed:");
        Map<Object, Object> map=new HashMap<>();
        // The analytics map from the service is returned as it stands with 200.
        map =subscriptionPaymentService.getPaymentAnalytics();
        return new ResponseEntity<>(map,HttpStatus.OK);
    }

}
