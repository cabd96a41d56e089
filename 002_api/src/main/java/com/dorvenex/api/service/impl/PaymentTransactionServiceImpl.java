/*
 * Serves payment transactions in three shapes: paged DTO lists, Excel workbooks and seven-day
 * chart series with week-over-week percentages. Each public method first resolves the current user
 * from the Spring Security context. The list and export methods then build a JPA Specification
 * whose predicates, drawn from status, organization, store, role, date-range and text-search
 * inputs, are ANDed together. Paged results pass through mapToDTO, which turns numeric status
 * codes into labels and formats amounts with formatAmountWithCommaAndDecimal; the exports write
 * the same labels and amount strings into cells. The graph method counts in-memory transactions
 * per day and per status with calculateDailyCounts and calculatePercentageChange, and labels the
 * days with getLastSevenDaysLabels.
 */
package com.dorvenex.api.service.impl;

import com.dorvenex.api.config.UserInfoUserDetails;
import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.PaymentTransactionDTO;
import com.dorvenex.api.dto.TransactionGraphResponseDTO;
import com.dorvenex.api.entity.Order;
import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.OrganizationStore;
import com.dorvenex.api.entity.PaymentTransaction;
import com.dorvenex.api.entity.PlatformRole;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.entity.User;
import com.dorvenex.api.exception.ResourceNotFoundException;
import com.dorvenex.api.repo.OrganizationRepository;
import com.dorvenex.api.repo.OrganizationStoreRepository;
import com.dorvenex.api.repo.PaymentTransactionRepo;
import com.dorvenex.api.service.PaymentTransactionService;

import jakarta.persistence.criteria.Predicate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * Spring registers this as a service bean. Its only fields are the three repositories set once by
 * the constructor, so it carries no per-request state and every method reads the current user
 * afresh from the security context.
 */
@Service
public class PaymentTransactionServiceImpl implements PaymentTransactionService {

    /**
     * Resolves the signed-in platform user from the thread's Spring Security context. It succeeds
     * only when the principal is a UserInfoUserDetails; any other principal type ends in a
     * RuntimeException, so each public method that calls it fails before any query runs.
     */
    private PlatformUser getAuthenticatedUser() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        final Object principal = authentication.getPrincipal();
        if (principal instanceof UserInfoUserDetails) {
            return ((UserInfoUserDetails) principal).getUser();
        }
        throw new RuntimeException("Unable to retrieve authenticated user from the security context");
    }
    /**
     * Runs the specification queries and the organization- and store-scoped transaction lookups.
     */
    private final PaymentTransactionRepo paymentTransactionRepo;
    /**
     * Resolves a storeId argument to its store entity so it can be compared against the
     * transaction's store.
     */
    private final OrganizationStoreRepository organizationStoreRepository;
    /**
     * Resolves an orgId argument to its organization entity for admin list and export scoping.
     */
    private  final OrganizationRepository  organizationRepository;

    /**
     * Returns one page of transactions visible to the caller's organization, narrowed further by
     * role, store, status, date range and text search. The page number is 1-based both on the way
     * in and on the way out. The DTO list comes from the page content, and the totals come from
     * the count query Spring Data runs for the same specification.
     */
    @Override
    public ApiResponsePage<List<PaymentTransactionDTO>> getPaymentTransaction(
            LocalDate fromDate,
            LocalDate toDate,
            int page,
            int size,
            Integer storeId,
            String filter,
            String search,
            String sortField,
            String sortOrder,
            String statusFilter) {

        final PlatformUser user = this.getAuthenticatedUser();
        // Any sortOrder other than a case-insensitive "asc" sorts descending, so "DESC", "down" or
        // an empty string all give descending order. sortOrder must not be null, and sortField
        // must name an entity property because Sort.by passes it straight into the query.
        Sort sort = sortOrder.equalsIgnoreCase("asc")
                ? Sort.by(sortField).ascending()
                : Sort.by(sortField).descending();
        // PageRequest is 0-based, hence page - 1: a caller asking for page 1 gets index 0.
        // PageRequest.of rejects an index below zero or a size below one with
        // IllegalArgumentException, so page must be at least 1.
        Pageable pageable = PageRequest.of(page - 1, size, sort);

        // The lambda captures the method arguments and the resolved user. Spring Data invokes it
        // to build the select and again for the count query, so any repository lookup inside it is
        // repeated each time.
        Specification<PaymentTransaction> spec = (root, query, criteriaBuilder) -> {
            List<Predicate> predicates = new ArrayList<>();
            // Asks for DISTINCT rows so the joins through store and user cannot return the same
            // transaction twice within a page.
            query.distinct(true);

            // Without a filter or statusFilter, this status predicate is ANDed with every predicate
            // added below, because the method ends with criteriaBuilder.and.
            if (filter == null && statusFilter == null) {
                predicates.add(criteriaBuilder.equal(root.get("status"), (short) 1));
            }
            // Scopes every result to the caller's organization through the transaction's store.
            // The organization and merchantId comparisons are ORed into one predicate, so a store
            // that matches either one qualifies.
            Predicate organizationPredicate = criteriaBuilder.equal(root.get("store").get("organization"), user.getOrganization());
            Predicate merchantIdPredicate = criteriaBuilder.equal(root.get("store").get("merchantId"), user.getOrganization());
            predicates.add(criteriaBuilder.or(organizationPredicate, merchantIdPredicate));

            // Only the first role in the user's list decides store scoping; a user with an empty
            // role list throws IndexOutOfBoundsException here.
            PlatformRole platformRole = user.getRoles().get(0);
            // Role names are compared case-insensitively, so "store manager" also qualifies. Users
            // with either store role are narrowed to the single store on their own profile, on top
            // of the organization scope.
            if (platformRole.getRoleName().equalsIgnoreCase("Store Manager") || platformRole.getRoleName().equalsIgnoreCase("Store Operator")) {
                // An IN with a single value acts as an equality test against the user's own store.
                predicates.add(
                        criteriaBuilder.in(root.get("store")).value(user.getOrganizationStore())
                );
            }

            if (storeId != null) {
                // The store must exist. An unknown id raises ResourceNotFoundException while the
                // query is being built, which ends the request rather than returning an empty
                // page. A store-role user who passes a different store id gets both store
                // conditions ANDed, so no row can match.
                final OrganizationStore organizationStore = organizationStoreRepository.findById(storeId).orElseThrow(() -> new ResourceNotFoundException("Organization store not found with id " + storeId));
                predicates.add(criteriaBuilder.equal(root.get("store"), organizationStore));
            }

            // Labels not listed in the switch add no predicate. Because a non-null filter also
            // removes the default Completed condition, an unrecognised label such as "All" returns
            // transactions of every status.
            if (filter != null) {
                switch (filter) {
                    case "Completed" -> predicates.add(criteriaBuilder.equal(root.get("status"), (short) 1));
                    case "Pending" -> predicates.add(criteriaBuilder.equal(root.get("status"), (short) 3));
                    case "Failed" -> predicates.add(criteriaBuilder.equal(root.get("status"), (short) 9));
                    case "Refund Pending" -> predicates.add(criteriaBuilder.equal(root.get("status"), (short) 15));
                    case "Refund" -> predicates.add(criteriaBuilder.equal(root.get("status"), (short) 20));
                    case "Refund Failed" -> predicates.add(criteriaBuilder.equal(root.get("status"), (short) 21));
                }
            }

            // statusFilter's "Refund" label groups codes 20, 15 and 21 in one IN, whereas filter
            // matches single codes. Both filters can be set at once and their conditions are
            // ANDed: filter "Completed" with statusFilter "Failed" asks for status 1 and 9
            // together and matches nothing.
            if (statusFilter != null) {
                switch (statusFilter) {
                    case "Completed" -> predicates.add(criteriaBuilder.equal(root.get("status"), (short) 1));
                    case "Pending" -> predicates.add(criteriaBuilder.equal(root.get("status"), (short) 3));
                    case "Failed" -> predicates.add(criteriaBuilder.equal(root.get("status"), (short) 9));
                    case "Refund" -> predicates.add(root.get("status").in((short) 20, (short) 15, (short) 21));
                }
            }

            if (fromDate != null) {
                // Starts the range at midnight of fromDate, so every transaction on that day is
                // included.
                LocalDateTime fromDateTime = fromDate.atStartOfDay();
                predicates.add(criteriaBuilder.greaterThanOrEqualTo(root.get("transactionDate"), fromDateTime));
            }

            if (toDate != null) {
                // Extends toDate to its last nanosecond so the whole end day is inclusive;
                // comparing against toDate.atStartOfDay() would drop everything after midnight of
                // that day. Either bound may be null, which leaves that side of the range open.
                LocalDateTime adjustedToDate = toDate.atTime(23, 59, 59, 999999999);
                predicates.add(criteriaBuilder.lessThanOrEqualTo(root.get("transactionDate"), adjustedToDate));
            }
            if (search != null && !search.trim().isEmpty()) {
                // Trims the input and wraps it in % wildcards for a contains match, so "  98 "
                // becomes "%98%". A blank or whitespace-only search adds no condition.
                String searchPattern = "%" + search.trim() + "%";
                Predicate orderNoPredicate = criteriaBuilder.like(root.get("orderNo"), searchPattern);
                Predicate userNamePredicate = criteriaBuilder.like(root.get("user").get("displayName"), searchPattern);
                Predicate mobileNumberPredicate = criteriaBuilder.like(root.get("user").get("mobileNumber"), searchPattern);

                // A transaction qualifies when the trimmed text appears in at least one of three
                // places: its order number, its user's display name or its user's mobile number.
                predicates.add(criteriaBuilder.or(orderNoPredicate, userNamePredicate, mobileNumberPredicate));
            }
            // All collected predicates are ANDed. Here the list always holds at least the
            // organization predicate, so this query is never unscoped.
            return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
        };

        // Runs the select for the requested page plus a count query for the totals, both with the
        // same specification.
        final Page<PaymentTransaction> transactionsPage = paymentTransactionRepo.findAll(spec, pageable);

        // Only this page's rows are mapped, so at most size DTOs are built.
        final List<PaymentTransactionDTO> transactionDTOs = mapToDTO(transactionsPage.getContent());

        // Wraps the page with the total element and page counts. getNumber() is 0-based, so the +1
        // echoes the caller's 1-based page back. getSize() reports the requested size, not the
        // number of rows returned.
        return new ApiResponsePage<>(
                transactionDTOs,
                transactionsPage.getTotalElements(),
                transactionsPage.getTotalPages(),
                transactionsPage.getNumber() + 1, // Convert to 1-based index
                transactionsPage.getSize()
        );
    }

    /**
     * Converts entities in input order; an empty list gives an empty list.
     */
    public List<PaymentTransactionDTO> mapToDTO(List<PaymentTransaction> transactions) {
        return transactions.stream().map(this::mapToDTO).collect(Collectors.toList());
    }

    /**
     * Copies scalar fields and flattens the order, user, store and organization associations into
     * the DTO. Each association is null-checked, so a transaction without a store, for example,
     * leaves the store fields null instead of failing.
     */
    public PaymentTransactionDTO mapToDTO(PaymentTransaction transaction) {
        PaymentTransactionDTO dto = new PaymentTransactionDTO();

        dto.setTransactionId(transaction.getTransactionId());

        if (transaction.getOrder() != null) {
            Order order = transaction.getOrder();
            dto.setOrderKeyId(order.getOrderKeyId());
            dto.setOrderNo(order.getOrderNo());
            dto.setOrderDate(order.getOrderDate());
        }

        if (transaction.getUser() != null) {
            User user = transaction.getUser();
            dto.setUserKeyId(user.getUserKeyId());
            dto.setUserUniqueId(user.getCusUniqueId());
            dto.setMobileNumber(user.getMobileNumber());
            dto.setUserName(user.getDisplayName());
        }

        if (transaction.getStore() != null) {
            OrganizationStore store = transaction.getStore();
            dto.setStoreKeyId(store.getStoreKeyId());
            dto.setStoreUniqueName(store.getStoreUniqueName());
            dto.setStoreUniqueId(store.getStoreUniqueId());
        }

        if (transaction.getOrganization() != null) {
            Organization organization = transaction.getOrganization();
            dto.setOrganizationKeyId(organization.getOrganizationKeyId());
            dto.setOrganizationName(organization.getOrganizationName());
            dto.setOrgUniqueId(organization.getOrgUniqueId());
            dto.setDisplayName(organization.getDisplayName());
        }

        dto.setMethodType(transaction.getMethodType());
        // The amount is sent as a preformatted rupee string rather than a number, so clients
        // receive display text. A null amount fails inside the formatter.
        dto.setAmount(formatAmountWithCommaAndDecimal(transaction.getAmount()));
        // Translates the stored code into the same labels the filters accept. A null status, or a
        // code other than 1, 3, 9, 15, 20 or 21, leaves the DTO status unset.
        if (transaction.getStatus() != null) {
            switch (transaction.getStatus()) {
                case 1 -> dto.setStatus("Completed");
                case 3 -> dto.setStatus("Pending");
                case 9 -> dto.setStatus("Failed");
                case 15 -> dto.setStatus("Refund Pending");
                case 20 -> dto.setStatus("Refund");
                case 21 -> dto.setStatus("Refund Failed");
            }
        }
        dto.setPaymentId(transaction.getPaymentId());
        dto.setOrderPaymentId(transaction.getOrderPaymentId());
        dto.setTransactionDate(transaction.getTransactionDate());
        dto.setCreatedAt(transaction.getCreatedAt());
        dto.setUpdatedAt(transaction.getUpdatedAt());
        return dto;
    }

    /**
     * Uses the same paging, status, date and search handling as getPaymentTransaction, but scopes
     * by an optional orgId instead of the caller's own organization. With orgId null no
     * organization or store condition is added, so the page spans every organization.
     */
    @Override
    public ApiResponsePage<List<PaymentTransactionDTO>> getPaymentTransactionForAdmin(
            LocalDate fromDate,
            LocalDate toDate,
            int page,
            int size,
            Integer orgId,
            String filter,
            String search,
            String sortField,
            String sortOrder,
            String statusFilter) {

        final PlatformUser user = this.getAuthenticatedUser();
        Sort sort = sortOrder.equalsIgnoreCase("asc")
                ? Sort.by(sortField).ascending()
                : Sort.by(sortField).descending();
        Pageable pageable = PageRequest.of(page - 1, size, sort);

        Specification<PaymentTransaction> spec = (root, query, criteriaBuilder) -> {
            List<Predicate> predicates = new ArrayList<>();
            query.distinct(true);

            if (filter == null && statusFilter == null) {
                predicates.add(criteriaBuilder.equal(root.get("status"), (short) 1));
            }
            // The organization must exist, or ResourceNotFoundException ends the request while the
            // specification is built. Matching uses the store's organization or merchantId, as in
            // the non-admin list.
            if (orgId != null) {
                final Organization organization = organizationRepository.findById(orgId).orElseThrow(() -> new ResourceNotFoundException("Organization store not found with id " + orgId));
                Predicate organizationPredicate = criteriaBuilder.equal(root.get("store").get("organization"), organization);
                Predicate merchantIdPredicate = criteriaBuilder.equal(root.get("store").get("merchantId"), organization);
                predicates.add(criteriaBuilder.or(organizationPredicate, merchantIdPredicate));

                // The store-role narrowing sits inside the orgId branch, so it applies only when
                // an organization is chosen. It compares by equality against the caller's own
                // store.
                PlatformRole platformRole = user.getRoles().get(0);
                if (platformRole.getRoleName().equalsIgnoreCase("Store Manager") || platformRole.getRoleName().equalsIgnoreCase("Store Operator")) {
                    predicates.add(criteriaBuilder.equal(root.get("store"), user.getOrganizationStore()));
                }
            }

            // filter and statusFilter behave as in getPaymentTransaction: unrecognised labels add
            // nothing, and both sets of conditions are ANDed when both are given.
            if (filter != null) {
                switch (filter) {
                    case "Completed" -> predicates.add(criteriaBuilder.equal(root.get("status"), (short) 1));
                    case "Pending" -> predicates.add(criteriaBuilder.equal(root.get("status"), (short) 3));
                    case "Failed" -> predicates.add(criteriaBuilder.equal(root.get("status"), (short) 9));
                    case "Refund Pending" -> predicates.add(criteriaBuilder.equal(root.get("status"), (short) 15));
                    case "Refund" -> predicates.add(criteriaBuilder.equal(root.get("status"), (short) 20));
                    case "Refund Failed" -> predicates.add(criteriaBuilder.equal(root.get("status"), (short) 21));
                }
            }

            if (statusFilter != null) {
                switch (statusFilter) {
                    case "Completed" -> predicates.add(criteriaBuilder.equal(root.get("status"), (short) 1));
                    case "Pending" -> predicates.add(criteriaBuilder.equal(root.get("status"), (short) 3));
                    case "Failed" -> predicates.add(criteriaBuilder.equal(root.get("status"), (short) 9));
                    case "Refund" -> predicates.add(root.get("status").in((short) 20, (short) 15, (short) 21));
                }
            }

            if (fromDate != null) {
                LocalDateTime fromDateTime = fromDate.atStartOfDay();
                predicates.add(criteriaBuilder.greaterThanOrEqualTo(root.get("transactionDate"), fromDateTime));
            }

            if (toDate != null) {
                LocalDateTime adjustedToDate = toDate.atTime(23, 59, 59, 999999999);
                predicates.add(criteriaBuilder.lessThanOrEqualTo(root.get("transactionDate"), adjustedToDate));
            }
            if (search != null && !search.trim().isEmpty()) {
                String searchPattern = "%" + search.trim() + "%";
                Predicate orderNoPredicate = criteriaBuilder.like(root.get("orderNo"), searchPattern);
                Predicate userNamePredicate = criteriaBuilder.like(root.get("user").get("displayName"), searchPattern);
                Predicate mobileNumberPredicate = criteriaBuilder.like(root.get("user").get("mobileNumber"), searchPattern);

                predicates.add(criteriaBuilder.or(orderNoPredicate, userNamePredicate, mobileNumberPredicate));
            }
            // This list can be empty, for instance with no orgId, an unrecognised filter and no
            // dates or search. CriteriaBuilder.and with no predicates is a true conjunction, so
            // every transaction then matches.
            return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
        };

        final Page<PaymentTransaction> transactionsPage = paymentTransactionRepo.findAll(spec, pageable);

        final List<PaymentTransactionDTO> transactionDTOs = mapToDTO(transactionsPage.getContent());

        return new ApiResponsePage<>(
                transactionDTOs,
                transactionsPage.getTotalElements(),
                transactionsPage.getTotalPages(),
                transactionsPage.getNumber() + 1, // Convert to 1-based index
                transactionsPage.getSize()
        );
    }

    /**
     * Builds an .xlsx workbook of every matching transaction and returns its bytes. Scoping
     * follows the caller's organization and role unless the user-type check below exempts the
     * caller. There is no paging, sorting or search, and there is only a single filter argument,
     * which defaults to Completed when null.
     */
    @Override
    public byte[] getExcalPaymentTransaction(LocalDate fromDate, LocalDate toDate, Integer storeId, String filter) {

        final PlatformUser user = this.getAuthenticatedUser();

        Specification<PaymentTransaction> spec = (root, query, criteriaBuilder) -> {
            List<Predicate> predicates = new ArrayList<>();
            query.distinct(true);

            // With no filter the export holds completed transactions only. An unrecognised filter
            // label adds no status condition and so exports every status.
            if (filter == null) {
                predicates.add(criteriaBuilder.equal(root.get("status"), (short) 1));
            }
            // Users whose type is "Dorvenex" (case-insensitive) skip organization and store scoping
            // and export across all organizations. A null user type throws here.
            if (!user.getUserType().equalsIgnoreCase("Dorvenex")) {
                Predicate organizationPredicate = criteriaBuilder.equal(root.get("store").get("organization"), user.getOrganization());
                Predicate merchantIdPredicate = criteriaBuilder.equal(root.get("store").get("merchantId"), user.getOrganization());
                predicates.add(criteriaBuilder.or(organizationPredicate, merchantIdPredicate));

                // Only the first role decides whether store managers and operators are narrowed to
                // their own store; an empty role list throws here.
                PlatformRole platformRole = user.getRoles().get(0);
                if (platformRole.getRoleName().equalsIgnoreCase("Store Manager") || platformRole.getRoleName().equalsIgnoreCase("Store Operator")) {
                    predicates.add(criteriaBuilder.equal(root.get("store"), user.getOrganizationStore()));
                }
            }

            // An explicit storeId must exist, or ResourceNotFoundException is thrown while the
            // query is built. For exempt users this is the only store scoping.
            if (storeId != null) {
                final OrganizationStore organizationStore = organizationStoreRepository.findById(storeId).orElseThrow(() -> new ResourceNotFoundException("Organization store not found with id " + storeId));
                predicates.add(criteriaBuilder.equal(root.get("store"), organizationStore));
            }

            if (filter != null) {
                switch (filter) {
                    case "Completed" -> predicates.add(criteriaBuilder.equal(root.get("status"), (short) 1));
                    case "Pending" -> predicates.add(criteriaBuilder.equal(root.get("status"), (short) 3));
                    // Each export filter value maps to exactly one status code.
                    case "Failed" -> predicates.add(criteriaBuilder.equal(root.get("status"), (short) 9));
                    case "Refund Pending" -> predicates.add(criteriaBuilder.equal(root.get("status"), (short) 15));
                    case "Refund" -> predicates.add(criteriaBuilder.equal(root.get("status"), (short) 20));
                    case "Refund Failed" -> predicates.add(criteriaBuilder.equal(root.get("status"), (short) 21));
                }
            }
            if (fromDate != null) {
                LocalDateTime fromDateTime = fromDate.atStartOfDay();
                predicates.add(criteriaBuilder.greaterThanOrEqualTo(root.get("transactionDate"), fromDateTime));
            }
            if (toDate != null) {
                LocalDateTime adjustedToDate = toDate.atTime(23, 59, 59, 999999999);
                predicates.add(criteriaBuilder.lessThanOrEqualTo(root.get("transactionDate"), adjustedToDate));
            }

            return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
        };

        // Loads every matching row in one unpaged, unsorted query. Sheet order is whatever the
        // database returns, and memory use grows with the result size.
        List<PaymentTransaction> transactions = paymentTransactionRepo.findAll(spec);
        // try-with-resources closes the workbook after the bytes are copied out, and also when
        // writing fails.
        try (Workbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet("Payment Transactions");

            // Create header row
            Row headerRow = sheet.createRow(0);
            // The header order fixes the column index of each data cell below: index 0 is the date
            // and index 7 is the status.
            String[] headers = {
                    "Transaction Date",
                    "Transaction Ref",
                    "Payment Type",
                    "Store",
                    "Organization",
                    "Amount",
                    "Consumer",
                    "Status"
            };

            // A new centred bold style and font are created for each of the eight header cells.
            // Data cells keep the default style.
            for (int i = 0; i < headers.length; i++) {
                Cell cell = headerRow.createCell(i);
                cell.setCellValue(headers[i]);

                // Center align header text
                CellStyle headerStyle = workbook.createCellStyle();
                headerStyle.setAlignment(HorizontalAlignment.CENTER);

                // Set font bold
                Font font = workbook.createFont();
                font.setBold(true);
                headerStyle.setFont(font);

                cell.setCellStyle(headerStyle);
            }

            // Create data rows
            int rowIndex = 1;
            // Data rows start at index 1, directly under the header, with one row per transaction
            // in query order.
            for (PaymentTransaction transaction : transactions) {
                Row row = sheet.createRow(rowIndex++);

                // The date is written as LocalDateTime.toString() text in ISO form, so the
                // spreadsheet sees text rather than a date value. A null transaction date throws.
                row.createCell(0).setCellValue(transaction.getTransactionDate().toString());
                // Column 1, headed Transaction Ref, holds the payment id, and column 2 holds the
                // method type.
                row.createCell(1).setCellValue(transaction.getPaymentId());
                row.createCell(2).setCellValue(transaction.getMethodType());
                // Store, organization and user are dereferenced without null checks, so every
                // exported transaction needs all three associations set.
                row.createCell(3).setCellValue(transaction.getStore().getStoreUniqueName());
                row.createCell(4).setCellValue(transaction.getOrganization().getDisplayName());
                // Amounts are written as the same rupee-prefixed strings the DTOs carry, so
                // spreadsheet formulas treat them as text.
                row.createCell(5).setCellValue(formatAmountWithCommaAndDecimal(transaction.getAmount()));
                row.createCell(6).setCellValue(transaction.getUser().getMobileNumber());
                // The status cell is created only for a known code; any other code, or a null
                // status, leaves column 7 blank for that row.
                if (transaction.getStatus() != null) {
                    switch (transaction.getStatus()) {
                        case 1 -> row.createCell(7).setCellValue("Completed");
                        case 3 -> row.createCell(7).setCellValue("Pending");
                        case 9 -> row.createCell(7).setCellValue("Failed");
                        case 15 -> row.createCell(7).setCellValue("Refund Pending");
                        case 20 -> row.createCell(7).setCellValue("Refund");
                        case 21 -> row.createCell(7).setCellValue("Refund Failed");
                    }
                }
            }

            // Auto-size columns
            for (int i = 0; i < headers.length; i++) {
                // Auto-sizing runs after all rows are written, so column widths account for the
                // data and not only the headers.
                sheet.autoSizeColumn(i);
            }

            // The whole workbook is serialised into memory and returned as one byte array.
            try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                workbook.write(out);
                return out.toByteArray();
            }
        } catch (IOException e) {
            // An IOException from writing or closing is wrapped in an unchecked RuntimeException
            // with the cause attached.
            throw new RuntimeException("Error generating Excel file", e);
        }
    }

    /**
     * Admin version of the export: it keeps the same workbook layout and filter default, is scoped
     * only by an optional orgId, and applies no role or store narrowing.
     */
    @Override
    public byte[] getExcalPaymentTransactionByAdmin(LocalDate fromDate, LocalDate toDate, Integer orgId, String filter) {
       // Called only for its check: it throws unless the request carries a UserInfoUserDetails
       // principal. The returned user plays no part in the scoping.
       this.getAuthenticatedUser();

        Specification<PaymentTransaction> spec = (root, query, criteriaBuilder) -> {
            List<Predicate> predicates = new ArrayList<>();
            query.distinct(true);

            if (filter == null) {
                predicates.add(criteriaBuilder.equal(root.get("status"), (short) 1));
            }
            // This compares the transaction's own organization association, not the organization
            // reached through its store. An unknown orgId ends the export with
            // ResourceNotFoundException.
            if (orgId != null) {
                final Organization organization = organizationRepository.findById(orgId).orElseThrow(() -> new ResourceNotFoundException("Organization store not found with id " + orgId));
                predicates.add(criteriaBuilder.equal(root.get("organization"), organization));
            }

            if (filter != null) {
                switch (filter) {
                    case "Completed" -> predicates.add(criteriaBuilder.equal(root.get("status"), (short) 1));
                    case "Pending" -> predicates.add(criteriaBuilder.equal(root.get("status"), (short) 3));
                    case "Failed" -> predicates.add(criteriaBuilder.equal(root.get("status"), (short) 9));
                    case "Refund Pending" -> predicates.add(criteriaBuilder.equal(root.get("status"), (short) 15));
                    case "Refund" -> predicates.add(criteriaBuilder.equal(root.get("status"), (short) 20));
                    case "Refund Failed" -> predicates.add(criteriaBuilder.equal(root.get("status"), (short) 21));
                }
            }
            if (fromDate != null) {
                LocalDateTime fromDateTime = fromDate.atStartOfDay();
                predicates.add(criteriaBuilder.greaterThanOrEqualTo(root.get("transactionDate"), fromDateTime));
            }
            if (toDate != null) {
                LocalDateTime adjustedToDate = toDate.atTime(23, 59, 59, 999999999);
                predicates.add(criteriaBuilder.lessThanOrEqualTo(root.get("transactionDate"), adjustedToDate));
            }

            // With no orgId, a non-null unrecognised filter and no dates, the list is empty, the
            // conjunction is true, and every transaction is exported.
            return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
        };

        List<PaymentTransaction> transactions = paymentTransactionRepo.findAll(spec);
        try (Workbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet("Payment Transactions");

            // Create header row
            Row headerRow = sheet.createRow(0);
            String[] headers = {
                    "Transaction Date",
                    "Transaction Ref",
                    "Payment Type",
                    "Store",
                    "Organization",
                    "Amount",
                    "Consumer",
                    "Status"
            };

            for (int i = 0; i < headers.length; i++) {
                Cell cell = headerRow.createCell(i);
                cell.setCellValue(headers[i]);

                // Center align header text
                CellStyle headerStyle = workbook.createCellStyle();
                headerStyle.setAlignment(HorizontalAlignment.CENTER);

                // Set font bold
                Font font = workbook.createFont();
                font.setBold(true);
                headerStyle.setFont(font);

                cell.setCellStyle(headerStyle);
            }

            // Create data rows
            int rowIndex = 1;
            // Rows are filled exactly as in the organization export, so store, organization and
            // user must all be present here too.
            for (PaymentTransaction transaction : transactions) {
                Row row = sheet.createRow(rowIndex++);

                row.createCell(0).setCellValue(transaction.getTransactionDate().toString());
                row.createCell(1).setCellValue(transaction.getPaymentId());
                row.createCell(2).setCellValue(transaction.getMethodType());
                row.createCell(3).setCellValue(transaction.getStore().getStoreUniqueName());
                row.createCell(4).setCellValue(transaction.getOrganization().getDisplayName());
                row.createCell(5).setCellValue(formatAmountWithCommaAndDecimal(transaction.getAmount()));
                row.createCell(6).setCellValue(transaction.getUser().getMobileNumber());
                if (transaction.getStatus() != null) {
                    switch (transaction.getStatus()) {
                        case 1 -> row.createCell(7).setCellValue("Completed");
                        case 3 -> row.createCell(7).setCellValue("Pending");
                        case 9 -> row.createCell(7).setCellValue("Failed");
                        case 15 -> row.createCell(7).setCellValue("Refund Pending");
                        case 20 -> row.createCell(7).setCellValue("Refund");
                        case 21 -> row.createCell(7).setCellValue("Refund Failed");
                    }
                }
            }

            // Auto-size columns
            for (int i = 0; i < headers.length; i++) {
                sheet.autoSizeColumn(i);
            }

            try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                workbook.write(out);
                return out.toByteArray();
            }
        } catch (IOException e) {
            throw new RuntimeException("Error generating Excel file", e);
        }
    }

    /**
     * Builds five chart series (total, completed, pending, failed, refund) for the last seven days
     * including today. Organizations of type 0 see every transaction on the platform; other
     * organizations see their own transactions, or their store's for store roles. Each series
     * holds daily counts, y-axis ticks, weekday labels, a week-over-week percentage and a headline
     * value.
     */
    @Override
    public TransactionGraphResponseDTO getTransactionGraphData() {
        final PlatformUser user = this.getAuthenticatedUser();
        final TransactionGraphResponseDTO graphResponseDTO = new TransactionGraphResponseDTO();
        Organization organization = user.getOrganization();
        long totalTransaction = 0;
        long totalCompletedTransaction = 0;
        long totalPendingTransaction = 0;
        long totalFailedTransaction = 0;
        long totalRefundTransaction = 0;
        // organizationType 0 selects the platform-wide branch. The caller must belong to an
        // organization for this check to run.
        if (organization.getOrganizationType() == 0) {
            // Loads every transaction into memory; all counting below happens in Java streams, not
            // in queries.
            List<PaymentTransaction> paymentTransactions = paymentTransactionRepo.findAll();

            // Calculate totals for the entire dataset
            totalTransaction = paymentTransactions.size();

            // Filter transactions by the current week (last 7 days)
            LocalDate today = LocalDate.now();
            // The week is the seven calendar days from today minus six through today, based on
            // LocalDate.now() in the server's default time zone.
            LocalDate startOfWeek = today.minusDays(6);
            // Transactions with no creation time are dropped. This branch has no upper bound, so
            // transactions created after today also count toward this week.
            List<PaymentTransaction> currentWeekTransactions = paymentTransactions.stream()
                    .filter(d -> d.getCreatedAt() != null && !d.getCreatedAt().toLocalDate().isBefore(startOfWeek))
                    .collect(Collectors.toList());

            // Calculate status-specific totals for the current week
            totalCompletedTransaction = currentWeekTransactions.stream()
                    .filter(order -> order.getStatus() == (short) 1).count();
            // Status is compared with ==, which unboxes it, so every transaction in this week
            // needs a non-null status for these counts to run.
            totalPendingTransaction = currentWeekTransactions.stream()
                    .filter(order -> order.getStatus() == (short) 3).count();
            totalFailedTransaction = currentWeekTransactions.stream()
                    .filter(order -> order.getStatus() == (short) 9).count();
            totalRefundTransaction = currentWeekTransactions.stream()
                    .filter(order -> order.getStatus() == (short) 15 || order.getStatus() == (short) 20 || order.getStatus() == (short) 21).count();

            // List of status counts
            List<Long> transactionCounts = new ArrayList<>();
            // In this branch the Total value counts every transaction loaded, while the four
            // status values count only the current week. List order matches the statuses array, so
            // k picks the matching entry.
            transactionCounts.add(totalTransaction); // Total
            transactionCounts.add(totalCompletedTransaction); // Completed
            transactionCounts.add(totalPendingTransaction); // Pending
            transactionCounts.add(totalFailedTransaction); // Failed
            transactionCounts.add(totalRefundTransaction); // Refund


            // List to hold graph data for each status
            List<Map<String, Object>> graphSeriesList = new ArrayList<>();

            // Graph data for each status (current week)
            String[] statuses = {"Total transaction", "Completed", "Pending", "Failed", "Refund"};
            // Code 0 means no status condition in calculateDailyCounts and
            // calculatePercentageChange. The Refund series passes 15, so its daily data and
            // percentage count only code 15, while its value counts 15, 20 and 21.
            int[] statusValues = {0, 1, 3, 9, 15}; // Status codes for filtering (0 = all)
            // The seven weekday labels are computed once and shared by all five series, in the
            // same oldest-to-newest order as the daily counts.
            List<String> xAxisLabels = getLastSevenDaysLabels();
            int k = 0;
            for (int i = 0; i < statuses.length; i++) {
                String statusName = statuses[i];
                int status = statusValues[i];

                // Calculate daily counts for the current week for this status
                List<Long> dailyCounts = calculateDailyCounts(currentWeekTransactions, (short) status);

                // Calculate dynamic yAxis
                long highestValue = Collections.max(dailyCounts) + 5;
                // The y-axis top is the largest daily count plus 5, with a floor of 30. A peak of
                // 12 gives 17, which is raised to 30; a peak of 40 gives 45.
                if (highestValue <= 30) {
                    highestValue = 30;
                }
                // Integer division by 6 gives the tick step. Because the top is at least 30, the
                // step is at least 5: a top of 30 steps by 5, and a top of 45 steps by 7.
                long yStep = highestValue / 6;
                List<Long> yAxis = new ArrayList<>();
                // Ticks start at 0 and continue while not above the top. A top of 30 gives 0, 5
                // through 30 (seven ticks). A top of 45 gives 0, 7 through 42, which leaves 45
                // itself off the axis.
                for (long j = 0; j <= highestValue; j += yStep) {
                    yAxis.add(j);
                }

                // Calculate percentage change
                String percentage = calculatePercentageChange(paymentTransactions, (short) status);

                // Prepare graph data
                Map<String, Object> graphData = new HashMap<>();
                // Each series is a plain map with the fixed keys name, data, yAxis, xAxis,
                // percentage and value, which callers read by key.
                graphData.put("name", statusName);
                graphData.put("data", dailyCounts);
                graphData.put("yAxis", yAxis);
                graphData.put("xAxis", xAxisLabels);
                graphData.put("percentage", percentage); // Add calculated percentage
                // k advances in step with i, so it reads transactionCounts at the same position as
                // the current status.
                graphData.put("value", transactionCounts.get(k++)); // Add total count
                graphSeriesList.add(graphData);
            }

            // Set the full list in the response DTO
            graphResponseDTO.setGraphSeriesList(graphSeriesList);

            return graphResponseDTO;
        } else {
            // For other organizations, transactions are first fetched by the organization's key
            // id. For store managers and operators that list is then replaced entirely by the
            // store's transactions.
            List<PaymentTransaction> paymentTransactions = paymentTransactionRepo.findPaymentTransactionsByOrganization(organization.getOrganizationKeyId());
            PlatformRole platformRole = user.getRoles().get(0);
            // As elsewhere, only the first role counts. The organization query has already run
            // even when its result is then discarded.
            if (platformRole.getRoleName().equalsIgnoreCase("Store Manager") || platformRole.getRoleName().equalsIgnoreCase("Store Operator")) {
                paymentTransactions = paymentTransactionRepo.findPaymentTransactionsByStore(user.getOrganizationStore());
            }


            // Filter transactions by the current week (last 7 days)
            LocalDate today = LocalDate.now();
            LocalDate startOfWeek = today.minusDays(6);
            // Keeps the unfiltered list for the percentage, which needs the previous seven days as
            // well as the current ones.
            List<PaymentTransaction> allTransactions = paymentTransactions;
            // Keeps transactions created from today minus six through today inclusive. Dates after
            // today are excluded here, unlike in the platform-wide branch.
            paymentTransactions = paymentTransactions.stream()
                    .filter(order -> order.getCreatedAt() != null && !order.getCreatedAt().toLocalDate().isBefore(startOfWeek) && !order.getCreatedAt().toLocalDate().isAfter(today))
                    .collect(Collectors.toList());
            // Calculate totals for the current week
            totalTransaction = paymentTransactions.size();
            // Here all five values, Total included, count only the current week.
            totalCompletedTransaction = paymentTransactions.stream()
                    .filter(order -> order.getStatus() == (short) 1).count();
            totalPendingTransaction = paymentTransactions.stream()
                    .filter(order -> order.getStatus() == (short) 3).count();
            totalFailedTransaction = paymentTransactions.stream()
                    .filter(order -> order.getStatus() == (short) 9).count();
            totalRefundTransaction = paymentTransactions.stream()
                    .filter(order -> order.getStatus() == (short) 15 || order.getStatus() == (short) 20 || order.getStatus() == (short) 21).count();

            // List of status counts
            List<Long> transactionCounts = new ArrayList<>();
            transactionCounts.add(totalTransaction); // Total
            transactionCounts.add(totalCompletedTransaction); // Completed
            transactionCounts.add(totalPendingTransaction); // Pending
            transactionCounts.add(totalFailedTransaction); // Failed
            transactionCounts.add(totalRefundTransaction); // Refund

            // List to hold graph data for each status
            List<Map<String, Object>> graphSeriesList = new ArrayList<>();

            // Graph data for each status (current week)
            String[] statuses = {"Total transaction", "Completed", "Pending", "Failed", "Refund"};
            int[] statusValues = {0, 1, 3, 9, 15}; // Status codes for filtering (0 = all)
            List<String> xAxisLabels = getLastSevenDaysLabels();
            int k = 0;
            for (int i = 0; i < statuses.length; i++) {
                String statusName = statuses[i];
                int status = statusValues[i];

                // Calculate daily counts for the current week for this status
                List<Long> dailyCounts = calculateDailyCounts(paymentTransactions, (short) status);

                // Calculate dynamic yAxis
                long highestValue = Collections.max(dailyCounts) + 5;
                // Uses the same y-axis rule as the platform-wide branch: a top of at least 30 and
                // a step of top divided by 6.
                if (highestValue <= 30) {
                    highestValue = 30;
                }
                long yStep = highestValue / 6;
                List<Long> yAxis = new ArrayList<>();
                for (long j = 0; j <= highestValue; j += yStep) {
                    yAxis.add(j);
                }

                // Calculate percentage change
                String percentage = calculatePercentageChange(allTransactions, (short) status);

                // Prepare graph data
                Map<String, Object> graphData = new HashMap<>();
                // Series maps use the same keys and order as in the platform-wide branch, so
                // clients can handle both alike.
                graphData.put("name", statusName);
                graphData.put("data", dailyCounts);
                graphData.put("yAxis", yAxis);
                graphData.put("xAxis", xAxisLabels);
                graphData.put("percentage", percentage); // Add calculated percentage
                graphData.put("value", transactionCounts.get(k++)); // Add total count
                graphSeriesList.add(graphData);
            }
            // Set the full list in the response DTO
            graphResponseDTO.setGraphSeriesList(graphSeriesList);

            return graphResponseDTO;
        }
    }

    // Helper method to get the last seven days as labels
    private List<String> getLastSevenDaysLabels() {
        // Produces seven labels, one per day, oldest first, in the order calculateDailyCounts
        // returns its counts.
        List<String> labels = new ArrayList<>();
        LocalDate today = LocalDate.now();
        // The EEE pattern gives a short weekday name in the JVM's default locale, so an English
        // locale yields Mon, Tue and so on.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("EEE"); // Format: Mon, Tue, etc.

        // From 6 days ago up to today
        for (int i = 6; i >= 0; i--) {
            // Counting i down from 6 to 0 walks from six days ago up to today.
            labels.add(today.minusDays(i).format(formatter));
        }

        return labels;
    }

    // Helper method to calculate daily counts for the current week
    private List<Long> calculateDailyCounts(List<PaymentTransaction> paymentTransactions, short status) {
        // Counts transactions per calendar day of creation over the last seven days, scanning the
        // whole list once for each day. Status 0 counts every transaction; any other value counts
        // exact matches only. The result always has seven entries, zeros included, so
        // Collections.max in the caller never sees an empty list.
        LocalDate today = LocalDate.now();
        // The window is recomputed from LocalDate.now(), separately from the label list and from
        // the caller's own filtering.
        LocalDate startOfWeek = today.minusDays(6);

        // Dates of the last seven days, oldest first as the labels
        List<LocalDate> dateRange = startOfWeek.datesUntil(today.plusDays(1))
                .collect(Collectors.toList());

        // Map each date to the count of transactions
        return dateRange.stream()
                .map(date -> paymentTransactions.stream()
                        .filter(order -> order.getCreatedAt() != null
                                && order.getCreatedAt().toLocalDate().equals(date)
                                && (status == 0 || order.getStatus() == status))
                        .count())
                .collect(Collectors.toList());
    }

    /**
     * Compares the number of matching transactions created in the last seven days with the seven
     * days before that, and returns a signed percentage string. The input list must cover both
     * windows, which is why the organization branch passes its unfiltered list.
     */
    public String calculatePercentageChange(List<PaymentTransaction> paymentTransactions, short status) {
        LocalDate today = LocalDate.now();

        // Define the start of the current and previous weeks
        LocalDate startOfCurrentWeek = today.minusDays(6); // Last 7 days for current week
        // datesUntil excludes its end, so ending at tomorrow includes today, giving seven dates in
        // all.
        long currentWeekTotal = startOfCurrentWeek.datesUntil(today.plusDays(1))
                .mapToLong(date -> paymentTransactions.stream()
                        .filter(order -> order.getCreatedAt() != null
                                && order.getCreatedAt().toLocalDate().equals(date)
                                && (status == 0 || order.getStatus() == status))
                        .count())
                .sum();

        // The previous window runs from today minus 13 up to, but not including, today minus 6.
        // That is also seven days, with no overlap.
        LocalDate startOfPreviousWeek = startOfCurrentWeek.minusDays(7); // 7 days before
        long previousWeekTotal = startOfPreviousWeek.datesUntil(startOfCurrentWeek)
                .mapToLong(date -> paymentTransactions.stream()
                        .filter(order -> order.getCreatedAt() != null
                                && order.getCreatedAt().toLocalDate().equals(date)
                                && (status == 0 || order.getStatus() == status))
                        .count())
                .sum();

        // Handle division by zero
        if (previousWeekTotal == 0) {
            // With no previous activity the result is fixed: any current activity reports
            // +100.00%, and none reports 0.00% without a sign.
            if (currentWeekTotal > 0) {
                return "+100.00%"; // If previous week was zero and current is not, it's a 100% increase
            }
            return "0.00%"; // Both weeks are zero
        }

        // Calculate percentage change
        double percentageChange = ((double) (currentWeekTotal - previousWeekTotal) / previousWeekTotal) * 100;

        // Clamp to the range -100% to +100%
        if (percentageChange > 100) {
            // Increases above 100% are capped. Previous 4 and current 10 gives (10 - 4) / 4 * 100
            // = 150, reported as +100.00%. Counts cannot be negative, so a fall is never below
            // -100%; previous 10 and current 5 gives -50.00%.
            percentageChange = 100.0;
        } else if (percentageChange < -100) {
            percentageChange = -100.0;
        }

        // %+.2f always prints a sign and two decimals, and %% emits a literal percent sign. With
        // no explicit locale, the decimal separator follows the JVM default.
        return String.format("%+.2f%%", percentageChange); // Format with sign and two decimal places
    }


    /**
     * Formats an amount as rupee display text with at most two decimals, and no fraction at all
     * for whole amounts. amount must not be null, because stripTrailingZeros is called on it.
     */
    public String formatAmountWithCommaAndDecimal(BigDecimal amount) {
        // en-IN symbols supply the '.' decimal separator, and the grouping separator is set to a
        // comma explicitly.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(new Locale("en", "IN"));
        symbols.setGroupingSeparator(',');

        // Apply pattern depending on whether amount has a fractional part
        String patternWhole = "##,##,##,###";       // No decimals
        // DecimalFormat uses only the interval between the last grouping mark and the end of the
        // integer part, so both patterns group every three digits: 1234567 prints as 1,234,567.
        // The .## part shows up to two fraction digits and drops trailing zeros.
        String patternWithDecimals = "##,##,##,###.##"; // With decimals

        // Check if there are no decimals (exact whole number)
        String pattern = amount.stripTrailingZeros().scale() <= 0 ? patternWhole : patternWithDecimals;

        // stripTrailingZeros selects the pattern. 1200.00 becomes 1.2E3 with scale -2, so the
        // whole pattern prints 1,200. 1234.50 keeps scale 1 and prints 1,234.5. Values with more
        // than two decimals are rounded by DecimalFormat's default HALF_EVEN mode.
        DecimalFormat decimalFormat = new DecimalFormat(pattern, symbols);
        // The rupee sign and a space are prepended, giving for example ₹ 1,234.5.
        return "₹ " + decimalFormat.format(amount);
    }

    /**
     * Receives the three repositories from Spring by constructor injection; no other setup is
     * needed before the methods are used.
     */
    public PaymentTransactionServiceImpl(
            final PaymentTransactionRepo paymentTransactionRepo,
            final OrganizationStoreRepository organizationStoreRepository,
            final OrganizationRepository  organizationRepository
    ) {
        this.paymentTransactionRepo = paymentTransactionRepo;
        this.organizationStoreRepository = organizationStoreRepository;
        this.organizationRepository = organizationRepository;
    }
}
