package com.dorvenex.api.service.impl;

import com.dorvenex.api.dto.AdminDashboardDTO;
import com.dorvenex.api.dto.AdminDashboardOrganizationDetailsDto;
import com.dorvenex.api.dto.OrganizationStatusDTO;
import com.dorvenex.api.dto.PaymentMethodDTO;
import com.dorvenex.api.entity.UserType;
import com.dorvenex.api.exception.ResourceNotFoundException;
import com.dorvenex.api.repo.OrderRepository;
import com.dorvenex.api.repo.OrganizationRepository;
import com.dorvenex.api.repo.PaymentTransactionRepo;
import com.dorvenex.api.repo.TicketRepository;
import com.dorvenex.api.repo.UserRepository;
import com.dorvenex.api.repo.UserTypeRepository;
import com.dorvenex.api.service.AdminDashboardService;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class AdminDashboardServiceImpl implements AdminDashboardService {

    private final PaymentTransactionRepo paymentTransactionRepo;
    private final OrganizationRepository organizationRepository;
    private final UserRepository userRepository;
    private final UserTypeRepository userTypeRepository;
    private final OrderRepository orderRepository;
    private final TicketRepository ticketRepository;

    @Override
    public AdminDashboardDTO getAdminDashboardData(List<String> states) {

        AdminDashboardDTO responseDto = new AdminDashboardDTO();

        // An empty list becomes null so the repository queries get one value to match on when no
        // state filter is set. Later null checks on states depend on this.
        if (states == null || states.isEmpty()) {
            states = null;
        }

        // Fetch the total revenue from completed payment transactions
        BigDecimal totalRevenue = paymentTransactionRepo.findTotalRevenueForCompletedTransactions(states);

        // Replace a null or negative totalRevenue with BigDecimal.ZERO
        if (totalRevenue == null || (totalRevenue.compareTo(BigDecimal.ZERO) < 0)) {
            totalRevenue = BigDecimal.ZERO;
        }

        String amount1 = formatAmountWithCommaAndDecimal(totalRevenue);
        String amount2 = formatMoney(totalRevenue);

        responseDto.setTotalRevenue(amount1);
        responseDto.setTotalRevenueFormatted(amount2);

        // Fetch today's total revenue
        BigDecimal todaysTotalRevenue = paymentTransactionRepo.findTodaysTotalRevenueByState(new Date(), states);

        // Handle null values by setting default as BigDecimal.ZERO
        todaysTotalRevenue = (todaysTotalRevenue != null) ? todaysTotalRevenue : BigDecimal.ZERO;

        String todayAmount1 = formatAmountWithCommaAndDecimal(todaysTotalRevenue);
        String todayAmount2 = formatMoney(todaysTotalRevenue);

        responseDto.setTodaysTotalRevenue(todayAmount1);
        responseDto.setTodaysTotalRevenueFormatted(todayAmount2);

        // Total active organizations
        Long totalActiveOrg = organizationRepository.countActiveOrganizations((short) 1, states);
        if (totalActiveOrg == null)
            responseDto.setTotalActiveOrganization(0L);
        else
            responseDto.setTotalActiveOrganization(totalActiveOrg);

        // Total active user

        Long totalActiveUsers = 0L;

        // With a state filter, active users are counted as distinct users who ordered from stores
        // in those states. Without one, the count covers all active users, so the two figures
        // measure different things.
        if (states != null && !states.isEmpty()) {
            totalActiveUsers = orderRepository.countDistinctUsersByStoreState(states);
        } else {
            totalActiveUsers = userRepository.countActiveUsers();
        }

        if (totalActiveUsers == null)
            responseDto.setTotalActiveUsers(0L);
        else
            responseDto.setTotalActiveUsers(totalActiveUsers);

        // Total Order
        Long totalOrder = orderRepository.countOrdersByStatusAndState((short) 30, states);
        if (totalOrder == null)
            responseDto.setTotalOrder(0L);
        else
            responseDto.setTotalOrder(totalOrder);

        // Interested
        Long interested = organizationRepository.countActiveOrganizations((short) 24, states);
        if (interested == null)
            responseDto.setInterested(0L);
        else
            responseDto.setInterested(interested);

        // Today order
        Long todayOrder = orderRepository.countTodayOrdersByStatus((short) 30, states);
        if (todayOrder == null)
            responseDto.setTodayOrder(0L);
        else
            responseDto.setTodayOrder(todayOrder);

        // Active Ticket
        Long active = ticketRepository.countActiveTickets("Open".toLowerCase(), states);
        if (active == null)
            responseDto.setActiveTicket(0L);
        else
            responseDto.setActiveTicket(active);

        return responseDto;
    }

    @Override
    public List<AdminDashboardOrganizationDetailsDto> getTopOrganizationsByRevenue(String timeFrame,
            List<String> states) {
        LocalDateTime startDate = null;

        if (states == null || states.isEmpty()) {
            states = null;
        }

        // Determine the time frame and calculate start date accordingly
        if (timeFrame.equalsIgnoreCase("WEEK")) {
            startDate = LocalDateTime.now().minus(1, ChronoUnit.WEEKS); // Last week
        } else if (timeFrame.equalsIgnoreCase("MONTH")) {
            startDate = LocalDateTime.now().minus(1, ChronoUnit.MONTHS); // Last month
        } else if (timeFrame.equalsIgnoreCase("YEAR")) {
            startDate = LocalDateTime.now().minus(1, ChronoUnit.YEARS); // Last year
        } else if (timeFrame.equalsIgnoreCase("SIX MONTH")) {
            startDate = LocalDateTime.now().minus(6, ChronoUnit.MONTHS); // Last six month
        } else {
            throw new IllegalArgumentException("Invalid time frame specified: " + timeFrame);
        }

        // Fetch data from the repository
        List<Object[]> rawResults = paymentTransactionRepo.findTop5ActiveOrganizationsByRevenue(startDate, states);

        // Map raw results to DTO
        return rawResults.stream().map(result -> {
            AdminDashboardOrganizationDetailsDto dto = new AdminDashboardOrganizationDetailsDto();
            dto.setOrganizationId(((Number) result[0]).longValue());
            dto.setOrganizationName((String) result[1]);
            dto.setOrderCount(((Number) result[2]).longValue());
            dto.setCustomerCount(((Number) result[3]).longValue());

            BigDecimal revenueAmount = (BigDecimal) result[4];

            // Convert BigDecimal to formatted string with comma and decimal (e.g., 1,000.00)
            String formattedRevenue = formatAmountWithCommaAndDecimal(revenueAmount);

            dto.setRevenueAmount(formattedRevenue);

            return dto;
        }).collect(Collectors.toList());
    }

    private String formatAmountWithCommaAndDecimal(BigDecimal amount) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ENGLISH);
        symbols.setGroupingSeparator(',');  // Use comma for thousands separator

        // Determine the format based on whether the amount has decimal places
        String pattern = "##,##,###.00";  // Default pattern for decimal precision

        // Trim the trailing zeros to check if the number is an integer
        if (amount.stripTrailingZeros().scale() <= 0) {
            pattern = "##,##,###";  // Pattern for whole numbers without decimal
        }

        DecimalFormat decimalFormat = new DecimalFormat(pattern, symbols);
        // DecimalFormat rounds half-even by default, so 2.345 gives "2.34" and 2.355 gives "2.36".
        return "₹ " + decimalFormat.format(amount); // Prepend the Rupee symbol
    }

    @Override
    public List<PaymentMethodDTO> getPaymentMethodStatsByTimeFilter(String timeFilter, List<String> states) {

        LocalDateTime startDate = LocalDateTime.now();

        if (states == null || states.isEmpty()) {
            states = null;
        }
        
        System.out.println(states);

        // Determine the start date based on the timeFilter
        switch (timeFilter.toLowerCase()) {
            case "week":
                startDate = startDate.minus(1, ChronoUnit.WEEKS); // Last week
                break;
            case "six month":
                startDate = startDate.minus(6, ChronoUnit.MONTHS); // Last six month
                break;
            case "year":
                startDate = startDate.minus(1, ChronoUnit.YEARS); // Last year
                break;
            case "month":
                startDate = startDate.minus(1, ChronoUnit.MONTHS); // Last month
                break;
            default:
                throw new IllegalArgumentException("Invalid time filter. Choose from 'week', 'six_months', 'month', or 'year'.");
        }


        List<Object[]> results = paymentTransactionRepo.getFilteredPaymentMethodStatsByState(startDate, states);

        // Mapping the results to PaymentMethodDTO objects
        return results.stream()
                .map(record -> {
                    // Each value is rebuilt from its string form, so any numeric column type
                    // works. A null column throws NullPointerException.
                    String paymentMethod = record[0].toString(); // paymentMethod is a String
                    Long paymentCount = Long.valueOf(record[1].toString()); // paymentCount is a Long
                    BigDecimal totalAmount = new BigDecimal(record[2].toString()); // totalAmount as BigDecimal

                    String formattedAmount = formatAmountWithCommaAndDecimal(totalAmount);
                    return new PaymentMethodDTO(paymentMethod, paymentCount, formattedAmount);
                })
                .collect(Collectors.toList()); // Collecting the result as a list of PaymentMethodDTO
    }

    @Override
    public List<OrganizationStatusDTO> getOrganizationsWithStatus24() {
        List<Object[]> results = organizationRepository.findOrganizationsWithStatus24();

        return results.stream()
                .sorted((record1, record2) -> {
                    Long daysAgo1 = ((Number) record1[4]).longValue();
                    Long daysAgo2 = ((Number) record2[4]).longValue();
                    return Long.compare(daysAgo1, daysAgo2);
                })
                .map(record -> {
                    Long organizationKeyId = ((Number) record[0]).longValue();
                    String organizationName = (String) record[1];

                    // Convert organizationType number to its corresponding text
                    Short orgType = ((Number) record[2]).shortValue();
                    // Each row makes its own lookup, so an unknown type number fails the whole
                    // list with ResourceNotFoundException.
                    String organizationType = getUserTypeByTypeNo(orgType);

                    String primaryEmailId = (String) record[3];

                    Long daysAgo = ((Number) record[4]).longValue();

                    // Convert daysAgo to a readable string
                    String daysAgoString = getDaysAgoString(daysAgo);

                    return new OrganizationStatusDTO(organizationKeyId, organizationName,organizationType,
                            primaryEmailId, daysAgoString);
                })
                .collect(Collectors.toList());
    }

    // Helper method to convert organizationType
    private String getUserTypeByTypeNo(Short typeNo) {
        UserType userType = userTypeRepository.findByTypeNo(typeNo)
                .orElseThrow(() -> new ResourceNotFoundException(
                        "UserType with type number '" + typeNo + "' not found"));

        return userType.getTypeName();
    }

    // Helper method to convert daysAgo to a readable string
    private static String getDaysAgoString(Long daysAgo) {
        // Comparing the boxed Long with an int literal unboxes it, so a null value throws.
        // Negative values fall through to "-N days ago".
        if (daysAgo == 0) {
            return "Today";
        } else if (daysAgo == 1) {
            return "1 day ago";
        } else {
            return daysAgo + " days ago";
        }
    }

    // code to convert money into k, m, b, t and larger units
    private static String formatMoney(BigDecimal amount) {
        // The check compares by value, so 0.00 also gives "0". Amounts below 1000, including
        // negatives, print with two decimals through double.
        if (amount.compareTo(BigDecimal.ZERO) == 0) {
            return "0";
        } else if (amount.compareTo(new BigDecimal("1000000000000000000000000")) >= 0) { // Yotta (Y)
            return formatWithNoDecimal(amount.divide(new BigDecimal("1000000000000000000000000")), "Y");
        } else if (amount.compareTo(new BigDecimal("1000000000000000000000")) >= 0) { // Zetta (Z)
            return formatWithNoDecimal(amount.divide(new BigDecimal("1000000000000000000000")), "Z");
        } else if (amount.compareTo(new BigDecimal("1000000000000000000")) >= 0) { // Exa (E)
            return formatWithNoDecimal(amount.divide(new BigDecimal("1000000000000000000")), "E");
        } else if (amount.compareTo(new BigDecimal("1000000000000000")) >= 0) { // Peta (P)
            return formatWithNoDecimal(amount.divide(new BigDecimal("1000000000000000")), "P");
        } else if (amount.compareTo(new BigDecimal("1000000000000")) >= 0) { // Trillion (T)
            return formatWithNoDecimal(amount.divide(new BigDecimal("1000000000000")), "T");
        } else if (amount.compareTo(new BigDecimal("1000000000")) >= 0) { // Billion (B)
            return formatWithNoDecimal(amount.divide(new BigDecimal("1000000000")), "B");
        } else if (amount.compareTo(new BigDecimal("1000000")) >= 0) { // Million (M)
            return formatWithNoDecimal(amount.divide(new BigDecimal("1000000")), "M");
        } else if (amount.compareTo(new BigDecimal("1000")) >= 0) { // Thousand (K)
            return formatWithNoDecimal(amount.divide(new BigDecimal("1000")), "K");
        } else {
            return String.format("%.2f", amount.doubleValue()); // Default case for smaller amounts
        }
    }

    // Helper method to format values without decimal places
    private static String formatWithNoDecimal(BigDecimal amount, String suffix) {
        // Check if the BigDecimal is a whole number
        if (amount.stripTrailingZeros().scale() <= 0) {
            // Check if amount is exactly one thousand, million, billion or trillion and return '1K', '1M', etc.
            if (amount.compareTo(new BigDecimal("1000")) == 0) {
                return "1K";
            } else if (amount.compareTo(new BigDecimal("1000000")) == 0) {
                return "1M";
            } else if (amount.compareTo(new BigDecimal("1000000000")) == 0) {
                return "1B";
            } else if (amount.compareTo(new BigDecimal("1000000000000")) == 0) {
                return "1T";
            }

            // A whole quotient loses nothing here: 3000 divided by 1000 is 3, which gives "3K".
            return String.format("%d%s", amount.longValue(), suffix); // No decimal places
        } else {
            // A fractional quotient is rounded to one place through double, so 1.25 with "K"
            // prints "1.3K" or "1.2K" depending on the double value, and 999.96 with "K" prints
            // "1000.0K".
            return String.format("%.1f%s", amount.doubleValue(), suffix); // One decimal place
        }
    }
}
