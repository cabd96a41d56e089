/*
 * Serves support tickets under /api/tickets: creation, listing, update, close, document upload and
 * removal, lookup lists, analytics and an Excel export. Several handlers first derive the caller's
 * user id from the UserKeyId claim of the bearer token via JwtService and then pass it to
 * TicketService. The lookup endpoints read reference tables directly through repositories and
 * return distinct values. All other ticket logic is delegated to TicketService, and each handler
 * wraps the result in a status.
 */
package com.dorvenex.api.controller;

import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.TicketDTO;
import com.dorvenex.api.dto.TicketViewDTO;
import com.dorvenex.api.dto.UserTicketDto;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.entity.SupportCategory;
import com.dorvenex.api.entity.SupportDorvenexStatus;
import com.dorvenex.api.entity.SupportPriority;
import com.dorvenex.api.entity.SupportStatus;
import com.dorvenex.api.entity.Ticket;
import com.dorvenex.api.entity.TicketDocuments;
import com.dorvenex.api.repo.PlatformUserRepository;
import com.dorvenex.api.repo.SupportCategoryRepository;
import com.dorvenex.api.repo.SupportDorvenexStatusRepository;
import com.dorvenex.api.repo.SupportPriorityRepository;
import com.dorvenex.api.repo.SupportStatusRepository;
import com.dorvenex.api.service.JwtService;
import com.dorvenex.api.service.TicketService;

import java.io.IOException;
import java.time.LocalDate;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/tickets")
public class TicketController {

    /**
     * Used only to read claims from the token in the Authorization header.
     */
    @Autowired
    private JwtService jwtService;
    
    @Autowired
    private TicketService ticketService;

    @Autowired
    private SupportCategoryRepository supportCategoryRepository;
    
    @Autowired
    private SupportPriorityRepository supportPriorityRepository;
    
    @Autowired
    private SupportStatusRepository supportStatusRepository;
    
    @Autowired
    private SupportDorvenexStatusRepository supportDorvenexStatusRepository;
    
    /**
     * Read only by the /staffs endpoint to list users holding the staff role.
     */
    @Autowired
    private PlatformUserRepository platformUseRepo;

    @PostMapping
    public ResponseEntity<TicketDTO> createTicket(
            @RequestHeader("Authorization") String authorizationHeader,
            @ModelAttribute TicketDTO ticketDTO,
            @RequestParam(value = "imageFiles", required = false) List<MultipartFile> imageFiles) throws IOException {
        // Cuts off the first seven characters, the length of "Bearer ", so "Bearer abc.def"
        // becomes "abc.def". The prefix itself is not checked.
        String jwtToken = authorizationHeader.substring(7);
        Map<String, Object> claims = jwtService.extractClaims(jwtToken);
        // The claim may arrive as an Integer or a Long depending on how it was deserialized. A
        // Long is narrowed with intValue, and a missing claim or any other type leaves userKeyId
        // null.
        Object userKeyIdObject = claims.get("UserKeyId");
        Integer userKeyId = null;
        if (userKeyIdObject instanceof Integer) {
            userKeyId = (Integer) userKeyIdObject;
        } else if (userKeyIdObject instanceof Long) {
            userKeyId = ((Long) userKeyIdObject).intValue();
        }
        // The derived id, possibly null, goes to the service together with the form data and any
        // uploaded images.
        TicketDTO ticket = ticketService.createTicket(userKeyId, ticketDTO, imageFiles);
        return new ResponseEntity<>(ticket, HttpStatus.CREATED);
    }

    
    /**
     * Uses the same token-to-user-id step as create. The search, priority and status filters are
     * optional and reach the service as null when absent.
     */
    @GetMapping("/all")
    public ResponseEntity<List<TicketDTO>> getAllTickets(
            @RequestHeader("Authorization") String authorizationHeader,
            @RequestParam(value = "search", required = false) String search,
    		@RequestParam(value = "priority", required = false) String priority,
    		@RequestParam(value = "status", required = false) String status) {
        String jwtToken = authorizationHeader.substring(7);
        Map<String, Object> claims = jwtService.extractClaims(jwtToken);
        Object userKeyIdObject = claims.get("UserKeyId");
        Integer userKeyId = null;
        if (userKeyIdObject instanceof Integer) {
            userKeyId = (Integer) userKeyIdObject;
        } else if (userKeyIdObject instanceof Long) {
            userKeyId = ((Long) userKeyIdObject).intValue();
        }
        List<TicketDTO> allTickets = ticketService.getAllTickets(userKeyId,search, priority, status);
        return new ResponseEntity<>(allTickets, HttpStatus.OK);
    }

    /**
     * Both ids come from the path. The updated ticket is wrapped in a map under the "data" key
     * instead of being returned bare like most other handlers.
     */
    @PutMapping("/deleteImage/{ticketId}/{docId}")
    public ResponseEntity<?> getMyOpenTickets(@PathVariable Integer ticketId
    		, @PathVariable Integer docId) {
    	TicketDTO ticketDTO = ticketService.deleteDocumentDTO(ticketId,docId);
    	Map<String, Object> response = new HashMap<>();
        response.put("data",ticketDTO);	
        return new ResponseEntity<>(response, HttpStatus.OK);
    }
    
    /**
     * The service returns the caller's active tickets unfiltered. The optional search is then
     * applied here in memory.
     */
    @GetMapping("/allOpen")
    public ResponseEntity<List<TicketDTO>> getMyOpenTickets(
            @RequestHeader("Authorization") String authorizationHeader,
            @RequestParam(required = false) String search) {
        String jwtToken = authorizationHeader.substring(7);
        Map<String, Object> claims = jwtService.extractClaims(jwtToken);
        Object userKeyIdObject = claims.get("UserKeyId");
        Integer userKeyId = null;
        if (userKeyIdObject instanceof Integer) {
            userKeyId = (Integer) userKeyIdObject;
        } else if (userKeyIdObject instanceof Long) {
            userKeyId = ((Long) userKeyIdObject).intValue();
        }
        List<TicketDTO> allTickets = ticketService.getMyActiveTickets(userKeyId);

        // Keeps a ticket when search is null, or when its category, priority or status starts with
        // search, ignoring case. For example, "hi" keeps a ticket with priority "High". An empty
        // search string matches any ticket with at least one of those three fields non-null.
        allTickets = allTickets.stream()
                .filter(ticket -> 
                        search == null || 
                        (ticket.getCategory() != null && ticket.getCategory().toLowerCase().startsWith(search.toLowerCase())) ||
                        (ticket.getPriority() != null && ticket.getPriority().toLowerCase().startsWith(search.toLowerCase())) ||
                        (ticket.getStatus() != null && ticket.getStatus().toLowerCase().startsWith(search.toLowerCase()))
                )
                .collect(Collectors.toList());

        return new ResponseEntity<>(allTickets, HttpStatus.OK);
    }


  

    /**
     * The path key picks which staff listing runs. Paging defaults to page 1 with size 10, sorted
     * by ticketKeyId descending. fromDate and toDate must be sent as yyyy-MM-dd.
     */
    @GetMapping("/all/{key}")
    public ResponseEntity<ApiResponsePage<List<TicketDTO>>> getAllTicketsStaff(
            @RequestHeader("Authorization") String authorizationHeader,
            @PathVariable Integer key,  
            @RequestParam(required = false) String search,
            @RequestParam(value = "page", defaultValue = "1") int page,
            @RequestParam(value = "size", defaultValue = "10") int size,
            @RequestParam(value = "sortField", defaultValue = "ticketKeyId") String sortField,
            @RequestParam(value = "sortOrder", defaultValue = "desc") String sortOrder,
            @RequestParam(value = "dorvenexStatus", required = false) String dorvenexStatus,
            @RequestParam(value = "clientStatus", required = false) String clientStatus,
            @RequestParam(value = "fromDate", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") LocalDate fromDate,
            @RequestParam(value = "toDate", required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") LocalDate toDate,
            @RequestParam(value = "organizationType", required = false) Short organizationType,
            @RequestParam(value = "organizationKeyId", required = false) Integer organizationKeyId) {
        String jwtToken = authorizationHeader.substring(7);
        Map<String, Object> claims = jwtService.extractClaims(jwtToken);
        // Here the claim is cast straight to Integer with no Long branch. A missing claim gives
        // null.
        Integer userKeyId = (Integer) claims.get("UserKeyId");
       
 
        // This empty page is what the client receives when key is anything other than 0, 1 or 2,
        // still with status 200.
        ApiResponsePage<List<TicketDTO>>  ticketResponse = new ApiResponsePage<>();
        if(key == 0)
        {
        	// Key 0 lists active tickets, key 1 assigned tickets and key 2 all staff tickets. Only
        	// key 2 uses the status, date and organization filters, while search is passed in
        	// every case.
        	ticketResponse = ticketService.getActiveTickets(sortField,sortOrder,page,size, userKeyId,search);
        }
        else if(key == 1)
        {
        	ticketResponse = ticketService.getAllAssignedTickets(sortField,sortOrder,page,size, userKeyId,search);
        }	
        else if(key == 2)
        {
        	ticketResponse = ticketService.getAllStaffTickets(sortField,sortOrder,page,size, userKeyId,dorvenexStatus, clientStatus, fromDate, toDate, organizationType, organizationKeyId,search);
        }
        return  new ResponseEntity<>(ticketResponse, HttpStatus.OK);
    }
    
    
    /**
     * Unlike create, the update handler reads no token and takes the ticket id from the path.
     * Field changes arrive as form data, with optional new image files.
     */
    @PutMapping("/{id}")
    public ResponseEntity<TicketDTO> updateTicket(@PathVariable Integer id,
            @ModelAttribute TicketDTO updatedTicket,
            @RequestParam(value = "imageFiles", required = false) List<MultipartFile> imageFiles) throws IOException {
        TicketDTO ticketDTO = ticketService.updateTicket(id, updatedTicket, imageFiles);
        return new ResponseEntity<>(ticketDTO, HttpStatus.OK);
    }
   
    
    @PutMapping("/close/{id}")
    public ResponseEntity<TicketDTO> updateTicketClose( @PathVariable Integer id) throws IOException {	
    	// Closing is addressed only by path id; what a close changes is left to the service.
    	TicketDTO ticketDTO = ticketService.closeTicket(id);
        return new ResponseEntity<>(ticketDTO, HttpStatus.OK);
    }
  
    @GetMapping("/view/{id}")
    public ResponseEntity<?>  getView(@PathVariable Integer id)
    {
    	 // Returns the service's view DTO for the ticket as is.
    	 TicketViewDTO allTickets = ticketService.getView(id);
         return new ResponseEntity<>(allTickets, HttpStatus.OK);
    }
    
    
    @GetMapping("/category")
    public ResponseEntity<Set<String>> getSupportCategories() {
        // Only categories whose model category is "Ticket" are listed.
        List<SupportCategory> supportCategories = supportCategoryRepository.findByModelCategory("Ticket");
        // A null or empty result yields 404 with an empty set body rather than 200, so clients
        // must treat 404 here as "no entries".
        if (supportCategories != null && !supportCategories.isEmpty()) {
            // Collecting into a Set drops duplicate names, and the response order is not
            // guaranteed.
            Set<String> categories = supportCategories.stream()
                                                      .map(SupportCategory::getCategory)
                                                      .collect(Collectors.toSet());
            return ResponseEntity.ok(categories);
        } else {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(Collections.emptySet());
        }
    }
    
    @GetMapping("/chataakstatus")
    public ResponseEntity<Set<String>> getsupportDorvenexStatus() {
        // Same shape as the category lookup, but over every row in the table with no filter.
        List<SupportDorvenexStatus> supportCategories = supportDorvenexStatusRepository.findAll();
        if (supportCategories != null && !supportCategories.isEmpty()) {
            Set<String> categories = supportCategories.stream()
                                                      .map(SupportDorvenexStatus::getDorvenexStatus)
                                                      .collect(Collectors.toSet());
            return ResponseEntity.ok(categories);
        } else {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(Collections.emptySet());
        }
    }
    
    @GetMapping("/priority")
    public ResponseEntity<Set<String>> getSupportPriority() {
        // Lists distinct priority names from all rows, or 404 with an empty set when there are
        // none.
        List<SupportPriority> supportCategories = supportPriorityRepository.findAll();
        if (supportCategories != null && !supportCategories.isEmpty()) {
            Set<String> categories = supportCategories.stream()
                                                      .map(SupportPriority::getPriority)
                                                      .collect(Collectors.toSet());
            return ResponseEntity.ok(categories);
        } else {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(Collections.emptySet());
        }
    }
    
    @GetMapping("/status")
    public ResponseEntity<Set<String>> getSupportStatus() {
        // Lists distinct status names from all rows, or 404 with an empty set when there are none.
        List<SupportStatus> supportCategories = supportStatusRepository.findAll();
        if (supportCategories != null && !supportCategories.isEmpty()) {
            Set<String> categories = supportCategories.stream()
                                                      .map(SupportStatus::getStatus)
                                                      .collect(Collectors.toSet());
            return ResponseEntity.ok(categories);
        } else {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(Collections.emptySet());
        }
    }
    
    @GetMapping("/staffs")
    public ResponseEntity<Set<String>> getStaffs() {
        // Picks users whose role name is exactly "Dorvenex Staff" and returns their distinct
        // usernames.
        List<PlatformUser> staffs = platformUseRepo.findByRoleName("Dorvenex Staff");
        if (staffs != null && !staffs.isEmpty()) {
            Set<String> staffnames = staffs.stream()
                                                      .map(PlatformUser::getUsername)
                                                      .collect(Collectors.toSet());
            return ResponseEntity.ok(staffnames);
        } else {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(Collections.emptySet());
        }
    }
    
    
    @GetMapping("/analytic")
	public  ResponseEntity<?> findAverage()
	{
		// Whatever findAverage produces is serialized directly as the 200 body.
		return ResponseEntity.ok(ticketService.findAverage());
		 
	}

    
    /**
     * Builds the workbook for the user id taken from the token, using the same Integer or Long
     * handling as the other handlers.
     */
    @GetMapping("/exportExcel")
    public ResponseEntity<byte[]> exportpromotionToExcel(
            @RequestHeader("Authorization") String authorizationHeader) throws IOException {
        String jwtToken = authorizationHeader.substring(7);
        Map<String, Object> claims = jwtService.extractClaims(jwtToken);
        Object userKeyIdObject = claims.get("UserKeyId");
        Integer userKeyId = null;
        if (userKeyIdObject instanceof Integer) {
            userKeyId = (Integer) userKeyIdObject;
        } else if (userKeyIdObject instanceof Long) {
            userKeyId = ((Long) userKeyIdObject).intValue();
        }
        Map<String, Object> filters = new HashMap<>();
        byte[] excelContent =  ticketService.exportToExcel(userKeyId);
        // A null byte array from the service becomes a 404 with no body.
        if (excelContent != null) {
            HttpHeaders headers = new HttpHeaders();
            // The attachment disposition makes clients save the bytes as Ticket.xlsx instead of
            // rendering them, and the octet-stream type keeps them as raw binary.
            headers.add("Content-Disposition", "attachment; filename=Ticket.xlsx");
            return ResponseEntity
                    .ok()
                    .headers(headers)
                    .contentType(MediaType.APPLICATION_OCTET_STREAM)
                    .body(excelContent);
        } else {
            return ResponseEntity.notFound().build();
        }

    }
    
    
    /**
     * storeKeyId is a required query parameter, so Spring rejects a request without it before the
     * handler runs. The body is JSON, not form data.
     */
    @PostMapping("/create-by-user-ticket")
    public ResponseEntity<Ticket> createTicketByUser(@RequestBody UserTicketDto userTicketDto,
        @RequestHeader("Authorization") String authorizationHeader,
        @RequestParam("storeKeyId") Integer storeKeyId) {
        String jwtToken = authorizationHeader.substring(7);
        Map<String, Object> claims = jwtService.extractClaims(jwtToken);
        Object userKeyIdObject = claims.get("UserKeyId");
        Integer userKeyId = null;
        if (userKeyIdObject instanceof Integer) {
            userKeyId = (Integer) userKeyIdObject;
        } else if (userKeyIdObject instanceof Long) {
            userKeyId = ((Long) userKeyIdObject).intValue();
        }
        // The service receives only the DTO and the store id, and the saved Ticket entity itself
        // is returned.
        Ticket createdTicket = ticketService.createTicketByUser(userTicketDto,storeKeyId);
        return ResponseEntity.ok(createdTicket);
    }


    /**
     * Takes no parameters or token. The list comes straight from the service as entities.
     */
    @GetMapping("/getAll-tickets-users")
    public ResponseEntity<List<Ticket>> getAllTicketsOfUser(){
        List<Ticket> tickets = ticketService.getAllTicketsOfUser();
        return ResponseEntity.ok(tickets);
    }


     /**
      * Expects exactly one multipart part named "file" and returns the TicketDocuments record the
      * service saved for it.
      */
     @PutMapping("/{ticketKeyId}/upload")
    public ResponseEntity<?> uploadFile(@PathVariable Integer ticketKeyId, @RequestParam("file") MultipartFile file) throws IOException{
        TicketDocuments savedDocument = ticketService.saveFileUpdate(ticketKeyId,file);
        return ResponseEntity.ok(savedDocument);
     }

     /**
      * The path id is passed as a ticket key id. The reply is a plain string built from it, e.g.
      * id 42 gives "42 Ticket deleted sucessfully".
      */
     @DeleteMapping("/delete-file/{id}")
     public ResponseEntity<?> deleteTicket(@PathVariable("id") Integer ticketKeyId){
        ticketService.deleteTicket(ticketKeyId);
        return ResponseEntity.ok(ticketKeyId + " Ticket deleted sucessfully");
     }


    
}
