/*
 * Spring Data JPA repository for Ticket rows with Integer keys. Derived finders list tickets by
 * creator, and JPQL queries count tickets per status and page through them, either across
 * organizations or for the staff key a ticket is assigned to. Each optional filter is an IS NULL
 * test ORed with the real condition, so one query serves every combination of filters. The LEFT
 * JOIN to organization keeps tickets that have no organization while those filters are off. In
 * countActiveTickets, a SpEL expression switches the state condition off for a null or empty list
 * instead of building an empty IN.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.Ticket;

import java.time.LocalDate;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Support tickets. A null or empty search or filter argument leaves that filter out; the search is
 * a case-insensitive substring match over number, category, priority, subject, description and
 * both statuses.
 */
public interface TicketRepository extends JpaRepository<Ticket, Integer> {

    /**
     * Matches on the numeric createdBy column with no status filter; the next method adds one.
     */
    List<Ticket> findByCreatedBy(Integer createdBy);

    /**
     * Keeps the creator's tickets whose status is outside the list; a ticket with a null status
     * drops out, because NOT IN never matches null.
     */
    List<Ticket> findByCreatedByAndStatusNotIn(Integer createdBy, List<String> status);

    /**
     * Returns every ticket that has a createdByUser link, whoever that user is.
     */
    List<Ticket> findAllByCreatedByUserIsNotNull();

    /**
     * Counts tickets whose client status equals the given lower-case text, optionally limited to
     * organizations in the given states (null means all states).
     */
    @Query("SELECT COUNT(t) FROM Ticket t LEFT JOIN t.organization o " +
            "WHERE LOWER(t.status) = :status " +
            "AND (:#{#states == null || #states.isEmpty()} = true OR o.state IN :states)")
    Long countActiveTickets(@Param("status") String status, @Param("states") List<String> states);

    /**
     * Dates compare on the ticket's calendar day, both bounds inclusive.
     */
    @Query("SELECT t FROM Ticket t LEFT JOIN t.organization o " +
            "WHERE (:search IS NULL OR :search = '' " +
            "OR LOWER(t.ticketNo) LIKE LOWER(CONCAT('%', :search, '%')) " +
            "OR LOWER(t.category) LIKE LOWER(CONCAT('%', :search, '%')) " +
            "OR LOWER(t.priority) LIKE LOWER(CONCAT('%', :search, '%')) " +
            "OR LOWER(t.subject) LIKE LOWER(CONCAT('%', :search, '%')) " +
            "OR LOWER(t.description) LIKE LOWER(CONCAT('%', :search, '%')) " +
            "OR LOWER(t.status) LIKE LOWER(CONCAT('%', :search, '%')) " +
            "OR LOWER(t.dorvenexStatus) LIKE LOWER(CONCAT('%', :search, '%'))) " +
            "AND (:dorvenexStatus IS NULL OR :dorvenexStatus = '' OR t.dorvenexStatus = :dorvenexStatus) " +
            "AND (:clientStatus IS NULL OR :clientStatus = '' OR t.status = :clientStatus) " +
            "AND (:fromDate IS NULL OR CAST(t.ticketDate AS LocalDate) >= :fromDate) " +
            "AND (:toDate IS NULL OR CAST(t.ticketDate AS LocalDate) <= :toDate) " +
            "AND (:organizationType IS NULL OR o.organizationType = :organizationType) " +
            "AND (:organizationKeyId IS NULL OR o.organizationKeyId = :organizationKeyId)")
    Page<Ticket> findTicketsWithFilters(@Param("search") String search,
                                        @Param("dorvenexStatus") String dorvenexStatus,
                                        @Param("clientStatus") String clientStatus,
                                        @Param("fromDate") LocalDate fromDate,
                                        @Param("toDate") LocalDate toDate,
                                        @Param("organizationType") Short organizationType,
                                        @Param("organizationKeyId") Integer organizationKeyId,
                                        Pageable pageable);

    /**
     * Pages through the tickets of one assigned staff key with the same substring search as the
     * filtered query, but without status, date or organization filters and without the
     * organization join. Both sides are lower-cased, so the search "ab" matches the subject "Tab
     * key". The text goes into LIKE unescaped, so % or _ in it act as wildcards. The Pageable
     * supplies page, size and sort, and Spring Data derives the count query for the Page total.
     */
    @Query("SELECT t FROM Ticket t WHERE t.assignedToStaffKeyId = :assignedToStaffKeyId " +
            "AND (:search IS NULL OR :search = '' " +
            "OR LOWER(t.ticketNo) LIKE LOWER(CONCAT('%', :search, '%')) " +
            "OR LOWER(t.category) LIKE LOWER(CONCAT('%', :search, '%')) " +
            "OR LOWER(t.priority) LIKE LOWER(CONCAT('%', :search, '%')) " +
            "OR LOWER(t.subject) LIKE LOWER(CONCAT('%', :search, '%')) " +
            "OR LOWER(t.description) LIKE LOWER(CONCAT('%', :search, '%')) " +
            "OR LOWER(t.status) LIKE LOWER(CONCAT('%', :search, '%')) " +
            "OR LOWER(t.dorvenexStatus) LIKE LOWER(CONCAT('%', :search, '%')))")
    Page<Ticket> findByAssignedToStaffKeyIdAndSearchFilter(@Param("assignedToStaffKeyId") Integer assignedToStaffKeyId,
                                                          @Param("search") String search,
                                                          Pageable pageable);

    /**
     * Tickets with a null status are left out by NOT IN.
     */
    @Query("SELECT t FROM Ticket t WHERE t.assignedToStaffKeyId = :assignedToStaffKeyId " +
            "AND t.status NOT IN :status " +
            "AND (:search IS NULL OR :search = '' " +
            "OR LOWER(t.ticketNo) LIKE LOWER(CONCAT('%', :search, '%')) " +
            "OR LOWER(t.category) LIKE LOWER(CONCAT('%', :search, '%')) " +
            "OR LOWER(t.priority) LIKE LOWER(CONCAT('%', :search, '%')) " +
            "OR LOWER(t.subject) LIKE LOWER(CONCAT('%', :search, '%')) " +
            "OR LOWER(t.description) LIKE LOWER(CONCAT('%', :search, '%')) " +
            "OR LOWER(t.status) LIKE LOWER(CONCAT('%', :search, '%')) " +
            "OR LOWER(t.dorvenexStatus) LIKE LOWER(CONCAT('%', :search, '%')))")
    Page<Ticket> findByAssignedToStaffKeyIdAndStatusNotInAndSearchFilter(@Param("assignedToStaffKeyId") Integer assignedToStaffKeyId,
                                                                        @Param("status") List<String> status,
                                                                        @Param("search") String search,
                                                                        Pageable pageable);
}
