/*
 * Exposes notification endpoints under /api: create, read, update and delete of notifications,
 * per-user read status, organization drafts and sending, and the list of notification categories.
 * Most handlers delegate to NotificationService, but POST /notifications and the categories lookup
 * go straight to the repositories. Three handlers decode the bearer token through JwtService to
 * read the UserKeyId claim. Two pass it to the service as the creator, and the unread listing
 * compares it with the requested user. Handlers differ in how they report missing data: some
 * answer 404, others 200 with a message.
 */
package com.dorvenex.api.controller;

import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.NotificationDTO;
import com.dorvenex.api.dto.NotificationRequestDto;
import com.dorvenex.api.dto.NotificationResponseDto;
import com.dorvenex.api.entity.Notification;
import com.dorvenex.api.entity.SupportCategory;
import com.dorvenex.api.repo.NotificationRepository;
import com.dorvenex.api.repo.SupportCategoryRepository;
import com.dorvenex.api.service.JwtService;
import com.dorvenex.api.service.NotificationService;

import java.time.LocalDate;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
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
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
public class NotificationController {

    /**
     * All four dependencies use field injection. Spring sets them after construction, so they are
     * null in an instance built with plain new.
     */
    @Autowired
    private NotificationService notificationService;
    @Autowired
    private SupportCategoryRepository supportCategoryRepository;
    @Autowired
    private JwtService jwtService;

    @Autowired
    private NotificationRepository repository;

    @GetMapping("/notification/all")
    public ResponseEntity<?> getAllNotifications() {
        // An empty list is answered with 404, not with 200 and an empty array.
        List<Notification> notifications = notificationService.getAllNotifications();
        if (!notifications.isEmpty()) {
            return ResponseEntity.ok(notifications);
        }
        return ResponseEntity.notFound().build();
    }

    /**
     * "/notification/all" is a literal path, and Spring prefers it over this pattern, so "all"
     * never arrives here as an id. A null from the service maps to 404.
     */
    @GetMapping("/notification/{id}")
    public ResponseEntity<?> getNotificationById(@PathVariable Long id) {
        Notification notification = notificationService.getNotificationById(id);
        if (notification != null) {
            return ResponseEntity.ok(notification);
        }
        return ResponseEntity.notFound().build();
    }

    @PostMapping("/notification")
    public ResponseEntity<?> createNotification(@RequestBody NotificationResponseDto notification,
            @RequestHeader("Authorization") String authorizationHeader) {
        // Strips the seven-character "Bearer " prefix, reads UserKeyId and widens an Integer or
        // Long to Long; any other claim type leaves the id null. The service's String result is
        // returned with 201 Created.
        String jwtToken = authorizationHeader.substring(7);
        Map<String, Object> claims = jwtService.extractClaims(jwtToken);

        Object userKeyIdObject = claims.get("UserKeyId");
        Long userKeyId = null;

        if (userKeyIdObject instanceof Integer) {
            userKeyId = ((Integer) userKeyIdObject).longValue();
        } else if (userKeyIdObject instanceof Long) {
            userKeyId = (Long) userKeyIdObject;
        }

        String createdNotification = notificationService.createNotification(notification, userKeyId);

        return new ResponseEntity<>(createdNotification, HttpStatus.CREATED);
    }

    /**
     * This handler differs from createNotification only in calling createCustomerNotification; the
     * creator id is derived the same way.
     */
    @PostMapping("/notification/customer")
    public ResponseEntity<?> createCustomerNotification(@RequestBody NotificationResponseDto notification,
            @RequestHeader("Authorization") String authorizationHeader) {
        String jwtToken = authorizationHeader.substring(7);
        Map<String, Object> claims = jwtService.extractClaims(jwtToken);

        Object userKeyIdObject = claims.get("UserKeyId");
        Long userKeyId = null;

        if (userKeyIdObject instanceof Integer) {
            userKeyId = ((Integer) userKeyIdObject).longValue();
        } else if (userKeyIdObject instanceof Long) {
            userKeyId = (Long) userKeyIdObject;
        }

        String createdNotification = notificationService.createCustomerNotification(notification, userKeyId);

        return new ResponseEntity<>(createdNotification, HttpStatus.CREATED);
    }

    @PutMapping("/notification/{id}")
    public ResponseEntity<?> updateNotification(@PathVariable Long id,
            @RequestBody NotificationResponseDto updatedNotification) {
        // A null string from the service is treated as not found and answered with 404.
        String updatedNotificationDTO = notificationService.updateNotifications(id, updatedNotification);
        if (updatedNotificationDTO != null) {
            return ResponseEntity.ok(updatedNotificationDTO);
        }
        return ResponseEntity.notFound().build();
    }

    /**
     * This PATCH takes a full Notification entity as its body, unlike the PUT above, which takes a
     * DTO. A null from the service gives 404.
     */
    @PatchMapping("/notification/{id}/set-content")
    public ResponseEntity<?> updateNotificationContent(@PathVariable Long id,
            @RequestBody Notification updatedNotification) {
        Notification notification = notificationService.updateNotification(id, updatedNotification);
        if (notification != null) {
            return ResponseEntity.ok(notification);
        }
        return ResponseEntity.notFound().build();
    }

    /**
     * This handler and the one below send the same message; which kind of delete takes place
     * depends only on the service method each calls.
     */
    @DeleteMapping("/notification/delete/{id}")
    public ResponseEntity<?> softDeleteNotification(@PathVariable Long id) {
        notificationService.softDeleteNotification(id);
        return ResponseEntity.ok("Notification deleted successfully");
    }

    @DeleteMapping("/notification/{id}/delete-read")
    public ResponseEntity<?> deleteNotificationAsRead(@PathVariable Long id) {
        notificationService.deleteNotificationAsRead(id);
        return ResponseEntity.ok("Notification deleted successfully");
    }

    @PatchMapping("/notification/{id}/set-category")
    public ResponseEntity<?> setNotificationCategory(@PathVariable Long id, @RequestParam String category) {
        notificationService.setNotificationCategory(id, category);
        return ResponseEntity.ok("Notification category updated successfully");
    }

    @PatchMapping("/notification/{id}/set-expiry")
    public ResponseEntity<?> setNotificationExpiryDate(@PathVariable Long id,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate expiryDate) {
        notificationService.setNotificationExpiryDate(id, expiryDate);
        return ResponseEntity.ok("Notification expiry date updated successfully");
    }

    /**
     * The caller's id comes from the token, and the request is refused with 403 unless it equals
     * userId. Checking for Number covers both Integer and Long claims, and a missing claim gives
     * null and so 403. Example: a token with UserKeyId 42 on /notification/42/true passes, since
     * 42 widened to 42L equals userId, while /notification/7/true is refused.
     */
    @GetMapping("/notification/{userId}/{unRead}")
    public ResponseEntity<?> getUnreadNotificationsForEmployee(@PathVariable Long userId,
            @PathVariable boolean unRead, @RequestHeader("Authorization") String authorizationHeader) {
        Object userKeyIdObject = jwtService.extractClaims(authorizationHeader.substring(7)).get("UserKeyId");
        Long callerId = userKeyIdObject instanceof Number ? ((Number) userKeyIdObject).longValue() : null;
        if (callerId == null || !callerId.equals(userId)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        List<NotificationDTO> unreadNotifications = notificationService.getUnreadNotificationDateForEmployee(userId,
                unRead);
        // What an empty result means depends on the flag. With unRead true it means nothing is
        // unread, so 200 and a message are sent; with unRead false the handler answers 404.
        if (!unreadNotifications.isEmpty()) {
            return ResponseEntity.ok(unreadNotifications);
        } else {
            String message = "All your notifications have been read.";
            if (!unRead) {
                return ResponseEntity.notFound().build();
            }
            return ResponseEntity.ok(message);
        }
    }

    /**
     * The id names a read-status record, not a notification. isRead is forwarded as given, true or
     * false, while the response text stays the same.
     */
    @PatchMapping("/notification/mark-as-read/{notificationReadStatusId}")
    public ResponseEntity<?> markNotificationAsReadByEmployeesId(@PathVariable Long notificationReadStatusId,
            @RequestParam boolean isRead) {
        notificationService.markNotificationAsReadByEmployeesId(notificationReadStatusId, isRead);
        return ResponseEntity.ok("Notification marked as read successfully");
    }

    /**
     * Marks every notification of the given user as read in a single service call.
     */
    @PutMapping("/notification/{pUserKeyId}/all-mark-as-read")
    public ResponseEntity<?> markNotificationAsRead(@PathVariable Long pUserKeyId) {
        notificationService.markNotificationAsRead(pUserKeyId);
        return ResponseEntity.ok("All notifications marked as read");
    }

    @PostMapping("/notifications")
    public ResponseEntity<?> createNotification(@RequestBody Notification notification) {
        // Saves the request body straight through NotificationRepository, bypassing
        // NotificationService, and returns the saved entity with 201 Created.
        Notification savedNotification = repository.save(notification);
        return new ResponseEntity<>(savedNotification, HttpStatus.CREATED);
    }

    @GetMapping("/categories")
    public ResponseEntity<Set<Map<String, Object>>> getSupportCategories() {
        // Only categories whose model category is "Notification" are listed. If none are found,
        // the answer is 404 with an empty set as the body.
        List<SupportCategory> supportCategories = supportCategoryRepository.findByModelCategory("Notification");

        if (supportCategories == null || supportCategories.isEmpty()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(Collections.emptySet());
        }

        // Each category becomes a label/value map holding the same text twice. Collecting into a
        // Set drops duplicates, because map equality compares contents: two rows that both hold
        // "Billing" yield one entry. The set also gives no ordering guarantee.
        Set<Map<String, Object>> categories = supportCategories.stream()
                .map(supportCategory -> {
                    Map<String, Object> objectMap = new LinkedHashMap<>();
                    objectMap.put("label", supportCategory.getCategory());
                    objectMap.put("value", supportCategory.getCategory());
                    return objectMap;
                })
                .collect(Collectors.toSet());

        return ResponseEntity.ok(categories);
    }

    @PostMapping("/{id}/send")
    public ResponseEntity<String> sendDraftNotification(@PathVariable Long id) {
        // Any exception thrown by the service propagates instead of the success text being
        // returned.
        notificationService.sendDraftNotification(id);
        return ResponseEntity.ok("Notification sent successfully.");
    }

    @PutMapping("/{id}/update")
    public ResponseEntity<NotificationResponseDto> updateDraftNotification(
            @PathVariable Long id,
            @RequestBody NotificationRequestDto notificationRequestDto) {

        // The updated entity is copied into a response DTO, with a scheduled flag of true reported
        // as "Scheduled" and false as "Sent".
        Notification updatedNotification = notificationService.updateDraftNotification(id, notificationRequestDto);
        NotificationResponseDto responseDto = new NotificationResponseDto();

        responseDto.setTitle(updatedNotification.getTitle());
        responseDto.setContent(updatedNotification.getContent());
        responseDto.setCategory(updatedNotification.getCategory());
        responseDto.setExpiryDate(updatedNotification.getExpiryDate());
        responseDto.setStatus(updatedNotification.getScheduled() ? "Scheduled" : "Sent");

        return ResponseEntity.ok(responseDto);
    }

    @DeleteMapping("/{id}/delete")
    public ResponseEntity<String> deleteDraftNotification(@PathVariable Long id) {
        notificationService.deleteDraftNotification(id);
        return ResponseEntity.ok("Draft notification deleted successfully.");
    }

    @PostMapping("/create/draft")
    public ResponseEntity<String> createDraftNotification(@RequestBody NotificationRequestDto notificationRequestDto) {
        // Draft creation and create/send share sendNotificationFromOrganization. The boolean is
        // true here and false in createAndSendNotification, and that flag alone separates the two.
        notificationService.sendNotificationFromOrganization(notificationRequestDto, true);
        return ResponseEntity.ok("Notification saved as draft successfully.");
    }

    /**
     * Defaults: page 1, size 10, sorted by notificationKeyId with sortOrder "desc". search is
     * optional and null when absent; all values are passed to the service unchanged.
     */
    @GetMapping("/notifications/organization")
    public ResponseEntity<ApiResponsePage<List<NotificationResponseDto>>> getNotificationsSentByOrganization(
            @RequestParam(defaultValue = "1") int page,
            @RequestParam(defaultValue = "10") int size,
            @RequestParam(defaultValue = "notificationKeyId") String sortField,
            @RequestParam(defaultValue = "desc") String sortOrder,
            @RequestParam(required = false) String search) {

        ApiResponsePage<List<NotificationResponseDto>> response = notificationService
                .getNotificationsSentByOrganization(page, size, sortField, sortOrder, search);

        return ResponseEntity.ok(response);
    }

    @PostMapping("/create/send")
    public ResponseEntity<String> createAndSendNotification(@RequestBody NotificationRequestDto notificationRequestDto) {
        notificationService.sendNotificationFromOrganization(notificationRequestDto, false);
        return ResponseEntity.ok("Notification sent successfully.");
    }

}
