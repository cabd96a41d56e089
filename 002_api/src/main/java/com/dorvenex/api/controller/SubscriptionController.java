/*
 * Serves subscription plans and organization subscriptions through SubscriptionService. Two detail
 * endpoints read the organization key from the bearer token's claims via JwtService, reduce it to
 * an Integer, and pass it with the query parameters to the service. Other handlers delegate
 * directly or build dropdown data in place: the status enum values and a fixed list of time
 * periods. Create calls answer 201 and the rest 200.
 */
package com.dorvenex.api.controller;

import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.OrgSubResponse;
import com.dorvenex.api.dto.OrganizationSubscriptionKeyIdDTO;
import com.dorvenex.api.dto.SubscriptionDTO;
import com.dorvenex.api.dto.SubscriptionDropDown;
import com.dorvenex.api.dto.SubscriptionResponse;
import com.dorvenex.api.dto.SubscriptionsDTO;
import com.dorvenex.api.entity.Subscription;
import com.dorvenex.api.exception.ResourceNotFoundException;
import com.dorvenex.api.service.JwtService;
import com.dorvenex.api.service.SubscriptionService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class SubscriptionController {

    /**
     * The log lines written through this logger never include the request's token or email values.
     */
    private static final Logger logger = LoggerFactory.getLogger(SubscriptionController.class);


    private final SubscriptionService subscriptionService;
    /**
     * Used only to read claims from the Authorization header in the two detail endpoints.
     */
    private final JwtService jwtService;


    /**
     * As the only constructor, it is the one Spring uses to inject both services.
     */
    public SubscriptionController(SubscriptionService subscriptionService, JwtService jwtService) {

        this.subscriptionService = subscriptionService;
        this.jwtService = jwtService;
    }

    @GetMapping("/api/subscriptions")
    public ResponseEntity<List<Subscription>> getSubscriptionsByTimePeriod
            (
                    @RequestParam String timePeriod, @RequestParam String token, @RequestParam String emailId
            ) {
        logger.info("Received request " + " get Subscriptions By filter TimePeriod: ");
        // All three query parameters are required, so Spring rejects a request missing any of them
        // before this call.
        List<Subscription> subscriptions = subscriptionService.getSubscriptionAndFilter(timePeriod, token, emailId);
        logger.info("successfully " + " get Subscriptions By filter TimePeriod");
        return new ResponseEntity<>(subscriptions, HttpStatus.OK);
    }

    @PostMapping("/api/subscriptions")
    public ResponseEntity<OrganizationSubscriptionKeyIdDTO> createSubscription(@RequestParam int subscriptionKeyId,@RequestParam Integer organizationKeyId) {
        // subscriptionKeyId binds to a primitive int and organizationKeyId to an Integer, and both
        // are required.
        logger.info("Received request " + " create org Subscriptions by subscriptionKeyId-"+subscriptionKeyId+",organizationKeyId" + organizationKeyId);
        OrganizationSubscriptionKeyIdDTO subscription = subscriptionService.createSubscription(subscriptionKeyId, organizationKeyId);
        logger.info("successfully " + " created org Subscriptions");
        return new ResponseEntity<>(subscription, HttpStatus.CREATED);
    }

    @GetMapping("/api/subscriptions/time-period")
    public ResponseEntity<List<SubscriptionDropDown>> getUniqueTimePeriods() {
        // Returns the service's time-period list without change.
        List<SubscriptionDropDown> uniqueTimePeriods = subscriptionService.getUniqueTimePeriods();
        return ResponseEntity.ok(uniqueTimePeriods);
    }



    @GetMapping("/api/subscriptions/dropdown")
    public ResponseEntity<List<SubscriptionDTO>> getSubscriptionDropdown() {
        logger.info("Received request " + " get Subscription Dropdown");
        // Unlike the plan listing below, this returns DTOs rather than entities.
        List<SubscriptionDTO> subscriptions = subscriptionService.getSubscriptionAndDropDown();
        logger.info("successfully " + " get Subscription Dropdown");
        return new ResponseEntity<>(subscriptions, HttpStatus.OK);
    }

    @PostMapping("/api/subscription-create")
    public ResponseEntity<Subscription> createSubscriptions(@RequestBody SubscriptionsDTO subscriptionsDTO)
    {
        // Creation answers 201 with the saved entity the service returns.
        Subscription subscription=subscriptionService.createSubscriptions(subscriptionsDTO);
        return new ResponseEntity<>(subscription, HttpStatus.CREATED);
    }

    @PutMapping("/api/subscription-update/{id}")
        public ResponseEntity<Subscription> updateSubscriptions(@RequestBody SubscriptionsDTO subscriptionsDTO,@PathVariable int id)
    {
        // The id from the path chooses the plan to update, and the body supplies its new values.
        Subscription subscription=subscriptionService.updateSubscriptions(subscriptionsDTO,id);
        return new ResponseEntity<>(subscription, HttpStatus.OK);
    }

    @GetMapping("/api/subscription")
    public ResponseEntity<ApiResponsePage<List<Subscription>>> getAllSubscriptions(
            @RequestParam(defaultValue = "1") int page,
            @RequestParam(defaultValue = "10") int size,
            @RequestParam(defaultValue = "subscriptionKeyId") String sortField,
            @RequestParam(defaultValue = "asc") String sortOrder,
            @RequestParam(defaultValue = "") String search,
            @RequestParam(required = false) String filter,
            @RequestParam(required = false) String status)
    {
        // search defaults to an empty string rather than null, while filter and status are null
        // when absent.
        ApiResponsePage<List<Subscription>> subscriptions = subscriptionService.getAllSubscription(page,size,sortField,sortOrder,search,filter,status);
        return ResponseEntity.ok(subscriptions);
    }

    @DeleteMapping("/api/subscription/{id}")
    public ResponseEntity<String> softDeleteSubscription(@PathVariable int id) {
        // Answers with the service's message text; the service performs the soft delete.
        String responseMessage = subscriptionService.softDeleteSubscription(id);
        return ResponseEntity.ok(responseMessage);
    }

    @GetMapping("/api/org_subscription/details")
    public ResponseEntity<?> getOrgSubscriptionDetails(
            @RequestHeader("Authorization") String authorizationHeader,
            @RequestParam(required = true ) String SubscriptionName,
            @RequestParam(defaultValue = "1") Integer page,
            @RequestParam(defaultValue = "10") Integer size
            ) {
        // Drops the first seven characters, which is the length of "Bearer ". A header shorter
        // than that throws StringIndexOutOfBoundsException.
        String jwtToken = authorizationHeader.substring(7);
        Map<String, Object> claims = jwtService.extractClaims(jwtToken);

        // The claim may be decoded as an Integer, Long or String, so the chain below handles each
        // of these types.
        Object orgKeyId = claims.get("organizationKeyId");

        // Stays null when the claim is absent, has some other type, or is a string that does not
        // parse.
        Integer organizationId = null;

        if (orgKeyId instanceof Integer) {
            organizationId = (Integer) orgKeyId;
        } else if (orgKeyId instanceof String) {
            try {
                // For example, "42" becomes 42, while "abc" prints a stack trace and leaves
                // organizationId null, and the request goes on.
                organizationId = Integer.parseInt((String) orgKeyId);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else if (orgKeyId instanceof Long) {
            // intValue keeps only the low 32 bits: 5L gives 5, and values outside the int range
            // wrap.
            organizationId = ((Long) orgKeyId).intValue();
        }
        // required = true only rejects a missing parameter, so an empty value is caught here. The
        // token is parsed first, so a bad header fails before this check.
        if(SubscriptionName.isEmpty()){
            throw new ResourceNotFoundException("Bad Request need to pass Subscription Name !");
        }

        // The service returns a Set for each page, so duplicate entries are collapsed by their
        // equality.
        ApiResponsePage<Set<OrgSubResponse>> subscriptionDetails = subscriptionService.getAllOrgSubscriptiongetSubscriptionDetails(organizationId,SubscriptionName,page,size);
        return new ResponseEntity<>(subscriptionDetails, HttpStatus.OK);
    }

    @GetMapping("/api/subscription/details")
    public ResponseEntity<?> getSubscriptionDetails(
            @RequestHeader("Authorization") String authorizationHeader,
            @RequestParam(required = false ) String SubscriptionName,
            @RequestParam(required = false ) String search,
            @RequestParam(defaultValue = "1") Integer page,
            @RequestParam(defaultValue = "10") Integer size,
            @RequestParam(required = false) Integer orgId,
            @RequestParam(required = false) String organizationType){
        // Repeats the token and claim handling of the endpoint above, so a change to one should be
        // made to both.
        String jwtToken = authorizationHeader.substring(7);
        Map<String, Object> claims = jwtService.extractClaims(jwtToken);

        Object orgKeyId = claims.get("organizationKeyId");

        Integer organizationId = null;

        if (orgKeyId instanceof Integer) {
            organizationId = (Integer) orgKeyId;
        } else if (orgKeyId instanceof String) {
            try {
                organizationId = Integer.parseInt((String) orgKeyId);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else if (orgKeyId instanceof Long) {
            organizationId = ((Long) orgKeyId).intValue();
        }

        // Here SubscriptionName is optional, and the orgId query value is passed alongside the
        // organization id taken from the token.
        ApiResponsePage<List<SubscriptionResponse>> subscriptionDetails = subscriptionService.getAllSubscriptionDetails(organizationId,SubscriptionName,search,page,size,orgId,organizationType);
        return new ResponseEntity<>(subscriptionDetails, HttpStatus.OK);
    }

    @GetMapping("/api/current/dropdown")
    public ResponseEntity<List<Map<String, Object>>> getCurrentDropDown() {
        List<Map<String, Object>> dropdownData = subscriptionService.getCurrentDropDown();
        return ResponseEntity.ok(dropdownData);
    }

    @PatchMapping("/api/change-status/{id}")
    public ResponseEntity<String> updateStatus(
            @PathVariable("id") Integer subscriptionKeyId,
            @RequestParam Subscription.Status status) {

        // status binds by enum constant name; an unknown name fails conversion and the request is
        // rejected.
        String message=subscriptionService.updateStatus(subscriptionKeyId,status);
        return ResponseEntity.ok(message);
    }

    @GetMapping("/api/subscription/status/dropdown")
    public  ResponseEntity<?> getStatusDropDown(){
       // values() lists the constants in declaration order, and each is serialized by name.
       Subscription.Status[] values = Subscription.Status.values();
        return  ResponseEntity.ok(values);
    }

    @GetMapping("/api/subscription/timeperiod/dropdown")
    public ResponseEntity<?> getTimePeriodDropdown(){
        // Builds four entries in a fixed order, 1, 3, 6 and 12 months, and gives each duration as
        // a string month count. Each entry is a HashMap, so key order inside each JSON object is
        // not fixed.
        List<Map<String, String>> mapList = new ArrayList<>();
        Map<String, String> monthly = new HashMap<>();
        monthly.put("label","Month");
        monthly.put("duration","1");

        Map<String, String> quarterly = new HashMap<>();
        quarterly.put("label","3 Months");
        quarterly.put("duration","3");

        Map<String, String> halfYearly = new HashMap<>();
        halfYearly.put("label","6 Months");
        halfYearly.put("duration","6");

        Map<String, String> yearly = new HashMap<>();
        yearly.put("label","12 Months");
        yearly.put("duration","12");

        mapList.add(monthly);
        mapList.add(quarterly);
        mapList.add(halfYearly);
        mapList.add(yearly);
        return ResponseEntity.ok(mapList);
    }

}
