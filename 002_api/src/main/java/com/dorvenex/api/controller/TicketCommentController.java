/*
 * Forwards two ticket-comment operations to TicketCommentsService under /api/tickets/: a GET by id
 * and a POST save. Each returns the service result with 200. The service is a final field set
 * through the only constructor, so Spring injects it there.
 */
package com.dorvenex.api.controller;

import com.dorvenex.api.dto.TicketCommentsDto;
import com.dorvenex.api.service.TicketCommentsService;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/tickets/")
public class TicketCommentController {

	final
	TicketCommentsService ticketService;

	@GetMapping("{id}")
	public ResponseEntity<?> getTicketsByStaff(@PathVariable Integer id) {

		return  ResponseEntity.ok(ticketService.getTicketCommentsById(id));
	}
	@PostMapping("/save")
	public ResponseEntity<?> saveTicketsByStaff(@RequestBody TicketCommentsDto tc) {

		// The JSON body binds to TicketCommentsDto, and whatever saveTicketComments returns is
		// sent back unchanged.
		return ResponseEntity.ok(ticketService.saveTicketComments(tc));
	}

	public TicketCommentController(TicketCommentsService ticketService) {
		this.ticketService = ticketService;
	}

}
