/*
 * Repository for NotificationRead rows; findByNotification returns a single row, so it gives null
 * when there is none and fails when there are several.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.Notification;
import com.dorvenex.api.entity.NotificationRead;

import org.springframework.data.jpa.repository.JpaRepository;

public interface NotificationReadRepository extends JpaRepository<NotificationRead, Long> {
    NotificationRead findByNotification(Notification notification);
}
