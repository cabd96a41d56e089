/*
 * Builds sales dashboards for an organization's stores from repository data, with optional
 * narrowing by store state. getOrganizationDashboardData builds one response from four parts in
 * turn: the all-time sales total, per-store revenue and growth with the latest payments, a sales
 * report bucketed by period, and the five best-selling products. getOrganizationSalesSummary
 * separately compares today with yesterday and this month with last month. Each part runs its own
 * queries against the injected repositories, and the service keeps no mutable state between calls
 * beyond those repository references.
 */
package com.dorvenex.api.service.impl;

import com.dorvenex.api.dto.OrganizationDashboardResponseDto;
import com.dorvenex.api.dto.OrganizationSalesSummaryDto;
import com.dorvenex.api.dto.ProductNewDto;
import com.dorvenex.api.dto.ResponseDto;
import com.dorvenex.api.dto.SalesDto;
import com.dorvenex.api.dto.SalesReportDto;
import com.dorvenex.api.dto.StoreDto;
import com.dorvenex.api.dto.TransactionDto;
import com.dorvenex.api.entity.Order;
import com.dorvenex.api.entity.OrderProducts;
import com.dorvenex.api.entity.OrganizationStore;
import com.dorvenex.api.entity.PaymentTransaction;
import com.dorvenex.api.entity.Products;
import com.dorvenex.api.repo.OrderPaymentRepository;
import com.dorvenex.api.repo.OrderProductsRepository;
import com.dorvenex.api.repo.OrderRepository;
import com.dorvenex.api.repo.OrganizationStoreRepository;
import com.dorvenex.api.repo.PaymentTransactionRepo;
import com.dorvenex.api.repo.ProductsRepository;
import com.dorvenex.api.repo.UserRepository;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * Spring creates one shared instance and fills the repository fields; they are only read
 * afterwards, so concurrent requests share nothing else.
 */
@Service
public class OrganizationDashboardService {

	@Autowired
	private OrganizationStoreRepository storeRepository;

	@Autowired
	private ProductsRepository productsRepository;

	@Autowired
	private OrderProductsRepository orderProductsRepository;

	@Autowired
	private OrderPaymentRepository orderPaymentRepository;

	@Autowired
	private OrderRepository orderRepository;

	@Autowired
	private UserRepository userRepository;

	/**
	 * Supplies the sums, counts, date-range totals and latest-payment lists; the store, order and
	 * product repositories supply the store lists and order lines.
	 */
	@Autowired
	private PaymentTransactionRepo paymentTransactionRepo;

	@Autowired
	private OrganizationStoreRepository organizationStoreRepository;

	/**
	 * Each part is computed independently, so their queries can see slightly different data.
	 * filter must be non-null because generateSalesReport lowercases it. A null or empty states
	 * list makes every part fall back to its unfiltered store query.
	 */
	public OrganizationDashboardResponseDto getOrganizationDashboardData(Long organizationId, String filter,
			List<String> states) {
		
		OrganizationDashboardResponseDto responseDto = new OrganizationDashboardResponseDto();

		// calculateTotalSales takes only the organization id, so this total is never narrowed by
		// states.
		Double totalSalesAmount = calculateTotalSales(organizationId);
		SalesDto totalSales = new SalesDto();
		totalSales.setTotalSales(totalSalesAmount);
		responseDto.setSales(totalSales);

		ResponseDto salesData = getStoreSalesAndLastTransactions(organizationId, states);

		List<StoreDto> stores = salesData.getStores();
		// Highest revenue comes first. No limit is applied, so every store from
		// aggregateStoreSales is kept, including stores with zero revenue.
		List<StoreDto> top9Stores = stores.stream().sorted(Comparator.comparingDouble(StoreDto::getTotalRevenue).reversed()) // Sort
                                                                                                                    // by
                                                                                                                    // totalRevenue
				.collect(Collectors.toList());
		responseDto.setStores(top9Stores);

		responseDto.setLast10Transactions(salesData.getLast10Transactions());

		List<SalesReportDto> salesReports = generateSalesReport(organizationId, filter, states);
		responseDto.setSalesReport(salesReports);

		List<ProductNewDto> topProducts = fetchTopProducts(organizationId, states);
		responseDto.setTopProducts(topProducts);

		return responseDto;
	}

	/**
	 * Counts units sold per product across every order of the selected stores, then returns up to
	 * five products with the largest totals. Each result carries the product's current selling
	 * price and the URL of its first image.
	 */
	public List<ProductNewDto> fetchTopProducts(Long organizationId, List<String> states) {
		System.out.println("Organization ID: " + organizationId);
		System.out.println("States: " + states);

		List<OrganizationStore> stores;

		// Requested states are lowercased before the query here, while fetchLast10Transactions
		// passes them as given.
		if (states != null && !states.isEmpty()) {
			List<String> normalizedStates = states.stream().map(String::toLowerCase).collect(Collectors.toList());
			System.out.println("Normalized States: " + normalizedStates);

			stores = organizationStoreRepository.findByOrganization_OrganizationKeyIdAndStateIn(organizationId,
					normalizedStates);
			System.out.println(
					"Fetching stores for organization: " + organizationId + " and states: " + normalizedStates);
		} else {
			stores = organizationStoreRepository.findByOrganizationIdOrMerchantId(organizationId);
			System.out.println("No states provided. Fetching all stores for organization: " + organizationId);
		}

		// Returning early avoids querying orders with an empty store id list.
		if (stores.isEmpty()) {
			System.out.println("No stores found for the provided states or organization.");
			return Collections.emptyList();
		}

		System.out.println("Found " + stores.size() + " stores.");

		// Store keys are Integer on the entity and are widened to Long for the order query.
		List<Long> storeIds = stores.stream().map(store -> store.getStoreKeyId().longValue())
				.collect(Collectors.toList());

		List<Order> orders = orderRepository.findByStore_StoreKeyIdIn(storeIds);

		// Maps product id to summed quantity. For example, orders holding 3 and 2 units of product
		// 7 leave 7 mapped to 5.
		Map<Long, Integer> productSalesMap = new HashMap<>();
		for (Order order : orders) {
			// This issues one order-lines query for each order.
			List<OrderProducts> orderProductsList = orderProductsRepository.findByOrder(order);
			for (OrderProducts orderProduct : orderProductsList) {
				Products product = orderProduct.getProducts();
				int quantity = orderProduct.getQuantity();
				productSalesMap.merge(product.getProductId(), quantity, Integer::sum);
			}
		}

		// The limit of five is applied before the product lookup, so an id with no matching
		// product is dropped and fewer than five items can come back. Equal quantities are ordered
		// by HashMap iteration, which is not defined.
		List<ProductNewDto> topProducts = productSalesMap.entrySet().stream()
				.sorted((entry1, entry2) -> entry2.getValue().compareTo(entry1.getValue())).limit(5)
				.map(entry -> {
					Long productId = entry.getKey();
					Integer totalQuantity = entry.getValue();
					Products product = productsRepository.findById(productId).orElse(null);
					if (product != null) {
						BigDecimal sellingPrice = product.getSellingPrice();
						// An empty string stands in when the product has no images.
						String imageUrl = "";

						// Check if product images are available, take the first image
						if (!product.getProductImages().isEmpty()) {
							imageUrl = product.getProductImages().get(0).getImageUrl();
						}

						return new ProductNewDto(product.getProductId(), product.getProductName(), totalQuantity,
								sellingPrice, imageUrl);
					}
					return null;
				}).filter(Objects::nonNull).collect(Collectors.toList());

		return topProducts;
	}

	/**
	 * Unpacks the map from aggregateStoreSales by its string keys. The keys used here must match
	 * the ones put there, or the casts receive null.
	 */
	private ResponseDto getStoreSalesAndLastTransactions(Long organizationId, List<String> states) {
		ResponseDto responseDto = new ResponseDto();

		Map<String, Object> storeSalesData = aggregateStoreSales(organizationId, states);
		@SuppressWarnings("unchecked")
		List<StoreDto> storeDtos = (List<StoreDto>) storeSalesData.get("stores");
		responseDto.setStores(storeDtos);

		Double averageRevenueGrowthPercentage = (Double) storeSalesData.get("averageRevenueGrowthPercentage");
		responseDto.setAverageRevenueGrowthPercentage(averageRevenueGrowthPercentage);

		List<TransactionDto> transactionDtos = fetchLast10Transactions(organizationId, states);
		responseDto.setLast10Transactions(transactionDtos);

		return responseDto;
	}

	/**
	 * Makes two passes over the filtered stores. The first sums payment amounts and counts
	 * payments per store. The second copies store details onto those totals, creates zero entries
	 * for stores without payments, and computes month-over-month growth for each store. Returns a
	 * map with keys "stores" and "averageRevenueGrowthPercentage".
	 */
	public Map<String, Object> aggregateStoreSales(Long organizationId, List<String> states) {

		Map<Integer, StoreDto> storeRevenueMap = new HashMap<>();
		double totalRevenueGrowth = 0.0;
		int storeCount = 0;

		// Math.toIntExact throws ArithmeticException for an id outside int range. State matching
		// here is exact and case-sensitive against store.getState().
		List<OrganizationStore> stores = storeRepository
				.findStoresByOrganizationOrMerchant(Math.toIntExact(organizationId)).stream()
				.filter(store -> states == null || states.isEmpty() || states.contains(store.getState()))
				.collect(Collectors.toList());

		// Both keys are still present in this early return, so the caller's casts still get a list
		// and a number.
		if (stores.isEmpty()) {
			Map<String, Object> emptyResponse = new HashMap<>();
			emptyResponse.put("stores", new ArrayList<>());
			emptyResponse.put("averageRevenueGrowthPercentage", 0.0);
			return emptyResponse;
		}

		List<Integer> storeKeyIds = stores.stream().map(OrganizationStore::getStoreKeyId).collect(Collectors.toList());

		List<PaymentTransaction> paymentTransactions = paymentTransactionRepo
				.findPaymentTransactionsByStoreKeyIds(storeKeyIds);

		// A payment with a null amount adds zero but still counts as a transaction. For example,
		// amounts 100, null and 50 give revenue 150.0 and 3 transactions.
		for (PaymentTransaction paymentTransaction : paymentTransactions) {
			Integer storeKeyId = paymentTransaction.getStore().getStoreKeyId();
			Double transactionAmount = paymentTransaction.getAmount() != null
					? paymentTransaction.getAmount().doubleValue()
					: 0.0;

			// The placeholder holds only the key and zero totals; the details are filled by the
			// loop over stores below.
			storeRevenueMap.computeIfAbsent(storeKeyId, k -> new StoreDto(storeKeyId, null, null, null, null, null, null,
					null, null, 0.0, 0, 0.0));

			StoreDto storeDto = storeRevenueMap.get(storeKeyId);
			storeDto.setTotalRevenue(storeDto.getTotalRevenue() + transactionAmount);
			storeDto.setTotalTransactions(storeDto.getTotalTransactions() + 1);
		}

		// After this step every filtered store has exactly one entry, whether or not it had
		// payments.
		for (OrganizationStore store : stores) {
			StoreDto dto = storeRevenueMap.get(store.getStoreKeyId());
			if (dto != null) {
				dto.setStoreDisplayName(store.getStoreDisplayName());
				dto.setStoreType(store.getStoreType() != null ? store.getStoreType().getType() : null);
				dto.setStoreUniqueName(store.getStoreUniqueName());
				dto.setStoreCategory(store.getStoreCategory());
				dto.setAddress(store.getAddress());
				dto.setCity(store.getCity());
				dto.setState(store.getState());
				dto.setCountry(store.getCountry());
			} else {
				storeRevenueMap.put(store.getStoreKeyId(), new StoreDto(store.getStoreKeyId(),
						store.getStoreDisplayName(), store.getStoreUniqueName(), store.getStoreCategory(),
						store.getStoreType() != null ? store.getStoreType().getType() : null, store.getAddress(),
						store.getCity(), store.getState(), store.getCountry(), 0.0, 0, 0.0));
			}

			// Calculate revenue growth percentage for the current store
			StoreDto storeDto = storeRevenueMap.get(store.getStoreKeyId());
			// An entry exists for every store at this point, so storeCount ends equal to the
			// number of filtered stores.
			if (storeDto != null) {
				LocalDate now = LocalDate.now();
				LocalDate startOfPreviousMonth = now.minusMonths(1).withDayOfMonth(1);
				// lengthOfMonth gives the last day of the previous month, so a 29-day month ends
				// on day 29 and the range covers the whole month.
				LocalDate endOfPreviousMonth = now.minusMonths(1).withDayOfMonth(now.minusMonths(1).lengthOfMonth());

				LocalDateTime startDateTime = startOfPreviousMonth.atStartOfDay();
				// The end is set to the last nanosecond of the day, so payments late on the final
				// day fall inside the range.
				LocalDateTime endDateTime = endOfPreviousMonth.atTime(23, 59, 59, 999999999);

				Double previousMonthRevenue = paymentTransactionRepo
						.findTotalRevenueByStoreAndDateRange(storeDto.getStoreKeyId(), startDateTime, endDateTime);

				// Current revenue runs from the first day of this month up to now, so it is
				// month-to-date and is compared with a full previous month.
				Double currentMonthRevenue = paymentTransactionRepo.findTotalRevenueByStoreAndDateRange(
						storeDto.getStoreKeyId(), now.withDayOfMonth(1).atStartOfDay(), LocalDateTime.now());

				if (previousMonthRevenue != null && previousMonthRevenue > 0) {
					// Compares this month's revenue so far with last month's. For example, 1500
					// against last month's 1000 gives 50.00. Only stores whose previous month had
					// revenue above zero add to the growth sum, but every store counts in
					// storeCount, so stores with no history pull the average toward 0.
					double growth = (((currentMonthRevenue != null ? currentMonthRevenue : 0.0) - previousMonthRevenue)
							/ previousMonthRevenue) * 100;
					BigDecimal roundedGrowth = BigDecimal.valueOf(growth).setScale(2, RoundingMode.HALF_UP);
					storeDto.setRevenueGrowthPercentage(roundedGrowth.doubleValue());
					totalRevenueGrowth += roundedGrowth.doubleValue();
				} else {
					storeDto.setRevenueGrowthPercentage(0.0);
				}
				storeCount++;
			}
		}

		// The average is not rounded. For example, a store at 50.00 and a store with no history
		// average to 25.0.
		double averageRevenueGrowth = storeCount > 0 ? totalRevenueGrowth / storeCount : 0.0;

		Map<String, Object> response = new HashMap<>();
		// Stores come out in HashMap order; the dashboard caller sorts them by revenue.
		response.put("stores", new ArrayList<>(storeRevenueMap.values()));
		response.put("averageRevenueGrowthPercentage", averageRevenueGrowth);
		return response;
	}

	/**
	 * Returns the newest payments of the selected stores, mapped to date, amount, method type and
	 * transaction id, keeping the order the repository returns.
	 */
	private List<TransactionDto> fetchLast10Transactions(Long organizationId, List<String> states) {

		List<OrganizationStore> stores;
		if (states != null && !states.isEmpty()) {

			stores = organizationStoreRepository.findByOrganization_OrganizationKeyIdAndStateIn(organizationId, states);
		} else {

			stores = organizationStoreRepository.findByOrganizationIdOrMerchantId(organizationId);
		}

		List<Long> storeIds = stores.stream().map(store -> store.getStoreKeyId().longValue())
				.collect(Collectors.toList());

		// First page of size 10, which caps the rows the repository returns.
		Pageable pageable = PageRequest.of(0, 10);

		List<PaymentTransaction> payments = paymentTransactionRepo
				.findTop10ByStore_StoreKeyIdInAndOrganization_OrganizationKeyIdOrderByTransactionDateDesc(storeIds,
						organizationId.intValue(), pageable);

		return payments
				.stream().map(payment -> new TransactionDto(payment.getTransactionDate(), payment.getAmount(),
						payment.getMethodType(), payment.getTransactionId()))
				.collect(Collectors.toList());
	}

	/**
	 * Formats an amount as rupees: the first group takes len % 3 digits and the rest are split
	 * into pairs. For example, 1234567.891 rounds to "1234567.89"; the whole part of length 7
	 * gives "1," and then "23,", "45,", "67", so the result is "₹1,23,45,67.89". A null amount
	 * returns "₹0.00".
	 */
	private String formatIndianCurrency(BigDecimal amount) {
		if (amount == null) {
			return "₹0.00";
		}

		// toPlainString keeps the digits free of exponent notation, so splitting on the dot gives
		// the whole and fractional parts.
		String amountStr = amount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();

		String[] parts = amountStr.split("\\.");
		String wholePart = parts[0];
		String decimalPart = parts.length > 1 ? "." + parts[1] : ".00";

		StringBuilder formattedWholePart = new StringBuilder();
		int len = wholePart.length();

		int firstGroupLength = len % 3;
		if (firstGroupLength > 0) {
			formattedWholePart.append(wholePart.substring(0, firstGroupLength)).append(",");
		}

		for (int i = firstGroupLength; i < len; i += 2) {
			formattedWholePart.append(wholePart.substring(i, i + 2));
			if (i + 2 < len) {
				formattedWholePart.append(",");
			}
		}

		// A whole part of one or two digits leaves a trailing comma from the first group; for
		// example, "5," becomes "5".
		if (formattedWholePart.charAt(formattedWholePart.length() - 1) == ',') {
			formattedWholePart.deleteCharAt(formattedWholePart.length() - 1);
		}

		return "₹" + formattedWholePart.toString() + decimalPart;
	}

	/**
	 * Sums all payments for the organization. A null sum, as when there are no payments, becomes
	 * 0.0.
	 */
	public Double calculateTotalSales(Long organizationId) {
		BigDecimal totalSalesBigDecimal = paymentTransactionRepo.sumTotalSalesByOrganization(organizationId.intValue());

		return totalSalesBigDecimal != null ? totalSalesBigDecimal.doubleValue() : 0.0;
	}

	
	/**
	 * Builds a zero-filled period map for the filter, adds each payment's amount into its period,
	 * and returns labelled totals. Monthly reports come out oldest month first, and the 7-day
	 * report comes out oldest day first.
	 */
	private List<SalesReportDto> generateSalesReport(Long organizationId, String filter, List<String> states) {

		LocalDateTime now = LocalDateTime.now();
		LocalDateTime startDateTime;
		Map<String, BigDecimal> reportMap;

		// Matching ignores case, and any other value falls back to the 12-month range.
		switch (filter.toLowerCase()) {
		case "12 months":
			startDateTime = now.minusMonths(12);
			reportMap = initializeMonthlyReportMapWithoutLoop(12);
			break;
		case "6 months":
			startDateTime = now.minusMonths(6);
			reportMap = initializeMonthlyReportMapWithoutLoop(6);
			break;
		case "7 days":
			// Going back six days plus today gives seven days, matching the seven seeded day keys.
			startDateTime = now.minusDays(6);
			reportMap = initializeDailyReportMapWithoutLoop();
			break;
		default:
			startDateTime = now.minusMonths(12);
			reportMap = initializeMonthlyReportMapWithoutLoop(12);
			break;
		}

		// An empty list is turned into null before being passed to the repository.
		if (states == null || states.isEmpty()) {
			states = null;
		}

		List<PaymentTransaction> payments = paymentTransactionRepo.findByOrganizationAndTransactionDateAndState(
				organizationId, startDateTime, states);

		// Keys use the same patterns as the seeded maps, so a payment adds into its seeded period.
		// A key that was not seeded is appended at the end of the LinkedHashMap.
		payments.forEach(payment -> {
			LocalDate paymentDate = payment.getCreatedAt().toLocalDate();
			String key = filter.equalsIgnoreCase("7 days")
					? paymentDate.format(DateTimeFormatter.ofPattern("EEE, dd MMM"))
					: payment.getCreatedAt().format(DateTimeFormatter.ofPattern("MMM (yyyy)"));
			// A null amount is counted as zero, so the entry for that period stays in the
			// report.
			reportMap.merge(key, payment.getAmount() != null ? payment.getAmount() : BigDecimal.ZERO,
					BigDecimal::add);
		});

		// Monthly seeds run newest first, so reversing the list gives oldest first. Splitting on
		// the space turns "MMM (yyyy)" into the month abbreviation alone.
		if (filter.equalsIgnoreCase("12 months") || filter.equalsIgnoreCase("6 months")) {
			return reportMap.entrySet().stream().map(entry -> {
				String monthOnly = entry.getKey().split(" ")[0];
				return new SalesReportDto(monthOnly, entry.getValue());
			}).collect(Collectors.collectingAndThen(Collectors.toList(), list -> {
				Collections.reverse(list);
				return list;
			}));
		}
		// Splitting on the comma keeps only the weekday abbreviation. An unrecognised filter seeds
		// monthly keys but reaches this return, so its labels keep the year and stay newest first.
		return reportMap.entrySet().stream()
				.map(entry -> {

					String dayOnly = entry.getKey().split(",")[0];
					return new SalesReportDto(dayOnly, entry.getValue());
				}).collect(Collectors.toList());

	}

	/**
	 * rangeClosed(0, 6) gives today and the six days before it, and sorting puts them in ascending
	 * order. The LinkedHashMap keeps that order for the report.
	 */
	private Map<String, BigDecimal> initializeDailyReportMapWithoutLoop() {
		LocalDate today = LocalDate.now();

		return IntStream.rangeClosed(0, 6).mapToObj(today::minusDays).sorted()
				.collect(Collectors.toMap(
						day -> day.format(DateTimeFormatter.ofPattern("EEE, dd MMM")),
						day -> BigDecimal.ZERO, (v1, v2) -> v1, LinkedHashMap::new));
	}

	/**
	 * Seeds monthsToInclude months starting with the current month and going backwards, newest
	 * first. For 6, that is this month and the five before it.
	 */
	private Map<String, BigDecimal> initializeMonthlyReportMapWithoutLoop(int monthsToInclude) {
		YearMonth currentMonth = YearMonth.now();

		return IntStream.range(0, monthsToInclude).mapToObj(currentMonth::minusMonths)
				.collect(Collectors.toMap(
						yearMonth -> yearMonth.format(DateTimeFormatter.ofPattern("MMM (yyyy)")),
						yearMonth -> BigDecimal.ZERO, (v1, v2) -> v1, LinkedHashMap::new));
	}

	/**
	 * Converts a Date to local date and time using the JVM's default time zone.
	 */
	private LocalDateTime convertToLocalDateTime(Date date) {
		return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
	}

	/**
	 * Converts local date and time to a Date, reading it in the JVM's default time zone.
	 */
	private Date convertToDate(LocalDateTime localDateTime) {
		
		return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
	}
	
	/**
	 * Compares today's sales with yesterday's, and this month's sales, orders and distinct users
	 * with last month's, for the organization's stores. Also reports the stores' all-time sales
	 * with short labels made by formatMoney.
	 */
	public OrganizationSalesSummaryDto getOrganizationSalesSummary(Integer organizationId, List<String> states) {
	    LocalDate today = LocalDate.now();

	    List<OrganizationStore> stores = organizationStoreRepository
	            .findByOrganizationIdOrMerchantId(organizationId.longValue());

	    // Both the requested states and each store's state are lowercased here, so matching
	    // ignores case.
	    if (states != null && !states.isEmpty()) {
	        List<String> normalizedStates = states.stream().map(String::toLowerCase).collect(Collectors.toList());

	        stores = stores.stream().filter(store -> normalizedStates.contains(store.getState().toLowerCase()))
	                .collect(Collectors.toList());
	    }

	    // With no stores, a default summary is returned without running any sales query.
	    if (stores.isEmpty()) {
	        return new OrganizationSalesSummaryDto();
	    }

	    List<Integer> storeIds = stores.stream().map(OrganizationStore::getStoreKeyId).collect(Collectors.toList());

	    LocalDateTime startOfToday = today.atStartOfDay();
	    // LocalTime.MAX ends the day at its last nanosecond, so the range covers the whole day.
	    LocalDateTime endOfToday = today.atTime(LocalTime.MAX);

	    Double todaySales = paymentTransactionRepo.calculateSalesForStoresInDateRange(storeIds, startOfToday,endOfToday);
	    todaySales = (todaySales != null) ? todaySales : 0.0;

	    LocalDateTime startOfYesterday = today.minusDays(1).atStartOfDay();
	    LocalDateTime endOfYesterday = today.minusDays(1).atTime(LocalTime.MAX);

	    Double yesterdaySales = paymentTransactionRepo.calculateSalesForStoresInDateRange(storeIds,
	            startOfYesterday, endOfYesterday);
	    yesterdaySales = (yesterdaySales != null) ? yesterdaySales : 0.0;

	    // For example, 250 today against 200 yesterday gives 25.0. Zero sales yesterday yield 0.0
	    // whatever today holds, and the result is not rounded.
	    Double salesChangePercentage = (yesterdaySales != 0) ? 
	            ((todaySales - yesterdaySales) / yesterdaySales) * 100 : 0.0;

	    LocalDate firstDayOfCurrentMonth = today.withDayOfMonth(1);
	    LocalDateTime startOfCurrentMonthDateTime = firstDayOfCurrentMonth.atStartOfDay();
	    // The current month runs to the end of today, which makes it month-to-date, while the
	    // previous month range covers the full month.
	    LocalDateTime endOfCurrentMonthDateTime = endOfToday;

	    Double currentMonthSales = paymentTransactionRepo.calculateSalesForStoresInDateRange(storeIds,
	            startOfCurrentMonthDateTime, endOfCurrentMonthDateTime);
	    currentMonthSales = (currentMonthSales != null) ? currentMonthSales : 0.0;

	    // The day before the current month's first day is the last day of the previous month,
	    // whatever that month's length.
	    LocalDate firstDayOfPreviousMonth = firstDayOfCurrentMonth.minusMonths(1);
	    LocalDate lastDayOfPreviousMonth = firstDayOfCurrentMonth.minusDays(1);

	    LocalDateTime startOfPreviousMonthDateTime = firstDayOfPreviousMonth.atStartOfDay();
	    LocalDateTime endOfPreviousMonthDateTime = lastDayOfPreviousMonth.atTime(LocalTime.MAX);

	    Double previousMonthSales = paymentTransactionRepo.calculateSalesForStoresInDateRange(storeIds,
	            startOfPreviousMonthDateTime, endOfPreviousMonthDateTime);
	    previousMonthSales = (previousMonthSales != null) ? previousMonthSales : 0.0;

	    Double monthlySalesChangePercentage = (previousMonthSales != 0) ? 
	            ((currentMonthSales - previousMonthSales) / previousMonthSales) * 100 : 0.0;

	    Integer currentMonthOrders = paymentTransactionRepo.countTransactionsForStoresInDateRange(storeIds,
	            startOfCurrentMonthDateTime, endOfCurrentMonthDateTime);
	    Integer previousMonthOrders = paymentTransactionRepo.countTransactionsForStoresInDateRange(storeIds,
	            startOfPreviousMonthDateTime, endOfPreviousMonthDateTime);

	    currentMonthOrders = (currentMonthOrders != null) ? currentMonthOrders : 0;
	    previousMonthOrders = (previousMonthOrders != null) ? previousMonthOrders : 0;

	    // The cast to double comes before the division, so the result keeps its fraction; for
	    // example, 12 orders against 8 gives 50.0.
	    Double orderChangePercentage = (previousMonthOrders != 0) ? 
	            ((double) (currentMonthOrders - previousMonthOrders) / previousMonthOrders) * 100 : 0.0;

	    Integer currentMonthUsers = paymentTransactionRepo.countDistinctUsersForStoresInDateRange(storeIds,
	            startOfCurrentMonthDateTime, endOfCurrentMonthDateTime);
	    Integer previousMonthUsers = paymentTransactionRepo.countDistinctUsersForStoresInDateRange(storeIds,
	            startOfPreviousMonthDateTime, endOfPreviousMonthDateTime);

	    currentMonthUsers = (currentMonthUsers != null) ? currentMonthUsers : 0;
	    previousMonthUsers = (previousMonthUsers != null) ? previousMonthUsers : 0;

	    Double userChangePercentage = (previousMonthUsers != 0) ? 
	            ((double) (currentMonthUsers - previousMonthUsers) / previousMonthUsers) * 100 : 0.0;

	    // This total covers only the filtered stores, unlike calculateTotalSales, which covers the
	    // whole organization.
	    Double totalSales = paymentTransactionRepo.calculateTotalSalesForStores(storeIds);
	    totalSales = (totalSales != null) ? totalSales : 0.0;

	    OrganizationSalesSummaryDto summaryDto = new OrganizationSalesSummaryDto();

	    summaryDto.setTodaySales(todaySales);
	    summaryDto.setTodaySalesFormatted(formatMoney(BigDecimal.valueOf(todaySales)));
	    summaryDto.setTotalSales(totalSales);
	    summaryDto.setTotalSalesFormatted(formatMoney(BigDecimal.valueOf(totalSales)));
	    // Orders and customers here are this month's counts, not all-time counts.
	    summaryDto.setTotalOrders(currentMonthOrders);
	    summaryDto.setUniqueCustomerCount(currentMonthUsers);

	    summaryDto.setSalesChangePercentage(salesChangePercentage);
	    summaryDto.setMonthlySalesChangePercentage(monthlySalesChangePercentage);
	    summaryDto.setOrderChangePercentage(orderChangePercentage);
	    summaryDto.setUserChangePercentage(userChangePercentage);

	    return summaryDto;
	}

    /**
     * Divides by the largest power-of-ten step the amount reaches and adds its letter. For
     * example, 2500 becomes 2.5 and then "2.5K", and 3000000 becomes "3M". Division by a power of
     * ten always terminates, so divide needs no MathContext.
     */
    private static String formatMoney(BigDecimal amount) {
        if (amount.compareTo(BigDecimal.ZERO) == 0) {
            return "0";
        } else if (amount.compareTo(new BigDecimal("1000000000000000000000000")) >= 0) { 
            return formatWithNoDecimal(amount.divide(new BigDecimal("1000000000000000000000000")), "Y"); 
        } else if (amount.compareTo(new BigDecimal("1000000000000000000000")) >= 0) { 
            return formatWithNoDecimal(amount.divide(new BigDecimal("1000000000000000000000")), "Z");
        } else if (amount.compareTo(new BigDecimal("1000000000000000000")) >= 0) {
            return formatWithNoDecimal(amount.divide(new BigDecimal("1000000000000000000")), "E"); 
        } else if (amount.compareTo(new BigDecimal("1000000000000000")) >= 0) { 
            return formatWithNoDecimal(amount.divide(new BigDecimal("1000000000000000")), "P"); 
        } else if (amount.compareTo(new BigDecimal("1000000000000")) >= 0) { 
            return formatWithNoDecimal(amount.divide(new BigDecimal("1000000000000")), "T"); 
        } else if (amount.compareTo(new BigDecimal("1000000000")) >= 0) { 
            return formatWithNoDecimal(amount.divide(new BigDecimal("1000000000")), "B");
        } else if (amount.compareTo(new BigDecimal("1000000")) >= 0) {
            return formatWithNoDecimal(amount.divide(new BigDecimal("1000000")), "M"); 
        } else if (amount.compareTo(new BigDecimal("1000")) >= 0) {
            return formatWithNoDecimal(amount.divide(new BigDecimal("1000")), "K");
        } else {
            // Amounts under 1000, including any negative amount, are shown with two decimals; for
            // example, -5000 gives "-5000.00".
            return String.format("%.2f", amount.doubleValue());
        }
    }

    /**
     * A whole quotient is shown with its suffix, as in "3K", while a fractional one gets one
     * decimal, as in "2.5K". A whole quotient exactly equal to 1000, 10^6, 10^9 or 10^12 returns
     * the fixed string for that value, whatever suffix was passed.
     */
    private static String formatWithNoDecimal(BigDecimal amount, String suffix) {
        if (amount.stripTrailingZeros().scale() <= 0) {
            if (amount.compareTo(new BigDecimal("1000")) == 0) {
                return "1K";
            } else if (amount.compareTo(new BigDecimal("1000000")) == 0) {
                return "1M";
            } else if (amount.compareTo(new BigDecimal("1000000000")) == 0) {
                return "1B";
            } else if (amount.compareTo(new BigDecimal("1000000000000")) == 0) {
                return "1T";
            }
            return String.format("%d%s", amount.longValue(), suffix);
        } else {
            return String.format("%.1f%s", amount.doubleValue(), suffix);
        }
    }
	
}
