/*
 * Declares ticket operations: creation and update with lists of uploaded files, single-file
 * document upload and removal, plain and paged listings per user, close, view and delete, an
 * averages summary, byte-array export per organization, and creation by a user for a store.
 */
package com.dorvenex.api.service;

import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.TicketAnalytic;
import com.dorvenex.api.dto.TicketDTO;
import com.dorvenex.api.dto.TicketViewDTO;
import com.dorvenex.api.dto.UserTicketDto;
import com.dorvenex.api.entity.Ticket;
import com.dorvenex.api.entity.TicketDocuments;

import java.io.IOException;
import java.time.LocalDate;
import java.util.List;

import org.springframework.web.multipart.MultipartFile;

public interface TicketService {

	/**
	 * Attachments arrive as a list of MultipartFile, and the method declares IOException for
	 * storing them.
	 */
	TicketDTO createTicket(Integer userKeyID, TicketDTO ticketDTO, List<MultipartFile> imageFiles) throws IOException;

	List<TicketDTO> getAllTickets(Integer userKeyId, String search, String priority, String status);

	List<TicketDTO> getMyActiveTickets(Integer userKeyId);

	/**
	 * The staff listing takes two separate status filters, a LocalDate range and organization
	 * filters, all boxed so that each may be null.
	 */
	ApiResponsePage<List<TicketDTO>> getAllStaffTickets(String sortField, String sortOrder, Integer pageNo, Integer pageSize,
			Integer userKeyId, String dorvenexStatus, String clientStatus, LocalDate fromDate, LocalDate toDate,
			Short organizationType, Integer organizationKeyId, String search);

	ApiResponsePage<List<TicketDTO>> getAllAssignedTickets(String sortField, String sortOrder, int pageNo, int pageSize,
			Integer userKeyId, String search);

	ApiResponsePage<List<TicketDTO>> getActiveTickets(String sortField, String sortOrder, int pageNo, int pageSize,
			Integer userKeyId, String search);

	Ticket getTicketById(Integer id);

	TicketDTO closeTicket(Integer id);

	TicketDTO updateTicket(Integer id, TicketDTO ticketDTO, List<MultipartFile> imageFiles) throws IOException;

	TicketDocuments saveFileUpdate(Integer ticketKeyId, MultipartFile files) throws IOException;

	TicketViewDTO getView(Integer id);

	TicketDTO deleteDocumentDTO(Integer ticketId, Integer docId);

	TicketAnalytic findAverage();

	byte[] exportToExcel(Integer orgId);

	Ticket createTicketByUser(UserTicketDto userTicketDto, Integer storeKeyId);

	List<Ticket> getAllTicketsOfUser();

	void deleteTicket(Integer ticketKeyId);
}
