/*
 * Contract for notifications: reading, creating for staff or for customers, updating, and setting
 * category and expiry date. It also covers read marks per employee, soft deletion, and
 * notifications sent by an organization, which can be kept as drafts and later sent, updated or
 * deleted. The create and update methods taking a response DTO return a String.
 * getNotificationsSentByOrganization pages its results with sort field, order and search.
 */
package com.dorvenex.api.service;

import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.NotificationDTO;
import com.dorvenex.api.dto.NotificationRequestDto;
import com.dorvenex.api.dto.NotificationResponseDto;
import com.dorvenex.api.entity.Notification;

import java.time.LocalDate;
import java.util.List;

public interface NotificationService {

    List<Notification> getAllNotifications();

    Notification getNotificationById(Long id);

    String createNotification(NotificationResponseDto notificationResponseDto, Long userKeyId);

    String createCustomerNotification(NotificationResponseDto notificationResponseDto, Long userKeyId);

    Notification updateNotification(Long id, Notification updatedNotification);

    void setNotificationCategory(Long id, String category);

    void setNotificationExpiryDate(Long id, LocalDate expiryDate);

    List<NotificationDTO> getUnreadNotificationDateForEmployee(Long userId, boolean unRead);

    String updateNotifications(Long id, NotificationResponseDto notificationResponseDto);

    void markNotificationAsReadByEmployeesId(Long id, boolean isRead);

    void softDeleteNotification(Long id);

    void deleteNotificationAsRead(Long id);

    void markNotificationAsRead(Long id);

    void sendNotificationFromOrganization(NotificationRequestDto notificationRequestDto, boolean isDraft);

    ApiResponsePage<List<NotificationResponseDto>> getNotificationsSentByOrganization(int page, int size,
            String sortField, String sortOrder, String search);

    void sendDraftNotification(Long id);

    Notification updateDraftNotification(Long id, NotificationRequestDto notificationRequestDto);

    void deleteDraftNotification(Long id);
}
