/*
 * Turns a user's open shopping cart into a stored order, and serves read views of orders: a bill
 * summary, per-line details and a user's order list. Every public method except toDto first loads
 * the user by key and compares it with the user found by the authenticated principal's username,
 * looked up as a mobile number, and rejects a mismatch before reading any order. createOrder
 * writes the Order, one OrderProducts row per in-stock cart line, links the cart's
 * PaymentTransaction, adds an OrderPayment record and marks the cart completed. The read methods
 * recompute totals from those OrderProducts rows rather than from stored order totals, and
 * getAllOrderList hands each order to toDto.
 */
package com.dorvenex.api.service.impl;

import com.dorvenex.api.dto.OrderBillDTO;
import com.dorvenex.api.dto.OrderDto;
import com.dorvenex.api.dto.OrderListDTO;
import com.dorvenex.api.entity.CategoryManager;
import com.dorvenex.api.entity.Order;
import com.dorvenex.api.entity.OrderNumber;
import com.dorvenex.api.entity.OrderPayment;
import com.dorvenex.api.entity.OrderProducts;
import com.dorvenex.api.entity.OrderProductsKeyId;
import com.dorvenex.api.entity.PaymentTransaction;
import com.dorvenex.api.entity.ProductImage;
import com.dorvenex.api.entity.Products;
import com.dorvenex.api.entity.SessionHistory;
import com.dorvenex.api.entity.ShoppingCart;
import com.dorvenex.api.entity.ShoppingCartProducts;
import com.dorvenex.api.entity.User;
import com.dorvenex.api.exception.ResourceNotFoundException;
import com.dorvenex.api.repo.CategoryManagerRepository;
import com.dorvenex.api.repo.OrderNumberRepository;
import com.dorvenex.api.repo.OrderPaymentRepository;
import com.dorvenex.api.repo.OrderProductsRepository;
import com.dorvenex.api.repo.OrderRepository;
import com.dorvenex.api.repo.PaymentTransactionRepo;
import com.dorvenex.api.repo.SessionHistoryRepository;
import com.dorvenex.api.repo.ShoppingCartProductsRepository;
import com.dorvenex.api.repo.ShoppingCartRepository;
import com.dorvenex.api.repo.UserRepository;
import com.dorvenex.api.service.OrderService;

import jakarta.persistence.EntityNotFoundException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.modelmapper.ModelMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service whose only state is its injected repositories and mapper, so one instance can
 * serve all requests; the coupon display rules are repeated in getOrderBill, getOrderInfo and
 * toDto and must be changed in all three together.
 */
@Service
public class OrderServiceImpl implements OrderService {
	/**
	 * Used only by getAllOrderList and toDto, to trace progress and the amounts they compute.
	 */
	private static final Logger logger = LoggerFactory.getLogger(OrderServiceImpl.class);
	
	@Autowired
	private OrderRepository orderRepository;

	@Autowired
	private OrderProductsRepository orderProductsRepository;

	@Autowired
	private ModelMapper mapper;

	@Autowired
	private ShoppingCartProductsRepository shoppingCartProductsRepository;

	@Autowired
	private ShoppingCartRepository shoppingCartRepository;

	/**
	 * Holds the order-number counter row keyed "ORD" that createOrder reads and advances.
	 */
	@Autowired
	private OrderNumberRepository orderNumberRepository;

	@Autowired
	private UserRepository userRepository;
	
	/**
	 * Source of the session history that createOrder attaches to a new order.
	 */
	@Autowired
	private SessionHistoryRepository historyRepository;
	
	@Autowired
	private  PaymentTransactionRepo  paymentTransactionRepo;
	
	@Autowired
	private  OrderPaymentRepository orderPaymentRepository;
	
	/**
	 * Read only by getCategoriesFromCategoryManager.
	 */
	@Autowired 
	private CategoryManagerRepository categoryManagerRepository;
	
	
	
	/**
	 * Runs in one transaction, so any exception thrown after the first save rolls back the order,
	 * its lines, the counter increment and the payment links together. The cart must belong to the
	 * user, must not be completed, must have at least one line and must carry a payment
	 * transaction and a coupon amount.
	 */
	@Override
	@Transactional
	public Map<String, Object> createOrder(int userKeyId, Integer cartKeyId) {
		User user = userRepository.findById(userKeyId)
				.orElseThrow(() -> new ResourceNotFoundException("User not found with id: " + userKeyId));

		// The principal is cast to UserDetails and its username is treated as the user's mobile
		// number.
		String username = ((UserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal())
				.getUsername();
		Optional<User> userToken = userRepository.findByMobileNumber(username);
		// Relies on User.equals to decide that the token's user and the requested user are the
		// same.
		if (!(user.equals(userToken.get()))) {
			throw new org.springframework.security.authentication.BadCredentialsException(
					"Access denied: The provided credentials do not match the user associated with this token.");
		}

		ShoppingCart cart = shoppingCartRepository.findById(cartKeyId).orElseThrow(() -> {
			return new jakarta.persistence.EntityNotFoundException("Shopping cart not found");
		});
		// A cart owned by another user, or with no owner, raises the same exception and message as
		// a cart that does not exist.
		if (cart.getUser() == null || cart.getUser().getUserKeyId() == null
				|| !cart.getUser().getUserKeyId().equals(userKeyId)) {
			throw new jakarta.persistence.EntityNotFoundException("Shopping cart not found");
		}
		// A completed cart is refused, so each cart yields at most one order through this method.
		if (cart.getCartCompletedOn() != null) {
			throw new IllegalStateException("Shopping cart already completed");
		}
		
		
		// When the user has several histories, the last element of the repository's list is taken,
		// so the result depends on the order the repository returns; with none, the order gets a
		// null session history.
		List<SessionHistory> histories = historyRepository.findByUser(user);
	
		SessionHistory sessionHistory = null;
		if (!histories.isEmpty()) {
	
			sessionHistory = histories.get(histories.size() - 1);
		}

		List<ShoppingCartProducts> shoppingCartProducts = shoppingCartProductsRepository.findByShoppingCart(cart);
		// An empty cart fails here, before anything has been written.
		if (shoppingCartProducts == null || shoppingCartProducts.isEmpty()) {
			throw new jakarta.persistence.EntityNotFoundException("Shopping cart products are empty");
		}

		Order order = new Order();
		order.setUser(user);
		order.setCreatedOn(new Date());
		order.setShoppingCart(cart);
		// Merchant stores bill under their merchant id; other stores use the store's organization.
		order.setOrganization(
				cart.getStore().isMerchantIn() ? cart.getStore().getMerchantId() : cart.getStore().getOrganization());
		order.setCreatedBy(userKeyId);
		order.setSessionHistory(sessionHistory);
		order.setOrderDate(new Date());
		order.setStore(cart.getStore());
		order.setCoupons(cart.getCoupons());
		// The order total comes from the payment transaction, not from the cart lines, rounded
		// half-up to two decimals; for example 99.995 becomes 100.00.
		order.setTotalAmount(cart.getPaymentTransaction().getAmount().setScale(2, RoundingMode.HALF_UP));
		order.setCouponAmount(cart.getCouponAmount().setScale(2, RoundingMode.HALF_UP));
		// New orders start with status code 30.
		short shorts = 30;
		order.setStatus(shorts);
       
		// Handle order number generation
		String configId = "ORD";
		// The counter row is created with next number 1 on first use, so the first order of all
		// gets number 0001.
		Optional<OrderNumber> orderNo = orderNumberRepository.findByOrderNo(configId);
		OrderNumber orderNumber;
		if (orderNo.isPresent()) {
			orderNumber = orderNo.get();
		} else {
			orderNumber = new OrderNumber();
			orderNumber.setOrderNo(configId);
			orderNumber.setNextOrderNumber(1);
			orderNumber = orderNumberRepository.save(orderNumber); // Save the new entry
		}

		// Get the current year
		SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
		String currentYear = yearFormat.format(new Date());

		// Retrieve the current order number and increment it
		int nextOrderNumber = orderNumber.getNextOrderNumber();
		// Pads to at least four digits: 7 gives "0007", while 12345 stays "12345".
		String formattedNextOrderNumber = String.format("%04d", nextOrderNumber);

		// Combine the year with the next order number
		String orderNumbers = currentYear + "/" + formattedNextOrderNumber;
		// Counter 42 in the current year gives "<year>/0042"; the counter itself does not restart
		// when the year changes.
		order.setOrderNo(orderNumbers);
		// The incremented counter is saved inside the same transaction, so a rollback also undoes
		// it.
		orderNumber.setNextOrderNumber(nextOrderNumber + 1);
		orderNumberRepository.save(orderNumber);

		BigDecimal totalCartValue = BigDecimal.ZERO; // Initialize total cart value

		// The order is saved before the loop so that its generated orderKeyId exists for the line
		// keys.
		Order newOrder = orderRepository.save(order);

		for (ShoppingCartProducts cartProducts : shoppingCartProducts) {
		 // Out-of-stock cart lines are not copied into the order, but the order total still comes
		 // from the payment amount.
		 if(cartProducts.isInStock()) {
			BigDecimal totalAmount = cartProducts.getTotalAmount();
			totalCartValue = totalCartValue.add(totalAmount);

			OrderProducts orderProducts = new OrderProducts();
			// Line key is the pair of order key and product id.
			OrderProductsKeyId id = new OrderProductsKeyId();
			id.setOrderKeyId(newOrder.getOrderKeyId());
			id.setProductKeyId(cartProducts.getProduct().getProductId());
			orderProducts.setId(id);
			orderProducts.setOrder(newOrder);
			orderProducts.setProducts(cartProducts.getProduct());
			orderProducts.setStore(cartProducts.getShoppingCart().getStore());
			orderProducts.setQuantity(cartProducts.getQuantity());
			orderProducts.setSellingPriceCurrency(cartProducts.getSellingPriceCurrency());
			orderProducts.setSellingUOM(cartProducts.getSellingUOM());
			// Price, discount, taxable and display amounts are rounded half-up to two decimals,
			// while tax rates, tax amounts and the net amount are copied as stored.
			orderProducts.setOrignalPrice(cartProducts.getOrignalPrice().setScale(2, RoundingMode.HALF_UP));
			orderProducts.setActualSellingPrice(cartProducts.getActualSellingPrice().setScale(2, RoundingMode.HALF_UP));
			orderProducts.setPromotion(cartProducts.getPromotion());
			orderProducts.setDiscountPercentage(cartProducts.getDiscountPercentage());
			orderProducts.setDiscountAmount(cartProducts.getDiscountAmount().setScale(2, RoundingMode.HALF_UP));
			orderProducts
					.setPromoDiscountAmount(cartProducts.getPromoDiscountAmount().setScale(2, RoundingMode.HALF_UP));
			orderProducts.setCgstRate(cartProducts.getCgstRate());
			orderProducts.setSgstRate(cartProducts.getSgstRate());
			orderProducts.setCreatedOn(new Date());
			orderProducts.setTaxableAmount(cartProducts.getTaxableAmount().setScale(2, RoundingMode.HALF_UP));
			orderProducts.setCgstAmount(cartProducts.getCgstAmount());
			orderProducts.setSgstAmount(cartProducts.getSgstAmount());
			orderProducts.setSpInclusiveTax(cartProducts.getSpInclusiveTax());
			orderProducts.setDisplayAmount(cartProducts.getDisplayAmount().setScale(2, RoundingMode.HALF_UP));
			orderProducts.setNetAmount(cartProducts.getTotalAmount());
			// Records the cart line's own session key; a cart line without a session history
			// throws here and rolls back the whole order.
			orderProducts.setCartSessionID(cartProducts.getSessionHistory().getSessionKeyId());
			orderProductsRepository.save(orderProducts);
		 }
		}
		
    
		PaymentTransaction paymentTransaction = cart.getPaymentTransaction();
		// Replaces the two-decimal total set earlier with the payment amount as stored.
		newOrder.setTotalAmount(paymentTransaction.getAmount());

		// Save updated order with total amount
		orderRepository.save(newOrder);
		// Links the payment transaction to the order and copies the order number onto it.
		paymentTransaction.setOrder(newOrder);
		paymentTransaction.setOrderNo(newOrder.getOrderNo());
		paymentTransactionRepo.save(paymentTransaction);
		// The transaction date is converted to a Date using the JVM's default time zone.
		orderPaymentRepository.save(new OrderPayment(null, newOrder,
				Date.from(paymentTransaction.getTransactionDate().atZone(ZoneId.systemDefault()).toInstant()),
				paymentTransaction.getMethodType(), paymentTransaction.getAmount(), paymentTransaction.getPaymentId()));

		// Marking the cart completed and setting its status to 0 makes any later createOrder call
		// for this cart fail the completed check.
		cart.setCartCompletedOn(new Date());
		Short aShort = 0;
		cart.setStatus(aShort);
		shoppingCartRepository.save(cart);
		// Response map: status 1, message "success", the new order number, and cartKeyId 0.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("status", 1);
		map.put("message", "success");
		map.put("orderNo", newOrder.getOrderNo());
		map.put("cartKeyId", 0);

		return map;
	}

	/**
	 * Not marked transactional; after the user and ownership checks it copies only modifiedBy and
	 * status from the given order, and every other field of that argument is ignored.
	 */
	@Override
	public void updateOrder(int userKeyId, Order order, int orderKeyId) {
		User user = userRepository.findById(userKeyId)
				.orElseThrow(() -> new ResourceNotFoundException("User not found with id: " + userKeyId));
		String username = ((UserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal())
				.getUsername();
		Optional<User> userToken = userRepository.findByMobileNumber(username);
		if (!(user.equals(userToken.get()))) {
			throw new org.springframework.security.authentication.BadCredentialsException(
					"Access denied: The provided credentials do not match the user associated with this token.");
		}

		// The int key is widened to long to match the repository's id type.
		Order existingOrder = orderRepository.findById((long) orderKeyId)
				.orElseThrow(() -> new ResourceNotFoundException("Order not found" + orderKeyId));

		// Validate if the user is authorized to update this order
		if (existingOrder == null || existingOrder.getUser().getUserKeyId() == null
				|| !existingOrder.getUser().getUserKeyId().equals(userKeyId)) {
			// An order owned by another user is reported as a ResourceNotFoundException, the same
			// type as a missing order.
			throw new ResourceNotFoundException("Unauthorized to update this order");
		}

		// Validate that the order has a store with a storeKeyId
		if (existingOrder.getStore() == null || existingOrder.getStore().getStoreKeyId() == null) {
			// An order without a store, or a store without a key, cannot be updated.
			throw new ResourceNotFoundException("Invalid storeKeyId associated with the order");
		}

		// Update the order status and other necessary fields
		existingOrder.setModifiedBy(order.getModifiedBy());
		existingOrder.setStatus(order.getStatus());
		existingOrder.setModifiedOn(new Date());
		orderRepository.save(existingOrder);
	}

	/**
	 * Builds the bill summary from the order's lines: the net total, taxable amount, SGST and CGST
	 * sums, the coupon details and the amount to pay. A missing order, another user's order or an
	 * order with no lines all raise an exception.
	 */
	@Override
	public OrderBillDTO getOrderBill(int userKeyID, Long orderKeyId) {
		User user = userRepository.findById(userKeyID)
				.orElseThrow(() -> new ResourceNotFoundException("User not found with id: " + userKeyID));
		String username = ((UserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal())
				.getUsername();
		Optional<User> userToken = userRepository.findByMobileNumber(username);
		if (!(user.equals(userToken.get()))) {
			throw new org.springframework.security.authentication.BadCredentialsException(
					"Access denied: The provided credentials do not match the user associated with this token.");
		}

		Optional<Order> optional = orderRepository.findById(orderKeyId);
		List<String> imageURLs;
		if (optional.isEmpty()) {
			throw new ResourceNotFoundException("order not found");
		}
		
		Order order = optional.get();
		if (order.getUser() == null || order.getUser().getUserKeyId() == null
				|| !order.getUser().getUserKeyId().equals(userKeyID)) {
			throw new ResourceNotFoundException("order not found");
		}
		BigDecimal totalCartValue = BigDecimal.ZERO; // Initialize total cart value
		int itemCount = 0;
		BigDecimal taxableAmount = BigDecimal.ZERO;
		BigDecimal tax1Value = BigDecimal.ZERO;
		BigDecimal tax2Value = BigDecimal.ZERO;
		BigDecimal tax3Value = BigDecimal.ZERO;
		BigDecimal tax4Value = BigDecimal.ZERO;
		imageURLs = new ArrayList<>();
		
	    // No order lines raises EntityNotFoundException with the same "order not found" message
	    // used above.
	    List<OrderProducts> shoppingCartProducts = orderProductsRepository.findByOrder(order);
		if (shoppingCartProducts == null || shoppingCartProducts.isEmpty()) {
		    throw new jakarta.persistence.EntityNotFoundException("order not found");
		   }
		
		for (OrderProducts products : shoppingCartProducts) {
			BigDecimal totalAmount = products.getNetAmount();
			Integer quantity = products.getQuantity();
			// Each line's taxable amount is rounded before being added, so the sum is of rounded
			// values.
			BigDecimal taxableAmounts = products.getTaxableAmount().setScale(2, RoundingMode.HALF_UP);
			// Tax amounts go through doubleValue before being turned back into BigDecimal and
			// rounded to two decimals.
			BigDecimal CGST = BigDecimal.valueOf(products.getCgstAmount().doubleValue()).setScale(2,
					RoundingMode.HALF_UP);
			BigDecimal SGST = BigDecimal.valueOf(products.getSgstAmount().doubleValue()).setScale(2,
					RoundingMode.HALF_UP);
			// Each running sum is rescaled to two decimals after every addition.
			totalCartValue = totalCartValue.add(totalAmount).setScale(2, RoundingMode.HALF_UP);
			itemCount += quantity;
			taxableAmount=taxableAmount.add(taxableAmounts).setScale(2, RoundingMode.HALF_UP);
			// tax1 collects SGST and tax2 collects CGST; tax3 and tax4 are never added to and stay
			// zero.
			tax1Value = tax1Value.add(SGST).setScale(2, RoundingMode.HALF_UP);
			tax2Value = tax2Value.add(CGST).setScale(2, RoundingMode.HALF_UP);
			
			// Fetch product images
			List<ProductImage> productImages = products.getProducts().getProductImages();
			imageURLs = new ArrayList<>();
			if (productImages != null && !productImages.isEmpty()) {
				for (ProductImage productImage : productImages) {
					String imageURL = productImage.getImageUrl();
					if (imageURL != null && !imageURL.isEmpty()) {
						String filename = imageURL.substring(imageURL.lastIndexOf("/") + 1);
						imageURLs.add("https://dev-api.shop.example/images/thumbnail/" + filename);
					}
				}
			}
  
		}

		OrderBillDTO dto = new OrderBillDTO();
		
		dto.setBill(totalCartValue.setScale(2, RoundingMode.HALF_UP));
		dto.setTaxableAmount(taxableAmount.setScale(2, RoundingMode.HALF_UP));

		BigDecimal bigDecimal = new BigDecimal("0.00");
		if(order.getCoupons() != null) {
			// BigDecimal.equals also compares scale, so only a coupon amount stored exactly as
			// 0.00 takes the default branch, and comparing a BigDecimal with the Integer 0 is
			// false for any value.
			if(order.getCoupons().getCouponAmount() != null && !order.getCoupons().getCouponAmount().equals(bigDecimal) && !order.getCoupons().getCouponAmount().equals(0)) {
				dto.setCouponOffAmount(order.getCoupons().getCouponAmount().setScale(2, RoundingMode.HALF_UP));
			}else {
				dto.setCouponOffAmount(bigDecimal);
			}
		}else {
			dto.setCouponOffAmount(bigDecimal);
		}
	
        if(order.getCoupons() != null) {
			
			// The coupon percentage follows the same rule as the amount above and is passed
			// through without rounding.
			if(order.getCoupons().getCouponPercentage() != null && !order.getCoupons().getCouponPercentage().equals(bigDecimal) && !order.getCoupons().getCouponPercentage().equals(0)) {
				dto.setCouponOffPercentage(order.getCoupons().getCouponPercentage());
							
			}else {
				dto.setCouponOffPercentage(bigDecimal);
			}
		
		}else {
			dto.setCouponOffPercentage(bigDecimal);
		}
		
		if(order.getCoupons() != null) {
			
				// couponOffer is the coupon amount stored on the order when it was created, while
				// couponOffAmount above is read from the coupon entity itself.
				dto.setCouponOffer(order.getCouponAmount().setScale(2, RoundingMode.HALF_UP));
		}else {
			dto.setCouponOffer(bigDecimal);
		}
		
		
		if(order.getCoupons() != null) {
		dto.setCouponName(order.getCoupons().getCouponName());
		}else {
			dto.setCouponName(null);
		}
		// The payment type comes from the payment transaction linked to the order's cart.
		dto.setPaymentType(order.getShoppingCart().getPaymentTransaction().getMethodType());
		if(order.getCoupons() != null) {
			
			
				
				dto.setIsCouponApplied(true);
			}else {
				dto.setIsCouponApplied(false);
			}
		
		
		// Lines with net 120.00 and 80.00 and an order coupon amount of 25.00 give a pay amount of
		// 200.00 - 25.00 = 175.00; with no coupon amount, nothing is subtracted.
		BigDecimal couponAmount = bigDecimal;
		if (order.getCouponAmount() != null) {
			 couponAmount = order.getCouponAmount().setScale(2, RoundingMode.HALF_UP);
		}
		
		dto.setPayAmount(totalCartValue.subtract(couponAmount).setScale(2, RoundingMode.HALF_UP));
		tax1Value = tax1Value.setScale(2, RoundingMode.HALF_UP);
		tax2Value = tax2Value.setScale(2, RoundingMode.HALF_UP);
		tax3Value = tax3Value.setScale(2, RoundingMode.HALF_UP);
		tax4Value = tax4Value.setScale(2, RoundingMode.HALF_UP);
		
		// Create BigDecimal objects for 0, 0.0, and 0.00 for comparison
	    BigDecimal zero = new BigDecimal("0");
	    BigDecimal zeroWithDecimal = new BigDecimal("0.0");
	    BigDecimal zeroWithTwoDecimals = new BigDecimal("0.00");

	    // Set values for tax1
	    if (tax1Value.equals(zero) || tax1Value.equals(zeroWithDecimal) || tax1Value.equals(zeroWithTwoDecimals)) {
	        // A zero SGST sum hides the tax1 entry by leaving both its name and value null.
	        dto.setTax1DisplayName(null);
	        dto.setTax1Value(null);
	    } else {
	        // A non-zero SGST sum is labelled "SGST" in slot 1; CGST below follows the same rule
	        // in slot 2.
	        dto.setTax1DisplayName("SGST");
	        dto.setTax1Value(tax1Value.setScale(2, RoundingMode.HALF_UP)); 
	    }

	    // Set values for tax2
	    if (tax2Value.equals(zero) || tax2Value.equals(zeroWithDecimal) || tax2Value.equals(zeroWithTwoDecimals)) {
	        dto.setTax2DisplayName(null);
	        dto.setTax2Value(null);
	    } else {
	        dto.setTax2DisplayName("CGST");
	        dto.setTax2Value(tax2Value.setScale(2, RoundingMode.HALF_UP)); 
	    }
	    
	    

		return dto;
	}
	
	
	
	
	/**
	 * Returns one DTO per order line, sorted by line creation time. Unlike getOrderBill, a missing
	 * order or another user's order gives an empty list instead of an exception.
	 */
	@Override
	public List<OrderDto> getOrderInfo(int userKeyID, Long orderKeyId) {
		User user = userRepository.findById(userKeyID)
				.orElseThrow(() -> new ResourceNotFoundException("User not found with id: " + userKeyID));
		String username = ((UserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal())
				.getUsername();
		Optional<User> userToken = userRepository.findByMobileNumber(username);
		if (!(user.equals(userToken.get()))) {
			throw new org.springframework.security.authentication.BadCredentialsException(
					"Access denied: The provided credentials do not match the user associated with this token.");
		}

		Optional<Order> optional = orderRepository.findById(orderKeyId);
		List<OrderDto> orderDtos = new ArrayList<>();
		if (optional.isEmpty()) {
		    return orderDtos;
		}

		Order order = optional.get();
		if (order.getUser() == null || order.getUser().getUserKeyId() == null
				|| !order.getUser().getUserKeyId().equals(userKeyID)) {
			return orderDtos;
		}
		 // Lines are sorted ascending by createdOn; within one order these are the per-line times
		 // set by createOrder.
		 List<OrderProducts> shoppingCartProducts = orderProductsRepository.findByOrder(order).stream()
		            .sorted(Comparator.comparing(OrderProducts::getCreatedOn))
		            .collect(Collectors.toList());
		
		for (OrderProducts products : shoppingCartProducts) {
								
			OrderDto orderDto = new OrderDto();
			
		    // Fills up to three category slots in turn: the brand takes slot 1 if the product has
		    // one, then categories with both a name and a label fill the remaining slots in list
		    // order. For example, a brand plus categories A without a label, then B, C and D,
		    // gives slot 1 Brand, slot 2 B and slot 3 C.
		    List<CategoryManager> categories = products.getProducts().getCategories();
		    int categoryIndex = 0;

		    if (products.getProducts().getBrand() != null) {
		        orderDto.setCategory1(products.getProducts().getBrand().getName());
		        orderDto.setDisplayNameCategory1("Brand");
		        categoryIndex++;
		    }

		    // Set category names and labels
		    for (int i = 0; i < categories.size() && categoryIndex < 3; i++) {
		        if (categories.get(i).getName() != null && categories.get(i).getLabel() != null) {
		            // Check if current categoryIndex is for the first or second or third category
		            if (categoryIndex == 1) {
		                orderDto.setCategory2(categories.get(i).getName());
		                orderDto.setDisplayNameCategory2(categories.get(i).getLabel());
		            } else if (categoryIndex == 2) {
		                orderDto.setCategory3(categories.get(i).getName());
		                orderDto.setDisplayNameCategory3(categories.get(i).getLabel());
		            } else if (categoryIndex == 0) {
		                // Ensure the first category is added if it has non-null name and label
		                orderDto.setCategory1(categories.get(i).getName());
		                orderDto.setDisplayNameCategory1(categories.get(i).getLabel());
		            }
		            categoryIndex++;
		        }
		    }

		    // Set null values for any remaining categories if they haven't been set
		    if (categoryIndex < 1) {
		        orderDto.setCategory1(null);
		        orderDto.setDisplayNameCategory1(null);
		    }
		    if (categoryIndex < 2) {
		        orderDto.setCategory2(null);
		        orderDto.setDisplayNameCategory2(null);
		    }
		    if (categoryIndex < 3) {
		        orderDto.setCategory3(null);
		        orderDto.setDisplayNameCategory3(null);
		    }
			
		 
			orderDto.setOrderNo(order.getOrderNo());
            Date orderDate = order.getOrderDate();
            // Formats the date as, for example, 05-Mar-...; the month abbreviation follows the
            // JVM's default locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
            String formattedDate = dateFormat.format(orderDate);
            orderDto.setBoughtOn(formattedDate);
            orderDto.setQuantity(products.getQuantity());
            // The actual price is the original price, the selling price is the actual selling
            // price and the total is the display amount, each rounded to two decimals.
            orderDto.setActualPrice(products.getOrignalPrice().setScale(2, RoundingMode.HALF_UP));
            orderDto.setSellingPrice(products.getActualSellingPrice().setScale(2, RoundingMode.HALF_UP));
            orderDto.setTotalAmount(products.getDisplayAmount().setScale(2, RoundingMode.HALF_UP));
            if(order.getCoupons() != null) {
            	orderDto.setCouponName(order.getCoupons().getCouponName());
            }else {
            	orderDto.setCouponName(null);
            }
            orderDto.setStoreName(order.getStore().getStoreDisplayName());
            orderDto.setDiscountAmount(products.getDiscountAmount());
            orderDto.setDiscountPercentage(products.getDiscountPercentage());
            // Fetch product images
			List<ProductImage> productImages = products.getProducts().getProductImages();

			// Each non-empty image URL keeps only the text after its last slash, which is placed
			// on a fixed thumbnail path; only the first result becomes the line's image.
			List<String> imageURLs = new ArrayList<>();
			if (productImages != null && !productImages.isEmpty()) {

				for (ProductImage productImage : productImages) {
					String imageURL = productImage.getImageUrl();
					if (imageURL != null && !imageURL.isEmpty()) {
						String filename = imageURL.substring(imageURL.lastIndexOf("/") + 1);
						imageURLs.add("https://dev-api.shop.example/images/thumbnail/" + filename);
					}
				}
			} 
			// A product with no usable image URL gets a fixed placeholder image.
			if (imageURLs.isEmpty()) {
					    orderDto.setImage("https://dev-api.shop.example/images/profile/no_image_available.png");
			} else {
			    orderDto.setImage(imageURLs.get(0)); // Set the first image as the main image URL
			}
			
			// Set store keyid and product keyid
			
			orderDto.setStoreKeyId(order.getStore().getStoreKeyId());
			orderDto.setProductKeyId(products.getProducts().getProductId());
			
			orderDto.setProductDescription(products.getProducts().getProductDescription());
			
			orderDto.setPaymentType(order.getShoppingCart().getPaymentTransaction().getMethodType());
			
			// The coupon fields are order-level, so every line's DTO carries the same coupon
			// values, worked out by the same rules as in getOrderBill.
			BigDecimal bigDecimal = new BigDecimal("0.00");
			if(order.getCoupons() != null) {
				if(order.getCoupons().getCouponAmount() != null && !order.getCoupons().getCouponAmount().equals(bigDecimal) && !order.getCoupons().getCouponAmount().equals(0)) {
					orderDto.setCouponOffAmount(order.getCoupons().getCouponAmount().setScale(2, RoundingMode.HALF_UP));
				}else {
					orderDto.setCouponOffAmount(bigDecimal);
				}
			}else {
				orderDto.setCouponOffAmount(bigDecimal);
			}
		
	        if(order.getCoupons() != null) {
				
				if(order.getCoupons().getCouponPercentage() != null && !order.getCoupons().getCouponPercentage().equals(bigDecimal) && !order.getCoupons().getCouponPercentage().equals(0)) {
					orderDto.setCouponOffPercentage(order.getCoupons().getCouponPercentage());
								
				}else {
					orderDto.setCouponOffPercentage(bigDecimal);
				}
			
			}else {
				orderDto.setCouponOffPercentage(bigDecimal);
			}
			
			if(order.getCoupons() != null) {
				
					orderDto.setCouponOffer(order.getCouponAmount().setScale(2, RoundingMode.HALF_UP));
			}else {
				orderDto.setCouponOffer(bigDecimal);
			}
			
			
			orderDtos.add(orderDto);
		}

		return orderDtos;
	}
	
	/**
	 * Returns the names of the categories that the repository query finds for the product's id, in
	 * the order the query returns them.
	 */
	private List<String> getCategoriesFromCategoryManager(Products product) {
	    return categoryManagerRepository.findCategoriesByProductId(product.getProductId())
	            .stream()
	            .map(CategoryManager::getName)
	            .collect(Collectors.toList());
	}

	
	
	/**
	 * Lists the user's orders newest first by order date, keeps only orders whose cart has a
	 * payment transaction, and converts each one with toDto.
	 */
	@Override
	public List<OrderListDTO> getAllOrderList(Integer userKeyId) {
		User user =userRepository.findById(userKeyId).orElseThrow(()-> new ResourceNotFoundException("User not found with id: " + userKeyId));
		
		String username = ((UserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal())
				.getUsername();
		Optional<User> userToken = userRepository.findByMobileNumber(username);
		if (!(user.equals(userToken.get()))) {
			throw new org.springframework.security.authentication.BadCredentialsException(
					"Access denied: The provided credentials do not match the user associated with this token.");
		}
		
		List<Order> orderList= orderRepository.findByUser(user);
		// Sorts the list returned by the repository in place, newest order date first.
		orderList.sort(Comparator.comparing(Order::getOrderDate).reversed());
		logger.info(" order List is sort");
		return orderList.stream()
				.filter(f -> f.getShoppingCart().getPaymentTransaction() != null)
				.map(this::toDto) 
				.collect(Collectors.toList());
		
		
		
	}
	

	
	/**
	 * Builds one list entry: the store's location, the purchase date, the image of each line, the
	 * summed discount, the coupon details and the total after the coupon. It queries the order's
	 * lines once per call, so a list of n orders makes n line queries.
	 */
	public OrderListDTO toDto(Order order) {
		OrderListDTO dto = new OrderListDTO();
		
        dto.setOrderId(order.getOrderKeyId());
		dto.setOrderNumber(order.getOrderNo());
		dto.setStoreName(order.getStore().getStoreDisplayName());
		
		String city = order.getStore().getCity();
		String state = order.getStore().getState();
		String country = order.getStore().getCountry();
		 
		// Location falls back from city and state to city, then state, then country: city X with
		// state Y gives "X, Y.", and nothing at all gives "". place is set only when a city
		// exists.
		if (city != null && state != null) {
		    dto.setStoreLocation(city + ", " + state + "."); 
		     dto.setPlace(city);
		} else if (city != null) {
		    dto.setStoreLocation(city +  "."); 
		    dto.setPlace(city);
		} else if (state != null) {
		    dto.setStoreLocation(state +  "."); 
		} else if (country != null) {
		    dto.setStoreLocation(country +  "."); 
		} else {
		    dto.setStoreLocation(""); 
		}
		

		
		logger.info("setStoreName");
		
		Date orderDate = order.getOrderDate();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
        String formattedDate = dateFormat.format(orderDate);
        dto.setBoughtOn(formattedDate);
        logger.info("setBoughtOn");
        BigDecimal totalCartValue = BigDecimal.ZERO; // Initialize total cart value
        int itemCount = 0;
        BigDecimal discount = BigDecimal.ZERO;
        List<String> imageUrls = new ArrayList<>();
        // Net and discount amounts are summed without rounding; only the final total is rounded.
        List<OrderProducts> shoppingCartProducts = orderProductsRepository.findByOrder(order);
        for (OrderProducts products : shoppingCartProducts) {
			BigDecimal totalAmount = products.getNetAmount();
			Integer quantity = products.getQuantity();
			totalCartValue = totalCartValue.add(totalAmount);
			itemCount += quantity;
			discount = discount.add(products.getDiscountAmount());
			 List<ProductImage> productImages = products.getProducts().getProductImages();

			 // Only the first image of each product is used, and a product with no images adds
			 // nothing, so the images list can have fewer entries than the order has lines.
			 if (productImages != null && !productImages.isEmpty()) {
			        String imageUrl = productImages.get(0).getImageUrl(); 
			        String filename = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
			         imageUrl="https://dev-api.shop.example/images/thumbnail/"+filename;
			      imageUrls.add(imageUrl); 
			    }
		}
        
        dto.setImages(imageUrls);
        // Reaches through the order's cart to its payment transaction, which getAllOrderList has
        // already checked is present.
        logger.info(order.getShoppingCart().getPaymentTransaction().getMethodType());
        dto.setPaymentType(order.getShoppingCart().getPaymentTransaction().getMethodType());
        dto.setDiscountAmount(discount);
        logger.info(" discount-"+discount);
		BigDecimal couponAmount = BigDecimal.ZERO;
		
		if (order.getCouponAmount() != null) {
			 couponAmount = order.getCouponAmount();
			 logger.info("couponAmount-"+couponAmount);
		}
		// Total is the sum of line net amounts minus the order's coupon amount: 150.00 with coupon
		// 20.00 gives 130.00.
		dto.setTotalAmount(totalCartValue.subtract(couponAmount).setScale(2, RoundingMode.HALF_UP));
		logger.info("TotalAmount-"+dto.getTotalAmount());
        // Item count is the number of order lines, not the sum of quantities: two lines with
        // quantities 3 and 1 give 2.
        dto.setItemCount(shoppingCartProducts.size());
        if(order.getCoupons() != null) {
        dto.setCouponName(order.getCoupons().getCouponName());
        logger.info(" setCouponName");
        }else {
        	dto.setCouponName(null);
        }
        
        BigDecimal bigDecimal = new BigDecimal("0.00");
        if(order.getCoupons() != null) {
			if(order.getCoupons().getCouponAmount() != null && !order.getCoupons().getCouponAmount().equals(bigDecimal) && !order.getCoupons().getCouponAmount().equals(0)) {
				// Unlike getOrderBill and getOrderInfo, the coupon amount here is passed through
				// without rounding to two decimals.
				dto.setCouponOffAmount(order.getCoupons().getCouponAmount());
				logger.info("setCouponOffAmount");
			}else {
				dto.setCouponOffAmount(bigDecimal);
			}
		}else {
			dto.setCouponOffAmount(bigDecimal);
		}
	
        if(order.getCoupons() != null) {
			
			if(order.getCoupons().getCouponPercentage() != null && !order.getCoupons().getCouponPercentage().equals(bigDecimal) && !order.getCoupons().getCouponPercentage().equals(0)) {
				dto.setCouponOffPercentage(order.getCoupons().getCouponPercentage());
				logger.info(" setCouponOffPercentage");			
			}else {
				dto.setCouponOffPercentage(bigDecimal);
			}
		
		}else {
			dto.setCouponOffPercentage(bigDecimal);
		}
		
		if(order.getCoupons() != null) {
			
				// couponOffer is the order's stored coupon amount, unrounded, and may be null when
				// a coupon exists but the order holds no amount.
				dto.setCouponOffer(order.getCouponAmount());
		}else {
			dto.setCouponOffer(bigDecimal);
		}
        // The order's status code is copied as stored, for example the 30 set by createOrder or
        // whatever updateOrder last saved.
        dto.setStatus(order.getStatus());
        return dto;
	}
	
	
	
	
}
