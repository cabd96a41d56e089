/*
 * Builds dashboard figures from payment, order, user, organization, store and cart repositories,
 * returning them as maps or sets of maps keyed by fixed string names. generateReport combines the
 * lifetime payment total, a month-on-month growth percentage and up to twelve monthly shares of
 * that total, using TotalBusinessGenerated, growthPercentage, getGrowth and byMonth. Other entry
 * points apply the same growth formula per organization or per store, take the ratio of ordering
 * users to all users, and count cart users against recent-order users. Time windows are derived
 * from LocalDateTime.now() at call time, and most null repository results are replaced by zero
 * rather than passed on.
 */
package com.dorvenex.api.service;

import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.OrganizationStore;
import com.dorvenex.api.entity.User;
import com.dorvenex.api.repo.OrderPaymentRepository;
import com.dorvenex.api.repo.OrderRepository;
import com.dorvenex.api.repo.OrganizationRepository;
import com.dorvenex.api.repo.OrganizationStoreRepository;
import com.dorvenex.api.repo.ShoppingCartProductsRepository;
import com.dorvenex.api.repo.ShoppingCartRepository;
import com.dorvenex.api.repo.UserRepository;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service bean; the only state it holds is the injected repositories, so
 * calls do not depend on one another.
 */
@Service
public class DashboardBusiness {

    private static final Logger logger = LoggerFactory.getLogger(DashboardBusiness.class);
    public final OrderPaymentRepository orderpayment;
    private final OrderRepository orderRepository;
    private final UserRepository userRepository;
    private final OrganizationRepository orgRepository;
    private final OrganizationStoreRepository storerepo;
    private final ShoppingCartProductsRepository shoppingCartProductsRepository;
    private final ShoppingCartRepository shoppingCartRepository;

    /**
     * Sums all payments through getAllTotals; a null result becomes 0.0 at scale 1, which
     * generateReport then stores as the string "0.0".
     */
    public BigDecimal TotalBusinessGenerated() {
        BigDecimal total = this.orderpayment.getAllTotals();
        if (total == null) {
            total = BigDecimal.valueOf(0.0);
        }
        return total;
    }

    /**
     * Returns "Total" and "GrowthPercentage" as strings and "monthAnalytic" as a list of maps,
     * each with "key", "month" and "value".
     */
    public Map generateReport() {
        Map<String, Object> allData = new HashMap<>();
        String total = String.valueOf(TotalBusinessGenerated());
        allData.put("Total", total);

        //Growth
        String percent = String.valueOf(growthPercentage());
        // getGrowth's result has scale 4 after its divide and times-100 steps, so "12.3400" is cut
        // to "12.34"; a plain zero such as "0" has no point and is kept whole.
        if (percent.contains(".")) {
            percent = percent.substring(0, percent.indexOf('.') + 3);
        }
        allData.put("GrowthPercentage", percent);
        growthPercentage();
        // Get Current Date
        LocalDateTime currentDate = LocalDateTime.now();
        currentDate.getMonth();

        // Start Month
        LocalDateTime startdate = LocalDateTime.now();
        // The first payment date comes from the repository; if it returns null, the current date
        // is used so no monthly rows are produced.
        startdate = orderpayment.getStartMonth();
        if (startdate == null) {
            startdate = currentDate;
        }
        logger.info("Payment Start Date: " + startdate.getMonth() + " year>" + startdate.getYear());

        List<Map<String, Object>> monthlyAnalyticsList = new ArrayList<>();

        // Walks back from now one month per pass and stops after 12 rows, or once currentDate is
        // no longer after the first payment date; a first payment exactly three months before now
        // gives three rows, the current month and the two before it.
        for (int count = 1; count <= 12 && startdate.isBefore(currentDate); currentDate = currentDate.minusMonths(1), count++) {

            Map<String, Object> tempMap = new LinkedHashMap<>();

            //Get total for the month
            BigDecimal monthval = this.byMonth(currentDate);

            // Calculate percentage, ensuring monthval is not null and total is not zero
            if (monthval != null && total != null && !new BigDecimal(total).equals(BigDecimal.ZERO)) {
                // The share of the lifetime total is rounded to 2 decimals before the times-100
                // step, so 250 of 1000 gives 0.25 and then 25.00, and any share below half a
                // percent rounds to 0.
                monthval = monthval.divide(new BigDecimal(total), 2, RoundingMode.HALF_UP);
                monthval = monthval.multiply(new BigDecimal(100));
            } else {
                monthval = BigDecimal.ZERO;
            }

            String monthValue = (monthval != null) ? String.format("%.2f", monthval) : "0";

            // The Month enum name is cut to its first three letters, so MARCH becomes MAR.
            String month1 = currentDate.getMonth().toString();
            month1 = month1.substring(0, 3);

            // key runs from 1 for the current month upward, so rows are ordered newest first.
            tempMap.put("key", count);
            tempMap.put("month", month1);
            tempMap.put("value", monthValue);

            monthlyAnalyticsList.add(tempMap);
        }
        // Return Data in Array
        allData.put("monthAnalytic", monthlyAnalyticsList);
        return allData;
    }

    /**
     * Compares the previous calendar month with the month before it: start is the first day of
     * last month at midnight and end is the first day of this month, both with seconds set to 0
     * and nanoseconds left as they are.
     */
    public BigDecimal growthPercentage() {
        LocalDateTime startDate = LocalDateTime.now().minusMonths(1).withDayOfMonth(1).withHour(0).withMinute(0).withSecond(0);
        LocalDateTime endDate = LocalDateTime.now().withDayOfMonth(1).withHour(0).withMinute(0).withSecond(0);
        BigDecimal growth = BigDecimal.valueOf(0);
        growth = getGrowth(startDate, endDate);
        return growth;

    }

    /**
     * Sums payments for the calendar month that contains current, from second 1 of its first day
     * up to the first day of the next month at 00:00:00, both passed to getLastMonthPayments; a
     * null sum becomes 0.
     */
    public BigDecimal byMonth(LocalDateTime current) {
        LocalDateTime startDate = current.withDayOfMonth(1).withHour(0).withMinute(0).withSecond(1);
        LocalDateTime endDate = current.plusMonths(1).withDayOfMonth(1).withHour(0).withMinute(0).withSecond(0);
        logger.info("By Month : " + current.getMonth() + "startDate :" + startDate + "endDate:" + endDate);
        BigDecimal val = this.orderpayment.getLastMonthPayments(startDate, endDate);
        if (val == null) {
            val = BigDecimal.valueOf(0);
        } else {
            val.setScale(0, RoundingMode.HALF_UP);
        }
        return val;
    }

    /**
     * Percentage change of the window's payments against getBeforeLastMonthPayments(startDate),
     * computed as (last - before) / before to 4 decimals, then times 100; 150 against 100 gives 50
     * / 100 = 0.5000, then 50.0000. A null on either side, or a zero earlier amount, gives 0, and
     * two nulls reach the final branch and also give 0.
     */
    public BigDecimal getGrowth(LocalDateTime startDate, LocalDateTime endDate) {
        BigDecimal LastMonth = BigDecimal.valueOf(0);
        LastMonth = this.orderpayment.getLastMonthPayments(startDate, endDate);

        BigDecimal Last2Month = BigDecimal.valueOf(0);
        Last2Month = orderpayment.getBeforeLastMonthPayments(startDate);

        BigDecimal growth = BigDecimal.valueOf(0);
        growth = LastMonth;
        if (!(LastMonth == null) && !(Last2Month == null)) {
            growth = LastMonth.subtract(Last2Month);
            logger.info("LastMonth.subtract(Last2Month): " + growth);
            if (Last2Month.signum() == 0) {
                // A zero amount for the month before gives no percentage, so growth is 0.
                growth = BigDecimal.valueOf(0);
            } else if (!(growth == null)) {
                growth = growth.divide(Last2Month, 4, RoundingMode.HALF_UP);
                logger.info("LastMonth.subtract(Last2Month)/Last2Month : \t growth.divide(Last2Month) : " + growth);
                growth = growth.multiply(BigDecimal.valueOf(100));
            }
            logger.info("growth.multiply(BigDecimal.valueOf(100)): Result:  " + growth);
        } else if (LastMonth == null && !(Last2Month == null)) {
            growth = BigDecimal.valueOf(0);
        } else if (!(LastMonth == null) && Last2Month == null) {
            growth = BigDecimal.valueOf(0);
        }
        if (!(growth == null)) {
            growth.setScale(0, RoundingMode.HALF_UP);
        } else {
            growth = BigDecimal.valueOf(0);
        }
        return growth;
    }

    /**
     * Returns "TotalConsumer", "OrderedConsumer" and "ConsumerAnalysis" as strings, the last being
     * the ordering users as a percentage of all users from getAllUsers and getOrderedUsers.
     */
    public Map<String, String> byConsumers() {
        Map<String, String> map = new HashMap<>();
        BigDecimal ConsumerAnalysis = BigDecimal.valueOf(0.0);
        logger.info("start Consumer 1:");
        BigDecimal allConsumer = BigDecimal.valueOf(0);
        BigDecimal orderedConsumer = BigDecimal.valueOf(0);
        BigInteger allConsumer1 = this.userRepository.getAllUsers();
        BigInteger orderedConsumer1 = this.orderRepository.getOrderedUsers();
        logger.info("start \n allConsumer:" + allConsumer1);
        logger.info("orderedConsumer:" + orderedConsumer1);
        // Only a non-null, non-zero ordered count reaches the division; a zero ordered count falls
        // through to the last branch, which reports "0.0" for both counts.
        if (!(allConsumer1 == null) && !(orderedConsumer1 == null) && !orderedConsumer1.equals(BigInteger.valueOf(0))) {
            logger.info("start Consumer :");
            allConsumer = new BigDecimal(allConsumer1);
            orderedConsumer = new BigDecimal(orderedConsumer1);
            logger.info("Getting  value");
            // 25 ordering users out of 200 gives 0.1250, then 12.5000 after the times-100 step,
            // then 12.50 after setScale.
            ConsumerAnalysis = orderedConsumer.divide(allConsumer, 4, RoundingMode.HALF_UP);
            if (!(ConsumerAnalysis == null)) {
                logger.info("divide :" + ConsumerAnalysis);
                ConsumerAnalysis = ConsumerAnalysis.multiply(BigDecimal.valueOf(100));
                logger.info("divide*100 :" + ConsumerAnalysis);
                ConsumerAnalysis = ConsumerAnalysis.setScale(2, RoundingMode.HALF_UP);
            } else {
                ConsumerAnalysis = BigDecimal.valueOf(0.0);
            }
            map.put("TotalConsumer", String.valueOf(allConsumer));
            map.put("OrderedConsumer", String.valueOf(orderedConsumer));
            logger.info("END \n ConsumerAnalysis:" + ConsumerAnalysis);
        } else if (!(allConsumer1 == null) && orderedConsumer1 == null) {
            logger.info("start Consumer 4:");
            map.put("TotalConsumer", String.valueOf(allConsumer1));
            ConsumerAnalysis = allConsumer;
            if (!(ConsumerAnalysis == null)) {
                ConsumerAnalysis = ConsumerAnalysis.multiply(BigDecimal.valueOf(100));
                ConsumerAnalysis = ConsumerAnalysis.setScale(2, RoundingMode.HALF_UP);
            } else {
                ConsumerAnalysis = BigDecimal.valueOf(0.0);
            }
            logger.info("END \n ConsumerAnalysis:" + ConsumerAnalysis);
            map.put("OrderedConsumer", "0.0");
        } else {
            logger.info("start Consumer 5:");
            map.put("TotalConsumer", "0.0");
            map.put("OrderedConsumer", "0.0");
        }
        logger.info("END \n allConsumer:" + allConsumer);
        logger.info("orderedConsumer:" + orderedConsumer);
        logger.info("ConsumerAnalysis:" + ConsumerAnalysis);
        map.put("ConsumerAnalysis", String.valueOf(ConsumerAnalysis));
        logger.info("MAP Consumer: " + map);
        return map;
    }

    /**
     * Builds one map per organization with "organizationName", "lifeTime", "lastMonth" and
     * "growth", using a single previous-month window computed before the loop. The maps are
     * collected in a HashSet, so order is not kept and two maps with equal contents collapse into
     * one.
     */
    public Set organizationSale() {
        Set<Object> alldata = new HashSet<>();
        List<Organization> orgs = orgRepository.findAll();
        BigDecimal LastMonth;
        BigDecimal growth;

        LocalDateTime current = LocalDateTime.now();
        // Start is second 1 of the first day of last month, and end is the first day of this month
        // at second 0.
        LocalDateTime startDate = current.minusMonths(1).withDayOfMonth(1).withHour(0).withMinute(0).withSecond(1);
        LocalDateTime endDate = LocalDateTime.now().withDayOfMonth(1).withHour(0).withMinute(0).withSecond(0);

        if (!(orgs == null || orgs.isEmpty())) {

            for (Organization org1 : orgs) {
                // A failure for one organization is logged at info level and only that
                // organization is dropped; the loop carries on with the rest.
                try {
                    Map<Object, Object> map = new HashMap<>();
                    Integer orgId = org1.getOrganizationKeyId();
                    BigDecimal val = this.orderpayment.getOrgTotals(orgId);
                    if (val == null) {
                        val = BigDecimal.valueOf(0.0);
                    }
                    map.put("organizationName", org1.getOrganizationName());
                    map.put("lifeTime", val);

                    //LastMonth
                    LastMonth = BigDecimal.valueOf(0.0);
                    LastMonth = this.orderpayment.getOrgLastMonthPayments(orgId, startDate, endDate);
                    if (LastMonth == null) {
                        LastMonth = BigDecimal.valueOf(0.0);
                    }
                    map.put("lastMonth", LastMonth);

                    //Growth
                    growth = BigDecimal.valueOf(0.0);
                    growth = getOrgGrowth(org1.getOrganizationKeyId(), startDate, endDate);
                    map.put("growth", growth);
                    // BigDecimal.equals compares scale as well as value, so only a total equal to
                    // 0.0 at scale 1, such as the one set above for a null result, is left out of
                    // the set.
                    if (!val.equals(BigDecimal.valueOf(0.0))) {
                        alldata.add(map);
                    }
                } catch (Exception e) {
                    logger.info("By Org Exception: " + e);
                }
            }
        }

        return alldata;
    }

    //This method will find the Organization Growth
    public BigDecimal getOrgGrowth(Integer orgId, LocalDateTime startDate, LocalDateTime endDate) {
        // Same formula as getGrowth, applied per organization: 80 last month against 100 before
        // gives (80 - 100) / 100 = -0.2000, then -20.0000 after the times-100 step; a null or zero
        // earlier amount gives 0.
        BigDecimal LastMonth = BigDecimal.valueOf(0);
        LastMonth = this.orderpayment.getOrgLastMonthPayments(orgId, startDate, endDate);

        BigDecimal Last2Month = BigDecimal.valueOf(0);
        Last2Month = orderpayment.getOrgBeforeLastMonthPayments(orgId, startDate);

        BigDecimal growth = BigDecimal.valueOf(0);
        growth = LastMonth;
        logger.info("LastMonth " + LastMonth);
        logger.info("Last2Month " + Last2Month);
        if (!(LastMonth == null) && !(Last2Month == null)) {
            growth = LastMonth.subtract(Last2Month);
            logger.info("LastMonth.subtract(Last2Month): " + growth);
            if (Last2Month.signum() == 0) {
                growth = BigDecimal.valueOf(0.00);
            } else if (!(growth == null)) {
                growth = growth.divide(Last2Month, 4, RoundingMode.HALF_UP);
                logger.info("LastMonth.subtract(Last2Month)/Last2Month : \t growth.divide(Last2Month) : " + growth);
                growth = growth.multiply(BigDecimal.valueOf(100));
            }
            logger.info("growth.multiply(BigDecimal.valueOf(100)): Result:  " + growth);

        } else if (LastMonth == null && !(Last2Month == null)) {
            growth = BigDecimal.valueOf(0.00);
        } else if (!(LastMonth == null) && Last2Month == null) {
            growth = BigDecimal.valueOf(0.00);
        }

        if (!(growth == null)) {
            growth.setScale(2, RoundingMode.HALF_UP);
        } else {
            growth = BigDecimal.valueOf(0.00);
        }
        logger.info("growth:  " + growth);
        return growth;
    }
    /**
     * For each store returned by findByOrganizationOrMerchantId, builds a map of display name,
     * "totalSales", "lastMonthSales" and "growth"; an unknown organization id is logged and yields
     * an empty set.
     */
    public Set<Object> storeSales(Integer organizationId) {
        Set<Object> responseData = new HashSet<>();

        // Step 1: Find the organization by ID
        Optional<Organization> organizationOptional = orgRepository.findById(organizationId);

        if (organizationOptional.isPresent()) {
            Organization organization = organizationOptional.get();

            // Step 2: Get the list of stores associated with the organization
            List<OrganizationStore> organizationStores = storerepo.findByOrganizationOrMerchantId(organization);

            // Step 3: Calculate the date range for "Last Month"
            LocalDateTime current = LocalDateTime.now();
            LocalDateTime startDate = current.minusMonths(1).withDayOfMonth(1).withHour(0).withMinute(0).withSecond(1);
            LocalDateTime endDate = LocalDateTime.now().withDayOfMonth(1).withHour(0).withMinute(0).withSecond(0);

            // Step 4: Iterate through the stores and calculate sales
            for (OrganizationStore organizationStore : organizationStores) {
                // An error for one store is logged with its key and that store is left out, while
                // the remaining stores are still processed.
                try {
                    Map<String, Object> storeData = new HashMap<>();
                    Integer storeId = organizationStore.getStoreKeyId();

                    // Fetch total sales for the store
                    BigDecimal totalSales = orderpayment.getStoreTotalSales(storeId, startDate, endDate);

                    // Fetch sales for the last month
                    BigDecimal lastMonthSales = orderpayment.getStoreLastMonthSales(storeId, startDate, endDate);

                    if (totalSales == null) {
                        totalSales = BigDecimal.ZERO;
                    }
                    if (lastMonthSales == null) {
                        lastMonthSales = BigDecimal.ZERO;
                    }

                    // Calculate growth against the month before
                    BigDecimal growth = getStoreGrowth(lastMonthSales, storeId, startDate, endDate);

                    // Populate store data in the response
                    storeData.put("storeDisplayName", organizationStore.getStoreDisplayName());
                    storeData.put("totalSales", totalSales);
                    storeData.put("lastMonthSales", lastMonthSales);
                    storeData.put("growth", growth);

                    responseData.add(storeData);
                } catch (Exception e) {
                    logger.error("Error occurred while processing store: " + organizationStore.getStoreKeyId(), e);
                }
            }
        } else {
            logger.error("Organization with id " + organizationId + " not found");
        }

        return responseData;
    }
    /**
     * The earlier month is the same window moved back one month at both ends; 120 against 100
     * gives 20 / 100 = 0.2000, then 20.0000, returned as 20.00. A null or zero earlier total gives
     * 0.00.
     */
    private BigDecimal getStoreGrowth(BigDecimal lastMonthSales, Integer storeId, LocalDateTime startDate, LocalDateTime endDate) {
        // Fetch the previous month's sales to calculate growth
        BigDecimal last2MonthSales = orderpayment.getStoreLastMonthSales(storeId, startDate.minusMonths(1), endDate.minusMonths(1));
        BigDecimal growth = BigDecimal.ZERO;

        // signum ignores scale, so a zero such as 0.00 is also kept out of the divide.
        if (lastMonthSales != null && last2MonthSales != null && last2MonthSales.signum() != 0) {
            growth = lastMonthSales.subtract(last2MonthSales)
                    .divide(last2MonthSales, 4, RoundingMode.HALF_UP)
                    .multiply(BigDecimal.valueOf(100));
        }

        return growth.setScale(2, RoundingMode.HALF_UP);
    }
    /**
     * Returns "shoppingCartUsers", "activeUsers" and their two percentages; the map stays empty
     * when no organization has the given id.
     */
    public Map<String, Object> getUserStatsByOrganizationId(Integer organizationId) {
        Map<String, Object> userStats = new HashMap<>();

        // Fetch the organization by ID
        Optional<Organization> organizationOptional = orgRepository.findById(organizationId);

        if (organizationOptional.isPresent()) {
            Organization organization = organizationOptional.get();

            // Fetch stores associated with the organization
            List<OrganizationStore> stores = storerepo.findByOrganizationOrMerchantId(organization);

            // Count users with shopping cart
            int shoppingCartUsersCount = countShoppingCartUsers(stores);
            userStats.put("shoppingCartUsers", shoppingCartUsersCount);

            // Count active users (users who ordered in the last month)
            int activeUsersCount = countActiveUsers(stores);
            userStats.put("activeUsers", activeUsersCount);

            // Calculate percentages
            int totalUsers = shoppingCartUsersCount + activeUsersCount;
            double shoppingCartUsersPercentage = (double) shoppingCartUsersCount / totalUsers * 100.0;
            double activeUsersPercentage = (double) activeUsersCount / totalUsers * 100.0;

            // Round off to 2 decimal places
            shoppingCartUsersPercentage = Math.round(shoppingCartUsersPercentage * 100.0) / 100.0;
            activeUsersPercentage = Math.round(activeUsersPercentage * 100.0) / 100.0;

            userStats.put("shoppingCartUsersPercentage", shoppingCartUsersPercentage);
            userStats.put("activeUsersPercentage", activeUsersPercentage);
        }

        return userStats;
    }

    // Method to count unique users with a shopping cart in the given stores
    private int countShoppingCartUsers(List<OrganizationStore> stores) {
        Set<Object> shoppingCartUsers = new HashSet<>();
        for (OrganizationStore store : stores) {
            List<User> users = shoppingCartRepository.findUsersWithShoppingCartByStore(store.getStoreKeyId());
            shoppingCartUsers.addAll(users);
        }
        return shoppingCartUsers.size();
    }

    // Method to count unique users who have ordered in the last month
    private int countActiveUsers(List<OrganizationStore> stores) {
        Set<Object> activeUsers = new HashSet<>();
        for (OrganizationStore store : stores) {
            LocalDateTime oneMonthAgo = LocalDateTime.now().minusMonths(1);
            List<User> users = orderRepository.findActiveUsersByStoreAndDate(store.getStoreKeyId(), oneMonthAgo);
            activeUsers.addAll(users);
        }
        return activeUsers.size();
    }

    /**
     * Spring uses this sole constructor to inject the repositories.
     */
    public DashboardBusiness(final OrderPaymentRepository orderpayment, final OrderRepository orderRepository, final UserRepository userRepository, final OrganizationRepository orgRepository, final OrganizationStoreRepository storerepo, final ShoppingCartProductsRepository shoppingCartProductsRepository, final ShoppingCartRepository shoppingCartRepository) {
        this.orderpayment = orderpayment;
        this.orderRepository = orderRepository;
        this.userRepository = userRepository;
        this.orgRepository = orgRepository;
        this.storerepo = storerepo;
        this.shoppingCartProductsRepository = shoppingCartProductsRepository;
        this.shoppingCartRepository = shoppingCartRepository;
    }
}
