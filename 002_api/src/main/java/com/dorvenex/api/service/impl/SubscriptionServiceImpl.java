/*
 * Manages subscription plans and the subscriptions organizations hold against them, working only
 * through the injected Spring Data repositories. Plan methods list, create, update, page through
 * and change the status of Subscription rows. createSubscription copies a plan's limits into a new
 * OrganizationSubscription with zeroed usage counters, and the organization listings read those
 * rows back. Dynamic queries are built by chaining JPA Specifications, including the static
 * builders further down. An organization whose name equals a fixed platform name is allowed to see
 * every organization's subscriptions, under slightly different conditions in the two listing
 * methods; any other caller sees only its own.
 */
package com.dorvenex.api.service.impl;

import com.dorvenex.api.config.UserInfoUserDetails;
import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.OrgSubResponse;
import com.dorvenex.api.dto.OrganizationSubscriptionKeyIdDTO;
import com.dorvenex.api.dto.OrganizationSubscriptionResp;
import com.dorvenex.api.dto.SubscriptionDTO;
import com.dorvenex.api.dto.SubscriptionDropDown;
import com.dorvenex.api.dto.SubscriptionOrgDetails;
import com.dorvenex.api.dto.SubscriptionResponse;
import com.dorvenex.api.dto.SubscriptionsDTO;
import com.dorvenex.api.entity.Currency;
import com.dorvenex.api.entity.OrganisationEmailVerification;
import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.OrganizationSubscription;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.entity.Subscription;
import com.dorvenex.api.entity.UserType;
import com.dorvenex.api.exception.EmailAlreadyExistsException;
import com.dorvenex.api.exception.ResourceNotFoundException;
import com.dorvenex.api.repo.CurrencyRepository;
import com.dorvenex.api.repo.OrganisationEmailVerificationRepository;
import com.dorvenex.api.repo.OrganizationRepository;
import com.dorvenex.api.repo.OrganizationSubscriptionRepository;
import com.dorvenex.api.repo.SubscriptionRepository;
import com.dorvenex.api.repo.UserTypeRepository;
import com.dorvenex.api.service.SubscriptionService;

import jakarta.persistence.criteria.Predicate;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * Spring service bean; Lombok's RequiredArgsConstructor generates a constructor for the final
 * repository fields, so Spring injects them through that constructor.
 */
@Service
@RequiredArgsConstructor
public class SubscriptionServiceImpl implements SubscriptionService {

    private final SubscriptionRepository subscriptionRepository;
    private final OrganizationSubscriptionRepository organizationSubscriptionRepository;
    private final OrganizationRepository organizationRepository;
    private final CurrencyRepository currencyRepository;
    private final UserTypeRepository userTypeRepository;
    /**
     * Read only by getSubscriptionAndFilter, to check an emailed token before plans are returned.
     */
    private final OrganisationEmailVerificationRepository verificationRepository;
    /**
     * java.util.logging logger; it logs a warning just before an empty active-plan list is turned
     * into ResourceNotFoundException.
     */
    private static final Logger logger = Logger.getLogger(SubscriptionServiceImpl.class.getName());

    /**
     * @description The method returns the unique time periods of all active subscription plans as drop-down entries.
     * @returns List<SubscriptionDropDown>
     * */
    @Override
    public List<SubscriptionDropDown> getUniqueTimePeriods() {
        // Loads every plan and keeps only Active ones in memory, so each plan's status must be
        // non-null for equals to be called on it.
        List<Subscription> subscriptions = subscriptionRepository.findAll().stream().filter(f->f.getStatus().equals(Subscription.Status.Active)).collect(Collectors.toList());
        // Collect the unique time periods
        Set<String> uniqueTimePeriods = subscriptions.stream()
                .map(Subscription::getTimePeriod)
                .collect(Collectors.toSet());

        // Built to a list of SubscriptionDropDown

        List<SubscriptionDropDown> timePeriodResponses = new ArrayList<>();
        // Duplicates are already gone, because the set keeps one entry per period: plans with
        // periods Monthly, Annually, Monthly give two entries. The toSet collector guarantees no
        // iteration order, so the order of the drop-down entries is not fixed.
        for (String timePeriod : uniqueTimePeriods) {
            SubscriptionDropDown response = new SubscriptionDropDown();
            response.setLabel(timePeriod);
            response.setValue(timePeriod); // The timePeriod is used as the value
            timePeriodResponses.add(response);
        }

        return timePeriodResponses;
    }


    /**
     * Validates the email verification token and returns all active subscription plans for the given time period.
     *
     * @param timePeriod the time period to filter by
     * @return List<Subscription>
     */
    @Override
    public List<Subscription> getSubscriptionAndFilter(String timePeriod, String token, String emailId) {
        // The token and email must match one stored verification together; if they don't,
        // BadCredentialsException is thrown and no plan is read.
        OrganisationEmailVerification verification = verificationRepository.findByEmailLinkAndEmailId(token, emailId);
        if (verification==null){
            throw new BadCredentialsException("Invalid Token");
        }
        // Period matching uses exact, case-sensitive equals, and both the period and the Active
        // status must match.
        List<Subscription> collect = subscriptionRepository.findAll().stream().filter(subscription -> subscription.getTimePeriod().equals(timePeriod)).filter(subscription -> subscription.getStatus().equals(Subscription.Status.Active)).collect(Collectors.toList());
        // An empty match is reported as ResourceNotFoundException, not returned as an empty list,
        // so callers never receive an empty result.
        if (collect.isEmpty()) {
            logger.log(Level.WARNING, "Subscription is empty");
            throw new ResourceNotFoundException("Subscription is empty");
        }
        return collect;
    }

    /**
     * Retrieves a list of subscriptions with an active status and maps them to DTOs.
     *
     * @return a list of {@link SubscriptionDTO} containing subscription details
     * @throws ResourceNotFoundException if no active subscriptions are found
     */
    @Override
    public List<SubscriptionDTO> getSubscriptionAndDropDown() {
        // Applies the same in-memory Active filter as getUniqueTimePeriods, reduced through
        // convertToDTO to id and name pairs.
        List<SubscriptionDTO> collect = subscriptionRepository.findAll().stream().filter(subscription -> subscription.getStatus().equals(Subscription.Status.Active)).map(this::convertToDTO).collect(Collectors.toList());
        if (collect.isEmpty()) {
            logger.log(Level.WARNING, "Subscription is empty");
            throw new ResourceNotFoundException("Subscription is empty");
        }
        return collect;
    }

    /**
     * @param subscription .
     * @return the SubscriptionDTO.
     * @description Converts a subscription entity to a SubscriptionDTO
     */
    private SubscriptionDTO convertToDTO(Subscription subscription) {
        // Copies only the key id and the name; no other plan field reaches the drop-down.
        SubscriptionDTO subscriptionDTO = new SubscriptionDTO();
        subscriptionDTO.setSubscriptionKeyId(subscription.getSubscriptionKeyId());
        subscriptionDTO.setName(subscription.getName());
        return subscriptionDTO;
    }

    /**
     * Creates a subscription for an organization using the provided subscription ID and organization key ID.
     * The method checks for active subscription status and organization existence.
     *
     * @param subscriptionKeyId The ID of the subscription to be associated with the organization.
     * @param organizationKeyId The ID of the organization for which the subscription is being created.
     * @return An {@link OrganizationSubscriptionKeyIdDTO} object containing details of the saved organization subscription.
     * @throws ResourceNotFoundException If the subscription by the given ID is not found,
     *                                   or if the organization with the given ID does not exist.
     */
    @Override
    public OrganizationSubscriptionKeyIdDTO createSubscription(int subscriptionKeyId, Integer organizationKeyId) {
        // Only an Active plan can be subscribed to; an inactive or unknown id both end in
        // ResourceNotFoundException.
        Subscription subscription = subscriptionRepository.findBySubscriptionKeyIdAndStatus(subscriptionKeyId, Subscription.Status.Active).orElseThrow(() -> new ResourceNotFoundException("Subscription not found in DB:" + subscriptionKeyId));
        OrganizationSubscription organizationSubscription = new OrganizationSubscription();
        // Both lookups finish before the save, so a missing plan or organization leaves nothing
        // persisted.
        Organization organization = organizationRepository.findById(organizationKeyId).orElseThrow(() -> new ResourceNotFoundException("Organization with ID " + organizationKeyId + " not found. Please register the organization first."));
        organizationSubscription.setOrganization(organization);
        organizationSubscription.setSubscription(subscription);
        // The end date is today plus the plan's whole months. LocalDate.plusMonths clamps to the
        // last valid day, so a start on the 31st with one month ends on the last day of the next
        // month.
        int periodsMonth = subscription.getDurationInMonths();
        LocalDate startDate = LocalDate.now();
        LocalDate endDate = startDate.plusMonths(periodsMonth);
        organizationSubscription.setQty(1);
        // The start keeps the current time of day, while java.sql.Date.valueOf gives an end at
        // midnight of the computed day.
        organizationSubscription.setStartDate(new Date());
        organizationSubscription.setEndDate(java.sql.Date.valueOf(endDate));
        // Eligible counts are copied from the plan's maxima, and each added counter starts at
        // zero, so the remaining allowance at first equals the plan limit.
        organizationSubscription.setEligibleStaff(subscription.getMaxStaff());
        organizationSubscription.setEligibleProducts(subscription.getMaxProducts());
        long l = 0L;
        organizationSubscription.setAddedStaff(l);
        organizationSubscription.setAddedStores(l);
        organizationSubscription.setAddedProducts(l);
        organizationSubscription.setEligibleStores(subscription.getMaxStores());

        // Add Customer, order, marketing
        organizationSubscription.setAddedCustomer(0L);
        organizationSubscription.setAddedOrder(0L);
        organizationSubscription.setAddedMarketing(0L);
        organizationSubscription.setEligibleCustomer(subscription.getMaxCustomer());
        organizationSubscription.setEligibleMarketing(subscription.getMaxMarketing());
        organizationSubscription.setEligibleOrder(subscription.getMaxOrder());

        // save returns the persisted entity carrying the generated key, and the reply DTO is
        // filled from that returned entity.
        OrganizationSubscription organizationSubscriptionSave = organizationSubscriptionRepository.save(organizationSubscription);
        OrganizationSubscriptionKeyIdDTO organizationSubscriptionKeyIdDTO = new OrganizationSubscriptionKeyIdDTO();
        organizationSubscriptionKeyIdDTO.setName(organizationSubscriptionSave.getSubscription().getName());
        organizationSubscriptionKeyIdDTO.setOrganizationSubscriptionKeyId(organizationSubscriptionSave.getOrganizationSubscriptionKeyId());
        return organizationSubscriptionKeyIdDTO;
    }

    @Override
    public Subscription createSubscriptions(SubscriptionsDTO subscriptionsDTO) {
        // Names must be unique. findByName compares the whole name, and a hit throws
        // EmailAlreadyExistsException before any field is set.
        Subscription subscription = new Subscription();
        Optional<Subscription> subscriptionExist = subscriptionRepository.findByName(subscriptionsDTO.getName());
        if (subscriptionExist.isPresent()) {
            throw new EmailAlreadyExistsException("Subscription Name is already exist.");
        }
        subscription.setName(subscriptionsDTO.getName());
        subscription.setDescription(subscriptionsDTO.getDescription());
        subscription.setPrice(subscriptionsDTO.getPrice());
        subscription.setDurationInMonths(subscriptionsDTO.getDurationInMonths());
        subscription.setMaxProducts(subscriptionsDTO.getMaxProducts());
        subscription.setMaxStaff(subscriptionsDTO.getMaxStaff());
        subscription.setMaxStores(subscriptionsDTO.getMaxStores());
        subscription.setTimePeriod(subscriptionsDTO.getTimePeriod());

        //add Customer , order , marketing
        subscription.setMaxCustomer(subscriptionsDTO.getMaxCustomer());
        subscription.setMaxMarketing(subscriptionsDTO.getMaxMarketing());
        subscription.setMaxOrder(subscriptionsDTO.getMaxOrder());

        subscription.setMaxCustomer(subscriptionsDTO.getMaxCustomer());
        subscription.setMaxOrder(subscriptionsDTO.getMaxOrder());
        subscription.setMaxMarketing(subscriptionsDTO.getMaxMarketing());

        // Start date and selling price are copied unchanged; only the end date is adjusted below.
        subscription.setStartDate(subscriptionsDTO.getStartDate());
        subscription.setSellingPrice(subscriptionsDTO.getSellingPrice());
        // A supplied end date is moved to 23:59:59 of the same day in the JVM's default time zone,
        // so it covers the whole last day. Milliseconds carried in from the input are kept. A null
        // end date leaves the field unset.
        if (subscriptionsDTO.getEndDate() != null) {
            Date toDate = subscriptionsDTO.getEndDate();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(toDate);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            toDate = calendar.getTime();
            subscription.setEndDate(toDate);
        }
        subscription.setStatus(subscriptionsDTO.getStatus());
        // The currency must exist. The lookup runs after the fields are set but before save, so an
        // unknown currency id saves nothing.
        Currency currency = currencyRepository.findById(subscriptionsDTO.getCurrencyKeyID()).orElseThrow(() -> new ResourceNotFoundException("Currency not found"));
        subscription.setCurrency(currency);
        return subscriptionRepository.save(subscription);
    }

    @Override
    public Subscription updateSubscriptions(SubscriptionsDTO subscriptionsDTO, int id) {
        // Updates an existing row in place; an unknown id fails before the name check.
        Subscription subscription = subscriptionRepository.findById(id).orElseThrow(() -> new ResourceNotFoundException("Subscription not found"));
        Optional<Subscription> subscriptionExist = subscriptionRepository.findByName(subscriptionsDTO.getName());
        // A name clash is ignored when the match is this same row, so saving with an unchanged
        // name passes.
        if (subscriptionExist.isPresent() && subscriptionExist.get().getSubscriptionKeyId() != id) {
            throw new EmailAlreadyExistsException("Subscription Name already exists.");
        }
        subscription.setName(subscriptionsDTO.getName());
        subscription.setDescription(subscriptionsDTO.getDescription());
        subscription.setPrice(subscriptionsDTO.getPrice());
        subscription.setDurationInMonths(subscriptionsDTO.getDurationInMonths());
        subscription.setMaxProducts(subscriptionsDTO.getMaxProducts());
        subscription.setMaxStaff(subscriptionsDTO.getMaxStaff());
        subscription.setMaxStores(subscriptionsDTO.getMaxStores());
        subscription.setTimePeriod(subscriptionsDTO.getTimePeriod());
        subscription.setMaxCustomer(subscriptionsDTO.getMaxCustomer());
        subscription.setMaxOrder(subscriptionsDTO.getMaxOrder());
        subscription.setMaxMarketing(subscriptionsDTO.getMaxMarketing());
        subscription.setStartDate(subscriptionsDTO.getStartDate());
        subscription.setSellingPrice(subscriptionsDTO.getSellingPrice());
        // A null end date in the request keeps the stored end date, whereas every other field is
        // overwritten even when the request value is null.
        if (subscriptionsDTO.getEndDate() != null) {
            Date toDate = subscriptionsDTO.getEndDate();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(toDate);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            toDate = calendar.getTime();
            subscription.setEndDate(toDate);
        }
        subscription.setStatus(subscriptionsDTO.getStatus());
        Currency currency = currencyRepository.findById(subscriptionsDTO.getCurrencyKeyID()).orElseThrow(() -> new ResourceNotFoundException("Currency not found"));
        subscription.setCurrency(currency);

        return subscriptionRepository.save(subscription);

    }


    @Override
    public ApiResponsePage<List<Subscription>> getAllSubscription(int page, int size, String sortField,
                                                                  String sortOrder, String search, String filter, String statusFilter) {
        // Any sortOrder other than "asc" (compared case-insensitively) sorts descending; sortField
        // is passed straight to Sort.by as a property name.
        Sort sort = sortOrder.equalsIgnoreCase("asc") ? Sort.by(sortField).ascending() : Sort.by(sortField).descending();
        // Callers number pages from 1 and PageRequest from 0, so page 1 maps to index 0. A page
        // below 1 gives a negative index, which PageRequest rejects.
        Pageable pageable = PageRequest.of(page - 1, size, sort);
        // The filter value is copied into a local before the Specification lambda below captures
        // it.
        String timeFilter = filter;
        Specification<Subscription> specification = (root, query, criteriaBuilder) -> {
            Predicate filterPredicate = null;
            // Time period filter
            if (timeFilter != null && !timeFilter.isEmpty() && !"all".equals(timeFilter)) {
                filterPredicate = criteriaBuilder.equal(root.get("timePeriod"), timeFilter.toLowerCase());
            }
            // Handling status filter
            Predicate statusFilterPredicate = null;
            if (statusFilter != null && !statusFilter.isEmpty()) {
                // The status text is matched case-insensitively against the enum names. An unknown
                // name turns into a disjunction, which is always false, so the page comes back
                // empty instead of unfiltered.
                Optional<Subscription.Status> statusValue = Arrays.stream(Subscription.Status.values())
                        .filter(s -> s.name().equalsIgnoreCase(statusFilter)).findFirst();
                statusFilterPredicate = statusValue.map(s -> criteriaBuilder.equal(root.get("status"), s))
                        .orElseGet(criteriaBuilder::disjunction);
            }
            if (statusFilterPredicate != null) {
                // The time and status filters are joined with AND; whichever is absent is skipped.
                filterPredicate = filterPredicate == null ? statusFilterPredicate : criteriaBuilder.and(filterPredicate, statusFilterPredicate);
            }

            // Search term handling
            if (search != null && !search.isEmpty()) {
                // The search text is placed inside % wildcards without escaping, so any % or _ it
                // contains also act as wildcards.
                String searchPattern = "%" + search + "%";
                Predicate namePredicate = criteriaBuilder.like(root.get("name"), searchPattern);
                Predicate descriptionPredicate = criteriaBuilder.like(root.get("description"), searchPattern);
                Predicate searchPredicate;
                // A numeric search widens the text match. For "12" a row matches if its name or
                // description contains "12", or its duration, price, maxProducts, maxStaff or
                // maxStores equals 12. Text such as "12.5" fails Integer.parseInt first, so it
                // falls back to name and description only.
                try {
                    Integer searchDuration = Integer.parseInt(search);
                    Predicate durationPredicate = criteriaBuilder.equal(root.get("durationInMonths"), searchDuration);
                    BigDecimal searchPrice = new BigDecimal(search);
                    Predicate pricePredicate = criteriaBuilder.equal(root.get("price"), searchPrice);
                    Long searchMaxProducts = Long.parseLong(search);
                    Predicate maxProductsPredicate = criteriaBuilder.equal(root.get("maxProducts"), searchMaxProducts);
                    Predicate maxStaffPredicate = criteriaBuilder.equal(root.get("maxStaff"), searchMaxProducts);
                    Predicate maxStoresPredicate = criteriaBuilder.equal(root.get("maxStores"), searchMaxProducts);
                    searchPredicate = criteriaBuilder.or(namePredicate, descriptionPredicate, durationPredicate, pricePredicate,
                            maxProductsPredicate, maxStaffPredicate, maxStoresPredicate);
                } catch (NumberFormatException e) {
                    searchPredicate = criteriaBuilder.or(namePredicate, descriptionPredicate);
                }
                filterPredicate = filterPredicate == null ? searchPredicate : criteriaBuilder.and(filterPredicate, searchPredicate);
            }
            // A null predicate adds no restriction in Spring Data, so with no filters every plan
            // is paged.
            return filterPredicate;
        };
        Page<Subscription> subscriptionPage = subscriptionRepository.findAll(specification, pageable);
        // The page number is echoed back in its 1-based form together with the totals from the
        // query.
        ApiResponsePage<List<Subscription>> apiResponsePage = new ApiResponsePage<>(subscriptionPage.getContent(),
                subscriptionPage.getTotalElements(), subscriptionPage.getTotalPages(), page, size);
        return apiResponsePage;
    }

    /**
     * Returns the plan whatever its status, and throws ResourceNotFoundException when the id is
     * unknown.
     */
    public Subscription getSubscriptionById(int id) {
        return subscriptionRepository.findById(id).orElseThrow(() -> new ResourceNotFoundException("Subscription is not found"));
    }

    @Override
    public String softDeleteSubscription(int id) {
        Subscription subscription = subscriptionRepository.findById(id).orElseThrow(() -> new ResourceNotFoundException("Subscription not found"));
        // Soft delete: the row is kept but set to InActive, which removes it from every
        // Active-only read above.
        subscription.setStatus(Subscription.Status.InActive);
        subscriptionRepository.save(subscription);
        return "Subscription with  " + subscription.getName() + " has been successfully soft-deleted.";
    }

    @Override
    public ApiResponsePage<List<SubscriptionResponse>> getAllSubscriptionDetails(Integer organizationId,
                                                                                 String subscriptionName, String search, int pageNo, int pageSize, Integer orgId, String organizationTypes) {
        // The optional type name is resolved to its number; an unknown name leaves this null, and
        // no type filter is applied.
        Short organizationType = null;
        if (organizationTypes != null) {
            UserType userType = getUserTypeByTypeName(organizationTypes);
            if (userType != null) {
                organizationType = userType.getTypeNo();
            }
        }

        // The calling organization must exist, since its name and type decide the visibility
        // below.
        Organization organization = organizationRepository.findById(organizationId)
                .orElseThrow(() -> new ResourceNotFoundException("Organization " + organizationId + " Not Found"));

        // A null starting specification imposes no restriction; each and() below narrows the
        // result.
        Specification<OrganizationSubscription> spec = Specification.where(null);
        // The caller is limited to its own rows unless its name equals the platform name or its
        // type is 0; either one is enough to skip the limit.
        if (!"Dorvenex".equalsIgnoreCase(organization.getOrganizationName()) && organization.getOrganizationType() != 0) {
            spec = spec.and(belongsToOrganization(organization.getOrganizationKeyId()));
        }

        // orgId narrows further and is ANDed with any own-organization limit, so a limited caller
        // passing another organization's id gets an empty page.
        if (orgId != null) {
            spec = spec.and(belongsToOrganization(orgId));
        }

        if (organizationType != null) {
            spec = spec.and(belongsToOrganizationType(organizationType));
        }

        if (subscriptionName != null && !subscriptionName.isEmpty()) {
            spec = spec.and(hasSubscriptionName(subscriptionName));
        }

        if (search != null && !search.isEmpty()) {
            spec = spec.and(hasSearchTerm(search));
        }


        // No sort is given, so the order of rows within and across pages is left to the database.
        Pageable pageable = PageRequest.of(pageNo - 1, pageSize);
        Page<OrganizationSubscription> subscriptions = organizationSubscriptionRepository.findAll(spec, pageable);

        // Each row's organization type is resolved by number. An organization whose type is
        // missing from the user-type table throws and fails the whole page. Status code 1 is
        // labelled Active, 3 Expiry, and any other value Upcoming.
        List<SubscriptionResponse> subscriptionResponses = subscriptions.getContent().stream()
                .map(subscription -> new SubscriptionResponse(
                        subscription.getOrganization().getOrganizationKeyId(),
                        subscription.getOrganization().getOrgUniqueId(),
                        subscription.getOrganization().getOrganizationName(),
                        subscription.getOrganization().getPrimaryEmailId(),
                        getUserTypeByTypeNo(subscription.getOrganization().getOrganizationType()).getTypeName(), // Use for organization or organizationOrgType
                        subscription.getOrganizationSubscriptionKeyId(),
                        subscription.getSubscription().getName(),
                        subscription.getStartDate(),
                        subscription.getEndDate(),
                        subscription.getOrganization().getInfinitePlan(),
                        subscription.getStatus() == 1 ? "Active" : subscription.getStatus() == 3 ? "Expiry" : "Upcoming",
                        subscription.getSubscription().getTimePeriod(),
                        subscription.getEligibleStaff(),
                        subscription.getEligibleProducts(),
                        subscription.getEligibleStores(),
                        subscription.getEligibleOrder(),
                        subscription.getEligibleCustomer(),
                        subscription.getEligibleMarketing(),
                        subscription.getAddedStaff(),
                        subscription.getAddedProducts(),
                        subscription.getAddedStores(),
                        subscription.getAddedOrder(),
                        subscription.getAddedCustomer(),
                        subscription.getAddedMarketing(),
                        subscription.getSellingPrice()
                ))
                .collect(Collectors.toList());
        return new ApiResponsePage<>(subscriptionResponses, subscriptions.getTotalElements(), subscriptions.getTotalPages(), pageNo, pageSize);
    }

    /**
     * The builders below return Specifications that reach the joined organization or subscription
     * through root.get paths.
     */
    public static Specification<OrganizationSubscription> belongsToOrganization(Integer organizationKeyId) {
        // Exact match on the owning organization's key.
        return (root, query, criteriaBuilder) -> criteriaBuilder.equal(root.get("organization").get("organizationKeyId"), organizationKeyId);
    }

    public static Specification<OrganizationSubscription> belongsToOrganizationType(Short organizationType) {
        // Exact match on the owning organization's numeric type.
        return (root, query, criteriaBuilder) -> criteriaBuilder.equal(root.get("organization").get("organizationType"), organizationType);
    }

    public static Specification<OrganizationSubscription> hasSubscriptionName(String subscriptionName) {
        // Case-insensitive substring match on the plan name, with both sides lowercased.
        return (root, query, criteriaBuilder) -> criteriaBuilder.like(criteriaBuilder.lower(root.get("subscription").get("name")), "%" + subscriptionName.toLowerCase() + "%");
    }

    public static Specification<OrganizationSubscription> hasSearchTerm(String search) {
        return (root, query, criteriaBuilder) -> {
            // For the text fields, the search term and the column are both lowercased, making the
            // match case-insensitive.
            String searchTerm = "%" + search.toLowerCase() + "%";
            // The conditions are ORed, so matching any single field is enough.
            return criteriaBuilder.or(
                    criteriaBuilder.like(criteriaBuilder.lower(root.get("organization").get("organizationName")), searchTerm),
                    criteriaBuilder.like(criteriaBuilder.lower(root.get("organization").get("primaryEmailId")), searchTerm),
                    criteriaBuilder.like(criteriaBuilder.lower(root.get("subscription").get("status")), searchTerm),
                    criteriaBuilder.like(criteriaBuilder.lower(root.get("subscription").get("name")), searchTerm),
                    // Cast integer fields to String
                    criteriaBuilder.like(criteriaBuilder.lower(criteriaBuilder.concat(root.get("eligibleStaff").as(String.class), "")), "%" + search + "%"),
                    criteriaBuilder.like(criteriaBuilder.lower(criteriaBuilder.concat(root.get("eligibleProducts").as(String.class), "")), "%" + search + "%"),
                    criteriaBuilder.like(criteriaBuilder.lower(criteriaBuilder.concat(root.get("eligibleStores").as(String.class), "")), "%" + search + "%")
            );
        };
    }

    /**
     * Returns null instead of throwing, so an unknown type name only removes the type filter.
     */
    private UserType getUserTypeByTypeName(String typeName) {
        return userTypeRepository.findByTypeNameIgnoreCase(typeName)
                .orElse(null); // Return null if not found
    }


    /**
     * Unlike the lookup by name, a missing type number throws ResourceNotFoundException.
     */
    private UserType getUserTypeByTypeNo(short typeNo) {
        return userTypeRepository.findByTypeNo(typeNo)
                .orElseThrow(() -> new ResourceNotFoundException("UserType with type number '" + typeNo + "' not found"));
    }

    @Override
    public ApiResponsePage<Set<OrgSubResponse>> getAllOrgSubscriptiongetSubscriptionDetails(Integer organizationId,
                                                                                            String subscriptionName, Integer pageNo, Integer pageSize) {
        // The caller's organization must exist; its name and type decide which subscriptions are
        // read.
        Organization organization = organizationRepository.findById(organizationId)
                .orElseThrow(() -> new ResourceNotFoundException("Organization " + organizationId + " Not Found"));
        String organizationName = Optional.ofNullable(organization.getOrganizationName()).orElse("null");
        // A null organization type is treated as 0 in the platform check.
        Short organizationType = Optional.ofNullable(organization.getOrganizationType()).orElse((short) 0);
        List<OrganizationSubscription> organizationSubscriptions;
        // Here both conditions are required, matching name and type 0, before all subscriptions
        // are loaded; otherwise only the caller's own are loaded.
        if ("Dorvenex".equalsIgnoreCase(organizationName) && organizationType == 0) {
            organizationSubscriptions = organizationSubscriptionRepository.findAll();
        }
        else {
            organizationSubscriptions = organizationSubscriptionRepository.findByOrganization(organization);
        }
        // This list is used only to collect the distinct organizations; distinct depends on
        // Organization's equals.
        List<Organization> organizationList = organizationSubscriptions.stream().map(s -> s.getOrganization()).distinct().toList();
        List<OrgSubResponse> responses = new ArrayList<>();
        for (Organization org : organizationList) {
            // Re-reads each organization's full subscription list, one query per organization.
            List<OrganizationSubscription> byOrganization = organizationSubscriptionRepository.findByOrganization(org);
            // Keeps only subscriptions whose plan name equals subscriptionName, ignoring case. An
            // organization with no match is still returned, with an empty list.
            List<OrganizationSubscriptionResp> organizationSubscriptionRespList = byOrganization.stream().filter(subscriptionOrg -> subscriptionOrg
                    .getSubscription()
                    .getName()
                    .equalsIgnoreCase(subscriptionName))
                    .map(subscription -> {
                OrganizationSubscriptionResp resp = new OrganizationSubscriptionResp();
                resp.setOrganizationSubscriptionId(subscription.getOrganizationSubscriptionKeyId());
                resp.setSubscriptionName(subscription.getSubscription().getName());
                resp.setStartDate(subscription.getStartDate());
                resp.setEndDate(subscription.getEndDate());
                resp.setTimePeriod(subscription.getSubscription().getTimePeriod());
                // "Active" is set only on the row that the organization's current-subscription
                // reference points to; all its other rows are "InActive".
                if (org.getOrganizationSubscription() != null && org.getOrganizationSubscription().getOrganizationSubscriptionKeyId().equals(subscription.getOrganizationSubscriptionKeyId())) {
                    resp.setStatus("Active");
                } else {
                    resp.setStatus("InActive");
                }
                resp.setEligibleStaff(subscription.getEligibleStaff());
                resp.setEligibleProducts(subscription.getEligibleProducts());
                resp.setEligibleStores(subscription.getEligibleStores());
                resp.setAddedStaff(subscription.getAddedStaff());
                resp.setAddedProducts(subscription.getAddedProducts());
                resp.setAddedStores(subscription.getAddedStores());

                //add Customer , order , marketing
                resp.setAddedOrder(subscription.getAddedOrder());
                resp.setAddedMarketing(subscription.getAddedMarketing());
                resp.setEligibleMarketing(subscription.getEligibleMarketing());
                resp.setEligibleCustomer(subscription.getEligibleCustomer());
                resp.setEligibleOrder(subscription.getEligibleOrder());
                resp.setAddedMarketing(resp.getAddedMarketing());
                resp.setAddedCustomer(subscription.getAddedCustomer());
                return resp;
            })
                    .sorted((resp1, resp2) -> resp1.getStatus().equals("Active") ? -1 :
                            resp2.getStatus().equals("Active") ? 1 : 0).toList();
            responses.add(
                    new OrgSubResponse(org.getOrganizationKeyId(), org.getOrganizationName(),
                            org.getPrimaryEmailId(), organizationSubscriptionRespList));
        }

        // Pagination runs in memory over all organizations. With 5 organizations, page 3 of size 2
        // gives start 4 and end 5, so one entry. A page whose start passes the list size makes
        // subList throw.
        int start = (pageNo - 1) * pageSize;
        int end = Math.min(start + pageSize, responses.size());
        // Copying into a HashSet drops the list order, so organizations within a page are
        // unordered.
        Set<OrgSubResponse> paginatedList = new HashSet<>(responses.subList(start, end));
        // The page count is rounded up: 5 organizations with page size 2 give 3 pages.
        return new ApiResponsePage<>(paginatedList, responses.size(), (int) Math.ceil((double) responses.size() / pageSize),
                pageNo, pageSize);

    }

    @Override
    public List<Map<String, Object>> getCurrentDropDown() {

        // Builds the currency drop-down from every currency, with no status filter.
        return currencyRepository.findAll()
                .stream()
                .map(currency -> {
                    // LinkedHashMap keeps the id key before the name key in the serialized output.
                    Map<String, Object> objectMap = new LinkedHashMap<>();
                    objectMap.put("currencyKeyId", currency.getCurrencyKeyId());
                    String currencyName = currency.getCurrencyName();
                    String currencySymbol = currency.getCurrencySymbol();
                    // The label is "name (symbol)" when a symbol exists and the bare name
                    // otherwise.
                    objectMap.put("currencyName", currencySymbol != null ? currencyName + " (" + currencySymbol + ")" : currencyName);
                    return objectMap;
                }).toList();
    }

    @Override
    public SubscriptionOrgDetails getSubscriptionOrgDetails(String subscriptionName) {
        // Name lookup ignores status, so inactive plans are returned as well.
        Optional<Subscription> byName = subscriptionRepository.findByName(subscriptionName);
        System.out.println(byName.isPresent() + " 376");
        if (byName.isPresent()) {
            Subscription subscription = byName.get();
            Date startDate = new Date();
            // The period end comes from the plan's time period text, not from durationInMonths as
            // in createSubscription.
            Date endDate = getEndDate(subscription.getTimePeriod());
            // Only price, selling price, the six maxima, key id and name are copied, along with
            // the two computed dates.
            return SubscriptionOrgDetails
                    .builder()
                    .subscriptionKeyId(subscription.getSubscriptionKeyId())
                    .name(subscription.getName())
                    .price(subscription.getPrice())
                    .sellingPrice(subscription.getSellingPrice())
                    .maxStaff(subscription.getMaxStaff())
                    .maxProducts(subscription.getMaxProducts())
                    .maxStores(subscription.getMaxStores())
                    .maxOrder(subscription.getMaxOrder())
                    .maxCustomer(subscription.getMaxCustomer())
                    .maxMarketing(subscription.getMaxMarketing())
                    .startDate(startDate)
                    .endDate(endDate).build();
        }
        // Reached only when no plan has that name.
        throw new ResourceNotFoundException("Subscription Not Found!");

    }

    /**
     * Adds 30 days when the period starts with "Monthly" and 365 days when it starts with
     * "Annually"; the check is case-sensitive. Any other period returns the current instant
     * unchanged.
     */
    public Date getEndDate(String timePeriod) {
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        if (timePeriod.startsWith("Monthly")) {
            calendar.add(Calendar.DATE, 30);
        } else if (timePeriod.startsWith("Annually")) {
            calendar.add(Calendar.DAY_OF_YEAR, 365);
        }
        return calendar.getTime();
    }



    /**
     * Reads the principal from the current security context, and throws IllegalArgumentException
     * unless it is a UserInfoUserDetails.
     */
    private PlatformUser getAuthenticatedUser() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        Object principal = authentication.getPrincipal();

        if (principal instanceof UserInfoUserDetails userDetails) {
            return userDetails.getUser();
        }

        throw new IllegalArgumentException("Authenticated user is not of expected type.");
    }

    @Override
    public String updateStatus(Integer subscriptionKeyId, Subscription.Status status) {
        // Accepts any enum value, so this can reactivate a plan that softDeleteSubscription made
        // InActive.
        Optional<Subscription> subscription = subscriptionRepository.findById(subscriptionKeyId);
        if(subscription.isPresent()) {
            Subscription newSubscription = subscription.get();
            newSubscription.setStatus(status);
            subscriptionRepository.save(newSubscription);
            return "Status updated sucessfully";
        }
        // An unknown id throws ResourceNotFoundException with that id in the message.
        throw new ResourceNotFoundException("Subscription not found for this id " + subscriptionKeyId);
    }
}
