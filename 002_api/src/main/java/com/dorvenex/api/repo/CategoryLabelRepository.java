/*
 * Repository for CategoryLabel rows with Long ids, read either for a whole organization or by name
 * within an organization.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.CategoryLabel;
import com.dorvenex.api.entity.Organization;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

    @Repository
    public interface CategoryLabelRepository extends JpaRepository<CategoryLabel, Long> {


     List<CategoryLabel> findByOrganization(Organization organization);

        /**
         * Exact, case-sensitive name match; an empty Optional means the organization has no label
         * with that name.
         */
        Optional<CategoryLabel> findByOrganizationAndName(Organization organization, String name);

}
