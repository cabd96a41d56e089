/*
 * Lists the coupons a signed-in user's cart can use, and applies one coupon to a cart by storing
 * the coupon and its discount on the cart. Both public entry points first load the cart. They then
 * check that it belongs to the user found by taking the principal's username as a mobile number.
 * Coupons are matched by two repository queries: a generic one for the store's organization,
 * merchant or organization id, location and store key, and one that also matches a product id or
 * category names. Both queries take status 1 and the current time as both date arguments.
 * getCoupon calls isCouponAvailableForCart to rerun the same queries for one coupon id before it
 * prices that coupon.
 */
package com.dorvenex.api.service.impl;

import com.dorvenex.api.dto.OrganizationStoreCouponsDto;
import com.dorvenex.api.entity.CategoryManager;
import com.dorvenex.api.entity.OrganizationStore;
import com.dorvenex.api.entity.OrganizationStoreCoupons;
import com.dorvenex.api.entity.ShoppingCart;
import com.dorvenex.api.entity.ShoppingCartProducts;
import com.dorvenex.api.entity.User;
import com.dorvenex.api.exception.ResourceNotFoundException;
import com.dorvenex.api.repo.OrganizationStoreCouponsRepository;
import com.dorvenex.api.repo.OrganizationStoreRepository;
import com.dorvenex.api.repo.ShoppingCartProductsRepository;
import com.dorvenex.api.repo.ShoppingCartRepository;
import com.dorvenex.api.repo.UserRepository;
import com.dorvenex.api.service.OrganizationStoreCouponsService;

import jakarta.persistence.EntityNotFoundException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Service;

@Service
public class OrganizationStoreCouponsServiceImpl implements OrganizationStoreCouponsService {

    private static final Logger logger = LoggerFactory.getLogger(OrganizationStoreCouponsServiceImpl.class);
    /**
     * Source of both coupon queries, and in getCoupon the lookup of a single coupon by its key id.
     */
    private final OrganizationStoreCouponsRepository organizationStoreCouponsRepository;
    private final OrganizationStoreRepository organizationStoreRepository;
    private final UserRepository userRepository;
    private final ShoppingCartProductsRepository cartProductsRepository;
    private final ShoppingCartRepository shoppingCartRepository;

    @Autowired
    public OrganizationStoreCouponsServiceImpl(OrganizationStoreCouponsRepository organizationStoreCouponsRepository, OrganizationStoreRepository organizationStoreRepository,
                                               UserRepository userRepository, ShoppingCartProductsRepository cartProductsRepository, ShoppingCartRepository shoppingCartRepository) {
        this.organizationStoreCouponsRepository = organizationStoreCouponsRepository;
        this.organizationStoreRepository = organizationStoreRepository;
        this.userRepository = userRepository;
        this.cartProductsRepository = cartProductsRepository;
        this.shoppingCartRepository = shoppingCartRepository;
    }
    /* Fetches coupons for a store based on a shopping cart's contents. It
    validates the cart's user, calculates the total cart value from cart products,
    and retrieves store, organization, and merchant details. Using parallel streams,
    it fetches and combines product-specific and generic coupons valid for the store
    within their active dates. Coupons are mapped to DTOs, checked against the bill
    amount, and compared to the coupon applied in the cart. Results are returned as
    a set of coupon DTOs.
    *Parallel Streams:* The `parallelStream()` method processes the `cartProducts`
    list on multiple threads.
    *Stream Concatenation:* The `Stream.concat()` method combines the product-specific
    and generic coupons into one stream.
    *Mapping:* The `.map(this::mapToDto)` method converts each `OrganizationStoreCoupons`
    object to an `OrganizationStoreCouponsDto` object.
    *Collecting:* The `.collect(Collectors.toSet())` method collects the stream
    elements into a `Set<OrganizationStoreCouponsDto>`. */



    @Override
    public Set<OrganizationStoreCouponsDto> getCouponsByStoreKeyId(Integer storeKeyId, Integer cartKeyId) {
        Optional<ShoppingCart> shoppingCart = shoppingCartRepository.findById(cartKeyId);
        if (shoppingCart.isEmpty()) {
            throw new ResourceNotFoundException("Shopping Cart not found");
        } else {
            // The username is looked up as a mobile number; a missing user and a cart owned by
            // another user both end in BadCredentialsException before any coupon is read.
            String username = ((UserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getUsername();
            Optional<User> userToken = userRepository.findByMobileNumber(username);
            User cartUser = userToken.orElseThrow(() -> new BadCredentialsException("User not found"));
            if (!shoppingCart.get().getUser().equals(cartUser)) {
                throw new BadCredentialsException("Access denied: The provided credentials do not match the user associated with this token.");
            }
        }
        ShoppingCart cart = shoppingCart.get();
        List<ShoppingCartProducts> cartProducts = cartProductsRepository.findByShoppingCart(cart);
        // An empty cart returns an empty set before any coupon query runs; otherwise two queries
        // run for each cart product.
        if (cartProducts.isEmpty()) {
            return Collections.emptySet();
        }
        // Sums each line's total amount, e.g. lines of 120.00 and 80.50 give 200.50; bill-amount
        // ranges are compared against this sum.
        BigDecimal totalCartValue = cartProducts.stream()
                .map(ShoppingCartProducts::getTotalAmount)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        OrganizationStore store = cart.getStore();
        Integer orgId = store.getOrganization().getId();
        // A store with a merchant is matched by the merchant's id, else the organization id fills
        // both arguments, e.g. a store of organization 7 without a merchant sends 7 and 7.
        Integer merchantOrOrgId = (store.getMerchantId() != null) ? store.getMerchantId().getId() : store.getOrganization().getId();
        String storeCountry = store.getCountry();
        String storeCity = store.getCity();
        String storeState = store.getState();
        // One timestamp is sent as both date arguments, so every query in this call tests the same
        // instant against the coupons' active dates.
        Date currentDate = new Date();
        // Each product adds its product or category coupons plus the whole generic list again, so
        // a generic coupon is produced once per product; the copies merge in the set only if the
        // DTO's equals and hashCode treat them as equal.
        Set<OrganizationStoreCouponsDto> couponDtos = cartProducts.parallelStream()
                .flatMap(product -> {
                    Long productKeyId = product.getProduct().getProductId();
                    // Category names, not ids, are what the product query matches on.
                    List<String> productCategories = product.getProduct().getCategories()
                            .parallelStream()
                            .map(CategoryManager::getName)
                            .collect(Collectors.toList());

                    List<OrganizationStoreCoupons> couponsForProduct = organizationStoreCouponsRepository.findCouponsByAllAndProductOrCategories(
                            orgId, merchantOrOrgId, storeCountry, storeState, storeCity, storeKeyId,
                            (short) 1, currentDate, currentDate, productKeyId, productCategories);

                    List<OrganizationStoreCoupons> couponsgeneric = organizationStoreCouponsRepository.findCouponsByAll(orgId,
                            merchantOrOrgId, storeCountry, storeState, storeCity, storeKeyId, (short) 1, currentDate, currentDate);

                    return Stream.concat(couponsForProduct.stream(), couponsgeneric.stream());
                })
                .map(this::mapToDto)
                .peek(couponDto -> {
                    // The range is inclusive at both ends: with from 100 and to 500, carts of
                    // 100.00 and 500.00 get the coupon flag true and 500.01 gets false. A coupon
                    // not based on bill amount is always flagged true.
                    if (couponDto.isBillAmountBased()) {
                        boolean exists = totalCartValue.compareTo(couponDto.getBillAmountFrom()) >= 0 &&
                                totalCartValue.compareTo(couponDto.getBillAmountTo()) <= 0;
                        couponDto.setCoupon(exists);
                    } else {
                        couponDto.setCoupon(true);
                    }
                    // Applied is true when the cart's stored coupon has the same key id; a cart
                    // with no coupon marks none as applied.
                    boolean applied = cart.getCoupons() != null && cart.getCoupons().getCouponKeyId().equals(couponDto.getCouponKeyId());
                    couponDto.setApplied(applied);
                })
                .collect(Collectors.toSet());
        logger.info("Total cart value: " + totalCartValue); 
        return couponDtos;
    }

    /**
     * Copies the coupon's fields one by one and rebuilds the image URL from the text after the
     * last slash on a fixed base, e.g. a stored value ending in /a/b/pic.png gives the base plus
     * pic.png. A value without a slash is used whole, because lastIndexOf returns -1 and the
     * substring starts at 0.
     */
    public OrganizationStoreCouponsDto mapToDto(OrganizationStoreCoupons coupon) {
        OrganizationStoreCouponsDto dto = new OrganizationStoreCouponsDto();
        dto.setCouponKeyId(coupon.getCouponKeyId());
        dto.setCouponName(coupon.getCouponName());
        dto.setCouponCode(coupon.getCouponCode());
        dto.setCouponDescription(coupon.getCouponDescription());
        dto.setCouponStartDate(coupon.getCouponStartDate());
        dto.setCouponEndDate(coupon.getCouponEndDate());
        dto.setCouponPercentage(coupon.getCouponPercentage());
        dto.setCouponAmount(coupon.getCouponAmount());
        dto.setCouponType(coupon.getCouponType());
        dto.setBillAmountBased(coupon.isBillAmountBased());
        dto.setBillAmountFrom(coupon.getBillAmountFrom());
        dto.setBillAmountTo(coupon.getBillAmountTo());

        String imageUrl = coupon.getImageURL();
        if (imageUrl != null && !imageUrl.isEmpty()) {
            String filename = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
            String baseUrl = "https://media.example/images/";
            dto.setImageURL(baseUrl + filename);
        } else {
            // A null or empty stored image gives a null URL rather than the bare base.
            dto.setImageURL(null);
        }

        return dto;
    }

    /**
     * Chooses a coupon for the cart, works out its discount from the cart total and saves both on
     * the cart. Returns the success text when a coupon remains, and null when the coupon was
     * cleared.
     */
    @Override
    public String getCoupon(Integer cartKeyId, Long couponKeyId) {
        Optional<ShoppingCart> shoppingCart = shoppingCartRepository.findById(cartKeyId);
        if (shoppingCart.isEmpty()) {
            throw new ResourceNotFoundException("Shopping Cart not found");
        }
        ShoppingCart cart = shoppingCart.get();
        User user = cart.getUser();
        String username = ((UserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getUsername();
        Optional<User> userToken = userRepository.findByMobileNumber(username);
        // The cart's owner must equal the user found by the principal's username taken as a mobile
        // number.
        if (!user.equals(userToken.get())) {
            throw new BadCredentialsException("Access denied: The provided credentials do not match the user associated with this token.");
        }
        // Starts from the cart's current coupon. A couponKeyId that finds a coupon replaces it,
        // and the result becomes null if its status is not 1 or it is not offered for this cart;
        // an id that finds nothing keeps the current coupon, which is then repriced.
        OrganizationStoreCoupons coupons = null;
        if (cart.getCoupons() != null) {
            coupons = cart.getCoupons();
        }
        if (couponKeyId != null && !couponKeyId.equals(0)) {
            Optional<OrganizationStoreCoupons> coupon = organizationStoreCouponsRepository.findById(couponKeyId);
            if (coupon.isPresent()) {
                coupons = coupon.get();
                // Check if coupons are active
                if (coupons.getCouponStatus() != 1) {
                    coupons = null; // Handle inactive coupons
                } else if (!isCouponAvailableForCart(cart, couponKeyId)) {
                    coupons = null; // Handle coupons not offered for this cart's store and products
                }
            }
        }
        // An empty product list throws EntityNotFoundException after the coupon lookup, and the
        // cart is not saved.
        List<ShoppingCartProducts> shoppingCartProducts = cartProductsRepository.findByShoppingCart(cart);
        if (shoppingCartProducts != null && !shoppingCartProducts.isEmpty()) {
            Map<Long, OrganizationStoreCoupons> applicableCoupons = new HashMap<>();
            BigDecimal totalCartValue = BigDecimal.ZERO;
            BigDecimal discount = BigDecimal.ZERO;
            for (ShoppingCartProducts products : shoppingCartProducts) {
                BigDecimal totalAmount = products.getTotalAmount();
                @SuppressWarnings("unused")
                Integer quantity = products.getQuantity();
                totalCartValue = totalCartValue.add(totalAmount);
                discount = discount.add(products.getDiscountAmount());
            }
            logger.info("totalCartValue-" + totalCartValue);
            // The zero here has scale 2, and BigDecimal.equals also compares scale, so the tests
            // against it match 0.00 but not 0 or 0.000.
            BigDecimal bigDecimal = new BigDecimal("0.00");
            BigDecimal totalCoupon =bigDecimal;
            BigDecimal couponPercentage =bigDecimal;
            BigDecimal couponAmount =bigDecimal;
            // A bill-amount coupon yields its amount and percentage only when the cart total lies
            // in its inclusive range; outside the range both stay 0.00, and the coupon is then
            // dropped below.
            if (coupons != null && coupons.isBillAmountBased() && totalCartValue.compareTo(coupons.getBillAmountFrom()) >= 0 && totalCartValue.compareTo(coupons.getBillAmountTo()) <= 0 ) {
                    BigDecimal amount = coupons.getCouponAmount();
                    BigDecimal percentage = coupons.getCouponPercentage();
                    if (percentage != null) {
                        couponPercentage = percentage;
                        logger.info("couponPercentage-" + couponPercentage);
                    }
                    if (amount != null) {
                        couponAmount = amount;
                        logger.info("couponAmount-" + couponAmount);
                    }
            }
            // A coupon not based on bill amount always yields whichever of its amount and
            // percentage are not null.
            if (coupons != null &&  !coupons.isBillAmountBased()) {
                BigDecimal amount = coupons.getCouponAmount();
                BigDecimal percentage = coupons.getCouponPercentage();
                if (percentage != null) {
                    couponPercentage = percentage;
                    logger.info("couponPercentage-" + couponPercentage);
                }
                if (amount != null) {
                    couponAmount = amount;
                    logger.info("couponAmount 2-" + couponAmount);
                }

            }
            // A fixed amount other than 0.00 wins over the percentage, e.g. amount 50.00 with 10
            // percent gives 50.00. With amount 0.00, 10 percent of 200.50 is 200.50 × 0.1 =
            // 20.050, saved as 20.05. Dividing by 100 always terminates, so divide needs no
            // rounding mode.
            if (!couponAmount.equals(bigDecimal)) {
                logger.info("totalCoupon -");
                totalCoupon = couponAmount;
                logger.info("totalCoupon -" + totalCoupon);
            } else {
                logger.info("totalCoupon 2-");
                totalCoupon = totalCartValue.multiply(couponPercentage.divide(new BigDecimal("100")));
                logger.info("totalCoupon 2-" + totalCoupon);
            }
            // A discount that rounds to 0.00 clears the coupon, so the cart is saved with no
            // coupon and amount 0.00, and the method returns null.
            if (totalCoupon.setScale(2, RoundingMode.HALF_UP).equals(bigDecimal) || totalCoupon.equals(BigDecimal.ZERO)) {
                coupons = null;
            }
            System.out.println(totalCoupon);
            // The cart is saved in every non-empty case, whether a coupon is being set, kept or
            // cleared.
            cart.setCoupons(coupons);
            cart.setCouponAmount(totalCoupon.setScale(2, RoundingMode.HALF_UP));
            ShoppingCart save = shoppingCartRepository.save(cart);
            if (coupons != null) {
                return "Coupon applied successfully";
            } else {
                return null;
            }
        } else {
            throw new EntityNotFoundException("Shopping cart products are empty");
        }
    }

    /**
     * Reruns the listing's queries for the cart's own store key instead of an id from the caller.
     * Generic coupons are checked first, so product queries run only when the id is not among
     * them. The loop stops at the first product whose coupons include the id.
     */
    private boolean isCouponAvailableForCart(ShoppingCart cart, Long couponKeyId) {
        OrganizationStore store = cart.getStore();
        Integer orgId = store.getOrganization().getId();
        Integer merchantOrOrgId = (store.getMerchantId() != null) ? store.getMerchantId().getId() : store.getOrganization().getId();
        Date currentDate = new Date();
        List<OrganizationStoreCoupons> couponsgeneric = organizationStoreCouponsRepository.findCouponsByAll(orgId,
                merchantOrOrgId, store.getCountry(), store.getState(), store.getCity(), store.getStoreKeyId(), (short) 1, currentDate, currentDate);
        if (couponsgeneric.stream().anyMatch(c -> couponKeyId.equals(c.getCouponKeyId()))) {
            return true;
        }
        for (ShoppingCartProducts product : cartProductsRepository.findByShoppingCart(cart)) {
            List<String> productCategories = product.getProduct().getCategories().stream()
                    .map(CategoryManager::getName)
                    .collect(Collectors.toList());
            List<OrganizationStoreCoupons> couponsForProduct = organizationStoreCouponsRepository.findCouponsByAllAndProductOrCategories(
                    orgId, merchantOrOrgId, store.getCountry(), store.getState(), store.getCity(), store.getStoreKeyId(),
                    (short) 1, currentDate, currentDate, product.getProduct().getProductId(), productCategories);
            if (couponsForProduct.stream().anyMatch(c -> couponKeyId.equals(c.getCouponKeyId()))) {
                return true;
            }
        }
        return false;
    }
}
