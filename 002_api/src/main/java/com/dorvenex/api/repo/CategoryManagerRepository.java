/*
 * Repository for CategoryManager rows, which form a tree through parentCategory and belong to an
 * organization. Derived queries look categories up by organization and name, either exactly or
 * ignoring case. JPQL queries walk the parent link and the link between products and their
 * categories.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.CategoryManager;
import com.dorvenex.api.entity.Organization;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface CategoryManagerRepository extends JpaRepository<CategoryManager, Integer>,JpaSpecificationExecutor<CategoryManager> {

    List<CategoryManager> findByOrganization(Organization organization);
    /**
     * The Not applies to organization, so this matches the name in any organization other than the
     * given one.
     */
    boolean existsByNameAndOrganizationNot(String name, Organization organization);

    /**
     * Top-level categories are the ones without a parent; this query spans every organization.
     */
    @Query("SELECT c FROM CategoryManager c WHERE c.parentCategory IS NULL")
    List<CategoryManager> findAllParentCategories();

    /**
     * Matches on the parent's name rather than its id and across all organizations, so same-named
     * parents in different organizations all contribute their children.
     */
    @Query("SELECT c FROM CategoryManager c WHERE c.parentCategory.name = :parentCategoryName")
    List<CategoryManager> findAllByParentCategoryName(@Param("parentCategoryName") String parentCategoryName);

    /**
     * Names that do not exist in the organization are simply absent from the result.
     */
    List<CategoryManager> findByOrganizationAndNameIn(Organization organization, List<String> names);

    Optional<CategoryManager> findByOrganizationAndName(Organization organization,String name);

   /**
    * Excluding categoryId lets an update keep its own name while still catching a clash with
    * another category.
    */
   boolean existsByNameAndOrganizationAndCategoryIdNot(String name, Organization organization, Integer categoryId);
    Optional<CategoryManager> findByOrganizationAndNameIgnoreCase(Organization organization, String name);

    /**
     * Joins through the categories collection of Products; an unknown product id gives an empty
     * list.
     */
    @Query("SELECT c FROM Products p JOIN p.categories c WHERE p.productId = :productId")
    List<CategoryManager> findCategoriesByProductId(@Param("productId") Long productId);

}
