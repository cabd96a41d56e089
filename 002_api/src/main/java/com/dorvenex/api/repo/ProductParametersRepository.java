/*
 * Spring Data JPA repository and Specification executor for ProductParameters with Long keys.
 * Besides a name lookup and an update-time clash check, two JPQL queries split an organization's
 * parameters of one status into those linked to any given category and those linked to none.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.ProductParameters;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ProductParametersRepository extends JpaRepository<ProductParameters, Long>, JpaSpecificationExecutor<ProductParameters> {

    Optional<ProductParameters> findByOrganizationAndName(Organization organization, String name);

    boolean existsByNameAndOrganizationAndParameterIdNot(String name, Organization organization, Long parameterId);

    /**
     * DISTINCT stops a parameter tied to several of the listed categories from being returned once
     * per category.
     */
    @Query("SELECT DISTINCT p FROM ProductParameters p JOIN p.categories c "
            + "WHERE p.organization = :organization AND p.status = :status AND c.categoryId IN :categoryIds")
    List<ProductParameters> findByOrganizationAndStatusAndCategories(@Param("organization") Organization organization,
            @Param("status") short status, @Param("categoryIds") List<Integer> categoryIds);

    /**
     * The subquery collects parameters of any organization that are linked to the listed
     * categories. The outer filter keeps the rest, including parameters with no category at all.
     */
    @Query("SELECT p FROM ProductParameters p WHERE p.organization = :organization AND p.status = :status "
            + "AND p.parameterId NOT IN (SELECT p2.parameterId FROM ProductParameters p2 JOIN p2.categories c "
            + "WHERE c.categoryId IN :categoryIds)")
    List<ProductParameters> findByOrganizationAndStatusAndNotCategories(@Param("organization") Organization organization,
            @Param("status") short status, @Param("categoryIds") List<Integer> categoryIds);
}
