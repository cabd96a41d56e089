/*
 * Builds reporting data for the signed-in user's organization: paged order and payment-transaction
 * summaries, an Excel export of the same totals, seven-day sales or order-count graph data, and
 * top-store or top-organization lists. generateReport, exportStoreReportToExcel,
 * generateSalesOrOrderGraph and getTopStoresForLoggedInUser read the current user from the Spring
 * Security context and branch on the organization's type. Type 0 aggregates across organizations
 * that have transactions, and other types aggregate per store. Caller status names become numeric
 * transaction codes through getStatusCode, or order codes through geOrderStatus, and
 * getTransactionStatusText turns transaction codes back into labels. Amounts leave as
 * rupee-prefixed strings, and the graph code parses such strings back into numbers by stripping
 * everything but digits and dots.
 */
package com.dorvenex.api.service.impl;

import com.dorvenex.api.config.UserInfoUserDetails;
import com.dorvenex.api.dto.OrderDetailsDto;
import com.dorvenex.api.dto.OrganizationReportDto;
import com.dorvenex.api.dto.SalesOrOrdersGraphDto;
import com.dorvenex.api.dto.StoreReportDto;
import com.dorvenex.api.dto.TopOrganizationDto;
import com.dorvenex.api.dto.TopStoreDto;
import com.dorvenex.api.dto.TransactionStatusDto;
import com.dorvenex.api.entity.Order;
import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.OrganizationStore;
import com.dorvenex.api.entity.PaymentTransaction;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.repo.OrderRepository;
import com.dorvenex.api.repo.OrganizationRepository;
import com.dorvenex.api.repo.OrganizationStoreRepository;
import com.dorvenex.api.repo.PaymentTransactionRepo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class ReportService {
    private static final Logger log = LoggerFactory.getLogger(ReportService.class);

    private final OrganizationStoreRepository storeRepository;
    private final OrderRepository orderRepository;
    private final PaymentTransactionRepo transactionRepository;
    private final OrganizationRepository organizationRepository;
    private final OrganizationStoreRepository organizationStoreRepository;

    /**
     * Returns OrganizationReportDto rows when the user's organization has type 0, otherwise
     * StoreReportDto rows. All rows are computed in memory and wrapped in a PageImpl whose content
     * is the full list and whose total is its size, so the pageable labels the page but does not
     * slice it. A blank or unknown status throws IllegalArgumentException before any repository
     * call.
     */
    public Page<?> generateReport(String status, Pageable pageable) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // The principal must be a UserInfoUserDetails, or the cast throws ClassCastException. A
        // request with no authentication gives a NullPointerException here.
        PlatformUser user = ((UserInfoUserDetails) authentication.getPrincipal()).getUser();
        Organization organization = user.getOrganization();
        if (organization == null) {
            throw new RuntimeException("Organization not found");
        }

        // Resolved once before any query, so an invalid status fails fast. The same code drives
        // the transaction counts and sums and the status label on every row.
        Short statusCode = getStatusCode(status);

        if (organization.getOrganizationType() == 0) {
            // Platform-level view: one row per organization returned here, with figures summed
            // over that organization's stores.
            List<Organization> organizationsWithPayments = transactionRepository.findOrganizationsWithTransactions();

            List<OrganizationReportDto> organizationReports = organizationsWithPayments.stream()
                    .map(org -> {
                        // getStatusCode is called again with the same input, so it yields the same
                        // value as statusCode.
                        List<OrganizationStore> orgStores = transactionRepository.findStoresWithTransactionsByOrganizationIdAndStatus(
                                org.getOrganizationKeyId(), getStatusCode(status));

                        // No status is passed for the order count or the order amount below. Only
                        // the transaction count and amount use statusCode.
                        long totalOrderCount = orderRepository.countOrdersByStore(orgStores);
                        // Per-store sums skip null results and add up from zero. For example,
                        // store sums of 1200.50, null and 300 give 1500.50.
                        BigDecimal totalOrderAmount = orgStores.stream()
                                .map(store -> orderRepository.sumTotalOrderAmountByStore(store))
                                .filter(Objects::nonNull)
                                .reduce(BigDecimal.ZERO, BigDecimal::add);

                        long orgTransactionCount = transactionRepository.countTransactionsByStoreAndStatus(orgStores, statusCode);
                        BigDecimal orgTransactionAmount = orgStores.stream()
                                .map(
                                        store -> transactionRepository.sumTransactionAmountByStoreAndStatus(store, statusCode))
                                .filter(Objects::nonNull)
                                .reduce(BigDecimal.ZERO, BigDecimal::add);

                        // An organization is dropped only when both its count and its amount are
                        // zero. The null returned here is removed by the filter after the map.
                        if (orgTransactionCount == 0 && orgTransactionAmount.compareTo(BigDecimal.ZERO) == 0) {
                            return null;
                        }

                        return new OrganizationReportDto(
                                org.getOrganizationName(),
                                totalOrderCount,
                                formatAmountWithCommaAndDecimal(totalOrderAmount),
                                orgTransactionCount,
                                formatAmountWithCommaAndDecimal(orgTransactionAmount),
                                getTransactionStatusText(statusCode),
                                org.getOrganizationKeyId(),
                                org.getOrgUniqueId()
                        );
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

            return new PageImpl<>(organizationReports, pageable, organizationReports.size());

        } else {
            // These four maps are keyed by store id and filled in the store loop. They are read
            // later when the rows are built from transactions.
            Map<Long, Long> storeOrderCountMap = new HashMap<>();
            Map<Long, BigDecimal> storeOrderAmountMap = new HashMap<>();
            Map<Long, Long> storeTransactionCountMap = new HashMap<>();
            Map<Long, BigDecimal> storeTransactionAmountMap = new HashMap<>();

            List<OrganizationStore> stores = transactionRepository
                    .findAllStoresForManufacturerAndItsMerchants(organization.getOrganizationKeyId());
            System.out.println("DEBUG: organizationId=" + organization.getOrganizationKeyId() + ", status=" + status + ", statusCode=" + statusCode + ", storeCount=" + stores.size() + ", storeIds=" + stores.stream().map(OrganizationStore::getStoreKeyId).collect(Collectors.toList()));
            // Only the first role is checked, and a user with no roles makes get(0) throw
            // IndexOutOfBoundsException.
            String roleName = user.getRoles().get(0).getRoleName();
            // Store managers and operators only see the stores assigned to them
            if (roleName.equalsIgnoreCase("Store Manager") || roleName.equalsIgnoreCase("Store Operator")) {
                // Keeps each store whose key id equals one of the user's assigned stores. toList
                // returns an unmodifiable list.
                stores = stores.stream()
                        .filter(f -> user.getOrganizationStore().stream()
                                .anyMatch(store -> store.getStoreKeyId().equals(f.getStoreKeyId())))
                        .toList();
                System.out.println("DEBUG: after role filter (" + roleName + "), storeCount=" + stores.size());
            }

            for (OrganizationStore store : stores) {
                // Widened to long because the maps are keyed by Long. The row later narrows it
                // back with Math.toIntExact, which throws if the id exceeds int range.
                Long storeKeyId = (long) store.getStoreKeyId();
                // Order status codes differ from transaction codes for "completed" (30 here, 1 in
                // getStatusCode) and "refund" (22 here, 20 there).
                Short orderStatus = geOrderStatus(status);

                // A singleton list lets the list-taking repository method count a single store.
                Long orderCount = orderRepository.countOrdersByStoreAndStatus(
                        Collections.singletonList(store),
                        orderStatus
                );
                storeOrderCountMap.put(storeKeyId, orderCount);

                // The order amount is summed without a status, unlike the order count just above.
                BigDecimal orderAmount = orderRepository.sumTotalOrderAmountByStore(store);
                // A null sum is stored as zero, so later map reads always yield a number.
                storeOrderAmountMap.put(storeKeyId, Optional.ofNullable(orderAmount).orElse(BigDecimal.ZERO));

                Long transactionCount = transactionRepository.countTransactionsByStoreAndStatus(
                        Collections.singletonList(store),
                        statusCode
                );
                storeTransactionCountMap.put(storeKeyId, transactionCount);

                BigDecimal transactionAmount = transactionRepository.sumTransactionAmountByStoreAndStatus(store, statusCode);
                storeTransactionAmountMap.put(storeKeyId, Optional.ofNullable(transactionAmount).orElse(BigDecimal.ZERO));

                System.out.println("DEBUG: storeId=" + storeKeyId + ", storeName=" + store.getStoreDisplayName()
                        + ", orderStatus=" + orderStatus + ", orderCount=" + orderCount + ", orderAmount=" + orderAmount
                        + ", transactionCount=" + transactionCount + ", transactionAmount=" + transactionAmount);
            }

            // Rows come from this organization's transactions, not from the stores list. A store
            // gets a row only if one of these transactions references it. A store that the role
            // filter removed gets zero figures from the map defaults and is then dropped by the
            // final filter.
            List<PaymentTransaction> transactions =
                    transactionRepository.findPaymentTransactionsByOrganization(organization.getOrganizationKeyId());
            System.out.println("DEBUG: findPaymentTransactionsByOrganization returned "
                    + transactions.size() + " transactions for organizationId="
                    + organization.getOrganizationKeyId());
            transactions.forEach(t -> System.out.println("DEBUG: txnId=" + t.getTransactionId()
                    + ", storeId=" + (t.getStore() != null ? t.getStore().getStoreKeyId() : "null")
                    + ", storeStatus=" + (t.getStore() != null ? t.getStore().getStatus() : "null")
                    + ", txnStatus=" + t.getStatus()
                    + ", txnOrgId=" + (t.getOrganization() != null ? t.getOrganization().getOrganizationKeyId() : "null")));

            Map<Long, StoreReportDto> storeReportMap = new HashMap<>();

            transactions.forEach(transaction -> {
                // Each transaction must carry a store. A null store throws at the status check
                // below.
                OrganizationStore store = transaction.getStore();

                // Transactions on stores with status -1 never produce a row.
                if (store.getStatus() == -1) {
                    return;
                }

                Long storeKey = (long) store.getStoreKeyId();

                // getOrDefault builds a fresh DTO on every call, but only the first transaction
                // for a store keeps its DTO. Later transactions overwrite the same fields with the
                // same values, so several transactions on one store still give one row.
                StoreReportDto storeReport = storeReportMap.getOrDefault(
                        storeKey,
                        new StoreReportDto(
                                store.getStoreDisplayName(),
                                0L,
                                "0",
                                0L,
                                "0",
                                "",
                                Math.toIntExact(storeKey),
                                ""
                        )
                );

                // Figures come from the per-store maps, not from the transaction being iterated.
                // Missing keys fall back to zero.
                storeReport.setTotalOrderCount(storeOrderCountMap.getOrDefault(storeKey, 0L));
                storeReport.setTotalOrderAmount(formatAmountWithCommaAndDecimal(storeOrderAmountMap.getOrDefault(storeKey, BigDecimal.ZERO)));
                storeReport.setTransactionCount(storeTransactionCountMap.getOrDefault(storeKey, 0L));
                storeReport.setTransactionAmount(formatAmountWithCommaAndDecimal(storeTransactionAmountMap.getOrDefault(storeKey, BigDecimal.ZERO)));
                storeReport.setTransactionStatus(getTransactionStatusText(statusCode));
                storeReport.setStoreUniqueId(store.getStoreUniqueId());

                storeReportMap.put(storeKey, storeReport);
            });

            System.out.println("DEBUG: storeReportMap size (before filter)=" + storeReportMap.size());

            // A row is kept when its transaction count is above zero or its formatted amount
            // parses above zero. The rupee sign and commas are removed first, so "₹ 1,500" becomes
            // 1500.
            List<StoreReportDto> storeReports = storeReportMap.values().stream()
                    .filter(storeReport ->
                            storeReport.getTransactionCount() > 0
                                    || new BigDecimal(storeReport.getTransactionAmount().replace("₹", "").replace(",", "").trim())
                                    .compareTo(BigDecimal.ZERO) > 0
                    )
                    .collect(Collectors.toList());

            System.out.println("DEBUG: storeReports size (after filter)=" + storeReports.size());

            return new PageImpl<>(storeReports, pageable, storeReports.size());
        }
    }

    /**
     * Trims the input and ignores case. For example, " Refund Pending " gives 15. Null, blank or
     * unmatched input throws IllegalArgumentException.
     */
    private Short getStatusCode(String status) {
        if (status == null || status.trim().isEmpty()) {
            throw new IllegalArgumentException("Status cannot be null or empty");
        }

        return switch (status.trim().toLowerCase()) {
            case "completed" -> (short) 1;
            case "pending" -> (short) 3;
            case "failed" -> (short) 9;
            case "refund pending" -> (short) 15;
            case "refund" -> (short) 20;
            case "refund failed" -> (short) 21;
            default -> throw new IllegalArgumentException("Invalid status: " + status);
        };
    }

    /**
     * Reverse of getStatusCode's codes, except that code 20 reads "Refunded". A null code gives
     * "Unknown" and an unmatched code gives "Unknown Status".
     */
    private String getTransactionStatusText(Short transactionStatusShort) {
        if (transactionStatusShort == null) return "Unknown";

        switch (transactionStatusShort) {
            case 1:
                return "Completed";
            case 3:
                return "Pending";
            case 9:
                return "Failed";
            case 15:
                return "Refund Pending";
            case 20:
                return "Refunded";
            case 21:
                return "Refund Failed";
            default:
                return "Unknown Status";
        }
    }

    /**
     * Same input rules and exceptions as getStatusCode, but returns the codes used for order
     * counts.
     */
    private Short geOrderStatus(String status) {
        if (status == null || status.trim().isEmpty()) {
            throw new IllegalArgumentException("Status cannot be null or empty");
        }

        return switch (status.trim().toLowerCase()) {
            case "completed" -> (short) 30;
            case "pending" -> (short) 3;
            case "failed" -> (short) 9;
            case "refund pending" -> (short) 15;
            case "refund" -> (short) 22;
            case "refund failed" -> (short) 21;
            default -> throw new IllegalArgumentException("Invalid status: " + status);
        };
    }

    /**
     * Lists one OrderDetailsDto per order of a store that belongs to the caller's organization,
     * with one transaction lookup per order. A storeId beyond int range makes Math.toIntExact
     * throw ArithmeticException.
     */
    public List<OrderDetailsDto> getStoreOrders(Long storeId) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        Object principal = authentication.getPrincipal();
        // A principal of any other type yields a null user, which ends in the "Organization not
        // found" exception below rather than a cast failure.
        PlatformUser user =
                (principal instanceof UserInfoUserDetails userDetails)
                        ? userDetails.getUser()
                        : null;
        Organization organization = user != null ? user.getOrganization() : null;

        if (organization == null) {
            throw new RuntimeException("Organization not found for the logged-in user.");
        }

        // Matching on both key id and organization makes a store of another organization produce
        // the same exception as a missing store.
        OrganizationStore store = storeRepository.findByStoreKeyIdAndOrganization(Math.toIntExact(storeId), organization)
                .orElseThrow(() -> new RuntimeException("Store not found or does not belong to your organization."));

        List<Order> orders = orderRepository.findByStore(store);

        return orders.stream()
                .map(order -> {
                    PaymentTransaction paymentTransaction = transactionRepository.findByOrder(order);

                    // Payment type and payment mode both come from the transaction's method type.
                    // Both are "N/A" and the transaction id is null when the order has no
                    // transaction.
                    String paymentType = paymentTransaction != null ? paymentTransaction.getMethodType() : "N/A";
                    String paymentMode = paymentTransaction != null ? paymentTransaction.getMethodType() : "N/A";
                    BigDecimal totalAmount = order.getTotalAmount();
                    Long transactionId = paymentTransaction != null ? paymentTransaction.getTransactionId() : null;

                    return new OrderDetailsDto(
                            order.getOrderNo(),
                            paymentType,
                            paymentMode,
                            totalAmount,
                            transactionId
                    );
                })
                .collect(Collectors.toList());
    }

    /**
     * Each label matches one of getStatusCode's names case-insensitively, so any of them can be
     * passed back as a status argument.
     */
    public List<TransactionStatusDto> getAllStatuses() {
        return Arrays.asList(
                new TransactionStatusDto("Pending", "Pending"),
                new TransactionStatusDto("Completed", "Completed"),
                new TransactionStatusDto("Failed", "Failed"),
                new TransactionStatusDto("Refund Pending", "Refund Pending"),
                new TransactionStatusDto("Refund", "Refund"),
                new TransactionStatusDto("Refund Failed", "Refund Failed")
        );
    }

    /**
     * Writes one "Reports" sheet with a header in row 0 and one row per entity from row 1 on, then
     * returns the serialized .xlsx bytes. The status is validated before the user is read. Only
     * organization types 0, 1 and 2 add data rows; any other type yields a sheet with just the
     * header.
     */
    public ByteArrayOutputStream exportStoreReportToExcel(String status) throws IOException {
        Short statusCode = getStatusCode(status);

        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        PlatformUser user = ((UserInfoUserDetails) authentication.getPrincipal()).getUser();
        Organization organization = user.getOrganization();
        if (organization == null) {
            throw new RuntimeException("Organization not found");
        }

        Workbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet("Reports");

        Row headerRow = sheet.createRow(0);
        String[] headers = {"SL NO", "Entity Name", "Total Orders", "Total Order Amount", "Transaction Count", "Total Transaction Amount", "Status"};
        for (int i = 0; i < headers.length; i++) {
            Cell cell = headerRow.createCell(i);
            cell.setCellValue(headers[i]);
            CellStyle headerStyle = createHeaderStyle(workbook);
            cell.setCellStyle(headerStyle);
        }

        // Advances only when a row is written, so serial numbers stay contiguous even when
        // entities are skipped.
        int rowNum = 1;

        if (organization.getOrganizationType() == 0) {
            List<Organization> organizationsWithPayments = transactionRepository.findOrganizationsWithTransactions();

            for (Organization org : organizationsWithPayments) {
                // Stores are looked up by organization alone here, without the status code that
                // generateReport passes.
                List<OrganizationStore> stores = transactionRepository.findStoresWithTransactionsByOrganization(org);

                long totalOrderCount = orderRepository.countOrdersByStore(stores);
                // The order amount here is summed through transactionRepository, while the order
                // count uses orderRepository.
                BigDecimal totalOrderAmount = stores.stream()
                        .map(store -> transactionRepository.sumTotalOrderAmountByStore(store))
                        .filter(Objects::nonNull)
                        .reduce(BigDecimal.ZERO, BigDecimal::add);

                long transactionCount = transactionRepository.countTransactionsByStoreAndStatus(stores, statusCode);
                BigDecimal transactionAmount = stores.stream()
                        .map(store -> transactionRepository.sumTransactionAmountByStoreAndStatus(store, statusCode))
                        .filter(Objects::nonNull)
                        .reduce(BigDecimal.ZERO, BigDecimal::add);

                // Skips an entity unless its count or its amount is positive.
                if (transactionCount <= 0 && transactionAmount.compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }

                Row row = sheet.createRow(rowNum++);
                // After the post-increment, rowNum - 1 equals the row index just created, so the
                // first data row gets serial number 1.
                populateRow(row, rowNum - 1, org.getOrganizationName(), totalOrderCount, totalOrderAmount,
                        transactionCount, transactionAmount, status, workbook);
            }
        } else {
            if (organization.getOrganizationType() == 1) {
                // For type 1, every store with store status 1 is examined, and the transaction
                // filter below decides which ones are written.
                List<OrganizationStore> stores = storeRepository.findByOrganizationAndStatus(organization, (short) 1);

                for (OrganizationStore store : stores) {
                    // Each repository result is wrapped in Optional so a null count or sum becomes
                    // zero before the comparison.
                    Long totalOrderCount = Optional.ofNullable(orderRepository.countOrdersByStore(store)).orElse(0L);
                    BigDecimal totalOrderAmount = Optional.ofNullable(orderRepository.sumTotalOrderAmountByStore(store)).orElse(BigDecimal.ZERO);

                    Long transactionCount = Optional.ofNullable(transactionRepository.countByStoreAndStatus(store, statusCode)).orElse(0L);
                    BigDecimal totalTransactionAmount = Optional.ofNullable(transactionRepository.sumTransactionAmountByStoreAndStatus(store, statusCode)).orElse(BigDecimal.ZERO);

                    if (transactionCount <= 0 && totalTransactionAmount.compareTo(BigDecimal.ZERO) <= 0) {
                        continue;
                    }

                    Row row = sheet.createRow(rowNum++);
                    populateRow(row, rowNum - 1, store.getStoreDisplayName(), totalOrderCount, totalOrderAmount,
                            transactionCount, totalTransactionAmount, status, workbook);
                }
            } else if (organization.getOrganizationType() == 2) {
                // For type 2, only stores returned as having transactions for this organization
                // are examined.
                List<OrganizationStore> merchantStores = transactionRepository.findStoresWithTransactionsByOrganization(organization);

                for (OrganizationStore store : merchantStores) {
                    Long totalOrderCount = Optional.ofNullable(orderRepository.countOrdersByStore(store)).orElse(0L);
                    BigDecimal totalOrderAmount = Optional.ofNullable(orderRepository.sumTotalOrderAmountByStore(store)).orElse(BigDecimal.ZERO);

                    Long transactionCount = Optional.ofNullable(transactionRepository.countByStoreAndStatus(store, statusCode)).orElse(0L);
                    BigDecimal totalTransactionAmount = Optional.ofNullable(transactionRepository.sumTransactionAmountByStoreAndStatus(store, statusCode)).orElse(BigDecimal.ZERO);

                    if (transactionCount <= 0 && totalTransactionAmount.compareTo(BigDecimal.ZERO) <= 0) {
                        continue;
                    }

                    Row row = sheet.createRow(rowNum++);
                    populateRow(row, rowNum - 1, store.getStoreDisplayName(), totalOrderCount, totalOrderAmount,
                            transactionCount, totalTransactionAmount, status, workbook);
                }
            }
        }

        // Runs after all rows exist, so the column widths fit the data as well as the headers.
        for (int i = 0; i < headers.length; i++) {
            sheet.autoSizeColumn(i);
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        workbook.write(outputStream);
        workbook.close();

        return outputStream;
    }

    /**
     * Bold black text on a solid 25% grey fill, centered both ways.
     */
    private CellStyle createHeaderStyle(Workbook workbook) {
        CellStyle headerStyle = workbook.createCellStyle();
        Font headerFont = workbook.createFont();
        headerFont.setBold(true);
        headerFont.setColor(IndexedColors.BLACK.getIndex());
        headerStyle.setFont(headerFont);
        headerStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headerStyle.setAlignment(HorizontalAlignment.CENTER);
        headerStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        return headerStyle;
    }

    /**
     * Counts go in as numeric cells, while amounts go in as formatted rupee text. The status cell
     * shows the caller's raw status string, not a normalized label.
     */
    private void populateRow(Row row, int serialNo, String entityName, Long totalOrderCount,
                             BigDecimal totalOrderAmount, Long transactionCount, BigDecimal transactionAmount,
                             String status, Workbook workbook) {
        row.createCell(0).setCellValue(serialNo);
        row.createCell(1).setCellValue(entityName);
        row.createCell(2).setCellValue(totalOrderCount);
        row.createCell(3).setCellValue(formatAmountWithCommaAndDecimal(totalOrderAmount));
        row.createCell(4).setCellValue(transactionCount);
        row.createCell(5).setCellValue(formatAmountWithCommaAndDecimal(transactionAmount));
        Cell statusCell = row.createCell(6);
        statusCell.setCellValue(status);
        applyStatusTextColor(status, statusCell, workbook);
    }

    private CellStyle createCellStyle(Workbook workbook, short colorIndex) {
        CellStyle style = workbook.createCellStyle();
        style.setFillForegroundColor(colorIndex);
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        return style;
    }

    /**
     * Colors the status text with a new font and style per cell. The switch matches exact case, so
     * "completed" in lowercase falls to black, as do "Refund Pending" and "Refund Failed". The
     * status is non-null here because getStatusCode already rejected null.
     */
    private void applyStatusTextColor(String status, Cell statusCell, Workbook workbook) {
        Font font = workbook.createFont();

        switch (status) {
            case "Completed":
                font.setColor(IndexedColors.GREEN.getIndex());
                break;
            case "Pending":
                font.setColor(IndexedColors.LIGHT_YELLOW.getIndex());
                break;
            case "Failed":
                font.setColor(IndexedColors.RED.getIndex());
                break;
            case "Refund":
                font.setColor(IndexedColors.BLUE.getIndex());
                break;
            default:
                font.setColor(IndexedColors.BLACK.getIndex());
                break;
        }

        CellStyle cellStyle = workbook.createCellStyle();
        cellStyle.setFont(font);
        statusCell.setCellStyle(cellStyle);
    }

    /**
     * Returns a map with "xAxis" holding the last seven day names oldest first, "yAxis" holding
     * tick values, and "graphData" holding the seven merged daily entries under "All Data". When
     * type is "orders" the ticks are plain numbers; for any other type they are rupee strings
     * computed from sales amounts.
     */
    public Map<String, Object> generateSalesOrOrderGraph(String type, String filter, Pageable pageable, List<String> states) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        PlatformUser user = ((UserInfoUserDetails) authentication.getPrincipal()).getUser();
        Organization organization = user.getOrganization();
        if (organization == null) {
            throw new RuntimeException("Organization not found");
        }

        Map<String, Object> graphResponse = new HashMap<>();
        Map<String, List<SalesOrOrdersGraphDto>> graphDataMap = new HashMap<>();

        LocalDate today = LocalDate.now();
        // The window is today plus the six days before it, by the server's default clock.
        LocalDate startDate = today.minusDays(6);
        LocalDate endDate = today;

        List<String> daysOfWeek = Arrays.asList("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday");

        // Day names of the last seven days, oldest first
        List<String> reversedDays = new ArrayList<>();
        for (int i = 6; i >= 0; i--) {
            // getValue runs from Monday = 1 to Sunday = 7, so % 7 turns Sunday into 0 to match the
            // list. Wednesday stays 3 and maps to "Wednesday".
            int dayIndex = today.minusDays(i).getDayOfWeek().getValue() % 7;
            reversedDays.add(daysOfWeek.get(dayIndex));
        }

        BigDecimal totalSalesAmount = BigDecimal.ZERO;
        int totalOrders = 0;

        List<SalesOrOrdersGraphDto> allData = new ArrayList<>();

        if (organization.getOrganizationType() == 0) {
            List<OrganizationStore> organizationsWithPayments = new ArrayList<>();

            // An empty state list is passed on as null, the same as no list.
            if (states == null || states.isEmpty()) {
                states = null;
            }

            organizationsWithPayments = transactionRepository.findOrganizationsWithTransactionsByState(states);
            Map<String, SalesOrOrdersGraphDto> totalSalesMap = new HashMap<>();

            for (OrganizationStore org : organizationsWithPayments) {
                // Each element is an OrganizationStore, so the daily figures are fetched per store
                // with a null organization.
                List<SalesOrOrdersGraphDto> dailyData = getDailyData(type, null, org, startDate.atStartOfDay(), endDate.atTime(23, 59, 59));
                List<SalesOrOrdersGraphDto> sortedData = reorderDailyData(dailyData, reversedDays);

                for (SalesOrOrdersGraphDto daily : sortedData) {
                    totalOrders += daily.getTotalOrders();
                    totalSalesAmount = totalSalesAmount.add(new BigDecimal(daily.getTotalSalesAmount().replaceAll("[^0-9.]", "")));

                    // The first entry for a day is stored as is and is mutated by later merges.
                    // Amounts are parsed after stripping everything but digits and dots, so "₹
                    // 1500" plus "250.5" gives "₹ 1750.5".
                    totalSalesMap.merge(daily.getDay(), daily, (existing, newData) -> {
                        existing.setTotalOrders(existing.getTotalOrders() + newData.getTotalOrders());
                        BigDecimal existingSales = new BigDecimal(existing.getTotalSalesAmount().replaceAll("[^0-9.]", ""));
                        BigDecimal newSales = new BigDecimal(newData.getTotalSalesAmount().replaceAll("[^0-9.]", ""));
                        BigDecimal totalSales = existingSales.add(newSales);
                        existing.setTotalSalesAmount("₹ " + totalSales.stripTrailingZeros().toPlainString());
                        return existing;
                    });
                }
            }
            allData.addAll(totalSalesMap.values());

        } else {
            // Unlike generateReport, no role-based store filter is applied here.
            List<OrganizationStore> stores = transactionRepository.findAllStoresForManufacturerAndItsMerchants(organization.getOrganizationKeyId());
            System.out.println("DEBUG: organizationId=" + organization.getOrganizationKeyId() + ", storeCount=" + stores.size() + ", storeIds=" + stores.stream().map(OrganizationStore::getStoreKeyId).collect(Collectors.toList()));

            stores = stores.stream().collect(Collectors.toList());
            Map<String, SalesOrOrdersGraphDto> dailySalesMap = new HashMap<>();

            for (OrganizationStore store : stores) {
                // The store is non-null, so getDailyData uses the store-based queries and not the
                // organization.
                List<SalesOrOrdersGraphDto> dailyData = getDailyData(type, organization, store, startDate.atStartOfDay(), endDate.atTime(23, 59, 59));

                for (SalesOrOrdersGraphDto daily : dailyData) {
                    dailySalesMap.merge(daily.getDay(), daily, (existing, newData) -> {
                        existing.setTotalOrders(existing.getTotalOrders() + newData.getTotalOrders());
                        BigDecimal existingSales = new BigDecimal(existing.getTotalSalesAmount().replaceAll("[^0-9.]", ""));
                        BigDecimal newSales = new BigDecimal(newData.getTotalSalesAmount().replaceAll("[^0-9.]", ""));
                        BigDecimal totalSales = existingSales.add(newSales);
                        existing.setTotalSalesAmount("₹ " + totalSales.stripTrailingZeros().toPlainString());
                        return existing;
                    });
                }
            }
            allData.addAll(dailySalesMap.values());
        }

        // Each day key in allData is unique because it comes from map values, so the toMap in
        // reorderDailyData cannot hit a duplicate.
        graphDataMap.put("All Data", reorderDailyData(allData, reversedDays));

        if ("orders".equalsIgnoreCase(type)) {
            int maxOrders = allData.stream().mapToInt(SalesOrOrdersGraphDto::getTotalOrders).max().orElse(0);

            List<BigDecimal> yAxis;
            if (maxOrders <= 50) {
                yAxis = new ArrayList<>();
                for (int i = 0; i <= 50; i += 10) {
                    yAxis.add(BigDecimal.valueOf(i));
                }
            } else {
                // Example: a maximum of 120 gives 120 + 10 = 130 with a step of 21, so the axis
                // runs 0, 21, …, 126. At or below 50 the axis is fixed at 0 to 50 in steps of 10.
                int adjustedMaxOrders = maxOrders + 10;
                yAxis = new ArrayList<>();
                for (int i = 0; i <= adjustedMaxOrders; i += adjustedMaxOrders / 6) {
                    yAxis.add(BigDecimal.valueOf(i));
                }
            }

            graphResponse.put("xAxis", reversedDays);
            graphResponse.put("yAxis", yAxis);
            graphResponse.put("graphData", graphDataMap);

            return graphResponse;
        }

        // Parses every merged amount the same way as the merge. An empty list gives zero, which
        // falls in the fixed 0 to 100000 range.
        BigDecimal maxSalesAmount = allData.stream()
                .map(dto -> new BigDecimal(dto.getTotalSalesAmount().replaceAll("[^0-9.]", "")))
                .max(Comparator.naturalOrder())
                .orElse(BigDecimal.ZERO);

        List<BigDecimal> yAxis;
        // Example: any maximum up to 100000, including 0, gives 0, 20000, …, 100000.
        if (maxSalesAmount.compareTo(BigDecimal.valueOf(100000)) <= 0) {
            yAxis = new ArrayList<>();
            for (int i = 0; i <= 100000; i += 20000) {
                yAxis.add(BigDecimal.valueOf(i));
            }
        } else {
            // For example, a maximum of 250000 rounds up to 300000, and dividing by 5 gives ticks
            // 0, 60000, …, 300000.
            BigDecimal roundedMaxSalesAmount = roundToNearestConvenientUnit(maxSalesAmount);
            BigDecimal interval = roundedMaxSalesAmount.divide(BigDecimal.valueOf(5), RoundingMode.UP);

            yAxis = new ArrayList<>();
            for (int i = 0; i <= 5; i++) {
                yAxis.add(interval.multiply(BigDecimal.valueOf(i)));
            }
        }

        List<String> formattedYAxis = yAxis.stream()
                .map(this::formatCurrency)
                .collect(Collectors.toList());

        graphResponse.put("xAxis", reversedDays);
        graphResponse.put("yAxis", formattedYAxis);
        graphResponse.put("graphData", graphDataMap);

        return graphResponse;
    }

    /**
     * Rounds up to the next multiple of 1,000,000 when the value is at least 1,000,000, and
     * otherwise to the next multiple of 100,000. For example, 1,200,001 becomes 2,000,000 and
     * 250,000 becomes 300,000.
     */
    private BigDecimal roundToNearestConvenientUnit(BigDecimal value) {
        if (value.compareTo(BigDecimal.valueOf(1000000)) >= 0) {
            return value.divide(BigDecimal.valueOf(1000000), 0, RoundingMode.UP).multiply(BigDecimal.valueOf(1000000));
        } else {
            return value.divide(BigDecimal.valueOf(100000), 0, RoundingMode.UP).multiply(BigDecimal.valueOf(100000));
        }
    }

    /**
     * Uses groups of three and two decimals, so 1200000 becomes "₹ 1,200,000.00". A null amount
     * gives "₹ 0.00".
     */
    private String formatCurrency(BigDecimal amount) {
        if (amount == null) {
            return "₹ 0.00";
        }
        DecimalFormat formatter = new DecimalFormat("₹ ###,###.00");
        return formatter.format(amount);
    }

    /**
     * Returns one entry per day in reversedDays order and inserts a zero entry for any day missing
     * from the data. Duplicate day names in data make Collectors.toMap throw
     * IllegalStateException.
     */
    private List<SalesOrOrdersGraphDto> reorderDailyData(List<SalesOrOrdersGraphDto> data, List<String> reversedDays) {
        Map<String, SalesOrOrdersGraphDto> dataMap = data.stream()
                .collect(Collectors.toMap(
                        SalesOrOrdersGraphDto::getDay,
                        Function.identity()
                ));
        List<SalesOrOrdersGraphDto> sortedData = new ArrayList<>();
        for (String day : reversedDays) {
            sortedData.add(dataMap.getOrDefault(day, new SalesOrOrdersGraphDto(day, 0, "0.00")));
        }
        return sortedData;
    }

    /**
     * setScale(-3, HALF_UP) rounds to thousands, so 12,500 becomes 13,000.
     */
    private BigDecimal roundToNearestThousand(BigDecimal value) {
        BigDecimal roundedValue = value.setScale(-3, RoundingMode.HALF_UP);
        return roundedValue;
    }

    /**
     * Produces one entry per calendar day from startDate until endDate is passed. With midnight
     * six days back and 23:59:59 today, that is seven entries. Sales amounts are plain decimal
     * strings without a prefix. When type is neither "sales" nor "orders", every entry is zero.
     */
    private List<SalesOrOrdersGraphDto> getDailyData(String type, Organization organization, OrganizationStore store, LocalDateTime startDate, LocalDateTime endDate) {
        List<SalesOrOrdersGraphDto> dailyData = new ArrayList<>();

        for (LocalDateTime current = startDate; !current.isAfter(endDate); current = current.plusDays(1)) {
            // LocalTime.MIN and MAX bound each query to that whole calendar day.
            LocalDateTime dayStart = current.with(LocalTime.MIN);
            LocalDateTime dayEnd = current.with(LocalTime.MAX);

            BigDecimal salesAmount = BigDecimal.ZERO;
            long orderCount = 0;

            if ("sales".equalsIgnoreCase(type)) {
                // A non-null store takes precedence, and the organization is queried only when the
                // store is null.
                if (store != null) {
                    salesAmount = transactionRepository.sumTransactionAmountByStoreAndDateRange(store, dayStart, dayEnd);
                } else {
                    salesAmount = transactionRepository.sumTransactionAmountByOrganizationAndDateRange(organization, dayStart, dayEnd);
                    System.out.println(salesAmount + "salesAmount");
                }
                // A null sum, as the sum queries may return when no rows match, is treated as
                // zero.
                salesAmount = salesAmount != null ? salesAmount : BigDecimal.ZERO;
            } else if ("orders".equalsIgnoreCase(type)) {
                if (store != null) {
                    orderCount = transactionRepository.countOrdersByStoreAndDateRange(store, dayStart, dayEnd);
                } else {
                    orderCount = transactionRepository.countOrdersByOrganizationAndDateRange(organization, dayStart, dayEnd);
                }
            }

            // The English full day name matches the strings in reversedDays, which
            // reorderDailyData relies on. Math.toIntExact throws if the count exceeds int range.
            dailyData.add(new SalesOrOrdersGraphDto(current.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH), Math.toIntExact(orderCount), salesAmount.toPlainString()));
        }

        return dailyData;
    }

    /**
     * Returns TopOrganizationDto items for organization type 0 and TopStoreDto items otherwise,
     * hence the wildcard list type.
     */
    public List<?> getTopStoresForLoggedInUser() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        PlatformUser user = ((UserInfoUserDetails) authentication.getPrincipal()).getUser();

        Organization organization = user.getOrganization();
        if (organization == null) {
            throw new RuntimeException("Organization not found");
        }

        if (organization.getOrganizationType() == 0) {
            return getTopOrganizations();
        } else {
            // Widened to Long here and narrowed back with intValue in getTopStores.
            Long organizationId = (long) organization.getOrganizationKeyId();
            return getTopStores(organizationId);
        }
    }

    /**
     * Requests the first page of five rows, so the ranking order comes entirely from the query.
     * Each row is read as [0] Integer id, [1] String name, [2] Long and [3] BigDecimal converted
     * to double. Other runtime types throw ClassCastException, and a null at [3] throws
     * NullPointerException.
     */
    public List<TopStoreDto> getTopStores(Long organizationId) {
        Pageable pageable = PageRequest.of(0, 5);

        List<Object[]> results = transactionRepository.findTopStoresBySalesAndOrders(organizationId.intValue(), pageable);

        return results.stream()
                .map(result -> new TopStoreDto(
                        (Integer) result[0],
                        (String) result[1],
                        (Long) result[2],
                        ((BigDecimal) result[3]).doubleValue()
                ))
                .collect(Collectors.toList());
    }

    /**
     * Same row layout and casts as getTopStores, but with a page of six rows.
     */
    public List<TopOrganizationDto> getTopOrganizations() {
        Pageable pageable = PageRequest.of(0, 6);

        List<Object[]> results = transactionRepository.findTopOrganizationsBySalesAndOrders(pageable);

        return results.stream()
                .map(result -> new TopOrganizationDto(
                        (Integer) result[0],
                        (String) result[1],
                        (Long) result[2],
                        ((BigDecimal) result[3]).doubleValue()
                ))
                .collect(Collectors.toList());
    }

    /**
     * Compacts a value with one decimal in the default locale: 1,500,000 gives "1.5M", 2,500 gives
     * "2.5K" and 999 gives "999". A null amount gives "0".
     */
    private String formatAmount(BigDecimal amount) {
        if (amount == null) {
            return "0";
        }
        double value = amount.doubleValue();
        if (value >= 1000000) {
            return String.format("%.1fM", value / 1000000);
        } else if (value >= 1000) {
            return String.format("%.1fK", value / 1000);
        } else {
            return String.format("%.0f", value);
        }
    }

    /**
     * The amount must be non-null. DecimalFormat groups by the rightmost interval only, so the
     * pattern groups in threes: 1234567.5 gives "₹ 1,234,567.50". A whole value such as 1500.00
     * strips to scale -1, so it takes the integer pattern and gives "₹ 1,500".
     */
    private String formatAmountWithCommaAndDecimal(BigDecimal amount) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ENGLISH);
        symbols.setGroupingSeparator(',');
        String pattern = "##,##,###.00";
        if (amount.stripTrailingZeros().scale() <= 0) {
            pattern = "##,##,###";
        }
        DecimalFormat decimalFormat = new DecimalFormat(pattern, symbols);
        return "₹ " + decimalFormat.format(amount);
    }

    /**
     * Matches exact, case-sensitive labels, and a null filterType throws NullPointerException in
     * the switch. "Last Week" goes to the Monday of the current ISO week and then back one week,
     * so a Thursday yields the Monday ten days earlier. Unmatched labels give midnight today.
     */
    private LocalDateTime getStartDate(String filterType) {
        LocalDate today = LocalDate.now();
        switch (filterType) {
            case "Last Week":
                LocalDate lastMonday = today.with(DayOfWeek.MONDAY).minusWeeks(1);
                return lastMonday.atStartOfDay();
            case "Last 6 Months":
                LocalDate sixMonthsAgo = today.minusMonths(6);
                return sixMonthsAgo.atStartOfDay();
            case "This Year":
                LocalDate startOfYear = today.withDayOfYear(1);
                return startOfYear.atStartOfDay();
            default:
                return today.atStartOfDay();
        }
    }

    /**
     * Spring injects the repositories through this single constructor. The class keeps no mutable
     * fields, so one instance can serve concurrent requests.
     */
    public ReportService(final OrganizationStoreRepository storeRepository, final OrderRepository orderRepository,
                         final PaymentTransactionRepo transactionRepository,
                         final OrganizationRepository organizationRepository, final OrganizationStoreRepository organizationStoreRepository) {
        this.storeRepository = storeRepository;
        this.orderRepository = orderRepository;
        this.transactionRepository = transactionRepository;
        this.organizationRepository = organizationRepository;
        this.organizationStoreRepository = organizationStoreRepository;
    }
}
