/*
 * Spring Data JPA repository with Integer keys; its one derived finder lists every document row
 * linked to the given ticket.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.Ticket;
import com.dorvenex.api.entity.TicketDocuments;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Documents attached to support tickets.
 */
public interface TicketDocumentsRepository extends JpaRepository<TicketDocuments, Integer> {

    List<TicketDocuments> findByTicket(Ticket ticket);
}
