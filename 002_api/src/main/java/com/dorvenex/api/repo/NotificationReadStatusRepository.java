/*
 * Repository for per-user read-status rows of notifications. Derived finders list the rows of one
 * notification or one user, or fetch the single row of a notification and user pair. Three JPQL
 * queries select the rows a user should currently see: the notification's status is not -1, its
 * expiry date is today or later, and it is approved. The notification must also be either
 * unscheduled (scheduled false or null) or scheduled with a start date on or before today.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.Notification;
import com.dorvenex.api.entity.NotificationReadStatus;
import com.dorvenex.api.entity.PlatformUser;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface NotificationReadStatusRepository extends JpaRepository<NotificationReadStatus, Long> {
    List<NotificationReadStatus> findByNotification(Notification notification);
    List<NotificationReadStatus> findByUser(PlatformUser user);

    /**
     * Only the user parameter filters rows, and there is no organization condition; CURRENT_DATE
     * comes from the database. Example: a scheduled notification that starts tomorrow and expires
     * next week is excluded today and included tomorrow.
     */
    @Query("SELECT nrs " +
            "FROM NotificationReadStatus nrs " +
            "WHERE nrs.notification.status <> -1 " +
            "AND nrs.user = :user " +
            "AND nrs.notification.expiryDate >= CURRENT_DATE " +
            "AND (nrs.notification.isApproved = true AND (" +
            "(nrs.notification.scheduled = true AND nrs.notification.startDate <= CURRENT_DATE) " +
            "OR nrs.notification.scheduled = false " +
            "OR nrs.notification.scheduled IS NULL))")
    List<NotificationReadStatus> findByUserOrOrganization(@Param("user") PlatformUser user);

    /**
     * The isAdmin clause accepts true, false and null, so it removes no rows; the result matches
     * findByUserOrOrganization, and only the explicit join alias differs.
     */
    @Query("SELECT nrs " +
            "FROM NotificationReadStatus nrs " +
            "JOIN nrs.notification n " +
            "WHERE n.status <> -1 " +
            "AND ( " +
            "    nrs.user = :user " +
            ") " +
            "AND ( " +
            "    n.isAdmin = true " +
            "    OR n.isAdmin = false " +
            "   OR n.isAdmin IS NULL" +
            ") " +
            "AND n.expiryDate >= CURRENT_DATE " +
            "AND n.isApproved = true " +
            "AND ( " +
            "    (n.scheduled = true AND n.startDate <= CURRENT_DATE) " +
            "     OR n.scheduled = false " +
            "     OR n.scheduled IS NULL)")
    List<NotificationReadStatus> findByUserOrOrganizationAdmin(@Param("user") PlatformUser user);


    /**
     * Same query text as findByUserOrOrganization, so both return the same rows for a given user.
     */
    @Query("SELECT nrs " +
            "FROM NotificationReadStatus nrs " +
            "WHERE nrs.notification.status <> -1 " +
            "AND nrs.user = :user " +
            "AND nrs.notification.expiryDate >= CURRENT_DATE " +
            "AND (nrs.notification.isApproved = true AND (" +
            "(nrs.notification.scheduled = true AND nrs.notification.startDate <= CURRENT_DATE) " +
            "OR nrs.notification.scheduled = false " +
            "OR nrs.notification.scheduled IS NULL))")
    List<NotificationReadStatus> findByUserOrOrganizationStore(@Param("user") PlatformUser user);


    /**
     * Single-row lookup that returns null when the user has no status row for the notification.
     */
    NotificationReadStatus findByNotificationAndUser(Notification notification, PlatformUser currentUser);
}
