/*
 * Spring Data JPA repository with Integer keys; the finder follows ticket.ticketKeyId and returns
 * that ticket's comments, oldest first by commentDate.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.TicketComments;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Comments on support tickets.
 */
public interface TicketsCommentsRepository extends JpaRepository<TicketComments, Integer> {

    List<TicketComments> findByTicket_TicketKeyIdOrderByCommentDateAsc(Integer ticketKeyId);
}
