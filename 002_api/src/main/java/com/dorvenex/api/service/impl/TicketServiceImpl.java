/*
 * Creates, edits, closes, lists, summarizes and exports support tickets, and stores their image
 * attachments on local disk. Creating a ticket checks the attachment extensions, takes the next
 * number from the "CPS" counter row, saves the ticket, and fans one Notification out to a
 * NotificationReadStatus row per recipient. It then writes the images to disk and records each
 * one's public URL as a TicketDocuments row. The read paths turn Ticket entities into TicketDTO or
 * TicketViewDTO by looking up the creator, assignee, documents and comments, so each listed ticket
 * costs several repository calls. Paged listings take a 1-based page number and report it back
 * 1-based.
 */
package com.dorvenex.api.service.impl;

import com.dorvenex.api.config.UserInfoUserDetails;
import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.TicketAnalytic;
import com.dorvenex.api.dto.TicketCommentsDto;
import com.dorvenex.api.dto.TicketDTO;
import com.dorvenex.api.dto.TicketViewDTO;
import com.dorvenex.api.dto.UserTicketDto;
import com.dorvenex.api.entity.Notification;
import com.dorvenex.api.entity.NotificationReadStatus;
import com.dorvenex.api.entity.OrderNumber;
import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.OrganizationStore;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.entity.Ticket;
import com.dorvenex.api.entity.TicketDocuments;
import com.dorvenex.api.entity.User;
import com.dorvenex.api.entity.UserType;
import com.dorvenex.api.exception.ResourceNotFoundException;
import com.dorvenex.api.repo.NotificationReadStatusRepository;
import com.dorvenex.api.repo.NotificationRepository;
import com.dorvenex.api.repo.OrderNumberRepository;
import com.dorvenex.api.repo.OrganizationRepository;
import com.dorvenex.api.repo.OrganizationStoreRepository;
import com.dorvenex.api.repo.PlatformUserRepository;
import com.dorvenex.api.repo.SupportCategoryRepository;
import com.dorvenex.api.repo.SupportDorvenexStatusRepository;
import com.dorvenex.api.repo.SupportPriorityRepository;
import com.dorvenex.api.repo.SupportStatusRepository;
import com.dorvenex.api.repo.TicketDocumentsRepository;
import com.dorvenex.api.repo.TicketRepository;
import com.dorvenex.api.repo.UserRepository;
import com.dorvenex.api.repo.UserTypeRepository;
import com.dorvenex.api.service.TicketService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.tomcat.util.http.fileupload.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * FieldDefaults makes every instance field private and final, and RequiredArgsConstructor turns
 * them all into constructor parameters. Spring therefore injects each repository and the comments
 * service through that one constructor. The static logger is not part of it.
 */
@Service
@RequiredArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class TicketServiceImpl implements TicketService {

    private static final Logger logger = LoggerFactory.getLogger(TicketServiceImpl.class);
    TicketRepository ticketRepository;
    TicketDocumentsRepository ticketDocumentsRepository;
    OrderNumberRepository orderNumberRepository;
    SupportPriorityRepository supportpriorityRepository;
    SupportStatusRepository supportstatusRepo;
    SupportCategoryRepository supportCategoryRepo;
    SupportDorvenexStatusRepository supportDorvenexStatusRepo;
    /**
     * Comments service. Each listing method and the view conversion call it to attach a ticket's
     * comments by the ticket key.
     */
    TicketCommentsServiceImpl commentsimpl;
    PlatformUserRepository platformUserRepository;
    UserRepository userRepository;
    NotificationReadStatusRepository notificationReadStatusRepository;
    NotificationRepository notificationRepository;
    OrganizationRepository organizationRepository;
    OrganizationStoreRepository organizationStoreRepository;

    UserTypeRepository userTypeRepository;

    /**
     * Attachments are checked before anything is built. A rejected file therefore leaves no saved
     * ticket and no consumed counter value, since convertToTicketNew takes a ticket number.
     * userKeyID must be an existing PlatformUser id: both creator lookups call get() and throw
     * NoSuchElementException otherwise. The returned DTO includes any documents saved here.
     */
    @Override
    public TicketDTO createTicket(Integer userKeyID, TicketDTO ticketDTO, List<MultipartFile> imageFiles) throws IOException {
        checkImageFiles(imageFiles);
        Ticket ticket = convertToTicketNew(ticketDTO, userKeyID);
        Ticket savedTicket = ticketRepository.save(ticket);


        // Recipients are the non-deleted users of the user type named in this query, plus the
        // creator's organization members. They are gathered into a HashSet, which collapses users
        // that PlatformUser's equals treats as the same. A user found by more than one query then
        // gets a single read-status row.
        List<PlatformUser> dorvenexAdmins = platformUserRepository.findByUserType("Dorvenex").stream().filter(f -> !f.isDeleted()).collect(Collectors.toList());
        Set<PlatformUser> dorvenexAdmin = new HashSet<>(dorvenexAdmins);

        // Reloads the creator by the saved ticket's createdBy, which equals userKeyID. The creator
        // becomes the notification author and supplies the organization used for the recipient
        // lookups and the message text.
        PlatformUser userToken = platformUserRepository.findById((long) savedTicket.getCreatedBy()).get();
        if (userToken != null) {
            dorvenexAdmin.addAll(platformUserRepository.findByOrganizationAndDeletedFalse(userToken.getOrganization()));
        }
        // Adds the organization's members again, this time dropping deleted ones in memory. The
        // set keeps one entry per equal user, so overlap with the previous query adds nothing.
        dorvenexAdmin.addAll(platformUserRepository.findByOrganization(userToken.getOrganization()).stream().filter(f -> !f.isDeleted()).collect(Collectors.toList()));


        if (savedTicket != null) {
            // One Notification row is shared by all recipients, and per-user read state lives in
            // NotificationReadStatus. The notification is saved only when the recipient set is
            // non-empty. Its expiry is ten days from today, and setNotification copies that expiry
            // onto each read-status row.
            Notification notification = new Notification();
            if (!dorvenexAdmin.isEmpty()) {
                notification.setCreatedOn(LocalDateTime.now());
                notification.setExpiryDate(LocalDate.now().plusDays(10));
                notification.setCreatedBy(userToken);
                notification.setCreatedBy(userToken);
                notification.setCategory("Support");
                notification.setIsApproved(true);
                notification.setStatus((short) 1);
                notification.setTitle("Support - Ticket Created");
                // The text carries the new ticket number and the creator organization's display
                // name. With a ticket number of CPS<year>0042, for example, the text names
                // CPS<year>0042 and that organization.
                notification.setContent("A New Support Ticket " + savedTicket.getTicketNo() + "  has been created by " + userToken.getOrganization().getDisplayName());

                Notification notifications = notificationRepository.save(notification);
                // The saved instance is passed on, so each read-status row references a persisted
                // notification with its id set.
                for (PlatformUser user : dorvenexAdmin) {
                    setNotification(notifications, user);
                }


            }
        }


        // Files are written only after the ticket is saved. Each TicketDocuments references the
        // saved ticket, and each file name starts with the ticket's generated key.
        if (imageFiles != null && !imageFiles.isEmpty()) {
            saveFile(imageFiles, savedTicket);
        }
        // convertToTicketDTO queries findByTicket afresh, so documents recorded by saveFile just
        // above appear in the result.
        TicketDTO result = convertToTicketDTO(savedTicket);
        return result;

    }


    /**
     * Creates one unread read-status row linking the user to the saved notification, copying the
     * notification's expiry date. Each call saves its row immediately.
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

    /** A ticket's attachments may only be images: jpg, jpeg, png, gif or webp files. */
    private void checkImageFiles(List<MultipartFile> files) {
        // A null list is treated as empty, so callers can pass optional attachments straight
        // through. The extension is the text after the last dot, compared in lower case.
        // "photo.PNG" therefore passes, while "photo" (no dot gives a null extension) and
        // "photo.png.exe" are rejected. The first bad file aborts the whole call with
        // IllegalArgumentException, before any file is written.
        for (MultipartFile file : files != null ? files : List.<MultipartFile>of()) {
            String extension = StringUtils.getFilenameExtension(file.getOriginalFilename());
            if (extension == null || !List.of("jpg", "jpeg", "png", "gif", "webp").contains(extension.toLowerCase())) {
                throw new IllegalArgumentException("Only image files are allowed.");
            }
        }
    }

    /**
     * Writes each file into the upload directory and saves a TicketDocuments row whose documentUrl
     * is the public-URL form of the file's path. Files are handled in list order. An IOException
     * from transferTo stops the loop and propagates to the caller. The ticket must already be
     * saved, because its key is part of the file name.
     */
    public void saveFile(List<MultipartFile> imageFiles, Ticket ticket) throws IOException {
        for (MultipartFile file : imageFiles) {
            TicketDocuments ticketDocument = new TicketDocuments();
            ticketDocument.setTicket(ticket);
            // cleanPath normalizes separators and dot segments in the client-supplied name before
            // it becomes part of the stored file name.
            String fileName = StringUtils.cleanPath(file.getOriginalFilename());
            logger.info("CREATE Multi file CT: " + file.getContentType());

            // Save the file to a directory
            String uploadPath = "/var/www/dev-api.helpdesk.example/images/ticket/";
            // The stored name is ticket key, current milliseconds and original name, with spaces
            // then turned into underscores. For example, key 15 and "my photo.png" give
            // "15_<millis>_my_photo.png". The timestamp keeps two uploads of the same name apart
            // unless both land in the same millisecond.
            String uniqueFileName = ticket.getTicketKeyId() + "_" + System.currentTimeMillis() + "_" + fileName;
            uniqueFileName = uniqueFileName.replaceAll(" ", "_");

            // Truncate the filename if it exceeds a certain length
            if (uniqueFileName.length() > 100) {
                uniqueFileName = uniqueFileName.substring(0, 55);
            }
            // Save the file to a directory
            String filePath = uploadPath + "/" + uniqueFileName;

            // mkdirs creates any missing parent directories on the first upload. Its boolean
            // result is ignored, so a directory that cannot be created shows up as an exception
            // from transferTo.
            File uploadDir = new File(uploadPath);
            if (!uploadDir.exists()) {
                uploadDir.mkdirs();
            }
            File dest = new File(filePath);


            file.transferTo(dest);
            System.out.println(filePath);

            // Map the local path to its public URL
            String documentUrl = filePath.replace("/var/www/dev-api.helpdesk.example/images/ticket/", "https://dev-api.helpdesk.example/images/ticket/");

            ticketDocument.setDocumentUrl(documentUrl);
            ticketDocumentsRepository.save(ticketDocument);
        }

    }

    // Method to create a ticket number
    public String createTicketNumber() {
        // The "CPS" row holds the next sequence value; a missing row raises
        // ResourceNotFoundException. Values under five digits are padded with four zeros, then cut
        // to their last four digits. So 42 becomes "000042", then "0042", giving "CPS" + year +
        // "0042"; 7 gives "0007". Values of five or more digits, such as 12345, are used
        // unchanged. The counter is incremented and saved on every call, so each call consumes a
        // number even if the ticket is later not saved.
        OrderNumber cps = orderNumberRepository.findById("CPS").orElseThrow(() -> new ResourceNotFoundException("CPS Not Found"));
        int year = LocalDate.now().getYear();
        String cpsNumber = String.valueOf(cps.getNextOrderNumber());
        if (cpsNumber.length() < 5) {
            cpsNumber = "0000" + cpsNumber;
            int endIndex = cpsNumber.length(); // Get the length of the string
            int startIndex = endIndex - 4; // Calculate the start index for the last 4 digits

            cpsNumber = cpsNumber.substring(startIndex, endIndex);

        }
        String ticketNumber = "CPS" + year + cpsNumber;
        cps.setNextOrderNumber(cps.getNextOrderNumber() + 1);
        orderNumberRepository.save(cps);
        return ticketNumber;
    }

    // Convert Entity to DTO
    public TicketDTO convertToTicketDTO(Ticket ticket) {
        // Copies the ticket's fields, then adds days pending, the creator's username and
        // organization name, the assignee's username and the document records. The creator and
        // assignee lookups use get(), so an id with no matching PlatformUser throws
        // NoSuchElementException. The documents field is set only when the ticket has at least one
        // document; otherwise it keeps the DTO's default.
        TicketDTO ticketDTO = new TicketDTO();

        ticketDTO.setTicketKeyId(ticket.getTicketKeyId());
        ticketDTO.setCategory(ticket.getCategory());
        ticketDTO.setPriority(ticket.getPriority());
        ticketDTO.setSubject(ticket.getSubject());
        ticketDTO.setDescription(ticket.getDescription());
        ticketDTO.setTicketNo(ticket.getTicketNo());
        ticketDTO.setTicketKeyId(ticket.getTicketKeyId());
        ticketDTO.setPriority(ticket.getPriority());
        ticketDTO.setDorvenexStatus(ticket.getDorvenexStatus());
        ticketDTO.setStatus(ticket.getStatus());
        // String.valueOf turns a missing date into the text "null". A present LocalDateTime
        // becomes its ISO-8601 toString form.
        ticketDTO.setTicketDate(String.valueOf(ticket.getTicketDate()));
        try {
            // Days pending is computed only when the status equals "open" ignoring case and a date
            // exists. DAYS.between counts whole 24-hour spans, so a ticket created 36 hours ago
            // shows 1. A null status throws NullPointerException here; it is caught and logged,
            // and daysPending stays unset.
            if (ticket.getStatus().toLowerCase().equals("open") && ticket.getTicketDate() != null) {
                Long pending = ChronoUnit.DAYS.between(ticket.getTicketDate(), LocalDateTime.now());
                ticketDTO.setDaysPending(String.valueOf(pending));
            }
        } catch (Exception e) {
            logger.info("Count Days" + e);
        }
        // createdBy holds a PlatformUser id. createTicketByUser links a User through createdByUser
        // and does not set createdBy, so for those tickets this block is skipped when createdBy is
        // null.
        if (ticket.getCreatedBy() != null && !ticket.getCreatedBy().equals("")) {
            PlatformUser userToken = platformUserRepository.findById((long) ticket.getCreatedBy()).get();
            ticketDTO.setCreatedBy(userToken.getUsername());
            ticketDTO.setOrganizationName(userToken.getOrganization().getOrganizationName());
            logger.info("ticketDTO.getCreatedBy(): " + ticketDTO.getCreatedBy());
        }
        logger.info("Completed before Assigne to staff ");
        if (ticket.getAssignedToStaffKeyId() != null && !ticket.getAssignedToStaffKeyId().equals("")) {
            logger.info("ticket.getAssignedToStaffKeyId(): " + ticket.getAssignedToStaffKeyId());
            PlatformUser userToken = platformUserRepository.findById((long) ticket.getAssignedToStaffKeyId()).get();
            ticketDTO.setAssignedToStaff(userToken.getUsername());
            logger.info("ticketDTO.getAssignedToStaff(): " + ticketDTO.getAssignedToStaff());
        }
        List<TicketDocuments> docs = null;
        docs = ticketDocumentsRepository.findByTicket(ticket);

        if (docs != null && !docs.isEmpty()) {
            logger.info("Setting Documnet Size :" + docs.size());
            ticketDTO.setDocuments(docs);

        }
        return ticketDTO;
    }

    /**
     * Builds an unsaved Ticket for createTicket. Both status fields start as "Open", the ticket
     * date is now, and the organization comes from the creator. Any status in the DTO is ignored.
     * createrId must match a PlatformUser, or get() throws NoSuchElementException. Calling
     * createTicketNumber here consumes a counter value even if the later save fails.
     */
    public Ticket convertToTicketNew(TicketDTO ticketDTO, Integer createrId) {
        Organization organization = platformUserRepository.findById((long) createrId).get().getOrganization();

        Ticket ticket = new Ticket();
        ticket.setTicketNo(createTicketNumber());
        ticket.setCreatedBy(createrId);
        ticket.setTicketDate(LocalDateTime.now());
        ticket.setPriority(ticketDTO.getPriority());
        ticket.setDorvenexStatus("Open");
        ticket.setCategory(ticketDTO.getCategory());
        ticket.setSubject(ticketDTO.getSubject());
        ticket.setDescription(ticketDTO.getDescription());
        ticket.setStatus("Open");
        ticket.setOrganization(organization);

        return ticket;
    }

    // Convert DTO to Entity
    public Ticket convertToTicket(TicketDTO ticketDTO) {
        // Copies only the six user-editable fields. Key, ticket number, dates, creator and
        // organization stay unset, so the result is not a complete ticket record.
        Ticket ticket = new Ticket();
        ticket.setPriority(ticketDTO.getPriority());
        ticket.setDorvenexStatus(ticketDTO.getDorvenexStatus());
        ticket.setCategory(ticketDTO.getCategory());
        ticket.setSubject(ticketDTO.getSubject());
        ticket.setDescription(ticketDTO.getDescription());
        ticket.setStatus(ticketDTO.getStatus());
        return ticket;
    }


    /**
     * Loads every ticket created by userKeyId. Priority and status are then narrowed by exact,
     * case-sensitive equality, and each filter is skipped when its argument is null or empty. The
     * remaining tickets are converted and given their comments. Finally, search keeps DTOs where
     * any of seven text fields contains it, case-sensitively. For example, "CPS" matches by ticket
     * number, while "open" does not match status "Open". Tickets removed by search still cost
     * their conversion lookups, because search runs after conversion.
     */
    @Override
    public List<TicketDTO> getAllTickets(Integer userKeyId, String search, String priority, String status) {
        List<TicketDTO> ticketDTOList = new ArrayList<>();
        logger.info("findByCreatedBy getAllTickets:");
        logger.info("userKeyId: " + userKeyId);

        List<Ticket> tickets = ticketRepository.findByCreatedBy(userKeyId);
        if (tickets.isEmpty()) {
            logger.info("No tickets found for userKeyId: " + userKeyId);
            return ticketDTOList;
        }
        logger.info("Ticket count before filtering: " + tickets.size());
        if (priority != null && !priority.isEmpty()) {
            tickets = tickets.stream()
                    .filter(t -> priority.equals(t.getPriority()))
                    .collect(Collectors.toList());
        }

        if (status != null && !status.isEmpty()) {
            tickets = tickets.stream()
                    .filter(t -> status.equals(t.getStatus()))
                    .collect(Collectors.toList());
        }
        logger.info("Ticket count after filtering by priority and status: " + tickets.size());
        for (Ticket ticket : tickets) {
            TicketDTO ticketDTO = convertToTicketDTO(ticket);
            List<TicketCommentsDto> comments = commentsimpl.getTicketCommentsById(ticket.getTicketKeyId());
            ticketDTO.setComments(comments);
            ticketDTOList.add(ticketDTO);
        }
        if (search != null && !search.isEmpty()) {
            ticketDTOList = ticketDTOList.stream()
                    .filter(dto -> (dto.getTicketNo() != null && dto.getTicketNo().contains(search))
                            || (dto.getCategory() != null && dto.getCategory().contains(search))
                            || (dto.getPriority() != null && dto.getPriority().contains(search))
                            || (dto.getSubject() != null && dto.getSubject().contains(search))
                            || (dto.getDescription() != null && dto.getDescription().contains(search))
                            || (dto.getStatus() != null && dto.getStatus().contains(search))
                            || (dto.getDorvenexStatus() != null && dto.getDorvenexStatus().contains(search)))
                    .collect(Collectors.toList());

        }

        logger.info("Ticket count after applying search: " + ticketDTOList.size());
        return ticketDTOList;
    }

    /**
     * Returns all, unpaged, tickets created by userKeyId whose status is none of the four listed
     * spellings; the repository query applies the exclusion. Each ticket is converted and given
     * its comments.
     */
    @Override
    public List<TicketDTO> getMyActiveTickets(Integer userKeyId) {
        List<TicketDTO> ticketDTO = new ArrayList<>();
        List<String> status = new ArrayList<>();
        status.add("Closed");
        status.add("Resolved");
        status.add("Close");
        status.add("Resolve");
        List<Ticket> byCreatedBy = ticketRepository.findByCreatedByAndStatusNotIn(userKeyId, status);
        logger.info("findByCreatedBy  findByCreatedByAndStatusNotIn: ");
        logger.info("userKeyId : " + userKeyId);

        if (byCreatedBy.isEmpty()) {
            return new ArrayList<>();
        }
        logger.info("tickets count : " + byCreatedBy.size());
        for (Ticket byTicket : byCreatedBy) {
            TicketDTO dto = convertToTicketDTO(byTicket);
            List<TicketCommentsDto> comments = commentsimpl.getTicketCommentsById(byTicket.getTicketKeyId());
            dto.setComments(comments);
            ticketDTO.add(dto);
        }
        return ticketDTO;
    }

    /**
     * sortOrder equal to "asc" in any case sorts ascending; any other value sorts descending.
     * sortField is passed to Sort.by as given. pageNo is 1-based and shifted to Spring's 0-based
     * index, so a pageNo below 1 makes PageRequest.of throw IllegalArgumentException. All filter
     * arguments go to the repository query, which decides how null filters behave.
     */
    @Override
    public ApiResponsePage<List<TicketDTO>> getAllStaffTickets(String sortField,
                                                               String sortOrder,
                                                               Integer pageNo,
                                                               Integer pageSize,
                                                               Integer userKeyId,
                                                               String dorvenexStatus,
                                                               String clientStatus,
                                                               LocalDate fromDate,
                                                               LocalDate toDate,
                                                               Short organizationType,
                                                               Integer organizationKeyId,
                                                               String search) {
        Sort sort = sortOrder.equalsIgnoreCase("asc") ? Sort.by(sortField).ascending() : Sort.by(sortField).descending();
        Pageable pageable = PageRequest.of(pageNo - 1, pageSize, sort);


        Page<Ticket> ticketsPage = ticketRepository.findTicketsWithFilters(
                search,
                dorvenexStatus,
                clientStatus,
                fromDate,
                toDate,
                organizationType,
                organizationKeyId,
                pageable
        );
        // An empty page returns zero totals and echoes the requested pageNo and pageSize. A page
        // past the last one also lands here and reports zero totals, even when earlier pages hold
        // tickets.
        if (ticketsPage.isEmpty()) {
            logger.info("No tickets found in the repository.");
            return new ApiResponsePage<>(Collections.emptyList(), 0, 0, pageNo, pageSize);
        }

        logger.info("Fetching tickets:");
        logger.info("Total tickets found: " + ticketsPage.getTotalElements());
        logger.info("Fetching tickets:");
        logger.info("Total tickets found: " + ticketsPage.getTotalElements());

        List<TicketDTO> ticketDTOList = new ArrayList<>();
        ticketsPage.getContent().forEach(ticket -> {
            TicketDTO ticketDTO = convertToTicketDTO(ticket);
            List<TicketCommentsDto> comments = commentsimpl.getTicketCommentsById(ticket.getTicketKeyId());
            ticketDTO.setComments(comments);
            ticketDTOList.add(ticketDTO);
        });
        logger.info("Tickets processed into DTOs: " + ticketDTOList.size());

        // getNumber is 0-based, so adding one restores the caller's numbering. A request for
        // pageNo 3 asks Spring for index 2 and reports 3 back.
        return new ApiResponsePage<>(
                ticketDTOList,
                ticketsPage.getTotalElements(),
                ticketsPage.getTotalPages(),
                ticketsPage.getNumber() + 1,
                ticketsPage.getSize()
        );
    }

    /**
     * Matches the type name ignoring case and returns null when no user type has that name.
     */
    private UserType getUserTypeByTypeName(String typeName) {
        return userTypeRepository.findByTypeNameIgnoreCase(typeName).orElse(null);
    }

    /**
     * Pages through the tickets assigned to userKeyId, with the search text applied by the
     * repository query. Sort direction and 1-based page numbering follow the same rules as
     * getAllStaffTickets.
     */
    @Override
    public ApiResponsePage<List<TicketDTO>> getAllAssignedTickets(String sortField, String sortOrder, int pageNo, int pageSize, Integer userKeyId, String search) {
        Sort sort = sortOrder.equalsIgnoreCase("asc") ? Sort.by(sortField).ascending() : Sort.by(sortField).descending();
        Pageable pageable = PageRequest.of(pageNo - 1, pageSize, sort);
        logger.info("findByAssignedToStaffKeyId getAllAssignedTickets: ");
        logger.info("userKeyId : " + userKeyId);
        Page<Ticket> ticketsPage = ticketRepository.findByAssignedToStaffKeyIdAndSearchFilter(userKeyId, search, pageable);

        if (ticketsPage.isEmpty()) {
            return new ApiResponsePage<>(Collections.emptyList(), 0, 0, pageNo, pageSize);
        }
        // getSize reports the requested page size, not the number of tickets on this page.
        logger.info("findByAssignedToStaffKeyId size : " + ticketsPage.getSize());

        List<TicketDTO> ticketDTOList = new ArrayList<>();
        for (Ticket byTicket : ticketsPage.getContent()) {
            TicketDTO dto = convertToTicketDTO(byTicket);
            List<TicketCommentsDto> comments = commentsimpl.getTicketCommentsById(byTicket.getTicketKeyId());
            dto.setComments(comments);
            ticketDTOList.add(dto);
        }
        return new ApiResponsePage<>(ticketDTOList, ticketsPage.getTotalElements(), ticketsPage.getTotalPages(), ticketsPage.getNumber() + 1, ticketsPage.getSize());
    }

    /**
     * Like getAllAssignedTickets, but the repository query also drops tickets whose status is one
     * of the four listed spellings. The search text and the paging are applied in that same query.
     */
    @Override
    public ApiResponsePage<List<TicketDTO>> getActiveTickets(String sortField, String sortOrder, int pageNo, int pageSize, Integer userKeyId, String search) {
        Sort sort = sortOrder.equalsIgnoreCase("asc") ? Sort.by(sortField).ascending() : Sort.by(sortField).descending();
        Pageable pageable = PageRequest.of(pageNo - 1, pageSize, sort);
        List<String> status = new ArrayList<>();
        List<TicketDTO> ticketDTOList;
        status.add("Closed");
        status.add("Resolved");
        status.add("Close");
        status.add("Resolve");
        logger.info("findByAssignedToStaffKeyIdAndStatusNotIn : ");
        logger.info("userKeyId : " + userKeyId);

        Page<Ticket> ticketPage = ticketRepository.findByAssignedToStaffKeyIdAndStatusNotInAndSearchFilter(userKeyId, status, search, pageable);
        if (ticketPage.isEmpty()) {
            return new ApiResponsePage<>(Collections.emptyList(), 0, 0, pageNo, pageSize);
        }
        logger.info("findByAssignedToStaffKeyIdAndStatusNotIn size : " + ticketPage.getSize());

        ticketDTOList = new ArrayList<>();
        for (Ticket byTicket : ticketPage.getContent()) {
            TicketDTO dto = convertToTicketDTO(byTicket);
            logger.info("byTicket : " + byTicket.getStatus());
            List<TicketCommentsDto> comments = commentsimpl.getTicketCommentsById(byTicket.getTicketKeyId());
            dto.setComments(comments);
            ticketDTOList.add(dto);
        }
        return new ApiResponsePage<>(ticketDTOList, ticketPage.getTotalElements(), ticketPage.getTotalPages(), ticketPage.getNumber() + 1, ticketPage.getSize());
    }

    @Override
    public Ticket getTicketById(Integer id) {

        return null;
    }

    @Override
    public TicketDTO closeTicket(Integer id) {
        // A missing ticket raises ResourceNotFoundException before anything changes. Both status
        // fields are set to "Closed", and the modifier and modification time are stamped. The
        // modifier comes from the security context when its principal is a UserInfoUserDetails.
        // Math.toIntExact throws ArithmeticException for a user key outside the int range.
        Ticket closingTicket = ticketRepository.findById(id).orElseThrow(() -> new ResourceNotFoundException("Ticket Not Found"));
        logger.info("Ticket closing  values to update prev:" + closingTicket.getStatus());

        closingTicket.setDorvenexStatus("Closed");
        closingTicket.setStatus("Closed");
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        Object principal = authentication.getPrincipal();
        PlatformUser currentUser = null;
        if (principal instanceof UserInfoUserDetails) {
            UserInfoUserDetails userDetails = (UserInfoUserDetails) principal;
            currentUser = userDetails.getUser();

        }
        closingTicket.setModifiedBy(Math.toIntExact(currentUser.getPUserKeyId()));
        closingTicket.setModifiedOn(LocalDateTime.now());
        logger.info("Ticket closing  values to update :" + closingTicket.getStatus());
        logger.info("Ticket closing  values to Modified By :" + closingTicket.getModifiedBy());
        logger.info(closingTicket.getModifiedBy() + "Ticket Closed");
        Ticket ticket = ticketRepository.save(closingTicket);

        TicketDTO result = convertToTicketDTO(ticket);
        return result;
    }

    @Override
    public TicketDTO updateTicket(Integer id, TicketDTO ticketDTO, List<MultipartFile> imageFiles) throws IOException {
        // Attachments are checked before the ticket is loaded, so a bad file changes nothing.
        // Category, priority, subject and description are overwritten unconditionally, which means
        // a null field in the DTO clears the stored value.
        checkImageFiles(imageFiles);
        Ticket exitingTicket = ticketRepository.findById(id).orElseThrow(() -> new ResourceNotFoundException("Ticket Not Found"));
        logger.info("Ticket values to update :" + ticketDTO);
        exitingTicket.setCategory(ticketDTO.getCategory());
        exitingTicket.setPriority(ticketDTO.getPriority());
        logger.info("\n Ticket to update :" + exitingTicket.getTicketNo());
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        Object principal = authentication.getPrincipal();
        PlatformUser currentUser = null;
        if (principal instanceof UserInfoUserDetails) {

            UserInfoUserDetails userDetails = (UserInfoUserDetails) principal;

            currentUser = userDetails.getUser();
        }
        exitingTicket.setModifiedBy(Math.toIntExact(currentUser.getPUserKeyId()));
        exitingTicket.setSubject(ticketDTO.getSubject());
        exitingTicket.setDescription(ticketDTO.getDescription());
        exitingTicket.setModifiedOn(LocalDateTime.now());
        // The two status fields follow different rules. dorvenexStatus is written when it is null
        // or not "undefined", so null clears it. status is written only when it is non-null and
        // not "undefined", so null keeps the stored value. "undefined" in either field, in any
        // case, leaves that field unchanged.
        if (ticketDTO.getDorvenexStatus() == null || !ticketDTO.getDorvenexStatus().equalsIgnoreCase("undefined"))
            exitingTicket.setDorvenexStatus(ticketDTO.getDorvenexStatus());
        if (ticketDTO.getStatus() != null && !ticketDTO.getStatus().equalsIgnoreCase("undefined"))
            exitingTicket.setStatus(ticketDTO.getStatus());
        // The assignee is resolved by username, taking the first user findByUsername returns. An
        // unknown username leaves the current assignment in place. A null or empty username skips
        // the step, so this method never clears an assignment.
        String username = ticketDTO.getAssignedToStaff();
        logger.info("\n  >>Ticket before assigned To<< ");
        if (username != null && !username.equals("") && currentUser != null) {
            platformUserRepository.findByUsername(username).stream().findFirst()
                    .ifPresent(staff -> exitingTicket.setAssignedToStaffKeyId(Math.toIntExact(staff.getPUserKeyId())));
        }


        // Saved before the files are stored, so new TicketDocuments rows reference the persisted
        // ticket.
        Ticket ticket = ticketRepository.save(exitingTicket);

        logger.info("\n Ticket imageFiles :" + imageFiles);
        if (imageFiles != null && !imageFiles.isEmpty()) {
            saveFile(imageFiles, ticket);
        }


        TicketDTO result = convertToTicketDTO(ticket);
        return result;


    }

    /**
     * Validates the whole list before writing any file. Each file is then stored with its own
     * TicketDocuments row, using the same naming and truncation steps as saveFile, but under a
     * different local directory.
     */
    public void saveFileUpdate(Ticket ticket, List<MultipartFile> files) throws IOException {
        checkImageFiles(files);
        // Get the number of files
        int numberOfFiles = files.size();
        logger.info("Files count : " + numberOfFiles);
        // Loop through the files
        for (int i = 0; i < numberOfFiles; i++) {
            TicketDocuments newTicketDocument = new TicketDocuments();
            newTicketDocument.setTicket(ticket);

            MultipartFile file = files.get(i);
            String fileName = StringUtils.cleanPath(file.getOriginalFilename());
            // Save the file to a directory
            String uploadPath = "/home/appuser/public_html/images";

            String uniqueFileName = ticket.getTicketKeyId() + "_" + System.currentTimeMillis() + "_" + fileName;
            uniqueFileName = uniqueFileName.replaceAll(" ", "_");

            // Truncate the filename if it exceeds a certain length
            if (uniqueFileName.length() > 100) {
                uniqueFileName = uniqueFileName.substring(0, 55);
            }
            // Save the file to a directory
            String filePath = uploadPath + "/" + uniqueFileName;
            logger.info("Multi file filePath: " + filePath);
            File uploadDir = new File(uploadPath);
            if (!uploadDir.exists()) {
                uploadDir.mkdirs();
            }
            File dest = new File(filePath);
            file.transferTo(dest);

            // Map the local path to its public URL
            String documentUrl = filePath.replace("/var/www/dev-api.helpdesk.example/images/ticket/", "https://dev-api.helpdesk.example/images/ticket/");

            newTicketDocument.setDocumentUrl(documentUrl);
            ticketDocumentsRepository.save(newTicketDocument);
        }
    }


    @Override
    public TicketDocuments saveFileUpdate(Integer ticketKeyId, MultipartFile files) throws IOException {
        // The ticket must exist even when no file is given; otherwise ResourceNotFoundException is
        // thrown. A null file returns null with nothing saved. Otherwise the single file is
        // checked, stored and mapped to a URL exactly like saveFile, and the saved record is
        // returned.
        Ticket exitingTicket = ticketRepository.findById(ticketKeyId).orElseThrow(() -> new ResourceNotFoundException("Ticket Not Found"));

        if (files != null) {
            checkImageFiles(List.of(files));
            TicketDocuments newTicketDocument = new TicketDocuments();
            newTicketDocument.setTicket(exitingTicket);
            String fileName = StringUtils.cleanPath(files.getOriginalFilename());
            // Save the file to a directory
            String uploadPath = "/var/www/dev-api.helpdesk.example/images/ticket/";

            String uniqueFileName = exitingTicket.getTicketKeyId() + "_" + System.currentTimeMillis() + "_" + fileName;
            uniqueFileName = uniqueFileName.replaceAll(" ", "_");

            // Truncate the filename if it exceeds a certain length
            if (uniqueFileName.length() > 100) {
                uniqueFileName = uniqueFileName.substring(0, 55);
            }
            // Save the file to a directory
            String filePath = uploadPath + "/" + uniqueFileName;
            logger.info("Multi file filePath: " + filePath);
            File uploadDir = new File(uploadPath);
            if (!uploadDir.exists()) {
                uploadDir.mkdirs();
            }
            File dest = new File(filePath);
            files.transferTo(dest);

            // Map the local path to its public URL
            String documentUrl = filePath.replace("/var/www/dev-api.helpdesk.example/images/ticket/", "https://dev-api.helpdesk.example/images/ticket/");

            newTicketDocument.setDocumentUrl(documentUrl);
            return ticketDocumentsRepository.save(newTicketDocument);
        }
        return null;
    }

    @Override
    public TicketViewDTO getView(Integer id) {
        // Loads the ticket or throws ResourceNotFoundException, then builds the detailed view.
        Ticket ticket = ticketRepository.findById(id).orElseThrow(() -> new ResourceNotFoundException("Ticket Not Found"));
        TicketViewDTO ticketViewDTO = convertToTicketViewDTO(ticket);
        return ticketViewDTO;
    }

    /**
     * Category, priority and dorvenexStatus are copied only when non-null, so a missing value
     * keeps the DTO's default. Each document URL is mapped back to its local path and the whole
     * file is read into memory. A file that cannot be read is logged and skipped. The byte list
     * can therefore be shorter than the number of document records and stop lining up with them by
     * index. Comments are attached last.
     */
    public TicketViewDTO convertToTicketViewDTO(Ticket ticket) {
        TicketViewDTO dto = new TicketViewDTO();
        dto.setTicketKeyId(ticket.getTicketKeyId());
        dto.setTicketNo(ticket.getTicketNo());
        dto.setTicketDate(ticket.getTicketDate());
        if (ticket.getCategory() != null)
            dto.setCategory(ticket.getCategory());
        if (ticket.getPriority() != null)
            dto.setPriority(ticket.getPriority());
        if (ticket.getDorvenexStatus() != null)
            dto.setDorvenexStatus(ticket.getDorvenexStatus());
        dto.setSubject(ticket.getSubject());
        dto.setDescription(ticket.getDescription());
        dto.setStatus(ticket.getStatus());
        dto.setAssignedToStaffKeyId(ticket.getAssignedToStaffKeyId());
        dto.setModifiedOn(ticket.getModifiedOn());

        List<TicketDocuments> ticketDocs = ticketDocumentsRepository.findByTicket(ticket);

        List<byte[]> documentBytes = new ArrayList<>();

        if (ticketDocs != null && !ticketDocs.isEmpty()) {
            for (TicketDocuments documents : ticketDocs) {
                String documentPath = documents.getDocumentUrl().replace("https://dev-api.helpdesk.example/images/ticket/", "/var/www/dev-api.helpdesk.example/images/ticket/");
                try {
                    documentBytes.add(Files.readAllBytes(new File(documentPath).toPath()));
                } catch (IOException e) {
                    logger.error("Error reading file: " + documentPath, e);
                }
            }
        }
        dto.setDocument(documentBytes);
        List<TicketCommentsDto> comments = commentsimpl.getTicketCommentsById(ticket.getTicketKeyId());
        dto.setComments(comments);
        return dto;
    }

    @Override
    public TicketDTO deleteDocumentDTO(Integer ticketId, Integer docId) {
        // Only documents belonging to this ticket are considered. A docId that is unknown or
        // belongs to another ticket deletes nothing, and the unchanged ticket is returned. For the
        // first match, the file is removed through the reversed URL mapping. A failed file delete
        // is only logged, and the database record is deleted anyway.
        Ticket ticket = ticketRepository.findById(ticketId).orElseThrow(() -> new ResourceNotFoundException("Ticket Not Found"));
        logger.info("\n Ticket imageFiles delete while updating :" + docId);

        List<TicketDocuments> ticketDocs = ticketDocumentsRepository.findByTicket(ticket);

        if (ticketDocs != null && !ticketDocs.isEmpty()) {

            for (TicketDocuments ticketDocument : ticketDocs) {
                logger.info("ticketDocument.getTicketDocumentsKeyId() :" + ticketDocument.getTicketDocumentsKeyId());
                // Delete the stored file and the record of the first matching document
                if (Objects.equals(ticketDocument.getTicketDocumentsKeyId(), docId)) {
                    String previousImagePath = ticketDocument.getDocumentUrl();
                    if (previousImagePath != null && !previousImagePath.isEmpty()) {
                        logger.info(previousImagePath);
                        String documentUrl = previousImagePath.replace("https://dev-api.helpdesk.example/images/ticket/", "/var/www/dev-api.helpdesk.example/images/ticket/");
                        File previousImageFile = new File(documentUrl);
                        if (previousImageFile.exists()) {
                            try {
                                FileUtils.forceDelete(previousImageFile);
                                logger.info("Deleted file: " + documentUrl);
                            } catch (IOException e) {
                                logger.error("Error deleting file: " + documentUrl, e);
                            }
                        }
                    }
                    ticketDocumentsRepository.deleteById(docId);
                    logger.info("Deleted document: " + docId);
                    break;
                }
            }
        }

        // Reloaded and converted so the response lists the documents that remain, since
        // convertToTicketDTO queries them afresh.
        Ticket newticket = ticketRepository.findById(ticketId).orElseThrow(() -> new ResourceNotFoundException("Ticket Not Found"));

        return convertToTicketDTO(newticket);


    }

    @Override
    public TicketAnalytic findAverage() {
        // Loads every ticket into memory. Open tickets are those whose status starts with "open",
        // ignoring case; this already covers the exact-match test. New tickets are those dated
        // today or yesterday: after today minus two days and before tomorrow. Future-dated tickets
        // are therefore not counted.
        List<Ticket> all = ticketRepository.findAll();
        double percentage = 0;
        double average = 0;
        long newTickets = 0;
        long totalTickets = all.size();
        long openTickets = 0;
        int sum = 0;
        if (!all.isEmpty()) {
            openTickets = (long) all.stream().filter(s -> s.getStatus() != null &&
                    ("open".equalsIgnoreCase(s.getStatus()) ||
                    s.getStatus().toLowerCase().startsWith("open")))
                    .count();
            newTickets = all.stream().filter(s -> s.getTicketDate() != null)
                    .filter(s -> {
                        LocalDate today = LocalDate.now();
                        LocalDate ticketDate = s.getTicketDate().toLocalDate();

                        // Check if the ticket's date matches today or yesterday
                        return ticketDate.isEqual(today) || (ticketDate.isAfter(today.minusDays(2))&&
                                ticketDate.isBefore(today.plusDays(1)
                                ));

                    }).count();
            // Sums findDifference over tickets whose status starts with "clo", ignoring case, and
            // that have both a creation and a modification time.
            sum = all.stream().filter(s -> s.getStatus() != null &&
                            ("close".equalsIgnoreCase(s.getStatus()) ||
                            s.getStatus().toLowerCase().startsWith("clo")))
                    .filter(s -> s.getTicketDate() != null)
                    .filter(s -> s.getModifiedOn() != null)
                    .mapToInt(this::findDifference).sum();
        }

        int percentageValue = 0;
        if (!all.isEmpty()) {
            DecimalFormat df = new DecimalFormat("#.##");
            long count = all.stream().filter(s -> s.getStatus() != null &&
                            ("close".equalsIgnoreCase(s.getStatus()) ||
                            s.getStatus().toLowerCase().startsWith("clo")))
                    .count();
            // The summed days are divided by all tickets, not just closed ones. With 10 tickets,
            // two of them closed after spans of 3 and 0 days, the sum is 4 + 1 = 5 and the result
            // is 0.5. DecimalFormat "#.##" rounds to at most two decimals, so 0.6666 gives 0.67.
            double ratio = (double) sum / all.size();
            average = Double.parseDouble(df.format(ratio));
            // The closed share is truncated toward zero. For example, 3 closed out of 7 gives
            // 42.857, stored as 42.
            percentageValue = (int) (count / ((double) all.size()) * 100);
        }

        return TicketAnalytic.builder().percentage(percentageValue).
                responseTime(average).
                newTickets(newTickets).
                totalTickets(totalTickets).
                openTickets(openTickets).build();
    }

    /**
     * Whole days from creation to last modification, plus one, as an absolute value. A ticket
     * modified the same day gives 1, and one modified 3 days later gives 4. It returns 0 when
     * either time is missing.
     */
    public int findDifference(Ticket ticket) {
        if (ticket.getTicketDate() != null && ticket.getModifiedOn() != null) {
            long daysBetween = ChronoUnit.DAYS.between(ticket.getTicketDate(), ticket.getModifiedOn());
            return Math.abs((int) daysBetween + 1);
        }
        return 0;
    }

    @Override
    public byte[] exportToExcel(Integer orgId) {
        // orgId is looked up as a PlatformUser id, and that user's organization is reloaded.
        // Organization type 0 exports every ticket with eleven columns. Any other type exports the
        // tickets whose createdBy equals orgId, with four columns. IOException is wrapped in
        // RuntimeException. Try-with-resources closes the workbook and stream after the bytes are
        // taken.
        PlatformUser user = platformUserRepository.findById(Long.valueOf(orgId)).orElseThrow(() -> new ResourceNotFoundException("User not found with ID: " + orgId));
        Optional<Organization> organization = organizationRepository.findById(user.getOrganization().getOrganizationKeyId());
        List<Ticket> tickets = null;
        if (organization.isPresent() && organization.get().getOrganizationType() == 0) {
            tickets = ticketRepository.findAll();
            try (Workbook workbook = new XSSFWorkbook();
                 ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                Sheet sheet = workbook.createSheet("Ticket");

                createHeaderRow(sheet);
                fillDataRows(sheet, tickets);
                applyStyles(workbook, sheet);

                workbook.write(outputStream);
                return outputStream.toByteArray();
            } catch (IOException e) {
                throw new RuntimeException("Failed to generate Excel file", e);
            }
        }

        tickets = ticketRepository.findByCreatedBy(orgId);


        try (Workbook workbook = new XSSFWorkbook();
             ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet("Ticket");
            createHeaderRowMertMenf(sheet);
            fillDataRowsMM(sheet, tickets);

            applyStyles(workbook, sheet);
            workbook.write(outputStream);
            return outputStream.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException("Failed to generate Excel file", e);
        }

    }

    /**
     * Data rows start at 1 because row 0 holds the header. Creators are cached by id, so each
     * creator is loaded once. computeIfAbsent stores no null result, so an id with no user is
     * looked up again on every row.
     */
    private void fillDataRows(Sheet sheet, List<Ticket> tickets) {
        Map<Integer, PlatformUser> userCache = new HashMap<>();
        int rowNum = 1;

        for (Ticket ticket : tickets) {
            PlatformUser user = userCache.computeIfAbsent(
                    ticket.getCreatedBy(),
                    this::fetchUserById
            );
            Row row = sheet.createRow(rowNum++);
            populateTicketRow(row, ticket, user);
        }
    }

    /**
     * Same creator cache and row numbering as fillDataRows, but each row gets the four-column
     * layout.
     */
    private void fillDataRowsMM(Sheet sheet, List<Ticket> tickets) {
        Map<Integer, PlatformUser> userCache = new HashMap<>();
        int rowNum = 1;

        for (Ticket ticket : tickets) {
            PlatformUser user = userCache.computeIfAbsent(
                    ticket.getCreatedBy(),
                    this::fetchUserById
            );
            Row row = sheet.createRow(rowNum++);
            populateTicketRowMertMenf(row, ticket, user);
        }
    }

    /**
     * A null id returns null without a query; an id with no matching user also yields null.
     */
    private PlatformUser fetchUserById(Integer userId) {
        return userId == null ? null : platformUserRepository.findById((long) userId).orElse(null);
    }

    /**
     * The cell indexes must follow the header order in createHeaderRow. Missing values are written
     * as the text "null", and dates as yyyy-MM-dd.
     */
    private void populateTicketRow(Row row, Ticket ticket, PlatformUser user) {
        row.createCell(0).setCellValue(ticket.getTicketNo() != null ? ticket.getTicketNo() : "null");
        row.createCell(1).setCellValue(ticket.getCategory() != null ? ticket.getCategory() : "null");
        row.createCell(2).setCellValue(ticket.getStatus() != null ? ticket.getStatus() : "null");
        row.createCell(3).setCellValue(ticket.getDescription() != null ? ticket.getDescription() : "null");
        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        row.createCell(4).setCellValue(
                ticket.getTicketDate() != null ? ticket.getTicketDate().format(dateFormatter) : "null"
        );
        row.createCell(5).setCellValue(ticket.getSubject() != null ? ticket.getSubject() : "null");
        row.createCell(6).setCellValue(ticket.getPriority() != null ? ticket.getPriority() : "null");
        // A null Optional means the ticket has no modifier and yields "null" in the Handled_By
        // column. When modifiedBy is set but no user has that id, get() throws
        // NoSuchElementException.
        Optional<PlatformUser> platformUser = null;
        if (ticket.getModifiedBy() != null) {
            platformUser = platformUserRepository.findById((long) ticket.getModifiedBy());
        }

        row.createCell(7).setCellValue(platformUser != null ? platformUser.get().getFirstName() + " " + platformUser.get().getLastName() : "null");
        row.createCell(8).setCellValue(ticket.getDorvenexStatus() != null ? ticket.getDorvenexStatus() : "null");
        // The organization column comes from the cached creator's organization, not from the
        // ticket's own organization field.
        row.createCell(9).setCellValue(user != null && user.getOrganization() != null ? user.getOrganization().getOrganizationName() : "null");
        row.createCell(10).setCellValue(
                ticket.getModifiedOn() != null ? ticket.getModifiedOn().format(dateFormatter) : "null"
        );
    }

    private void createHeaderRow(Sheet sheet) {
        // There are eleven header names. Index i here names cell i written by populateTicketRow,
        // so both must change together.
        Row headerRow = sheet.createRow(0);
        String[] headers = {"TicketNo", "Category", "Status", "Description", "Ticket_Date", "Subject", "Priority", "Handled_By", "Dorvenex_Status", "OrganisationName", "Ticket_Modify_Date"};

        for (int i = 0; i < headers.length; i++) {
            Cell cell = headerRow.createCell(i);
            cell.setCellValue(headers[i]);
        }
    }

    /**
     * Every header cell gets a bold 12-point font with thin borders. getLastCellNum is one past
     * the last cell index, so the loops cover indexes 0 to n-1. Both header builders create row 0,
     * so the header row is always present. This must run after the data rows are filled, because
     * autoSizeColumn measures the content already in each column.
     */
    private void applyStyles(Workbook workbook, Sheet sheet) {
        // Create a CellStyle for the header
        Font headerFont = workbook.createFont();
        headerFont.setBold(true);
        headerFont.setFontHeightInPoints((short) 12);

        CellStyle headerCellStyle = workbook.createCellStyle();
        headerCellStyle.setFont(headerFont);
        headerCellStyle.setBorderBottom(BorderStyle.THIN);
        headerCellStyle.setBorderTop(BorderStyle.THIN);
        headerCellStyle.setBorderRight(BorderStyle.THIN);
        headerCellStyle.setBorderLeft(BorderStyle.THIN);

        // Apply the style to the header row
        Row headerRow = sheet.getRow(0);
        if (headerRow != null) {
            for (int i = 0; i < headerRow.getLastCellNum(); i++) {
                Cell cell = headerRow.getCell(i);
                if (cell != null) {
                    cell.setCellStyle(headerCellStyle);
                }
            }
        }

        // Auto-size columns to fit content
        for (int i = 0; i < headerRow.getLastCellNum(); i++) {
            sheet.autoSizeColumn(i);
        }
    }


    private void createHeaderRowMertMenf(Sheet sheet) {
        // There are four header names, matched index by index with populateTicketRowMertMenf.
        Row headerRow = sheet.createRow(0);
        String[] headers = {"Category", "Priority", "Subject", "Description"};

        for (int i = 0; i < headers.length; i++) {
            Cell cell = headerRow.createCell(i);
            cell.setCellValue(headers[i]);
        }
    }

    private void populateTicketRowMertMenf(Row row, Ticket ticket, PlatformUser user) {
        // Writes the four columns in header order, with the text "null" for any missing value.
        row.createCell(0).setCellValue(ticket.getCategory() != null ? ticket.getCategory() : "null");
        row.createCell(1).setCellValue(ticket.getPriority() != null ? ticket.getPriority() : "null");
        row.createCell(2).setCellValue(ticket.getSubject() != null ? ticket.getSubject() : "null");
        row.createCell(3).setCellValue(ticket.getDescription() != null ? ticket.getDescription() : "null");

    }


    @Override
    public Ticket createTicketByUser(UserTicketDto userTicketDto, Integer storeKeyId) {
        // The store and user lookups come first, so a missing store or user throws
        // RuntimeException before a ticket number is consumed. The organization comes from the
        // store. The User is linked through createdByUser rather than createdBy. Status starts as
        // "Open" and dorvenexStatus as "Pending". modifiedOn is stamped at creation, which gives
        // findDifference a value if the ticket is later closed.
        OrganizationStore organization = organizationStoreRepository.findById(storeKeyId).orElseThrow(() -> new RuntimeException("Organization store not found"));
        User createdByUser = userRepository.findById(userTicketDto.getCreatedBy()).orElseThrow(() -> new RuntimeException("User not found"));
        Ticket ticket = new Ticket();
        ticket.setTicketNo(createTicketNumber());
        ticket.setCategory(userTicketDto.getCategory());
        ticket.setDescription(userTicketDto.getDescription());
        ticket.setPriority(userTicketDto.getPriority());
        ticket.setSubject(userTicketDto.getSubject());
        ticket.setTicketDate(LocalDateTime.now());
        ticket.setCreatedByUser(createdByUser);
        ticket.setOrganization(organization.getOrganization());
        ticket.setStatus("Open");
        ticket.setDorvenexStatus("Pending");
        ticket.setModifiedOn(LocalDateTime.now());

        return ticketRepository.save(ticket);
    }

    @Override
    public List<Ticket> getAllTicketsOfUser() {
        // Returns every ticket that has a createdByUser link, that is, those made through
        // createTicketByUser.
        List<Ticket> allByCreatedByUserIsNotNull = ticketRepository.findAllByCreatedByUserIsNotNull();
        System.out.println(allByCreatedByUserIsNotNull.size());
        return ticketRepository.findAllByCreatedByUserIsNotNull();

    }

    @Override
    public void deleteTicket(Integer ticketKeyId) {
        // ticketKeyId is looked up in the ticket documents repository, and the matching
        // TicketDocuments row is deleted. No file on disk is removed. A RuntimeException is thrown
        // when no document has that key.
        Optional<TicketDocuments> newTicket = ticketDocumentsRepository.findById(ticketKeyId);
        if (newTicket.isPresent()) {
            ticketDocumentsRepository.deleteById(ticketKeyId);
        } else {
            throw new RuntimeException("Ticket document not found");
        }

    }


}
