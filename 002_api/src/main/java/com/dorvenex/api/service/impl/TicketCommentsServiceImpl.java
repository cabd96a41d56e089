/*
 * Turns a submitted comment DTO into a stored ticket comment and sends a Support notification
 * about it, and turns stored comments back into DTOs for reading. On save, the conversion step
 * also writes any new status values onto the ticket itself. The comment is then persisted, and one
 * shared notification is saved with one unread read-status row for each recipient. The commenter
 * always comes from the Spring Security principal, so saving only works inside an authenticated
 * request. The injected repositories are the only state the methods share.
 */
package com.dorvenex.api.service.impl;

import com.dorvenex.api.config.UserInfoUserDetails;
import com.dorvenex.api.dto.TicketCommentsDto;
import com.dorvenex.api.entity.Notification;
import com.dorvenex.api.entity.NotificationReadStatus;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.entity.Ticket;
import com.dorvenex.api.entity.TicketComments;
import com.dorvenex.api.exception.ResourceNotFoundException;
import com.dorvenex.api.repo.NotificationReadStatusRepository;
import com.dorvenex.api.repo.NotificationRepository;
import com.dorvenex.api.repo.PlatformUserRepository;
import com.dorvenex.api.repo.SupportCategoryRepository;
import com.dorvenex.api.repo.SupportDorvenexStatusRepository;
import com.dorvenex.api.repo.SupportStatusRepository;
import com.dorvenex.api.repo.TicketRepository;
import com.dorvenex.api.repo.TicketsCommentsRepository;
import com.dorvenex.api.service.TicketCommentsService;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service

public class TicketCommentsServiceImpl implements TicketCommentsService {
	
	private static final Logger logger = LoggerFactory.getLogger(TicketCommentsServiceImpl.class);

    /**
     * Persists comments and loads them by ticket key in comment-date order.
     */
    final TicketsCommentsRepository tcr;
	private final PlatformUserRepository platformUserRepository;
	private final SupportStatusRepository supportstatusRepo;
	private final SupportCategoryRepository supportCategoryRepo;
	private final SupportDorvenexStatusRepository supportDorvenexStatusRepo;
	private final TicketRepository ticketRepository;
	private final NotificationReadStatusRepository notificationReadStatusRepository;
	private final NotificationRepository notificationRepository;

	/**
	 * Receives the notification returned by save, so the new row points at a stored notification.
	 * Each row starts unread and copies the notification's expiry date, so it expires together
	 * with its notification.
	 */
	private void setNotification(Notification saveNotification, PlatformUser user) {
		logger.info("natification");
		NotificationReadStatus notificationReadStatus = new NotificationReadStatus();
		logger.info("natification1");
		notificationReadStatus.setUser(user);
		logger.info("natification2");
		notificationReadStatus.setNotification(saveNotification);
		logger.info("natification3");
		notificationReadStatus.setExpiryDate(saveNotification.getExpiryDate());
		logger.info("natification4");
		notificationReadStatus.setRead(false);
		logger.info("natification5");
		notificationReadStatusRepository.save(notificationReadStatus);
		logger.info("natification6");
	}


	@Override
	public TicketComments saveTicketComments(TicketCommentsDto tk) {
		logger.info("Create TicketCommentsDto : "+tk);
		TicketComments tc = new TicketComments();
		// Conversion loads the ticket and saves its status changes before this comment is saved,
		// so a missing ticket fails here with nothing written.
		tc=ConvertToticketComments(tk);
		logger.info("Comments saving");
		TicketComments save = tcr.save(tc);

		// Recipients are the non-deleted users of type "Dorvenex" plus the non-deleted users of
		// the commenter's own organization.
		List<PlatformUser> dorvenexAdmins = platformUserRepository.findByUserType("Dorvenex").stream().filter(f -> !f.isDeleted()).collect(Collectors.toList());
		// The HashSet merges both lists, dropping any entries that PlatformUser's equals treats as
		// the same user.
		Set<PlatformUser> dorvenexAdmin = new HashSet<>(dorvenexAdmins);
		dorvenexAdmin.addAll(platformUserRepository.findByOrganization(save.getCommentBy().getOrganization()).stream().filter(f -> !f.isDeleted()).collect(Collectors.toList()));
		if(save != null){
			Notification notification = new Notification();
			// With no recipients, no notification is created at all, but the comment stays saved.
			if (!dorvenexAdmin.isEmpty()) {
				notification.setCreatedOn(LocalDateTime.now());
				// Example: a comment posted today gets a notification that expires ten days from
				// today, and that date is copied to every read-status row.
				notification.setExpiryDate(LocalDate.now().plusDays(10));
				notification.setCreatedBy(save.getCommentBy());
				notification.setCategory("Support");
				notification.setIsAdmin(true);
				notification.setIsApproved(true);
				notification.setStatus((short) 1);
				notification.setTitle("Support - Comment Received");
				notification.setContent("A New update for Ticket " + save.getTicket().getTicketNo()
						+ "  has been posted by " + save.getCommentBy().getOrganization().getDisplayName());
				// The notification is saved once and shared. With three recipients this writes one
				// notification and three read-status rows.
				Notification notifications = notificationRepository.save(notification);
				for (PlatformUser user : dorvenexAdmin) {
					setNotification(notifications, user);
				}
			}
		}
		return save;
	}
    /**
     * Builds an unsaved entity, and as a side effect updates and saves the referenced ticket's
     * status fields.
     */
    public TicketComments ConvertToticketComments(TicketCommentsDto tk) {
    	TicketComments tc = new TicketComments();
    	tc.setComments(tk.getComments());
    	logger.info("Comments"+tk.getComments());
    	Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		Object principal = authentication.getPrincipal();
		PlatformUser user1=null;
		// If the principal is not a UserInfoUserDetails, user1 stays null and the username log
		// below throws a NullPointerException.
		if (principal instanceof UserInfoUserDetails) {
			UserInfoUserDetails userDetails = (UserInfoUserDetails) principal;
			user1 = userDetails.getUser();
		}
		logger.info("Comments userToken size :");
		tc.setCommentBy(user1);
		logger.info("Comments data user :"+tc.getCommentBy().getUsername());
		Ticket ticket=ticketRepository.findById(tk.getTicketKeyId()).orElseThrow(()-> new ResourceNotFoundException("Ticket Not Found"));
		tc.setTicket(ticket);
		
		logger.info("Comments TicketKey Id :"+ticket.getTicketKeyId());
    tc.setCommentDate(new Date());
  	
		logger.info("Comments saved :"+"save.getNewStatus()"+tk.getNewStatus() + "  NewDorvenexStatus:" + tk.getNewDorvenexStatus());
		// The literal "undefined" counts as no value, as does null, so the stored status is left
		// as it was.
		if(tk.getNewStatus() != null && !tk.getNewStatus().equalsIgnoreCase("undefined"))
			tc.setNewStatus(tk.getNewStatus());
		if (tk.getNewDorvenexStatus() != null && !tk.getNewDorvenexStatus().equalsIgnoreCase("undefined"))
			tc.setNewDorvenexStatus(tk.getNewDorvenexStatus());
        tc.setShowCustomer(tk.isShowCustomer());
        // The response flag is copied only when it is true; otherwise the entity keeps its default
        // value.
        try {
			if(tk.isResponse())
				tc.setResponse(tk.isResponse());
		}
		catch (Exception e) {
			tc.setResponse(false);
		}
		logger.info("Comments data Updated");
		
		// The ticket is loaded again and saved with the same filtered status values. The same
		// "undefined" rule applies, so the comment and the ticket record the same change.
		Ticket ticket1 = ticketRepository.findById(tk.getTicketKeyId()).orElseThrow(()-> new ResourceNotFoundException("Ticket Not Found"));
		if (ticket1 != null) {
			if (tk.getNewStatus() != null && !tk.getNewStatus().equalsIgnoreCase("undefined"))
				ticket1.setStatus(tk.getNewStatus());
			if (tk.getNewDorvenexStatus() != null && !tk.getNewDorvenexStatus().equalsIgnoreCase("undefined"))
				ticket1.setDorvenexStatus(tk.getNewDorvenexStatus());
			Ticket save = ticketRepository.save(ticket1);
			logger.info("Status saved in ticket :"+"save.getNewStatus()"+save.getStatus() + "  NewDorvenexStatus:" + save.getDorvenexStatus());
		}
		logger.info("Status Updated");
		
		return tc;
    
    }
    
    /**
     * Builds the read view: the commenter is reduced to a username and the ticket to its key id.
     */
    public TicketCommentsDto ConvertToticketDto(TicketComments tc) {
    	TicketCommentsDto tk = new TicketCommentsDto();
    	tk.setComments(tc.getComments());
    	tk.setCommentedBy(tc.getCommentBy().getUsername());
      
    	tk.setCommentDate(tc.getCommentDate());
        try {
			if(tc.isResponse())
				tk.setResponse(tc.isResponse());
		}
		catch (Exception e) {
			tk.setResponse(false);
		}
		
	    tk.setNewStatus(tc.getNewStatus());
	    tk.setNewDorvenexStatus(tc.getNewDorvenexStatus());
	    tk.setTicketKeyId(tc.getTicket().getTicketKeyId());
	    tk.setId(tc.getId());
	   
	    tk.setCommentedBy(tc.getCommentBy().getUsername());
	    tk.setShowCustomer(tc.isShowCustomer());
    	return tk;
    	
    }
    
	
	@Override
	public List<TicketCommentsDto> getTicketCommentsById(Integer ticketId){
		logger.info("get all Comments for ticket Key Id: \n :" + ticketId);
		List<TicketComments> allData = tcr.findByTicket_TicketKeyIdOrderByCommentDateAsc(ticketId);
		if (allData != null && !allData.isEmpty()) {
			logger.info("get all Comments size: \n :" + allData.size());
			return allData.stream().map(this::ConvertToticketDto).collect(Collectors.toList());
		}
		return null;
	}
	

	

	/**
	 * Constructor injection fills every final repository field, so each one is set before any
	 * method runs.
	 */
	public TicketCommentsServiceImpl(final TicketsCommentsRepository tcr,
			final PlatformUserRepository platformUserRepository,
			final SupportStatusRepository supportstatusRepo, final SupportCategoryRepository supportCategoryRepo,
			final SupportDorvenexStatusRepository supportDorvenexStatusRepo,
			final TicketRepository ticketRepository,
			final NotificationReadStatusRepository notificationReadStatusRepository,
			final NotificationRepository notificationRepository) {
		this.tcr = tcr;
		this.platformUserRepository = platformUserRepository;
		this.supportstatusRepo = supportstatusRepo;
		this.supportCategoryRepo = supportCategoryRepo;
		this.supportDorvenexStatusRepo = supportDorvenexStatusRepo;
		this.ticketRepository = ticketRepository;
		this.notificationReadStatusRepository = notificationReadStatusRepository;
		this.notificationRepository = notificationRepository;
	}

	
	
	
}
