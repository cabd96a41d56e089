/*
 * Declares saving a ticket comment from a DTO and listing the comments of one ticket id as DTOs.
 */
package com.dorvenex.api.service;

import com.dorvenex.api.dto.TicketCommentsDto;
import com.dorvenex.api.entity.TicketComments;

import java.util.List;

public interface TicketCommentsService {

	TicketComments saveTicketComments(TicketCommentsDto tk);

	List<TicketCommentsDto> getTicketCommentsById(Integer ticketId);
}
