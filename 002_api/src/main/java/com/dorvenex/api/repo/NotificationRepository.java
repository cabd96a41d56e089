/*
 * Repository for Notification entities with derived finders by creation date, creator, title,
 * content, organization and start date, plus Specification filtering.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.Notification;
import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.PlatformUser;

import java.time.LocalDate;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface NotificationRepository extends JpaRepository<Notification,Long> , JpaSpecificationExecutor<Notification> {
    List<Notification> findByCreatedOnAndTitle(LocalDate createdOn, String title);
    List<Notification> findByCreatedByAndTitle(PlatformUser createdBy,String title);
    /**
     * Matches only when title, category and content are all exactly equal.
     */
    List<Notification> findAllByTitleAndCategoryAndContent(String title,String category,String content);
    List<Notification> findAllByOrganization(Organization organization);
    /**
     * Derives the same query as findAllByOrganization above.
     */
    List<Notification> findByOrganization(Organization organization);
    /**
     * Exact match on startDate, with no range.
     */
    List<Notification> findByStartDate(LocalDate startDate);

}
