/*
 * Serves orders for a store platform: paged and filtered listings, per-order detail with tax and
 * coupon totals, line edits and deletes, order creation, and dashboard chart data. Most queries
 * are scoped by the platform user in the Spring Security context, whose organization, store and
 * role narrow what is returned. Listings build JPA Specifications from the static factory methods
 * and run them through one paged repository query, then map each order to a row DTO. Line edits
 * and removals write the new line values first and only then re-read all lines to decide whether
 * the order's coupon still applies and what it is worth. Chart methods load orders into memory and
 * bucket them by calendar day or month in the JVM default time zone.
 */
package com.dorvenex.api.service.impl;

import com.dorvenex.api.config.UserInfoUserDetails;
import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.OrderCreationRequestDto;
import com.dorvenex.api.dto.OrderDTO;
import com.dorvenex.api.dto.OrderGraphResponseDTO;
import com.dorvenex.api.dto.OrderListDTO;
import com.dorvenex.api.dto.OrderProductDTO;
import com.dorvenex.api.dto.OrderUpdateDTO;
import com.dorvenex.api.dto.ProductInfoDTO;
import com.dorvenex.api.dto.ProductSelectionDto;
import com.dorvenex.api.dto.UserOrderDTO;
import com.dorvenex.api.entity.ArchiveOrder;
import com.dorvenex.api.entity.ArchiveOrderProducts;
import com.dorvenex.api.entity.Order;
import com.dorvenex.api.entity.OrderNumber;
import com.dorvenex.api.entity.OrderProducts;
import com.dorvenex.api.entity.OrderProductsKeyId;
import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.OrganizationStore;
import com.dorvenex.api.entity.OrganizationStoreCoupons;
import com.dorvenex.api.entity.OrganizationStoreEntity;
import com.dorvenex.api.entity.PaymentTransaction;
import com.dorvenex.api.entity.PlatformRole;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.entity.ProductPromotion;
import com.dorvenex.api.entity.Products;
import com.dorvenex.api.entity.User;
import com.dorvenex.api.exception.EmailAlreadyExistsException;
import com.dorvenex.api.exception.ResourceNotFoundException;
import com.dorvenex.api.repo.ArchiveOrderProductsRepository;
import com.dorvenex.api.repo.ArchiveOrderRepository;
import com.dorvenex.api.repo.OrderNumberRepository;
import com.dorvenex.api.repo.OrderProductsRepository;
import com.dorvenex.api.repo.OrderRepository;
import com.dorvenex.api.repo.OrganizationRepository;
import com.dorvenex.api.repo.OrganizationStoreCouponsRepository;
import com.dorvenex.api.repo.OrganizationStoreEntityRepository;
import com.dorvenex.api.repo.OrganizationStoreRepository;
import com.dorvenex.api.repo.PaymentTransactionRepo;
import com.dorvenex.api.repo.PlatformUserRepository;
import com.dorvenex.api.repo.ProductPromotionRepository;
import com.dorvenex.api.repo.ProductsRepository;
import com.dorvenex.api.repo.UserRepository;
import com.dorvenex.api.service.OrderService;

import jakarta.persistence.criteria.Predicate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.modelmapper.ModelMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring registers this as the OrderService bean; every repository arrives through the single
 * constructor at the end, so none of the final fields is ever null after construction.
 */
@Service
public class OrderServiceImpl implements OrderService {
    private static final Logger logger = LoggerFactory.getLogger(OrderServiceImpl.class);

    /**
     * Used only as a guard: any payment record found for an order makes delete and edit operations
     * refuse to run.
     */
    private final PaymentTransactionRepo paymentTransactionRepo;

    private final OrderProductsRepository orderProductsRepository;

    private final OrganizationStoreRepository organizationStoreRepository;

    /**
     * Copies an order or line into its archive entity before updateProduct changes it, so the
     * archive keeps the values from before the edit.
     */
    private final ModelMapper modelMapper;

    private final ArchiveOrderRepository archiveOrderRepository;

    private final ArchiveOrderProductsRepository archiveOrderProductsRepository;

    private final OrderRepository orderRepository;

    private final ProductsRepository productsRepository;

    private final OrganizationStoreCouponsRepository organizationStoreCouponsRepository;

    private final ProductPromotionRepository productPromotionRepository;

    private final UserRepository userRepository;

    private final OrganizationRepository organizationRepository;

    private final PlatformUserRepository platformUserRepository;

    /**
     * Holds the single counter row (config key "ORD") from which createOrder derives sequential
     * order numbers.
     */
    private final OrderNumberRepository orderNumberRepository;

    /**
     * The field name is spelled like its type; in getProductsByStore Java resolves that simple
     * name to this field rather than the type, because a variable in scope wins over a type name.
     */
    private final OrganizationStoreEntityRepository OrganizationStoreEntityRepository;

    /**
     * Resolves the logged-in platform user; callers need a populated security context, and any
     * principal of another type ends in a RuntimeException rather than a null return.
     */
    private PlatformUser getAuthenticatedUser() {
        // Get the current authentication object from the security context
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

        // Check if the principal is of type UserInfoUserDetails
        Object principal = authentication.getPrincipal();
        if (principal instanceof UserInfoUserDetails) {
            // Cast the principal to UserInfoUserDetails and retrieve the PlatformUser object
            return ((UserInfoUserDetails) principal).getUser();
        }

        // If we can't retrieve the user, throw an exception
        throw new RuntimeException("Unable to retrieve authenticated user from the security context");
    }


    /**
     * Builds one listing row; bill value is the sum of the order's line net amounts minus the
     * order's stored coupon amount, and each call issues one extra line query per order.
     */
    public OrderDTO mapToDto(Order order) {
        OrderDTO orderDTO = new OrderDTO();
        orderDTO.setOrderNo(order.getOrderNo());
        orderDTO.setOrgName(order.getOrganization().getOrganizationName());
        orderDTO.setOrgUniqueId(order.getOrganization().getOrgUniqueId());
        orderDTO.setStoreName(order.getStore().getStoreDisplayName());
        orderDTO.setStoreUniqueId(order.getStore().getStoreUniqueId());
        orderDTO.setOrderDate(order.getOrderDate());
        orderDTO.setOrderCompletedOn(order.getOrderCompletedOn());
        orderDTO.setOrderKeyId(order.getOrderKeyId());
        orderDTO.setConsumerName(order.getUser().getDisplayName());
        orderDTO.setCusUniqueId(order.getUser().getCusUniqueId());
        orderDTO.setMobileNumber(order.getUser().getMobileNumber());

        List<OrderProducts> products = orderProductsRepository.findByOrder(order);
        // A null coupon amount on the order is treated as 0.00, so orders without a coupon show
        // the plain line total.
        BigDecimal bigDecimal = new BigDecimal("0.00");
        BigDecimal couponAmount = bigDecimal;
        if (order.getCouponAmount() != null)
            couponAmount = order.getCouponAmount().setScale(2, RoundingMode.HALF_UP);

        BigDecimal totalCartValue = BigDecimal.ZERO;
        if (!products.isEmpty()) {
            for (OrderProducts product : products) {
                BigDecimal totalAmount = product.getNetAmount();
                // Rounding after every addition means the total is a sum of two-decimal values;
                // lines of 100.005 and 50 give 100.01, then 150.01, and with a coupon of 10.00 the
                // bill shows "₹ 140.01".
                totalCartValue = totalCartValue.add(totalAmount).setScale(2, RoundingMode.HALF_UP);

            }
        }
        orderDTO.setBillValue(formatAmountWithCommaAndDecimal(totalCartValue.subtract(couponAmount).setScale(2, RoundingMode.HALF_UP)));
        orderDTO.setNoOfItems(products.size());
        orderDTO.setUserKeyId(order.getUser().getUserKeyId());
        // Mapping status
        short completed = 1;
        short paid = 30;
        // Only status 1 maps to "Booked" and status 30 to "Paid"; any other code leaves the DTO's
        // status unset.
        if (order.getStatus() == completed) {
            orderDTO.setStatus("Booked");
        } else if (order.getStatus() == paid) {
            orderDTO.setStatus("Paid");
        }

        return orderDTO;
    }

    /**
     * Labels a customer as "name (mobile)", or "(mobile)" when there is no display name; a null
     * mobile number is concatenated as the text "null".
     */
    public UserOrderDTO mapToUserOrderDTO(Order order) {
        UserOrderDTO userOrderDTO = new UserOrderDTO();
        userOrderDTO.setUserKeyId(order.getUser().getUserKeyId());
        String displayName = order.getUser().getDisplayName();
        String mobileNumber = order.getUser().getMobileNumber();
        if (displayName != null) {
            userOrderDTO.setConsumerName(displayName + " (" + mobileNumber + ")");
        } else {
            userOrderDTO.setConsumerName("(" + mobileNumber + ")");
        }
        userOrderDTO.setMobileNumber(mobileNumber);
        return userOrderDTO;
    }


    /**
     * Chooses one lookup by which arguments are present, checked in order: order number first,
     * then date range with store and user, date range with store, store with user, store alone;
     * with no store and no order number the set comes back empty.
     */
    @Override
    public Set<UserOrderDTO> getUser(String orderNo, Integer storeKeyId, Date fromDate, Date toDate, Integer userKeyId) {
        // Set to store UserOrderDTOs in order to avoid duplicates
        Set<UserOrderDTO> collect = new HashSet<>();

        // Pushes the end date to 23:59:59 of the same day in the JVM default zone so orders placed
        // later that day fall inside the range; milliseconds from the input are left as they were.
        if (toDate != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(toDate);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            toDate = calendar.getTime();
        }

        // Define status constants (optional, for better clarity)
        short completed = 1;  // Status for completed orders
        short paid = 30;      // Status for paid orders

        // If order number is provided, search for matching orders
        if (orderNo != null) {
            // Results are first cut to statuses 1 and 30, then to the requested store, and each
            // cut that empties the list throws the same not-found message.
            List<Order> optionalOrder = orderRepository.findBySimilarOrderNo(orderNo);

            // Filter orders by status
            optionalOrder = optionalOrder.stream()
                    .filter(f -> f.getStatus() == completed || f.getStatus() == paid)
                    .collect(Collectors.toList());

            // Throw exception if no orders found
            if (optionalOrder.isEmpty()) {
                throw new ResourceNotFoundException("Order with orderNo- " + orderNo + " not found or does not belong to the specified store.");
            } else {
                // Filter orders by store key ID
                List<Order> orderList = optionalOrder.stream()
                        .filter(f -> Objects.equals(f.getStore().getStoreKeyId(), storeKeyId))
                        .collect(Collectors.toList());

                // Throw exception if no orders found for the store
                if (orderList.isEmpty()) {
                    throw new ResourceNotFoundException("Order with orderNo- " + orderNo + " not found or does not belong to the specified store.");
                } else {
                    // Map orders to UserOrderDTO and add to the set
                    collect.addAll(orderList.stream().map(this::mapToUserOrderDTO).collect(Collectors.toSet()));
                }
            }
        }
        // Else if date range, store, and user key ID are provided
        else if (fromDate != null && toDate != null && storeKeyId != null && userKeyId != null) {
            // Both dates must be present for any date-based branch; a lone fromDate or toDate
            // falls through to the store-only branches and the dates are ignored.
            List<Order> ordersInRange = orderRepository.findOrdersByDateRangeAndStoreAndUserKeyId(fromDate, toDate, storeKeyId, userKeyId);

            // Filter and map orders by status
            collect.addAll(ordersInRange.stream()
                    .filter(f -> f.getStatus() == completed || f.getStatus() == paid)
                    .map(this::mapToUserOrderDTO)
                    .collect(Collectors.toSet()));
        }
        // Else if date range and store key ID are provided
        else if (fromDate != null && toDate != null && storeKeyId != null) {
            List<Order> ordersInRange = orderRepository.findOrdersByDateRangeAndStore(fromDate, toDate, storeKeyId);

            // Filter and map orders by status
            collect.addAll(ordersInRange.stream()
                    .filter(f -> f.getStatus() == completed || f.getStatus() == paid)
                    .map(this::mapToUserOrderDTO)
                    .collect(Collectors.toSet()));
        }
        // Else if store key ID and user key ID are provided
        else if (storeKeyId != null && userKeyId != null) {
            List<Order> orders = orderRepository.findOrdersByStoreAndUserKeyId(storeKeyId, userKeyId);

            // Filter and map orders by status
            collect.addAll(orders.stream()
                    .filter(f -> f.getStatus() == completed || f.getStatus() == paid)
                    .map(this::mapToUserOrderDTO)
                    .collect(Collectors.toSet()));
        }
        // Else if only store key ID is provided
        else if (storeKeyId != null) {
            List<Order> orders = orderRepository.findOrdersByStore(storeKeyId);

            // Filter and map orders by status
            collect.addAll(orders.stream()
                    .filter(f -> f.getStatus() == completed || f.getStatus() == paid)
                    .map(this::mapToUserOrderDTO)
                    .collect(Collectors.toSet()));
        }

        return collect;  // Return the set of UserOrderDTOs
    }


    /**
     * Page numbers are 1-based for callers; the method converts them for Spring Data and converts
     * back in the response, and every filter is ANDed onto the base rule that status is 1 or 30.
     */
    @Override
    public ApiResponsePage<List<OrderDTO>> getOrder(String orderNo, Integer storeKeyId, Date fromDate, Date toDate, Integer userKeyId, int page, int size, String sortField, String sortOrder, String searchText, String filter) {
        // Set up sorting direction based on sortOrder parameter
        Sort sort = sortOrder.equalsIgnoreCase("asc") ? Sort.by(sortField).ascending() : Sort.by(sortField).descending();
        // A caller page of 1 becomes Spring's page 0; a page of 0 or less gives a negative index,
        // which PageRequest rejects with IllegalArgumentException.
        Pageable pageable = PageRequest.of(page - 1, size, sort);

        // If toDate is provided, set the time to the end of the day
        if (toDate != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(toDate);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            toDate = calendar.getTime();
        }

        // Start with a Specification that keeps only completed or paid orders
        Specification<Order> spec = Specification.where(isCompletedOrPaid());

        // If storeKeyId is provided, add it to the specification
        if (storeKeyId != null) {
            // When a store is given, the store filter alone scopes the query and the caller's
            // organization is not checked.
            spec = spec.and(belongsToStore(storeKeyId));
            // Else, add the organization filter if needed (based on the auth user's organization)
        } else {
            // Without a store, users whose type differs from one specific value (compared
            // case-insensitively) are limited to their organization; users of that type see orders
            // from every organization.
            PlatformUser user = getAuthenticatedUser();  // Get authenticated user info
            if (!user.getUserType().equalsIgnoreCase("Dorvenex")) {
                Organization organization = user.getOrganization();
                spec = spec.and(belongsToOrganization(organization));
            }
        }

        // Apply filters based on the parameters provided
        if (orderNo != null) {
            // An order number match is a substring match and, when present, the date-range and
            // user filters are not applied at all.
            spec = spec.and(hasOrderNo(orderNo));  // Filter by order number
        } else {
            if (fromDate != null && toDate != null) {
                // Uses the end-of-day toDate set above, so a one-day range from and to the same
                // date covers that whole day.
                spec = spec.and(withinDateRange(fromDate, toDate));  // Filter by date range
            }
            if (userKeyId != null) {
                spec = spec.and(belongsToUser(userKeyId));  // Filter by user key ID
            }
        }

        // Handle filtering based on order status (optional)
        Short status = null;
        // Filter words map to status codes 1, 30 and 9; "all" or a null filter adds no status
        // predicate, and any other word raises EmailAlreadyExistsException with "Invalid filter".
        if (filter != null) {
            switch (filter.toLowerCase()) {
                case "booked":
                    status = (short) 1;  // Booked status
                    break;
                case "paid":
                    status = (short) 30;  // Paid status
                    break;
                case "failed":
                    status = (short) 9;  // Failed status
                    break;
                case "all":  // 'All' filter includes all statuses
                    break;
                default:
                    throw new EmailAlreadyExistsException("Invalid filter");
            }
        }

        // Apply the status filter if provided
        if (status != null) {
            // hasStatus is ANDed with the base completed-or-paid rule, so the result must satisfy
            // both.
            spec = spec.and(hasStatus(status));
        }

        // Optional: If there's a search text provided, apply additional filters
        if (searchText != null && !searchText.isEmpty()) {
            // MySQL-style DATE_FORMAT pattern; the database must provide a DATE_FORMAT function
            // for this predicate to run.
            String datePattern = "%Y-%m-%d";  // Date pattern for search
            // Any one LIKE matching is enough; the search text is wrapped in % on both sides and
            // any % or _ it contains also act as wildcards, and the path navigation joins user,
            // store and organization.
            spec = spec.and((root, query, criteriaBuilder) -> {
                return criteriaBuilder.or(
                        criteriaBuilder.like(root.get("orderNo"), "%" + searchText + "%"),
                        criteriaBuilder.like(criteriaBuilder.function("DATE_FORMAT", String.class, root.get("orderDate"), criteriaBuilder.literal(datePattern)), "%" + searchText + "%"),
                        criteriaBuilder.like(root.get("user").get("mobileNumber"), "%" + searchText + "%"),
                        criteriaBuilder.like(root.get("user").get("displayName"), "%" + searchText + "%"),
                        criteriaBuilder.like(root.get("user").get("emailId"), "%" + searchText + "%"),
                        criteriaBuilder.like(root.get("store").get("storeDisplayName"), "%" + searchText + "%"),
                        criteriaBuilder.like(root.get("store").get("storeDisplayName"), "%" + searchText + "%"),
                        criteriaBuilder.like(root.get("organization").get("organizationName"), "%" + searchText + "%"),
                        criteriaBuilder.like(root.get("store").get("storeCategory"), "%" + searchText + "%"),
                        criteriaBuilder.like(root.get("store").get("country"), "%" + searchText + "%"),
                        criteriaBuilder.like(root.get("store").get("state"), "%" + searchText + "%"),
                        criteriaBuilder.like(root.get("store").get("city"), "%" + searchText + "%"),
                        criteriaBuilder.like(root.get("store").get("postalCode"), "%" + searchText + "%")
                );
            });
        }

        // Execute the query with the constructed specification and pageable
        Page<Order> orders = orderRepository.findAll(spec, pageable);

        // If no orders are found and an orderNo was provided, throw an exception
        if (orders.isEmpty() && orderNo != null) {
            // Raised only when an order number was given and the page is empty, which also happens
            // when the requested page lies past the last page of matches.
            throw new ResourceNotFoundException("Order with orderNo- " + orderNo + " not found or does not belong to the specified store.");
        }

        // Return the paginated and filtered results as a response
        return new ApiResponsePage<>(
                orders.getContent().stream().map(this::mapToDto).collect(Collectors.toList()),
                orders.getTotalElements(),
                orders.getTotalPages(),
                orders.getNumber() + 1,  // Page number starts from 0, so add 1
                orders.getSize()
        );
    }

    /**
     * A null status yields criteriaBuilder.conjunction(), an always-true predicate, so the
     * specification can be added unconditionally.
     */
    private Specification<Order> hasStatus(Short status) {
        return (root, query, criteriaBuilder) -> {
            if (status == null) {
                return criteriaBuilder.conjunction(); // No filter applied
            }
            return criteriaBuilder.equal(root.get("status"), status);
        };
    }

    /**
     * An order belongs to the organization when its store's merchantId or its store's organization
     * equals the given entity, which covers stores linked either way.
     */
    public static Specification<Order> belongsToOrganization(Organization organization) {
        return (root, query, criteriaBuilder) ->
                criteriaBuilder.or(
                        criteriaBuilder.equal(root.get("store").get("merchantId"), organization),
                        criteriaBuilder.equal(root.get("store").get("organization"), organization)
                );
    }

    /**
     * Users with status -1 are always excluded; a non-empty search text additionally requires a
     * substring match on mobile number, display name or email, and distinct(true) removes
     * duplicate rows from joins.
     */
    public static Specification<User> userSearchSpecification(String searchText) {
        return (root, query, criteriaBuilder) -> {
            query.distinct(true); // Remove duplicate records

            // Base condition: exclude users with status -1
            Predicate predicate = criteriaBuilder.notEqual(root.get("status"), (short) -1);

            if (searchText != null && !searchText.isEmpty()) {
                Predicate mobilePredicate = criteriaBuilder.like(root.get("mobileNumber"), "%" + searchText + "%");
                Predicate displayNamePredicate = criteriaBuilder.like(root.get("displayName"), "%" + searchText + "%");
                Predicate emailIdPredicate = criteriaBuilder.like(root.get("emailId"), "%" + searchText + "%");

                predicate = criteriaBuilder.and(predicate, criteriaBuilder.or(mobilePredicate, displayNamePredicate, emailIdPredicate));
            }

            return predicate;
        };
    }


    /**
     * Substring match, so a search for "0001" can return every order whose number contains those
     * digits.
     */
    public static Specification<Order> hasOrderNo(String orderNo) {
        return (root, query, criteriaBuilder) ->
                criteriaBuilder.like(root.get("orderNo"), "%" + orderNo + "%");
    }

    public static Specification<Order> belongsToStore(Integer storeKeyId) {
        return (root, query, criteriaBuilder) ->
                criteriaBuilder.equal(root.get("store").get("storeKeyId"), storeKeyId);
    }

    public static Specification<Order> belongsToUser(Integer userKeyId) {
        return (root, query, criteriaBuilder) ->
                criteriaBuilder.equal(root.get("user").get("userKeyId"), userKeyId);
    }
    /**
     * Status codes 1 and 30 are the only ones the listing queries admit.
     */
    public static Specification<Order> isCompletedOrPaid() {
        short completed = 1;
        short paid = 30;
        return (root, query, criteriaBuilder) ->
                criteriaBuilder.or(
                        criteriaBuilder.equal(root.get("status"), completed),
                        criteriaBuilder.equal(root.get("status"), paid)
                );
    }

    /**
     * SQL BETWEEN includes both ends, which is why getOrder stretches toDate to 23:59:59.
     */
    public static Specification<Order> withinDateRange(Date fromDate, Date toDate) {
        return (root, query, criteriaBuilder) ->
                criteriaBuilder.between(root.get("orderDate"), fromDate, toDate);
    }

    /**
     * Builds the order detail: line DTOs plus totals summed across lines, coupon fields, bill
     * value and up to two tax rows that are hidden when zero.
     */
    @Override
    public OrderListDTO getProduct(Long orderKeyId) {
        OrderListDTO orderListDTO = new OrderListDTO();
        // Throws ResourceNotFoundException when the key is unknown instead of returning an empty
        // detail.
        Order order = orderRepository.findById(orderKeyId)
                .orElseThrow(() -> new ResourceNotFoundException("Order with orderKeyId " + orderKeyId + " not found."));

        List<OrderProducts> products = orderProductsRepository.findByOrder(order);

        BigDecimal totalCartValue = BigDecimal.ZERO;
        BigDecimal taxableAmount = BigDecimal.ZERO;
        BigDecimal tax1Value = BigDecimal.ZERO;
        BigDecimal tax2Value = BigDecimal.ZERO;

        // Calculate the total cart value (netAmount) and taxes
        for (OrderProducts product : products) {
            BigDecimal totalAmount = product.getNetAmount(); // Get the net amount
            BigDecimal taxableAmounts = product.getTaxableAmount(); // Get the taxable amount
            // Each line's taxable and net amounts must be non-null; every running total is rounded
            // to two decimals after each addition.
            taxableAmount = taxableAmount.add(taxableAmounts).setScale(2, RoundingMode.HALF_UP);
            totalCartValue = totalCartValue.add(totalAmount).setScale(2, RoundingMode.HALF_UP);

            // Calculate taxes (set scale to 2)
            BigDecimal CGST = BigDecimal.valueOf(product.getCgstAmount().doubleValue()).setScale(2, RoundingMode.HALF_UP);
            BigDecimal SGST = BigDecimal.valueOf(product.getSgstAmount().doubleValue()).setScale(2, RoundingMode.HALF_UP);
            // SGST accumulates into tax1 and CGST into tax2, matching the display names set
            // further down; the stored amounts are read through doubleValue and rounded back to
            // two decimals.
            tax1Value = tax1Value.add(SGST).setScale(2, RoundingMode.HALF_UP);
            tax2Value = tax2Value.add(CGST).setScale(2, RoundingMode.HALF_UP);
        }

        List<OrderProductDTO> collect = products.stream().map(this::mapToOrderProductDTO).collect(Collectors.toList());

        // Set the values in the DTO
        orderListDTO.setProduct(collect);
        orderListDTO.setOrderKeyId(order.getOrderKeyId());
        orderListDTO.setOrderNo(order.getOrderNo());
        orderListDTO.setTaxableAmount(formatAmountWithCommaAndDecimal(taxableAmount.setScale(2, RoundingMode.HALF_UP)));
        orderListDTO.setOrderDate(order.getOrderDate());
        orderListDTO.setConsumerName(order.getUser().getDisplayName());
        orderListDTO.setCusUniqueId(order.getUser().getCusUniqueId());
        BigDecimal bigDecimal = new BigDecimal("0.00");

        if (order.getCoupons() != null) {
            // BigDecimal.equals also compares scale, so the 0.00 test catches only a stored value
            // of exactly 0.00; a value of 0 or 0.0 passes it and is shown as a formatted zero
            // amount.
            if (order.getCoupons().getCouponAmount() != null && !order.getCoupons().getCouponAmount().equals(bigDecimal) && !order.getCoupons().getCouponAmount().equals(0)) {
                orderListDTO.setCouponOffAmount(formatAmountWithCommaAndDecimal((order.getCoupons().getCouponAmount().setScale(2, RoundingMode.HALF_UP))));
            } else {
                orderListDTO.setCouponOffAmount(formatAmountWithCommaAndDecimal(bigDecimal));
            }
        } else {
            orderListDTO.setCouponOffAmount(formatAmountWithCommaAndDecimal(bigDecimal));
        }

        // Check for coupon percentage
        if (order.getCoupons() != null) {
            if (order.getCoupons().getCouponPercentage() != null && !order.getCoupons().getCouponPercentage().equals(bigDecimal) && !order.getCoupons().getCouponPercentage().equals(0)) {
                // The percentage runs through the same amount formatter, so it carries the rupee
                // prefix and thousands grouping as well.
                orderListDTO.setCouponOffPercentage(formatAmountWithCommaAndDecimal((order.getCoupons().getCouponPercentage())));
            } else {
                orderListDTO.setCouponOffPercentage(formatAmountWithCommaAndDecimal(bigDecimal));
            }
        } else {
            orderListDTO.setCouponOffPercentage(formatAmountWithCommaAndDecimal(bigDecimal));
        }
        // Check for coupon amount
        if (order.getCoupons() != null) {
            // Shows the discount actually stored on the order, not the coupon's configured value;
            // with a coupon attached, the order's coupon amount must be non-null here.
            orderListDTO.setCouponOffer(formatAmountWithCommaAndDecimal((order.getCouponAmount().setScale(2, RoundingMode.HALF_UP))));
        } else {
            orderListDTO.setCouponOffer(formatAmountWithCommaAndDecimal(bigDecimal));
        }
        // Set the coupon name if a coupon is applied
        if (order.getCoupons() != null) {
            orderListDTO.setCouponName((order.getCoupons().getCouponName())); // Coupon is applied
        } else {
            orderListDTO.setCouponName(null); // No coupon applied
        }
        if (order.getCoupons() != null) {
            // isCouponApplied depends only on whether a coupon entity is attached, not on whether
            // its discount is non-zero.
            orderListDTO.setIsCouponApplied(true); // Coupon is applied
        } else {
            orderListDTO.setIsCouponApplied(false); // No coupon applied
        }

        BigDecimal couponAmount = bigDecimal;
        if(order.getCouponAmount()!=null)
        couponAmount = order.getCouponAmount().setScale(2, RoundingMode.HALF_UP);

        // Calculate the total bill value (totalCartValue - couponAmount)
        orderListDTO.setBillValue(formatAmountWithCommaAndDecimal(totalCartValue.subtract(couponAmount).setScale(2, RoundingMode.HALF_UP)));

        // Scale the tax values before checking for zero
        BigDecimal tax1Scale = tax1Value.setScale(2, RoundingMode.HALF_UP);
        BigDecimal tax2Scale = tax2Value.setScale(2, RoundingMode.HALF_UP);

        BigDecimal zero = BigDecimal.ZERO; // Use BigDecimal for comparison
        BigDecimal zero1 = new BigDecimal("0.0"); // One decimal place
        BigDecimal zero2 = new BigDecimal("0.00"); // Two decimal places
        // After setScale(2) both tax values have scale 2, so in practice only the 0.00 constant
        // can match; a zero tax clears both the label and value so the client can hide the row.
        if (tax1Scale.equals(zero) || tax1Scale.equals(zero1) || tax1Scale.equals(zero2)) {
            orderListDTO.setTax1DisplayName(null); // Set name to null if value is zero
            orderListDTO.setTax1Value(null); // Set value to null
        } else {
            orderListDTO.setTax1DisplayName("SGST");// Set the actual name
            orderListDTO.setTax1Value(formatAmountWithCommaAndDecimal(tax1Scale.setScale(2, RoundingMode.HALF_UP))); // Set actual value
        }

        if (tax2Scale.equals(zero) || tax2Scale.equals(zero1) || tax2Scale.equals(zero2)) {
            orderListDTO.setTax2DisplayName(null); // Set name to null if value is zero
            orderListDTO.setTax2Value(null); // Set value to null
        } else {
            orderListDTO.setTax2DisplayName("CGST");// Set the actual name
            orderListDTO.setTax2Value(formatAmountWithCommaAndDecimal(tax2Scale.setScale(2, RoundingMode.HALF_UP))); // Set actual value
        }

        return orderListDTO;
    }


    /**
     * Refuses to delete once a payment record exists for the order; otherwise removes the order's
     * lines before the order itself, so no line is left pointing at a deleted order.
     */
    @Override
    public void deleteOrderById(Long orderKeyId) {
        Optional<Order> optionalOrder = orderRepository.findById(orderKeyId);
        if (optionalOrder.isPresent()) {
            Order order = optionalOrder.get();


            PaymentTransaction orderPayment = paymentTransactionRepo.findByOrder(order);
            if (orderPayment != null) {
                throw new RuntimeException("Your order payment has already been completed, so we cannot delete this order.");
            }

            // Step 1: Get all associated OrderProducts for the given orderKeyId
            List<OrderProducts> products = orderProductsRepository.findByOrder(order);

            // Step 2: Delete the associated OrderProducts for the order
            orderProductsRepository.deleteAll(products);

            // Step 3: Delete the order from the database
            orderRepository.delete(order);
        } else {

            // An unknown key is reported as a plain RuntimeException, not the not-found exception
            // used elsewhere.
            throw new RuntimeException("Order with ID " + orderKeyId + " not found.");
        }
    }

    /**
     * Removes one product line from an unpaid order, then re-prices the order's coupon against the
     * remaining lines and saves the order with the new coupon and amount.
     */
    @Override
    public void deleteOrderProduct(Long orderKeyId, Long productKeyId) {
        // Fetch the order and product
        Optional<Order> optionalOrder = orderRepository.findById(orderKeyId);
        Optional<Products> productsOptional = productsRepository.findById(productKeyId);

        // Order and product must both exist; either one missing gives the combined error message
        // below.
        if (optionalOrder.isPresent() && productsOptional.isPresent()) {
            Order order = optionalOrder.get();
            Products product = productsOptional.get();

            PaymentTransaction orderPayment = paymentTransactionRepo.findByOrder(order);
            if (orderPayment != null) {
                throw new RuntimeException("Your order payment has already been completed, so we cannot delete this order.");
            }

            // Fetch the order product
            Optional<OrderProducts> products = orderProductsRepository.findByOrderAndProducts(order, product);
            BigDecimal bigDecimal = new BigDecimal("0.00");

            BigDecimal totalCoupon = bigDecimal;

            if (!products.isEmpty()) {
                // The line is removed before the coupon check so the recalculated cart total is
                // based on the lines that remain.
                orderProductsRepository.delete(products.get());

                // Re-evaluate the coupon after the product removal
                OrganizationStoreCoupons coupons = order.getCoupons();

                if (coupons != null) {
                    // Check if the coupon is valid
                    if (coupons.isDeleted() || coupons.getCouponStatus() != -1 || coupons.getCouponEndDate().before(new Date())) {
                        coupons = null; // Invalidate the coupon if it's deleted, has another status or is expired
                    }

                    if (coupons != null) {
                        // Lines are re-read from the repository and their net amounts summed
                        // without intermediate rounding.
                        List<OrderProducts> productOrders = orderProductsRepository.findByOrder(order);

                        BigDecimal totalCartValue = BigDecimal.ZERO;

                        // Calculate the cart value after the product is removed
                        for (OrderProducts productOrder : productOrders) {
                            BigDecimal totalAmount = productOrder.getNetAmount();
                            totalCartValue = totalCartValue.add(totalAmount);
                        }

                        BigDecimal couponPercentage = bigDecimal;
                        BigDecimal couponAmount = bigDecimal;

                        // Coupon validation based on bill amount and coupon conditions
                        if (coupons != null && coupons.isBillAmountBased() &&
                                totalCartValue.compareTo(coupons.getBillAmountFrom()) >= 0 &&
                                totalCartValue.compareTo(coupons.getBillAmountTo()) <= 0) {

                            // A bill-amount coupon applies only when the cart total lies within
                            // its from and to bounds inclusive; outside them both amount and
                            // percentage stay 0.00, the discount works out to zero and the coupon
                            // is removed below.
                            BigDecimal amount = coupons.getCouponAmount();
                            BigDecimal percentage = coupons.getCouponPercentage();

                            if (percentage != null)
                                couponPercentage = percentage;

                            if (amount != null)
                                couponAmount = amount;
                        }

                        // If the coupon is not based on bill amount, apply the coupon directly
                        if (coupons != null && !coupons.isBillAmountBased()) {
                            // Coupons not tied to a bill range take their amount and percentage as
                            // configured, with nulls left at 0.00.
                            BigDecimal amount = coupons.getCouponAmount();
                            BigDecimal percentage = coupons.getCouponPercentage();

                            if (percentage != null)
                                couponPercentage = percentage;

                            if (amount != null)
                                couponAmount = amount;
                        }

                        // Calculate the coupon discount
                        if ((!couponAmount.equals(bigDecimal))) {
                            // A non-zero fixed amount wins over the percentage; with only 10
                            // percent on a 250.00 cart the discount is 250.00 × 0.1 = 25.00, and
                            // dividing by 100 always terminates so BigDecimal.divide cannot throw
                            // here.
                            totalCoupon = couponAmount.setScale(2, RoundingMode.HALF_UP);
                        } else {
                            // Calculate the discount based on the percentage
                            totalCoupon = totalCartValue.multiply(couponPercentage.divide(new BigDecimal("100")))
                                    .setScale(2, RoundingMode.HALF_UP);
                        }

                        // If the total coupon is zero, set the coupon to null
                        if (totalCoupon.setScale(2, RoundingMode.HALF_UP).equals(bigDecimal) || totalCoupon.equals(BigDecimal.ZERO)) {
                            // A discount that rounds to zero detaches the coupon, so the order no
                            // longer shows it as applied.
                            coupons = null;
                        }
                    }
                }

                // Set the updated coupon and coupon amount
                order.setCoupons(coupons);
                // When the coupon was dropped, totalCoupon is still its 0.00 start value, so the
                // order's coupon amount is reset to zero.
                order.setCouponAmount(totalCoupon.setScale(2, RoundingMode.HALF_UP));
                orderRepository.save(order);
            } else {
                // Reached when both entities exist but this product is not a line of this order.
                throw new RuntimeException("Order Product with orderKeyId " + orderKeyId + " and productKeyId " + productKeyId + " not found.");
            }
        } else {
            throw new RuntimeException("Order or Product with orderKeyId " + orderKeyId + " and productKeyId " + productKeyId + " not found.");
        }
    }


    /**
     * Copies line values into the detail DTO; OrignalPrice becomes sellingPrice,
     * promoDiscountAmount becomes discountAmount and discountAmount becomes flatDiscount, and each
     * of those amounts plus the discount percentage must be non-null because each is rescaled.
     */
    public OrderProductDTO mapToOrderProductDTO(OrderProducts orderProducts) {
        OrderProductDTO orderProductDTO = new OrderProductDTO();
        orderProductDTO.setProductKeyId(orderProducts.getProducts().getProductId());
        orderProductDTO.setProductCode(orderProducts.getProducts().getProductCode());
        orderProductDTO.setProductName(orderProducts.getProducts().getProductName());
        orderProductDTO.setProductDescription(orderProducts.getProducts().getProductDescription());
        orderProductDTO.setQuantity(orderProducts.getQuantity());
        orderProductDTO.setSellingPrice(orderProducts.getOrignalPrice().setScale(2, RoundingMode.HALF_UP));
        orderProductDTO.setDiscountPercentage(orderProducts.getDiscountPercentage().setScale(2, RoundingMode.HALF_UP));
        orderProductDTO.setAmount(orderProducts.getDisplayAmount().setScale(2, RoundingMode.HALF_UP));
        orderProductDTO.setBarcode(orderProducts.getProducts().getBarCode());
        orderProductDTO.setDiscountAmount(orderProducts.getPromoDiscountAmount().setScale(2, RoundingMode.HALF_UP));
        orderProductDTO.setFlatDiscount(orderProducts.getDiscountAmount().setScale(2, RoundingMode.HALF_UP));
        return orderProductDTO;
    }


    /**
     * Edits one line of an unpaid order: archives the order and line, applies new price, discount
     * and quantity, recomputes the line's taxes, then re-prices the coupon and stamps the
     * modifier.
     */
    @Override
    public String updateProduct(Long orderKeyId, OrderUpdateDTO orderUpdateDTO, Long userKeyId) {
        // Fetch the order by ID and handle null case
        Order order = orderRepository.findById(orderKeyId)
                .orElseThrow(() -> new ResourceNotFoundException("Order with ID " + orderKeyId + " not found."));

        // Fetch the product by ID and handle null case
        Products product = productsRepository.findById(orderUpdateDTO.getProductKeyId())
                .orElseThrow(() -> new ResourceNotFoundException("Product with ID " + orderUpdateDTO.getProductKeyId() + " not found."));

        PaymentTransaction orderPayment = paymentTransactionRepo.findByOrder(order);
        if (orderPayment != null) {
            // A paid order is rejected with ResourceNotFoundException even though the order itself
            // was found.
            throw new ResourceNotFoundException("Your order payment has already been completed, so we cannot edit this order.");
        }

        // Fetch the order product by order and product
        Optional<OrderProducts> products = orderProductsRepository.findByOrderAndProducts(order, product);
        if (products.isEmpty()) {
            throw new ResourceNotFoundException("Order product with orderKeyId " + orderKeyId + " and productKeyId " + orderUpdateDTO.getProductKeyId() + " not found.");
        }

        // Archive the original order
        ArchiveOrder mappedArchiveOrder = modelMapper.map(order, ArchiveOrder.class);
        mappedArchiveOrder.setOrderKeyId(order.getOrderKeyId());
        // Archiving happens before any setter runs, so the archive rows keep the pre-edit values;
        // the order key is set explicitly after mapping so the archive points at the same order.
        archiveOrderRepository.save(mappedArchiveOrder);

        // Map the product details to ArchiveOrderProducts
        OrderProducts orderProducts = products.get();
        ArchiveOrderProducts archiveOrderProducts = modelMapper.map(orderProducts, ArchiveOrderProducts.class);
        archiveOrderProductsRepository.save(archiveOrderProducts);

        // Update product details
        orderProducts.setDiscountPercentage(orderUpdateDTO.getDiscountPercentage());
        orderProducts.setDiscountAmount(orderUpdateDTO.getDiscountAmount());

        // Calculate discount amount based on the selling price and discount percentage
        BigDecimal discountscale = orderUpdateDTO.getSellingPrice().multiply(orderUpdateDTO.getDiscountPercentage().divide(new BigDecimal("100")));
        // Percentage discount per unit, rounded to two decimals: selling price 200 at 15 percent
        // gives 200 × 0.15 = 30.00; the request must carry a non-null discount percentage and
        // selling price.
        BigDecimal discount = discountscale.setScale(2, RoundingMode.HALF_UP);

        BigDecimal zero = new BigDecimal("0");   // Zero with an integer representation
        BigDecimal zero1 = new BigDecimal("0.0"); // Zero with one decimal place
        BigDecimal zero2 = new BigDecimal("0.00"); // Zero with two decimal places

        // Check if discount is zero and use the flat discount amount instead
        if (discount.equals(zero) || discount.equals(zero1) || discount.equals(zero2)) {
            // With a zero percentage, a non-null flat amount becomes the per-unit promo discount;
            // if the flat amount is also null the line keeps its previous promo discount.
            if (orderUpdateDTO.getDiscountAmount() != null) {
                discount = orderUpdateDTO.getDiscountAmount();
                orderProducts.setPromoDiscountAmount(orderUpdateDTO.getDiscountAmount().setScale(2, RoundingMode.HALF_UP));
            }
        } else {
            orderProducts.setPromoDiscountAmount(discount);
        }

        // Update additional order product details
        orderProducts.setOrignalPrice(orderUpdateDTO.getSellingPrice());
        orderProducts.setQuantity(orderUpdateDTO.getQuantity());

        // Calculate the actual selling price after applying the discount
        BigDecimal subtract = orderUpdateDTO.getSellingPrice().subtract(orderProducts.getPromoDiscountAmount());
        // Unit price after discount, for example 200 − 30.00 = 170.00; display amount is the
        // unrounded unit price times quantity, 170.00 × 3 = 510.00 before taxCalculator uses it.
        orderProducts.setActualSellingPrice(subtract.setScale(2, RoundingMode.HALF_UP));

        // Calculate the display amount for the product (actual price * quantity)
        orderProducts.setDisplayAmount(subtract.multiply(BigDecimal.valueOf(orderUpdateDTO.getQuantity().intValue())));

        // Recalculate taxes and save the order product
        taxCalculator(orderProducts);

        // Coupon handling logic
        BigDecimal bigDecimal = new BigDecimal("0.00");
        // Coupon re-evaluation follows the same rules as deleteOrderProduct, run after
        // taxCalculator has saved the edited line so the new net amount is part of the cart total.
        BigDecimal totalCoupon = bigDecimal;
        OrganizationStoreCoupons coupons = order.getCoupons();

        if (coupons != null) {
            // Check if the coupon is valid (not deleted, status -1 and not expired)
            if (coupons.isDeleted() || coupons.getCouponStatus() != -1 || coupons.getCouponEndDate().before(new Date())) {
                coupons = null; // Invalid coupon
            }

            if (coupons != null) {
                // Calculate the cart value after applying the discount
                List<OrderProducts> productOrders = orderProductsRepository.findByOrder(order);
                BigDecimal totalCartValue = BigDecimal.ZERO;

                for (OrderProducts productOrder : productOrders) {
                    BigDecimal totalAmount = productOrder.getNetAmount(); // net amount after discount
                    totalCartValue = totalCartValue.add(totalAmount);
                }

                BigDecimal couponPercentage = bigDecimal;
                BigDecimal couponAmount = bigDecimal;

                // If the coupon is bill-amount based, check if the cart value falls within the coupon range
                if (coupons != null && coupons.isBillAmountBased() &&
                        totalCartValue.compareTo(coupons.getBillAmountFrom()) >= 0 &&
                        totalCartValue.compareTo(coupons.getBillAmountTo()) <= 0) {
                    BigDecimal amount = coupons.getCouponAmount();
                    BigDecimal percentage = coupons.getCouponPercentage();

                    if (percentage != null) {
                        couponPercentage = percentage;
                    }

                    if (amount != null) {
                        couponAmount = amount;
                    }
                }

                // If the coupon is not bill-amount based, apply the coupon directly
                if (coupons != null && !coupons.isBillAmountBased()) {
                    BigDecimal amount = coupons.getCouponAmount();
                    BigDecimal percentage = coupons.getCouponPercentage();

                    if (percentage != null) {
                        couponPercentage = percentage;
                    }

                    if (amount != null) {
                        couponAmount = amount;
                    }
                }

                // Calculate the coupon discount based on the type (fixed amount or percentage)
                if (!couponAmount.equals(bigDecimal)) {
                    totalCoupon = couponAmount.setScale(2, RoundingMode.HALF_UP);
                } else {
                    totalCoupon = totalCartValue.multiply(couponPercentage.divide(new BigDecimal("100")))
                            .setScale(2, RoundingMode.HALF_UP);
                }

                // If the coupon results in a zero discount, invalidate the coupon
                if (totalCoupon.setScale(2, RoundingMode.HALF_UP).equals(bigDecimal) || totalCoupon.equals(BigDecimal.ZERO)) {
                    coupons = null;
                }
            }
        }

        // Set the updated coupon and calculate the total coupon amount
        order.setCoupons(coupons);
        order.setCouponAmount(totalCoupon.setScale(2, RoundingMode.HALF_UP));

        // Update modified details
        order.setModifiedOn(new Date());
        // Long.intValue keeps only the low 32 bits of the user key; a null key leaves modifiedBy
        // null.
        order.setModifiedBy(userKeyId != null ? userKeyId.intValue() : null);

        // Save the updated order
        orderRepository.save(order);

        return "Successfully updated in the Order";
    }


    /**
     * With no status, returns a total plus counts for codes 0, 1, 20, 30 and -1 under fixed names;
     * with a status, returns one entry keyed by getStatusName, which is "Unknown" for any other
     * code.
     */
    @Override
    public Map<String, Long> getOrderStatusCounts(Long organizationId, Short status) {
        Map<String, Long> statusCounts = new HashMap<>();

        if (status == null) {
            // Get counts for each status (Closed, Processing, Shipped, Paid, Cancelled)
            statusCounts.put("Total", orderRepository.countByOrganization_OrganizationKeyId(organizationId));
            statusCounts.put("Closed", orderRepository.countByOrganization_OrganizationKeyIdAndStatus(organizationId, (short) 0));
            statusCounts.put("Processing", orderRepository.countByOrganization_OrganizationKeyIdAndStatus(organizationId, (short) 1));
            statusCounts.put("Shipped", orderRepository.countByOrganization_OrganizationKeyIdAndStatus(organizationId, (short) 20));
            statusCounts.put("Paid", orderRepository.countByOrganization_OrganizationKeyIdAndStatus(organizationId, (short) 30));
            statusCounts.put("Cancelled", orderRepository.countByOrganization_OrganizationKeyIdAndStatus(organizationId, (short) -1));
        } else {
            // Get count for the specific status
            String statusName = getStatusName(status);
            long count = orderRepository.countByOrganization_OrganizationKeyIdAndStatus(organizationId, status);
            statusCounts.put(statusName, count);
        }

        return statusCounts;
    }

    /**
     * Builds four chart series (total, booked, paid, failed) from one in-memory order list;
     * organization type 0 sees every order, others see their organization's orders, further cut to
     * their store for store-level roles.
     */
    @Override
    public OrderGraphResponseDTO getOrderResponseGraph() {
        // Get the authenticated user
        PlatformUser user = getAuthenticatedUser();

        // Prepare the response DTO
        OrderGraphResponseDTO graphResponseDTO = new OrderGraphResponseDTO();

        // Fetch orders for the organization
        Organization organization = user.getOrganization();
        long totalOrder = 0;
        long bookedOrder = 0;
        long paidOrder = 0;
        long failedOrder = 0;

        // Organization type 0 sees all orders without organization filter
        if (organization.getOrganizationType() == 0) {
            // Loads every order in the system into memory; all series below are computed from this
            // one list.
            List<Order> orders = orderRepository.findAll();
            totalOrder = orders.size();
            bookedOrder = orders.stream().filter(order -> order.getStatus() == 1).count();
            paidOrder = orders.stream().filter(order -> order.getStatus() == 30).count();
            failedOrder = orders.stream().filter(order -> order.getStatus() == 9).count();

            List<Long> orderCounts = new ArrayList<>();
            orderCounts.add(totalOrder);
            orderCounts.add(bookedOrder);
            orderCounts.add(paidOrder);
            orderCounts.add(failedOrder);

            // k walks orderCounts in step with the statuses array, so each series gets its
            // matching all-time count.
            int k = 0;
            List<Map<String, Object>> graphSeriesList = new ArrayList<>();
            String[] statuses = {"Total Orders", "Booked Orders", "Paid Orders", "Failed Orders"};
            // Status 0 acts as "any status" inside the day-count helpers, which makes the first
            // series count every order.
            int[] statusValues = {0, 1, 30, 9};

            List<String> xAxisLabels = getLastSevenDaysLabels();  // X-axis labels (Mon, Tue, etc.)

            for (int i = 0; i < statuses.length; i++) {
                String statusName = statuses[i];
                int status = statusValues[i];

                // Fetch the daily counts for the status over the last 7 days
                List<Long> dailyCounts = calculateDailyCounts(orders, status);

                // The helper returns days newest first; reversing puts them oldest first to line
                // up with the x-axis labels.
                Collections.reverse(dailyCounts);

                // Dynamically calculate Y-axis values based on the highest value in the dailyCounts list
                long highestValue = Collections.max(dailyCounts) + 5;

                // Top of the y-axis is the largest daily count plus 5, never below 30; a max of 4
                // gives 9, raised to 30, step 5 and ticks 0,5,…,30, while a max of 40 gives 45,
                // step 7 and ticks 0,7,…,42.
                if (highestValue <= 30) {
                    highestValue = 30;  // Minimum range for Y-axis
                }

                long yStep = highestValue / 6;  // Divide into 6 equal steps

                // Dynamically generate Y-axis values based on the highest value
                List<Long> yAxis = new ArrayList<>();
                for (long j = 0; j <= highestValue; j += yStep) {
                    yAxis.add(j);
                }
                // Fetch the percentage change over the last 7 days
                String percentage = calculatePercentageChange(orders, status);

                // Create the graph data for the current status
                Map<String, Object> graphData = new HashMap<>();
                graphData.put("name", statusName);
                graphData.put("data", dailyCounts);  // Daily counts for the last 7 days
                graphData.put("yAxis", yAxis);
                graphData.put("xAxis", xAxisLabels);  // Labels of the last 7 days
                graphData.put("percentage", percentage);  // Add calculated percentage to the graph data
                // value is the count over the whole loaded list, not just the seven charted days.
                graphData.put("value", orderCounts.get(k++));  // Add order count for this status

                graphSeriesList.add(graphData);
            }

            graphResponseDTO.setGraphSeriesList(graphSeriesList);
            return graphResponseDTO;
        }

        int k = 0;
        // Only the user's first role decides store scoping; a user with no roles would fail here
        // with IndexOutOfBoundsException.
        PlatformRole platformRole = user.getRoles().get(0);
        List<Order> orders = orderRepository.findByOrganization_OrganizationKeyId(organization.getOrganizationKeyId());
        // Store Manager and Store Operator roles (case-insensitive) keep only orders whose store
        // equals the user's assigned store.
        if (platformRole.getRoleName().equalsIgnoreCase("Store Manager") || platformRole.getRoleName().equalsIgnoreCase("Store Operator")) {
            // Fetch orders filtered by store for the organization
            orders = orders.stream()
                    .filter(order -> order.getStore().equals(user.getOrganizationStore()))
                    .collect(Collectors.toList());
        }

        totalOrder = orders.size();
        bookedOrder = orders.stream().filter(order -> order.getStatus() == 1).count();
        paidOrder = orders.stream().filter(order -> order.getStatus() == 30).count();
        failedOrder = orders.stream().filter(order -> order.getStatus() == 9).count();

        List<Long> orderCounts = new ArrayList<>();
        orderCounts.add(totalOrder);
        orderCounts.add(bookedOrder);
        orderCounts.add(paidOrder);
        orderCounts.add(failedOrder);

        List<Map<String, Object>> graphSeriesList = new ArrayList<>();
        String[] statuses = {"Total Orders", "Booked Orders", "Paid Orders", "Failed Orders"};
        int[] statusValues = {0, 1, 30, 9};

        List<String> xAxisLabels = getLastSevenDaysLabels();  // X-axis labels (Mon, Tue, etc.)

        // Same per-series construction as the organization-type-0 branch, applied to the scoped
        // order list.
        for (int i = 0; i < statuses.length; i++) {
            String statusName = statuses[i];
            int status = statusValues[i];

            // Fetch the daily counts for the status over the last 7 days
            List<Long> dailyCounts = calculateDailyCounts(orders, status);

            Collections.reverse(dailyCounts);

            // Dynamically calculate Y-axis values based on the highest value in the dailyCounts list
            long highestValue = Collections.max(dailyCounts) + 5;

            if (highestValue <= 30) {
                highestValue = 30;  // Minimum range for Y-axis
            }

            long yStep = highestValue / 6;  // Divide into 6 equal steps

            // Dynamically generate Y-axis values based on the highest value
            List<Long> yAxis = new ArrayList<>();
            for (long j = 0; j <= highestValue; j += yStep) {
                yAxis.add(j);
            }
            // Fetch the percentage change over the last 7 days
            String percentage = calculatePercentageChange(orders, status);

            // Create the graph data for the current status
            Map<String, Object> graphData = new HashMap<>();
            graphData.put("name", statusName);
            graphData.put("data", dailyCounts);  // Daily counts for the last 7 days
            graphData.put("yAxis", yAxis);
            graphData.put("xAxis", xAxisLabels);  // Labels of the last 7 days
            graphData.put("percentage", percentage);  // Add calculated percentage to the graph data
            graphData.put("value", orderCounts.get(k++));  // Add order count for this status

            graphSeriesList.add(graphData);
        }

        graphResponseDTO.setGraphSeriesList(graphSeriesList);
        return graphResponseDTO;
    }

    /**
     * Weekday abbreviations from six days ago through today, oldest first, in the JVM default
     * locale, so the language of the labels follows the server locale.
     */
    private List<String> getLastSevenDaysLabels() {
        List<String> labels = new ArrayList<>();
        LocalDate today = LocalDate.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("EEE");  // "EEE" gives day of the week (Mon, Tue, etc.)

        for (int i = 6; i >= 0; i--) {  // Last 7 days
            labels.add(today.minusDays(i).format(formatter));
        }

        return labels;
    }

    /**
     * Counts orders per day for the seven days ending today, returned newest first; an order's day
     * comes from createdOn in the system zone, orders without createdOn are skipped, and the whole
     * list is scanned once per day.
     */
    private List<Long> calculateDailyCounts(List<Order> orders, int status) {
        LocalDate today = LocalDate.now();
        LocalDate oneWeekAgo = today.minusDays(6);  // Including today means last 7 days starts 6 days ago

        // Generate a stream of dates from one week ago to today
        List<LocalDate> dateRange = oneWeekAgo.datesUntil(today.plusDays(1)) // Includes today
                .sorted(Comparator.reverseOrder())  // Sort in reverse order
                .collect(Collectors.toList());

        // Map each day in the last 7 days to the count of orders for that day
        return dateRange.stream()
                .map(date -> orders.stream()
                        .filter(order -> order.getCreatedOn() != null &&
                                order.getCreatedOn().toInstant()
                                        .atZone(ZoneId.systemDefault())
                                        .toLocalDate()
                                        .equals(date) &&
                                (status == 0 || order.getStatus() == status))
                        .count())
                .collect(Collectors.toList());
    }

    /**
     * Compares the last seven days including today with the seven days before; 4 then 6 gives
     * "+50.00%", 4 then 10 gives 150 which is capped to "+100.00%", and an empty previous week
     * gives "+100.00%" or "0.00%".
     */
    public String calculatePercentageChange(List<Order> orders, int status) {
        LocalDate today = LocalDate.now();
        LocalDate startOfCurrentWeek = today.minusDays(6);  // 6 days ago to today (last 7 days)

        // Calculate total for the current week
        long currentWeekTotal = startOfCurrentWeek.datesUntil(today.plusDays(1)) // Includes today
                .mapToLong(date -> orders.stream()
                        .filter(order -> order.getCreatedOn() != null &&
                                order.getCreatedOn().toInstant()
                                        .atZone(ZoneId.systemDefault())
                                        .toLocalDate()
                                        .equals(date) &&
                                (status == 0 || order.getStatus() == status))
                        .count())
                .sum();

        // Calculate total for the previous week
        LocalDate startOfPreviousWeek = startOfCurrentWeek.minusDays(7);  // Start of previous week

        // datesUntil excludes its end, so the previous window stops the day before the current
        // window begins and no day is counted twice.
        long previousWeekTotal = startOfPreviousWeek.datesUntil(startOfCurrentWeek) // Excludes the start of the current week
                .mapToLong(date -> orders.stream()
                        .filter(order -> order.getCreatedOn() != null &&
                                order.getCreatedOn().toInstant()
                                        .atZone(ZoneId.systemDefault())
                                        .toLocalDate()
                                        .equals(date) &&
                                (status == 0 || order.getStatus() == status))
                        .count())
                .sum();

        // Calculate percentage change
        if (previousWeekTotal == 0) {
            return currentWeekTotal > 0 ? "+100.00%" : "0.00%";  // Special case for no data in previous week
        } else {
            // Casting to double before dividing avoids integer division; otherwise a change from 4
            // to 6 would come out as 0 instead of 50.
            double percentageChange = ((double) (currentWeekTotal - previousWeekTotal) / previousWeekTotal) * 100;
            if (percentageChange > 100) {
                percentageChange = 100;  // Cap the value at 100%
            } else if (percentageChange < -100) {
                percentageChange = -100;  // Cap the value at -100%
            }
            // String.format uses the default locale, so the decimal separator in the result
            // depends on the server settings.
            return String.format("%+.2f%%", percentageChange);  // Include percentage sign
        }
    }

    /**
     * Switching on a Short unboxes it, so a null argument would throw; the only shown caller
     * checks for null first.
     */
    private String getStatusName(Short status) {
        switch (status) {
            case -1:
                return "Cancelled";
            case 0:
                return "Closed";
            case 1:
                return "Processing";
            case 20:
                return "Shipped";
            case 30:
                return "Paid";
            default:
                return "Unknown";
        }
    }

    /**
     * Fills a line's taxable amount, per-tax amounts and net amount from its display amount and
     * tax rates, then saves the line; prices either exclude or include tax, depending on the
     * inclusive flag.
     */
    private OrderProducts taxCalculator(OrderProducts orderProducts) {

        if (!orderProducts.getSpInclusiveTax()) {
            // Tax-exclusive prices: taxable amount is the display amount, each tax is rate ×
            // taxable / 100, so 1000 with CGST 9 and SGST 9 gives 90.00 each and a net of 1180.00.
            BigDecimal amountExcludingTax = orderProducts.getDisplayAmount();
            orderProducts.setTaxableAmount(amountExcludingTax.setScale(2, RoundingMode.HALF_UP));
            BigDecimal cgst = BigDecimal.ZERO;
            BigDecimal sgst = BigDecimal.ZERO;
            BigDecimal igst = BigDecimal.ZERO;
            BigDecimal tax2 = BigDecimal.ZERO;


            // Calculate taxes based on rates
            if (orderProducts.getCgstRate() != null) {
                // The arithmetic runs in double and is only rounded to two decimals further down,
                // so binary rounding error can show up in the last digit before that step.
                cgst = BigDecimal.valueOf((orderProducts.getCgstRate() * amountExcludingTax.doubleValue()) / 100);
            }
            if (orderProducts.getSgstRate() != null) {
                sgst = BigDecimal.valueOf((orderProducts.getSgstRate() * amountExcludingTax.doubleValue()) / 100);
            }
            if (orderProducts.getIgstRate() != null) {
                igst = BigDecimal.valueOf((orderProducts.getIgstRate() * amountExcludingTax.doubleValue()) / 100);
            }

            // Net is built from the unrounded taxes and rounded once, so it can differ by 0.01
            // from taxable plus the rounded taxes; taxable 10.25 at 9 percent twice gives taxes of
            // about 0.9225, rounded to 0.92 each, yet net 12.10 rather than 12.09.
            BigDecimal totalAmount = cgst.add(sgst).add(igst).add(tax2).add(amountExcludingTax);

            // Ensure all tax amounts are rounded to 2 decimal places
            BigDecimal cgstAmountScale = cgst.setScale(2, RoundingMode.HALF_UP);
            BigDecimal sgstAmountScale = sgst.setScale(2, RoundingMode.HALF_UP);
            BigDecimal igstAmountScale = igst.setScale(2, RoundingMode.HALF_UP);
            BigDecimal tax2AmountScale = tax2.setScale(2, RoundingMode.HALF_UP);

            // Set taxes and total amount (rounded to 2 decimal places)
            orderProducts.setCgstAmount(cgstAmountScale.doubleValue());
            orderProducts.setSgstAmount(sgstAmountScale.doubleValue());
            orderProducts.setIgstAmount(igstAmountScale.doubleValue());
            // tax2 is never computed on this path, so the stored tax2 amount is 0.00.
            orderProducts.setTax2Amount(tax2AmountScale.doubleValue());
            orderProducts.setNetAmount(totalAmount.setScale(2, RoundingMode.HALF_UP));


        } else {
            BigDecimal cgst = BigDecimal.ZERO;
            BigDecimal sgst = BigDecimal.ZERO;
            BigDecimal igst = BigDecimal.ZERO;
            BigDecimal tax2 = BigDecimal.ZERO;

            // Calculate taxes based on rates
            if (orderProducts.getCgstRate() != null) {
                // Tax-inclusive prices: rates become fractions, so 9 becomes 0.09, and tax2, when
                // present, is that percentage of the summed rate fractions.
                cgst = BigDecimal.valueOf(orderProducts.getCgstRate() / 100);
            }
            if (orderProducts.getSgstRate() != null) {
                sgst = BigDecimal.valueOf(orderProducts.getSgstRate() / 100);
                logger.info("sgst:" + sgst);
            }
            if (orderProducts.getIgstRate() != null) {
                igst = BigDecimal.valueOf(orderProducts.getIgstRate() / 100);
                logger.info("igst:" + igst);
            }
            if (orderProducts.getTax2Rate() != null) {
                BigDecimal add = cgst.add(sgst).add(igst);
                logger.info("add:" + add);
                tax2 = add.multiply(BigDecimal.valueOf(orderProducts.getTax2Rate()).divide(BigDecimal.valueOf(100)));
                logger.info("tax2:" + tax2);
            }
            // The divisor is 1 plus all rate fractions; 1180 with CGST 9 and SGST 9 divides by
            // 1.18 to a taxable 1000.00, and each tax is then 9 percent of that, 90.00.
            BigDecimal divide = new BigDecimal("1.00");
            BigDecimal added = cgst.add(sgst).add(igst).add(tax2);
            logger.info("added:" + added);

            BigDecimal displayAmountScale = orderProducts.getDisplayAmount().setScale(2, RoundingMode.HALF_UP);
            logger.info("added:" + added);
            added = added.add(divide);

            // Dividing with an explicit scale and rounding mode prevents the ArithmeticException
            // BigDecimal.divide throws for non-terminating results such as division by 1.18.
            BigDecimal amountExcludingTax = displayAmountScale.divide(added, 2, RoundingMode.HALF_UP);
            logger.info("TaxableAmount:" + amountExcludingTax);
            orderProducts.setTaxableAmount(amountExcludingTax.setScale(2, RoundingMode.HALF_UP));
            // With inclusive prices the net amount is the display amount itself; only the split
            // into taxable amount and taxes changes.
            orderProducts.setNetAmount(orderProducts.getDisplayAmount().setScale(2, RoundingMode.HALF_UP));
            BigDecimal cgstAmount = BigDecimal.ZERO;
            BigDecimal sgstAmount = BigDecimal.ZERO;
            BigDecimal igstAmount = BigDecimal.ZERO;
            BigDecimal tax2Amount = BigDecimal.ZERO;
            // Calculate taxes based on rates
            if (orderProducts.getCgstRate() != null) {
                cgstAmount = BigDecimal.valueOf((orderProducts.getCgstRate() * amountExcludingTax.doubleValue()) / 100);
            }
            if (orderProducts.getSgstRate() != null) {
                sgstAmount = BigDecimal.valueOf((orderProducts.getSgstRate() * amountExcludingTax.doubleValue()) / 100);
            }
            if (orderProducts.getIgstRate() != null) {
                igstAmount = BigDecimal.valueOf((orderProducts.getIgstRate() * amountExcludingTax.doubleValue()) / 100);
            }
            // Ensure all tax amounts are rounded to 2 decimal places
            BigDecimal cgstAmountScale = cgstAmount.setScale(2, RoundingMode.HALF_UP);
            BigDecimal sgstAmountScale = sgstAmount.setScale(2, RoundingMode.HALF_UP);
            BigDecimal igstAmountScale = igstAmount.setScale(2, RoundingMode.HALF_UP);
            // tax2Amount stays zero on this path too, although tax2 is part of the divisor used
            // for the taxable amount.
            BigDecimal tax2AmountScale = tax2Amount.setScale(2, RoundingMode.HALF_UP);

            // Set taxes (rounded to 2 decimal places)
            orderProducts.setCgstAmount(cgstAmountScale.doubleValue());
            orderProducts.setSgstAmount(sgstAmountScale.doubleValue());
            orderProducts.setIgstAmount(igstAmountScale.doubleValue());
            orderProducts.setTax2Amount(tax2AmountScale.doubleValue());
        }

        logger.info("amountExcludingTax:" + orderProducts.getTaxableAmount());
        logger.info("netAmount:" + orderProducts.getNetAmount());

        // Save the order product
        orderProductsRepository.save(orderProducts);

        return orderProducts;
    }

    /**
     * Builds one line per selection with order, product, quantity, the product's current selling
     * price and a creation time, then saves them together; no composite key or amounts are set
     * here.
     */
    private List<OrderProducts> createOrderProducts(Order order, List<ProductSelectionDto> productSelections) {
        List<OrderProducts> orderProductsList = new ArrayList<>();

        // Create OrderProducts for each product in the order
        for (ProductSelectionDto productSelection : productSelections) {
            // An unknown product id aborts with IllegalArgumentException, and lines built before
            // it in this call have not been saved yet.
            Products product = productsRepository.findById(productSelection.getProductId())
                    .orElseThrow(() -> new IllegalArgumentException("Product not found"));

            OrderProducts orderProduct = new OrderProducts();
            orderProduct.setOrder(order);
            orderProduct.setProducts(product);
            orderProduct.setQuantity(productSelection.getQuantity());
            orderProduct.setSellingPrice(product.getSellingPrice());
            orderProduct.setCreatedOn(new Date());  // Set current date for creation

            orderProductsList.add(orderProduct);
        }

        // Save all OrderProducts at once
        orderProductsRepository.saveAll(orderProductsList);

        return orderProductsList;
    }

    /**
     * Creates an order for the customer with the given mobile number in the caller's organization,
     * numbers it, then creates one line per selected product; all of it runs in one transaction,
     * so a failure part-way rolls back the order, its lines and the counter update.
     */
    @Override
    @Transactional
    public Order createOrder(String mobileNumber, OrderCreationRequestDto orderRequest) {
        // Fetch the consumer
        User user = userRepository.findByMobileNumber(mobileNumber)
                .orElseThrow(() -> new IllegalArgumentException("User not found with mobile number: " + mobileNumber));


        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        Object principal = authentication.getPrincipal();
        PlatformUser platformUser = null;
        // The principal must be UserInfoUserDetails; otherwise platformUser stays null and the
        // organization lookup right after throws NullPointerException.
        if (principal instanceof UserInfoUserDetails) {
            // Cast to UserInfoUserDetails to get the UserInfoDetails object
            UserInfoUserDetails userDetails = (UserInfoUserDetails) principal;
            platformUser = userDetails.getUser();
        }
        Organization org1 = platformUser.getOrganization();
        if (org1 == null) {
            throw new ResourceNotFoundException("Organization not found for user: " + platformUser.getEmail());
        }

        OrganizationStore store = organizationStoreRepository.findById(orderRequest.getStoreId())
                .orElseThrow(() -> new IllegalArgumentException("Store not found"));
        // The store must belong to the caller's organization; organization keys are compared with
        // equals, so boxed keys compare by value.
        if (!store.getOrganization().getOrganizationKeyId().equals(org1.getOrganizationKeyId())) {
            throw new IllegalArgumentException("Store does not belong to the user's organization.");
        }

        Order order = new Order();
        // Fetch the order number configuration
        String configId = "ORD"; // Use a fixed key for the configuration table
        // The counter row is created starting at 1 the first time it is missing; afterwards the
        // same row is read and incremented by each creation.
        Optional<OrderNumber> orderNo = orderNumberRepository.findByOrderNo(configId);
        OrderNumber orderNumber;

        if (orderNo.isPresent()) {
            orderNumber = orderNo.get(); // Retrieve existing configuration
        } else {
            // Create a new configuration if it does not exist
            orderNumber = new OrderNumber();
            orderNumber.setOrderNo(configId);
            orderNumber.setNextOrderNumber(1); // Initialize to 1 for the first order number
            orderNumber = orderNumberRepository.save(orderNumber); // Save the new configuration
        }

        // Generate the current year
        SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
        String currentYear = yearFormat.format(new Date());

        // Generate the next order number
        int nextOrderNumber = orderNumber.getNextOrderNumber();
        // %04d pads to at least four digits, so counter 7 gives current year + "/0007" and counter
        // 12345 gives "/12345"; the year comes from today's date, but the counter is not reset
        // when the year changes.
        String formattedNextOrderNumber = String.format("%04d", nextOrderNumber); // Pad to 4 digits
        String orderNumbers = currentYear + "/" + formattedNextOrderNumber; // Format as year/number

        // Set the order number directly
        order.setOrderNo(orderNumbers);

        // Increment and save the next order number
        orderNumber.setNextOrderNumber(nextOrderNumber + 1);
        // The incremented counter is saved before the order's lines are created, in the same
        // transaction.
        orderNumberRepository.save(orderNumber);

        order.setUser(user);
        order.setStore(store);
        order.setOrderDate(new Date());
        order.setStatus((short) 1);
        order.setCreatedOn(new Date());
        order.setCouponAmount(orderRequest.getCouponAmount() != null
                ? orderRequest.getCouponAmount() : BigDecimal.ZERO);
        // Math.toIntExact throws ArithmeticException if the platform user key does not fit in an
        // int.
        order.setCreatedBy(Math.toIntExact(platformUser.getPUserKeyId()));
        order.setOrderCompletedOn(new Date());
        order.setOrganization(org1);
        BigDecimal bigDecimal = new BigDecimal("0.0");
        // This overwrites the defaulted value set just above, so the stored coupon amount is
        // whatever the request carries, null included.
        order.setCouponAmount(orderRequest.getCouponAmount());
        order.setOrganization(org1);
        order.setTotalAmount(orderRequest.getTotalAmount());



        // An unknown coupon id aborts the whole creation with ResourceNotFoundException; a null id
        // leaves the order without a coupon.
        if (orderRequest.getCouponId() != null) {
            OrganizationStoreCoupons oldCoupon = organizationStoreCouponsRepository.findById(orderRequest.getCouponId()).orElseThrow(() -> new ResourceNotFoundException("Coupon not found"));
            order.setCoupons(oldCoupon);

        }

        // Saving first gives the order its generated key, which each line's composite key below is
        // built from.
        orderRepository.save(order);

        BigDecimal orderTotal = BigDecimal.ZERO;
        for (ProductSelectionDto productSelection : orderRequest.getProduct()) {
            // Fetch the product from the repository
            Products product = productsRepository.findById(productSelection.getProductId())
                    .orElseThrow(() -> new IllegalArgumentException("Product not found"));

            // Create a new OrderProducts instance
            OrderProducts orderProduct = new OrderProducts();

            // Generate composite key ID for OrderProducts (orderKeyId + productKeyId)
            OrderProductsKeyId orderProductsKeyId = new OrderProductsKeyId();
            // Line identity is the pair of order key and product key, so each product can appear
            // only once per order.
            orderProductsKeyId.setOrderKeyId(order.getOrderKeyId());
            orderProductsKeyId.setProductKeyId(product.getProductId());
            orderProduct.setId(orderProductsKeyId);

            // Set relationships
            orderProduct.setOrder(order); // Set the associated order
            orderProduct.setProducts(product); // Set the associated product
            orderProduct.setStore(store); // Set the store
            orderProduct.setSku(productSelection.getSku());
            orderProduct.setQuantity(productSelection.getQuantity());
            orderProduct.setSellingPrice(product.getSellingPrice());
            orderProduct.setWeight(product.getWeight());

            // Set product name and description
            orderProduct.setProductName(product.getProductName()); // Product name
            orderProduct.setProductDescription(product.getProductDescription()); // Product description

            // Apply the discount amount, default to zero if not provided
            BigDecimal discountAmount = (productSelection.getPromotionAmount() != null)
                    ? productSelection.getPromotionAmount()
                    : BigDecimal.ZERO; // Default to zero

            orderProduct.setDiscountAmount(discountAmount);

            // Calculate product total price
            BigDecimal productTotalPrice = product.getSellingPrice().multiply(new BigDecimal(productSelection.getQuantity()));
            BigDecimal promoDiscountAmount = BigDecimal.ZERO;
            // A promotion id must resolve or creation fails; a percentage gives a discount on the
            // line total, and a promotionAmount, when present, replaces it: price 50 × 4 = 200 at
            // 10 percent is 20, but with an amount of 15 also sent, 15 is used.
            if (productSelection.getPromotionId() != null) {
                ProductPromotion productPromotion = productPromotionRepository.findById(productSelection.getPromotionId()).orElseThrow(() -> new ResourceNotFoundException("Promotion Id not Found"));
                orderProduct.setPromotion(productPromotion);
                if (productSelection.getPromotionPercentage() != null) {
                    BigDecimal discountPercentage = (productSelection.getPromotionPercentage());
                    promoDiscountAmount = productTotalPrice.multiply(discountPercentage)
                            .divide(new BigDecimal(100));

                    orderProduct.setPromotionPercentage(discountPercentage);
                    orderProduct.setPromoDiscountAmount(promoDiscountAmount);

                }
                if (productSelection.getPromotionAmount() != null) {
                    promoDiscountAmount = (productSelection.getPromotionAmount());
                    orderProduct.setPromotionAmount(promoDiscountAmount);
                    orderProduct.setPromoDiscountAmount(promoDiscountAmount);
                } else {
                    orderProduct.setPromotionAmount(BigDecimal.ZERO);
                }
            } else {
                orderProduct.setPromoDiscountAmount(BigDecimal.ZERO);
                orderProduct.setPromotionPercentage(null);
                orderProduct.setPromotionAmount(null);
                orderProduct.setPromotion(null);


            }

            // Net is the unrounded line total minus the promo discount, 200 − 15 = 185 in the
            // example above; taxes are not calculated for new lines.
            BigDecimal finalPrice = productTotalPrice.subtract(promoDiscountAmount);

            orderProduct.setNetAmount(finalPrice);

            // The order total is the sum of the request's per-line totalPrice values, not of the
            // net amounts computed here, and is re-set after every line so it is current when the
            // loop ends.
            orderTotal = orderTotal.add(productSelection.getTotalPrice());
            order.setTotalAmount(orderTotal);
            order.setStatus((short) 1);

            // Save the OrderProducts instance to the repository
            orderProductsRepository.save(orderProduct);
        }


        // After order has been saved with total amount, update the order record
        return orderRepository.save(order);
    }


    /**
     * Updates an existing order from the same request shape as creation, upserting one line per
     * selected product; lines for products absent from the request are left untouched and the
     * method has no transaction annotation.
     */
    public Order updateOrder(OrderCreationRequestDto orderRequest) {

        // Retrieve the authenticated user from SecurityContextHolder
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        Object principal = authentication.getPrincipal();
        PlatformUser platformUser = null;
        if (principal instanceof UserInfoUserDetails) {
            // Cast to UserInfoUserDetails to get the UserInfoDetails object
            UserInfoUserDetails userDetails = (UserInfoUserDetails) principal;
            platformUser = userDetails.getUser();
        }
        // Like createOrder, needs a UserInfoUserDetails principal, or platformUser is null and
        // this line throws.
        Organization org1 = platformUser.getOrganization();

        // Fetch the existing order using the order ID
        Order order = orderRepository.findById(orderRequest.getOrderKeyId())
                .orElseThrow(() -> new ResourceNotFoundException("Order with ID " + orderRequest.getOrderKeyId() + " not found."));

        // Update the order status and other properties
        order.setStatus((short) 1);
        order.setModifiedOn(new Date());
        order.setCouponAmount(orderRequest.getCouponAmount() != null
                ? orderRequest.getCouponAmount() : BigDecimal.ZERO);
        order.setModifiedBy(Math.toIntExact(platformUser.getPUserKeyId()));
        order.setOrderCompletedOn(new Date());
        order.setOrganization(org1);
        BigDecimal bigDecimal = new BigDecimal("0.0");
        // Overrides the null-to-zero default just above, so a null request coupon amount is stored
        // as null.
        order.setCouponAmount(orderRequest.getCouponAmount());
        order.setOrganization(org1);
        order.setTotalAmount(orderRequest.getTotalAmount());

        // Update coupon if applicable
        if (orderRequest.getCouponId() != null) {
            OrganizationStoreCoupons oldCoupon = organizationStoreCouponsRepository.findById(orderRequest.getCouponId())
                    .orElseThrow(() -> new ResourceNotFoundException("Coupon not found"));
            order.setCoupons(oldCoupon);
        }

        // Save the updated order
        orderRepository.save(order);

        // Update order products
        for (ProductSelectionDto productSelection : orderRequest.getProduct()) {
            // Starts from an existing line for this order and product when there is one, otherwise
            // a new line; both get the same composite key below.
            OrderProducts orderProduct = new OrderProducts();
            Products product = productsRepository.findById(productSelection.getProductId())
                    .orElseThrow(() -> new IllegalArgumentException("Product not found"));

            Optional<OrderProducts> byOrderAndProducts = orderProductsRepository.findByOrderAndProducts(order, product);

            if (byOrderAndProducts.isPresent()) {
                orderProduct = byOrderAndProducts.get();
            }

            // Create a composite key for the order product
            OrderProductsKeyId orderProductsKeyId = new OrderProductsKeyId();
            orderProductsKeyId.setOrderKeyId(order.getOrderKeyId());
            orderProductsKeyId.setProductKeyId(product.getProductId());
            orderProduct.setId(orderProductsKeyId);

            // Set other relationships and properties
            orderProduct.setOrder(order);
            orderProduct.setProducts(product);
            orderProduct.setSku(productSelection.getSku());
            orderProduct.setQuantity(productSelection.getQuantity());
            orderProduct.setSellingPrice(product.getSellingPrice());
            orderProduct.setWeight(product.getWeight());
            orderProduct.setProductName(product.getProductName());
            orderProduct.setProductDescription(product.getProductDescription());
            // Discount amount and percentage are copied as sent, nulls included, and the line's
            // net amount and taxes are not recomputed here.
            orderProduct.setDiscountAmount(productSelection.getPromotionAmount());
            orderProduct.setDiscountPercentage(productSelection.getPromotionPercentage());

            // Set the promotion
            ProductPromotion productPromotion = productSelection.getPromotionId() != null
                    ? productPromotionRepository.findById(productSelection.getPromotionId())
                    .orElseThrow(() -> new ResourceNotFoundException("Promotion Id not Found"))
                    : null;
            // A null promotion id clears any promotion previously attached to the line.
            orderProduct.setPromotion(productPromotion);

            // Each pass replaces the order total, so after the loop it holds the last selection's
            // totalPrice.
            order.setTotalAmount(productSelection.getTotalPrice()); // Update total amount

            // Save the order product
            orderProductsRepository.save(orderProduct);
        }

        // Return the updated order
        return orderRepository.save(order);
    }


    /**
     * PERCENTAGE coupons discount selling price × percentage / 100, keeping the price's scale, so
     * 99.99 at 10 percent gives 9.999 rounded HALF_UP to 10.00; AMOUNT coupons use their amount
     * and any other type gives zero.
     */
    private BigDecimal calculateDiscount(OrderProducts orderProduct, OrganizationStoreCoupons coupon) {
        BigDecimal discount = BigDecimal.ZERO;

        // Check coupon type
        if (coupon.getCouponType().equalsIgnoreCase("PERCENTAGE")) {
            discount = orderProduct.getSellingPrice().multiply(coupon.getCouponPercentage())
                    .divide(BigDecimal.valueOf(100), RoundingMode.HALF_UP);
        } else if (coupon.getCouponType().equalsIgnoreCase("AMOUNT")) {
            discount = coupon.getCouponAmount();
        }

        return discount;
    }


    /**
     * Picks the first promotion whose validity window contains today's midnight in the system
     * zone; which one is first depends on the repository's result order.
     */
    private ProductPromotion checkForApplicablePromotion(Products product) {
        Date currentDate = Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
        // Find active promotions for the product
        List<ProductPromotion> promotions = productPromotionRepository
                .findByProduct_ProductIdAndValidFromLessThanEqualAndValidTillGreaterThanEqual(
                        product.getProductId(), currentDate, currentDate);

        return promotions.isEmpty() ? null : promotions.get(0); // First applicable promotion

    }

    /**
     * Coupons are first matched by store, city and state in the repository, then kept only if
     * their product collection contains this product under Products.equals.
     */
    private List<OrganizationStoreCoupons> fetchApplicableCoupons(OrganizationStore store, Products product) {
        String city = store.getCity();
        String state = store.getState();

        // Fetch coupons applicable to the store, city and state
        List<OrganizationStoreCoupons> applicableCoupons = organizationStoreCouponsRepository
                .findApplicableCoupons((long) store.getStoreKeyId(), city, state);

        // Keep only coupons that include the product
        applicableCoupons = applicableCoupons.stream()
                .filter(coupon -> coupon.getProduct() != null && coupon.getProduct().contains(product))
                .collect(Collectors.toList());

        return applicableCoupons;
    }

    /**
     * Percentage promotions discount the price by that percentage and flat ones by their amount,
     * capped at the price, so a flat 100 on an 80 product gives 80; a null promotion type would
     * throw on toLowerCase.
     */
    private BigDecimal calculatePromotionDiscount(Products product, ProductPromotion promotion) {
        BigDecimal discount = BigDecimal.ZERO;

        // Check if both product and promotion are valid
        if (product == null || promotion == null) {
            return discount; // Return zero if invalid input
        }

        String promotionType = promotion.getPromotionType();
        BigDecimal productPrice = product.getSellingPrice();

        // Calculate discount based on promotion type
        switch (promotionType.toLowerCase()) {
            case "percentage":
                if (promotion.getPromotionPercentage() != null) {
                    discount = productPrice.multiply(promotion.getPromotionPercentage())
                            .divide(BigDecimal.valueOf(100));
                }
                break;

            case "flat":
                if (promotion.getPromotionAmount() != null) {
                    discount = promotion.getPromotionAmount();
                }
                break;

            default:
                // Unknown promotion types give no discount
                break;
        }

        // Ensure the discount does not exceed the product price
        if (discount.compareTo(productPrice) > 0) {
            discount = productPrice; // Cap the discount at the price of the product
        }

        return discount;
    }

    /**
     * Returns every store of the caller's organization; a principal of another type is reported as
     * IllegalArgumentException rather than a security error.
     */
    @Override
    public List<OrganizationStore> getStoresByOrganization() {
        // Get the authenticated user from the security context

        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        PlatformUser user = null;
        if (authentication.getPrincipal() instanceof UserInfoUserDetails) {
            UserInfoUserDetails userDetails = (UserInfoUserDetails) authentication.getPrincipal();
            user = userDetails.getUser();
        }

        if (user == null) {
            throw new IllegalArgumentException("Authenticated user not found");
        }

        // Get all stores associated with the user's organization
        return organizationStoreRepository.findByOrganization_OrganizationKeyId(Long.valueOf(user.getOrganization().getOrganizationKeyId()));
    }

    /**
     * Math.toIntExact throws ArithmeticException for ids outside the int range; products come from
     * the store's link entries, so a product linked twice would appear twice.
     */
    @Override
    public List<ProductInfoDTO> getProductsByStore(Long storeId) {
        // Fetch the store by its ID
        OrganizationStore store = organizationStoreRepository.findById(Math.toIntExact(storeId))
                .orElseThrow(() -> new IllegalArgumentException("Store not found"));

        // Get the products associated with the store via OrganizationStoreEntity entries
        List<Products> products = OrganizationStoreEntityRepository.findByStore(store)
                .stream()
                .map(OrganizationStoreEntity::getProducts)
                .collect(Collectors.toList());
        // Map to DTOs
        return products.stream()
                .map(product -> {
                    ProductInfoDTO dto = new ProductInfoDTO();
                    dto.setProductKeyId(product.getProductId());
                    dto.setProductName(product.getProductName());
                    dto.setPrice(product.getSellingPrice());
                    dto.setProductCode(product.getProductCode());
                    dto.setBarCode(product.getBarCode());
                    dto.setStockStatus(product.getStockStatus());
                    dto.setBrand(product.getBrand());
                    return dto;
                })
                .collect(Collectors.toList());
    }

    /**
     * Coupons are selected by the store id together with the store's city and state, as resolved
     * by the repository query.
     */
    @Override
    public List<OrganizationStoreCoupons> getCouponsByStore(Long storeId) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        PlatformUser user = null;
        if (authentication.getPrincipal() instanceof UserInfoUserDetails) {
            UserInfoUserDetails userDetails = (UserInfoUserDetails) authentication.getPrincipal();
            user = userDetails.getUser();
        }
        OrganizationStore store = organizationStoreRepository.findById(Math.toIntExact(storeId))
                .orElseThrow(() -> new IllegalArgumentException("Store not found"));

        // Fetch applicable coupons based on the store's city and state
        return organizationStoreCouponsRepository.findApplicableCoupons(storeId, store.getCity(), store.getState());
    }

    /**
     * Produces up to twelve monthly entries from the current month backwards, stopping at the
     * month of the first order, plus y- and z-axis ticks for order counts and average lines per
     * order; with no orders the map comes back empty.
     */
    @Override
    public Map<Object, Object> getDashboardAnalytics(Integer organizationKeyId) {
        Organization org1 = organizationRepository.findById(organizationKeyId).orElseThrow(() -> new RuntimeException("Organization not found with id: " + organizationKeyId));
        List<OrganizationStore> organizationStores = organizationStoreRepository.findByOrganizationOrMerchantId(org1);
        List<Integer> storeKeyIds = organizationStores.stream().map(OrganizationStore::getStoreKeyId).collect(Collectors.toList());

        Map<Object, Object> allMap = new HashMap<>();
        Order firstOrders = orderRepository.findFirstOrderByStoreKeyIds(organizationStores);

        if (firstOrders != null) {
            logger.info("firstOrders: " + firstOrders.getOrderDate());
            System.out.println("firstOrders: " + firstOrders.getOrderDate());
            // Convert Date to LocalDateTime
            Date orderDate = firstOrders.getOrderDate();
            Instant instant = orderDate.toInstant();
            LocalDateTime firstOrderDate = instant.atZone(ZoneId.systemDefault()).toLocalDateTime();
            LocalDateTime currentDate = LocalDateTime.now();

            List<Map<String, Object>> monthAnalytics = new ArrayList<>();
            // End of the month before the first order's month; the loop runs while the month being
            // built is after it, so a first order three months ago yields four entries.
            LocalDateTime lastDayOfPreviousMonth = firstOrderDate.minusMonths(1)
                    .with(TemporalAdjusters.lastDayOfMonth())
                    .withHour(23)
                    .withMinute(59)
                    .withSecond(59)
                    .withNano(999999999);
            logger.info("Last day of previous month: " + lastDayOfPreviousMonth);
            System.out.println("Last day of previous month: " + lastDayOfPreviousMonth);
            int count = 1;

            while (count <= 12 && lastDayOfPreviousMonth.isBefore(currentDate)) {
                Map<String, Object> map = new LinkedHashMap<>();
                // Bounds run from 00:00:01 on the first of the month to 00:00:00 on the first of
                // the next month in the system zone.
                LocalDateTime startDate = currentDate.withDayOfMonth(1).withHour(0).withMinute(0).withSecond(1);
                LocalDateTime endDate = currentDate.plusMonths(1).withDayOfMonth(1).withHour(0).withMinute(0).withSecond(0);
                // Convert LocalDateTime to Date
                Instant startInstant = startDate.atZone(ZoneId.systemDefault()).toInstant();
                Instant endInstant = endDate.atZone(ZoneId.systemDefault()).toInstant();
                Date start = Date.from(startInstant);
                Date end = Date.from(endInstant);
                System.out.println("start: " + start);
                logger.info("start: " + start);
                System.out.println("end: " + end);
                logger.info("end: " + end);

                Long countByStoreKeyIdsAndCreatedOnBetween = orderRepository.countByStoreKeyIdsAndCreatedOnBetween(organizationStores, start, end);
                System.out.println("count-" + count + ": " + countByStoreKeyIdsAndCreatedOnBetween);
                logger.info("count-" + count + ": " + countByStoreKeyIdsAndCreatedOnBetween);

                Long counted = orderProductsRepository.countByStoreKeyIdsAndCreatedOnBetween(storeKeyIds, start, end);
                System.out.println("avg-" + count + ": " + counted);
                logger.info("avg-" + count + ": " + counted);
                long avg = 0;
                if (countByStoreKeyIdsAndCreatedOnBetween > 0) {
                    // Average order size is lines per order in integer division, so 25 lines over
                    // 10 orders gives 2; months without orders keep 0 and avoid dividing by zero.
                    avg = counted / countByStoreKeyIdsAndCreatedOnBetween;
                }
                // Month enum names are upper-case, so the label is the first three letters, such
                // as "JAN".
                String month = currentDate.getMonth().toString();
                month = month.substring(0, 3);
                map.put("key", count);
                map.put("month", month);
                map.put("value", countByStoreKeyIdsAndCreatedOnBetween);
                map.put("avgSize", avg);
                logger.info("AvgSize: " + avg);
                monthAnalytics.add(map);
                count++;
                // minusMonths clamps the day to the shorter month, which does not matter because
                // only the month is used when building bounds.
                currentDate = currentDate.minusMonths(1);
            }
            allMap.put("monthAnalytic", monthAnalytics);

            long maxCount = 0;
            long maxAvg = 0;
            // Iterate over the monthAnalytics to find the max value and avgSize
            for (Map<String, Object> map : monthAnalytics) {
                // The map values are Long objects from the repository, and the cast unboxes them
                // to long.
                long countOrder = (long) map.get("value"); // Get the value from the map
                if (countOrder > maxCount) {
                    maxCount = countOrder;
                }
                long avgOrder = (long) map.get("avgSize"); // Get the avgSize from the map
                if (avgOrder > maxAvg) {
                    maxAvg = avgOrder;
                }
            }
            // Optionally print or log the max values
            System.out.println("maxCount: " + maxCount);
            logger.info("maxCount: " + maxCount);
            System.out.println("maxAvg: " + maxAvg);
            logger.info("maxAvg: " + maxAvg);
            // Calculate the nearest hundred
            List<Long> yaxis = new LinkedList<>();
            List<Long> zaxis = new LinkedList<>();
            long subCount = maxCount % 100;
            long subAvg = maxAvg % 100;
            System.out.println("subAvg: " + subAvg);
            logger.info("subAvg: " + subAvg);
            System.out.println("subCount: " + subCount);
            logger.info("subCount: " + subCount);
            // Rounds the maximum down to a hundred, adds 100 and splits into six steps; a maximum
            // of 250 gives 300 / 6 = 50 and ticks 0,50,…,250, while 40 gives 100 / 6 = 16 and
            // ticks 0,16,…,80.
            long countInterval = (maxCount - subCount + 100) / 6;
            long avgInterval = (maxAvg - subAvg + 100) / 6;
            System.out.println("countInterval: " + countInterval);
            logger.info("countInterval: " + countInterval);
            System.out.println("avgInterval: " + avgInterval);
            logger.info("avgInterval: " + avgInterval);
            // Always six ticks, starting at 0, with the highest tick one step below the rounded-up
            // hundred.
            for (int i = 0; i < 6; i++) {
                long yValue = i * countInterval;
                yaxis.add(yValue);
                long zValue = i * avgInterval;
                zaxis.add(zValue);
            }
            allMap.put("yAxis", yaxis);
            allMap.put("zAxis", zaxis);
        }
        return allMap;
    }

    /**
     * Formats with a rupee prefix and three-digit comma grouping; whole values drop the decimals,
     * so 1500.00 becomes "₹ 1,500" and 1500.50 becomes "₹ 1,500.50", and 0.00 becomes "₹ 0".
     */
    private String formatAmountWithCommaAndDecimal(BigDecimal amount) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        symbols.setGroupingSeparator(',');  // Set comma as the grouping separator

        // Check if there are no decimal places (i.e., amount is a whole number)
        if (amount.stripTrailingZeros().scale() <= 0) {
            // No decimals, format with grouping separator only
            DecimalFormat decimalFormat = new DecimalFormat("#,##0", symbols);
            return "₹ " + decimalFormat.format(amount);  // Format with comma for grouping
        } else {
            // Decimals present, format with 2 decimal places
            DecimalFormat decimalFormat = new DecimalFormat("#,##0.00", symbols);
            return "₹ " + decimalFormat.format(amount);  // Format with commas and 2 decimal places
        }
    }





    /**
     * Spring uses this sole constructor for injection, so every repository and the mapper must be
     * available as beans when the service starts.
     */
    public OrderServiceImpl(final PaymentTransactionRepo paymentTransactionRepo, final OrderProductsRepository orderProductsRepository, final OrganizationStoreRepository organizationStoreRepository, final ModelMapper modelMapper, final ArchiveOrderRepository archiveOrderRepository, final ArchiveOrderProductsRepository archiveOrderProductsRepository, final OrderRepository orderRepository, final ProductsRepository productsRepository, final OrganizationStoreCouponsRepository organizationStoreCouponsRepository, final ProductPromotionRepository productPromotionRepository, final UserRepository userRepository, final OrganizationRepository organizationRepository, final PlatformUserRepository platformUserRepository, final OrderNumberRepository orderNumberRepository, final OrganizationStoreEntityRepository OrganizationStoreEntityRepository) {
        this.paymentTransactionRepo = paymentTransactionRepo;
        this.orderProductsRepository = orderProductsRepository;
        this.organizationStoreRepository = organizationStoreRepository;
        this.modelMapper = modelMapper;
        this.archiveOrderRepository = archiveOrderRepository;
        this.archiveOrderProductsRepository = archiveOrderProductsRepository;
        this.orderRepository = orderRepository;
        this.productsRepository = productsRepository;
        this.organizationStoreCouponsRepository = organizationStoreCouponsRepository;
        this.productPromotionRepository = productPromotionRepository;
        this.userRepository = userRepository;
        this.organizationRepository = organizationRepository;
        this.platformUserRepository = platformUserRepository;
        this.orderNumberRepository = orderNumberRepository;
        this.OrganizationStoreEntityRepository = OrganizationStoreEntityRepository;
    }
}
